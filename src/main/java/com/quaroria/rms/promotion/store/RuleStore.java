/*
 * Reads and prunes promotion rules in the RMS_rg_rule table through the inherited query helpers. A
 * row counts as live when its expiry is at or after the current local time or is null.
 * getActivities lists the distinct activity ids of live rows, and getRuleByAct returns the live
 * rule bodies of one activity as byte arrays.
 */
package com.quaroria.rms.promotion.store;

import com.quaroria.rms.dao.pub.RmsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuleStore extends RmsHandler {

    public List<Map<String, Object>> getActivities() throws
            Exception {
        String sql = "select distinct activity_id from RMS_rg_rule "
                + "where (date_expires >= (datetime('now', 'localtime')) or date_expires is null)";
        return queryForList(sql);
    }

    public List<byte[]> getRuleByAct(String actId) throws
            Exception {
        String sql = "select content from RMS_rg_rule "
                + "where (date_expires >= (datetime('now', 'localtime')) or date_expires is null) and activity_Id = :activity_Id";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("activity_Id", actId);

        List<Map<String, Object>> result = queryForList(sql, param);
        List<byte[]> rules = new ArrayList<byte[]>();
        for (Iterator<Map<String, Object>> it = result.iterator(); it.hasNext(); ) {
            Map<String, Object> map = it.next();
            // The content column is turned to text and encoded with the platform default charset;
            // a row whose content is null throws NullPointerException here.
            rules.add(map.get("content").toString().getBytes());
        }
        return rules;
    }

    public void removeInvalidRule() throws Exception {
        // Rows with a null expiry are kept, since a comparison against NULL is never true in SQL.
        String sql = "delete from RMS_rg_rule where date_expires < (datetime('now', 'localtime'))";
        execSQL(sql);
    }

}
