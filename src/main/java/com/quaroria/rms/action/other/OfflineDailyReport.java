/*
 * Builds the daily sales report from a single query. The query returns rows whose COL1 names a
 * figure and whose COL2 holds its value. The loop copies the wanted figures into a flat result,
 * recomputes the average order price, and adds the print time and the shop name.
 */
package com.quaroria.rms.action.other;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

/**
 * <p>
 * 日结报表
 **/
public class OfflineDailyReport extends Action {

    @Override
    public JSONObject doit(JSONObject jo) {
        //要取出来的字段
        String[] colNames = { "SUM_CLASS", "SUM_ORDER", "SUM_RETURN_NUM", "SUM_AMT", "PAY_SALES_CASH", "PAY_SALES_POS",
                "SUM_007301_NUM", "SUM_RETURN_AMT", "ORDER_AVERAGE_PRICE", "DATE" };
        //去查询数据 一次性查出来 然后封装成JSONObject对象
        RmsLsdHandler handler = new RmsLsdHandler();
        JSONArray res = handler.selectSalesDailyReport();
        //取出需要数据
        JSONObject result = Json.JO();
        //数据封装
        for (String colName : colNames) {
            // A figure with no matching row stays 0, so every name in colNames is always present
            // in the result.
            Object value = 0;
            // This is a linear scan per name, and the first row whose COL1 matches wins, so later
            // duplicates are ignored.
            for (Object o : res) {
                JSONObject col = Json.toJO(o);
                if (colName.equals(col.getString("COL1"))) {
                    value = col.get("COL2");
                    break;
                }
            }
            result.put(colName, value);
        }
        // With no orders, ORDER_AVERAGE_PRICE keeps the queried value or 0, which avoids dividing
        // by zero. Otherwise it is SUM_AMT divided by SUM_ORDER with a scale of 2; for example,
        // 100 over 4 gives 25.
        if (result.getDoubleValue("SUM_ORDER") > 0) {
            double order_average_price = 0;
            if (result.getDouble("SUM_AMT") != 0) {
                order_average_price = Arith.round(
                    Arith.div(result.getDouble("SUM_AMT"), result.getDouble("SUM_ORDER")),
                    2);
            }
            result.put("ORDER_AVERAGE_PRICE", order_average_price);
        }
        result.put("PrintDate", Common.getDate("yyyy-MM-dd HH:mm:ss"));
        // PosDM.joUser is a shared static object and must be set before this runs, or this line
        // throws.
        result.put("Shop", PosDM.joUser.getString("XSBMMC"));
        return result;
    }
}
