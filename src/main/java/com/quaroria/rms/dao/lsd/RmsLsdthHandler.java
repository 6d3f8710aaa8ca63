/*
 * Stores retail return slips and reads original slips back so a return can be built from them.
 * insert writes a slip's header, item lines, payment lines and payment-detail lines into local
 * SQLite tables, creating each table first if needed. It then adds each returned quantity to the
 * source line's THSL. queryLsdTH reads a slip together with its item lines that still have
 * quantity to return and its payments with their refundable amount. THSL ties the two together:
 * insert raises it, and queryLsdTH subtracts it from XSSL to decide what can still be returned.
 */
package com.quaroria.rms.dao.lsd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.PosHandler;
import com.quaroria.rms.utils.Json;

public class RmsLsdthHandler extends PosHandler {

    /**
     * 插入零售单
     */
    public void insert(final JSONObject jo) {

        // All table creation and inserts run inside a single DaoTransaction callback passed to
        // execute.
        execute(new DaoHandler.DaoTransaction(){
            // KPSJ and JZRQ are left out of ins_lsd, so they take their defaults: the local time
            // and local date at insert. The key (LSDH, GSXX01) rejects a second slip with the same
            // number for the same company.
            String sql_lsd = " create table if not exists RMS_LSD ( LSDH varchar(50), GSXX01 varchar(4), XSBM01 varchar(16), SYJH nvarchar(30), KPSJ datetime default (datetime('now', 'localtime')), JZRQ datetime default (date('now', 'localtime')), YYYDM nvarchar(8), YYYMC nvarchar(60), SKYDM nvarchar(8), SKYMC nvarchar(60), XSJE numeric(16,4), SCBJ smallint default 0, ZKJE numeric(16,4), HYK01 varchar(20), HYMC varchar(100), LXFS  varchar(200), HYJF numeric(16,4), HYFCZ numeric(16,4), HYFCZL numeric(16,4), SQRDM nvarchar(30), SQZZKJE numeric(16,4), YDH varchar(50), constraint PK_RMS_LSD primary key (LSDH,GSXX01) )";
            // Each :NAME placeholder is bound from the key of the same name in jo. Keys in jo that
            // match no placeholder are not used.
            String ins_lsd = " insert into RMS_LSD (LSDH, GSXX01, XSBM01, SYJH, YYYDM, YYYMC, SKYDM, SKYMC, XSJE, ZKJE, HYK01,HYJF,HYMC,LXFS,HYFCZ,HYFCZL,SCBJ,YDH) values (:LSDH, :GSXX01, :XSBM01, :SYJH, :YYYDM, :YYYMC, :SKYDM, :SKYMC, :XSJE, :ZKJE,  :HYK01, :HYJF, :HYMC, :LXFS, :HYFCZ, :HYFCZL, :SCBJ, :YDH)";
            // LSTDH is the line number within a slip. The pair LSDH and LSTDH is what
            // update_thsl_sql matches through YDH and LSDI01.
            String sql_lsdmx = " create table if not exists RMS_LSDMX ( LSDH varchar(50), LSTDH integer, GSXX01 varchar(4), BM01 varchar(16), BM02 nvarchar(255), WLDW01 varchar(6), WLDW02 nvarchar(255), CK01 varchar(16), CK02 nvarchar(255), SPXX01 integer, SPXX02 nvarchar(30), SPXX04 nvarchar(200), SPSX smallint, SPSXMC varchar(100), LSDJ numeric(16,4), LSXJ numeric(16,4), YDJ numeric(16,4), XSSL numeric(16,4), XSJE numeric(16,4), BZHL smallint default 1, HZFS smallint, ZKJE numeric(16,4), CXDH varchar(60), ZPBJ smallint, ZHCXDH VARCHAR2(50), DPZKJE numeric(16,4), DPCXDH varchar(60), ZDZKJE numeric(16,4), ZDCXDH varchar(60), HYFCZJE numeric(16,4), HYFCZCXDH varchar(60), XJQFTJE numeric(16,4), ZKQFTJE numeric(16,4), SCBJ varchar(10), SPBM01 nvarchar(30), LSFTJE numeric(16,4), SQZKJE numeric(16,4),THSL numeric(16,4), constraint PK_RMS_LSDMX primary key (LSDH,LSTDH,GSXX01) )";
            String ins_lsdmx = " insert into RMS_LSDMX (LSDH, LSTDH, GSXX01, BM01, BM02, WLDW01, WLDW02, CK01, CK02, SPXX01, SPXX02, SPXX04, SPSX, SPSXMC, LSDJ, LSXJ, YDJ , XSSL, XSJE, HZFS, ZKJE, CXDH, ZPBJ, ZHCXDH, DPZKJE, DPCXDH, ZDZKJE, ZDCXDH, HYFCZJE, HYFCZCXDH,XJQFTJE,ZKQFTJE,SCBJ,SPBM01) values (:LSDH, :LSTDH, :GSXX01, :BM01, :BM02, :WLDW01, :WLDW02, :CK01, :CK02, :SPXX01, :SPXX02, :SPXX04, :SPSX, :SPSXMC, :LSDJ, :LSXJ, :YDJ, :XSSL, :XSJE, :HZFS, :ZKJE, :CXDH, :ZPBJ, :ZHCXDH, :DPZKJE, :DPCXDH, :ZDZKJE, :ZDCXDH, :HYFCZJE, :HYFCZCXDH, :XJQFTJE, :ZKQFTJE,:SCBJ,:SPBM01)";
            // SKRQ defaults to the local date, and the key allows one row per payment method per
            // slip.
            String sql_lsdsk = " create table if not exists RMS_LSDSK ( LSDH varchar(50), GSXX01 varchar(4), SKFS01 varchar(16), SKFS06 varchar(16), SKFSMC nvarchar(20), SKJE numeric(16,4), XJQJE numeric(16,4), ZKQJE numeric(16,4), SKRQ datetime default (date('now', 'localtime')), ZLJE numeric(16,4), constraint PK_RMS_LSDSK primary key (LSDH,SKFS01,GSXX01) )";
            // Only five columns are written. SKFSMC, SKFS06, XJQJE and ZKQJE stay null on slips
            // inserted here.
            String ins_lsdsk = " insert into RMS_LSDSK (LSDH, GSXX01, SKFS01, SKJE, ZLJE) values (:LSDH, :GSXX01, :SKFS01, :SKJE, :ZLJE)";
            // KH is part of the key, so a payment method can have several card rows for the same
            // slip.
            String sql_lsdskjemx = " create table if not exists RMS_LSDSKJEMX ( LSDH varchar(50), GSXX01 varchar(4), SKFS01 varchar(16), KH varchar(50), KLX varchar(10), KMZ numeric(16,4), SKJE numeric(16,4), constraint PK_RMS_LSDSKJEMX primary key (LSDH,SKFS01,GSXX01,KH) )";
            String ins_lsdskjemx = " insert into RMS_LSDSKJEMX (LSDH, GSXX01, SKFS01, KH, KLX, KMZ, SKJE) values (:LSDH, :GSXX01, :SKFS01, :KH, :KLX, :KMZ, :SKJE)";

            @Override
            public void execute() {
                // 建表
                execSQL(sql_lsd);
                // The tables are created before any insert, so the first sale on a new database
                // file still works.
                execSQL(sql_lsdmx);
                execSQL(sql_lsdsk);
                execSQL(sql_lsdskjemx);

                // jo must hold all three arrays, SPLB, SKLB and LSDSKJEMX, even when empty,
                // because each one is iterated below.
                JSONArray jaSPMX = jo.getJSONArray("SPLB");
                JSONArray jaSKD = jo.getJSONArray("SKLB");
                JSONArray jaSKJEMX = jo.getJSONArray("LSDSKJEMX");

                // 插入销售单主表
                execSQL(ins_lsd, jo);
                // 插入销售单明细表
                execBatchSQL(ins_lsdmx, jaSPMX.iterator());
                // 插入销售单收款表
                execBatchSQL(ins_lsdsk, jaSKD.iterator());
                // 插入销售单券明细表
                execBatchSQL(ins_lsdskjemx, jaSKJEMX.iterator());
                //更新零售销售单明细表的退货数量
                String update_thsl_sql = "UPDATE RMS_LSDMX SET THSL = ifnull(THSL,0) + ABS(:XSSL) WHERE LSDH = :YDH AND LSTDH = :LSDI01";
                // Iterates SPLB a second time: each item's YDH and LSDI01 point at the source slip
                // line, whose THSL grows by the absolute return quantity, e.g. XSSL -2 adds 2, so
                // partial returns of the same line add up.
                execBatchSQL(update_thsl_sql, jaSPMX.iterator());
            }
        });
    }

    /**
     * 取零售单用于退货
     */
    public JSONObject queryLsdTH(JSONObject jo) {
        // This value is replaced by the header query result below.
        JSONObject lsdjo = Json.JO();

        // LSDH is returned twice more under the aliases LSD01 and LSD23. LSD01 becomes the
        // parameter of the line and payment queries. The member point and stored-value fields are
        // returned as constant zeros.
        String sql_lsd = "    SELECT A.LSDH," +
                "        A.LSDH LSD01," +
                "        A.XSBM01," +
                "        A.GSXX01," +
                "        A.HYK01," +
                "        A.HYMC," +
                "        A.LXFS," +
                "        0 HYZJF," +
                "        0 ZKJE," +
                "        0 HYFCZL," +
                "        0 HYZCZ," +
                "        A.LSDH LSD23," +
                "        A.XSJE," +
                "        A.YDH " +
                "  FROM RMS_LSD A" +
                "  WHERE 1 = 1" +
                "       AND A.LSDH = :LSDH" +
                "        AND A.GSXX01 = :GSXX01" +
                "  order by a.kpsj desc"
        ;

        // Example: XSSL 5, THSL 2, XSJE 100 and DPZKJE 10 give LSSL and XSSL 3, XSJE
        // ROUND(100*3/5,2) = 60, and DPZKDJ 10/5 = 2. LSDI06 keeps the full original 100.
        String sql_lsdmx = "   SELECT A.LSTDH LSDI01," +
                "        A.BM01 CGBM01," +
                "        A.BM01," +
                "        A.BM02," +
                "        A.WLDW01," +
                "        A.WLDW02," +
                "        A.CK01," +
                "        A.CK02," +
                "        A.SPBM01," +
                "       A.SPXX01," +
                "        A.SPXX02," +
                "        A.SPXX04," +
                "        A.SPSX," +
                "        A.SPSXMC," +
                "        A.LSDJ LSDI02," +
                "        A.LSDJ," +
                "       A.LSXJ LSDI03," +
                "        A.LSXJ," +
                "        A.YDJ," +
                "        (A.XSSL - ifnull(A.THSL,0)) LSSL," +
                "        (A.XSSL - ifnull(A.THSL,0)) XSSL," +
                "        A.XSJE LSDI06," +
                "        ROUND(A.XSJE * (A.XSSL - ifnull(A.THSL,0)) / A.XSSL, 2) XSJE," +
                "       A.BZHL LSDI04," +
                "        A.BZHL," +
                "        A.HZFS LSDI28," +
                "        A.HZFS," +
                "        A.ZKJE," +
                "        NULL CXDH," +
                "        0 ZPBJ," +
                "       A.ZHCXDH ZHSP01," +
                "        A.ZHCXDH," +
                "        (A.DPZKJE/A.XSSL) DPZKDJ," +
                "        A.DPCXDH," +
                "        (A.ZDZKJE/A.XSSL) ZDZKDJ," +
                "        A.ZDCXDH," +
                "        (A.HYFCZJE/A.XSSL) HYFCZDJ," +
                "        A.HYFCZCXDH," +
                "        A.ZKQFTJE," +
                "        A.LSTDH LSDI10," +
                "        (A.LSFTJE/A.XSSL) FTDJ," +
                "       ifnull(A.BZHL,1) HSBL," +
                "       0 XSBJ," +
                "A.THSL" +
                "     FROM RMS_LSDMX A" +
                "     WHERE 1 = 1" +
                "        AND (A.XSSL - ifnull(A.THSL,0)) > 0" +
                "       AND A.LSDH = :LSD01" +
                "        AND A.GSXX01 = :GSXX01"
                ;

        // KTKJE is this payment's SKJE plus the sum of SKJE for the same method on every slip
        // whose YDH names this one. Example: if the sale took 100 and a later slip recorded -40
        // for that method, KTKJE is 60. A method is listed only while this sum stays above zero.
        String sql_lsdsk = "       SELECT A.SKFS01," +
                "            A.SKFSMC," +
                "            (A.SKJE + ifnull((SELECT SUM(SKJE) FROM RMS_LSDSK WHERE GSXX01 = A.GSXX01 AND SKFS01 = A.SKFS01 AND LSDH IN\n" +
                "                   (SELECT LSDH FROM RMS_LSD WHERE YDH = A.LSDH AND GSXX01 = A.GSXX01)),0)) KTKJE,"+
                "            null KHZH01," +
                "            A.SKFS06," +
                "            A.XJQJE," +
                "            A.ZKQJE" +
                "       FROM RMS_LSDSK A" +
                "       WHERE 1 = 1" +
                "           AND A.LSDH = :LSD01" +
                "            AND A.GSXX01 = :GSXX01" +
                "           AND (A.SKJE + ifnull((SELECT SUM(SKJE) FROM RMS_LSDSK WHERE GSXX01 = A.GSXX01 AND SKFS01 = A.SKFS01 AND LSDH IN\n" +
                "                   (SELECT LSDH FROM RMS_LSD WHERE YDH = A.LSDH AND GSXX01 = A.GSXX01)),0)) > 0"
        ;

        // 查询零售单主表
        lsdjo = Json.toJO(queryForMap(sql_lsd, jo));

        // 判空
        if (lsdjo.isEmpty()) {
            // A header that is not found gives an object whose only field is LSD01 set empty, with
            // no line or payment arrays.
            lsdjo.put("LSD01","");
        }
        else {
            // Point and stored-value totals for the return start at zero.
            lsdjo.put("LSDJF", 0);
            lsdjo.put("LSDFCZ", 0);

            // 设置零售单号
            JSONObject  jotemp = Json.JO();
            // The line and payment queries bind :LSD01 and :GSXX01, so only these two values are
            // copied from the header.
            jotemp.put("LSD01", lsdjo.get("LSD01"));
            jotemp.put("GSXX01", lsdjo.getString("GSXX01"));

            //-------------------- 获取零售单商品明细表 -----------------------------
            JSONArray jaSPMX = Json.toJA(queryForList(sql_lsdmx, jotemp));
            // Only lines with quantity left to return (XSSL minus THSL above zero) are listed, with
            // that quantity and its share of the amount. The per-unit columns divide by XSSL.
            lsdjo.put("LSSPMX", jaSPMX);

            //-------------------- 获取零售单收款表 -----------------------------
            JSONArray jaLSDSK = Json.toJA(queryForList(sql_lsdsk, jotemp));
            // Each payment row carries KTKJE, the amount that can still be refunded by that
            // method.
            lsdjo.put("LSSKD", jaLSDSK);

            //-------------------- 零售单收款明细等置为空数组 -----------------------------
            lsdjo.put("LSDSKJEMX",Json.JA());
            // These arrays are always present but empty, so a caller can iterate them as it does
            // on a new slip.
            lsdjo.put("LSDYHQ",Json.JA());
            lsdjo.put("LSDXSYQ",Json.JA());
        }
        return lsdjo;
    }

    /**
     * 根据零售单号更新SCBJ标记
     */
    public void updateSCBJ(JSONObject jo) {
        // Matches the key, LSDH and GSXX01, so only that company's row is updated.
        String sql = "update rms_lsd set scbj = :SCBJ where lsdh = :LSDH and gsxx01 = :GSXX01";
        // jo must hold SCBJ, LSDH and GSXX01, and a slip number that is not found updates no rows.
        execSQL(sql, jo);
    }

    /**
     * 查询零售单列表
     */
    public JSONArray queryLsthForList(String condition, boolean dateEnable) {
        // The pattern is 'LS%' followed by condition, so it matches numbers that start with LS and
        // end with condition, as well as an exact match. The date filter is appended before ORDER
        // BY because SQL needs every WHERE condition before the sort clause.
        String sql = "   SELECT A.LSDH," +
                "       A.HYMC," +
                "       A.XSJE," +
                "       A.JZRQ" +
                "   FROM RMS_LSD A" +
                "   WHERE 1 = 1" +
                "       AND (A.LSDH like 'LS%'|| :LSDH OR A.LSDH = :LSDH )"
        ;

        // 是否只查询当天
        if(dateEnable) {
            // JZRQ defaults to the local date, so today is the local date too.
            sql += "   AND A.JZRQ = DATE('now','localtime')";
        }

        // 排序
        sql += "   ORDER BY A.JZRQ DESC";

        // 执行查询
        return Json.toJA(queryForList(sql, Json.JO().fluentPut("LSDH", condition)));
    }
}
