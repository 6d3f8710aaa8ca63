/*
 * Looks up single rows in the RMS_HYK, RMS_QZBHJL and RMS_POSSZ tables through RmsHandler's query
 * helpers, taking every parameter from a fastjson JSONObject. selectByKey and selectPOSSZ turn the
 * first result row into a JSONObject, while selectByQZBHJL returns the raw row map. The first two
 * also limit rows to the current date, and all three filter on fixed status columns as well as on
 * the caller's keys.
 */
package com.quaroria.rms.dao.vip;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.utils.Json;

import java.util.Map;

import org.skife.jdbi.v2.Query;

public class RmsVipHandler extends RmsHandler {
    public JSONObject selectByKey(final JSONObject jo) {
        // Joins the three tables on their shared keys and keeps only rows whose YXRQ is today or
        // later and whose KZT is 1. In SQLite, date('now') gives the UTC date, while
        // selectByQZBHJL compares against local time.
        String sql = " select A.HYK01,A.HYXX01,B.HYMC,A.HYKZL01,C.ZLMC,A.ZFMM,C.JFL HYJFL,B.CSRQ,C.SRJFBS,A.YXRQ,C.QYHYJG " +
                "  from RMS_HYK A, RMS_HYXX B, RMS_HYKZL C " +
                " where A.HYXX01 = B.HYXX01 AND A.HYKZL01 = C.HYKZL01 " +
                " AND YXRQ >= DATE('now') AND KZT = 1 AND A.HYK01 = :HYK01";
        // first() returns only the first matching row, and HYK01 is read from jo as a string.
        Map<String, Object> map = query(sql).bind("HYK01", jo.getString("HYK01")).first();
        return Json.toJO(map);
    }

    public Map<String, Object> selectByQZBHJL(final JSONObject jo) {
        String sql = " select QBH,QMZBH,QMZ,SFJF " +
                "  from RMS_QZBHJL " +
                " where KSRQ <= (date('now', 'localtime'))  " +
                "   and JSRQ >= (date('now', 'localtime'))";
        // QZT and QBH are required filters, so jo must carry both keys for the bindings below.
        sql += " and QZT = :QZT and QBH = :QBH";
        // The RGFQ clause and its SFFQ binding further down sit under the same containsKey check,
        // so the placeholder and its value are always added together. A key present with a null
        // value still adds the clause, and RGFQ = NULL matches no row in SQL.
        if (jo.containsKey("SFFQ")) {
            sql += " and RGFQ = :SFFQ";
        }
        Query<Map<String, Object>> statement = query(sql)
                .bind("QZT", jo.getString("QZT"))
                .bind("QBH", jo.getString("QBH"));
        if (jo.containsKey("SFFQ")) {
            statement = statement.bind("SFFQ", jo.getString("SFFQ"));
        }
        return statement.first();
    }

    public JSONObject selectPOSSZ(final JSONObject jo) {
        // Returns only rows with SFQY = 0 for the given XSBM01 and POSIP. jo must supply those two
        // keys for the named parameters passed to queryForMap.
        String select_possz = " SELECT POSBH FROM RMS_POSSZ WHERE SFQY = 0 AND XSBM01 = :XSBM01 AND POSIP = :POSIP";
        return Json.toJO(queryForMap(select_possz, jo));
    }

}
