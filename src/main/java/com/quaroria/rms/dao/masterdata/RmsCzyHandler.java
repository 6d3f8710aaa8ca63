/*
 * Manages the operator table RMS_CZY: it creates the table, inserts one row or a list of rows, and
 * reads operators. A single-key read joins each operator to the staff table RMS_RYXX. The inserts
 * map incoming keys onto columns under different names, so the payload's CZY02 becomes the stored
 * CZY01. selectJLCONF reads one value from RMS_JLCONF.
 */
package com.quaroria.rms.dao.masterdata;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.RmsHandler;

import java.util.List;
import java.util.Map;

/**
 * 操作员表（RmsCzyHandler）
 */
public class RmsCzyHandler extends RmsHandler {

    /**
     * 根据主键查询数据
     */
    public Map<String, Object> selectByKey(String czy01) {
        // An operator is returned only if RMS_RYXX has a row with the same CZY01 and GSXX01.
        // Otherwise there is no result.
        String sql = " select A.CZY01,A.CZY03,A.CZY04,A.GSXX01,A.SCM_BM01,A.SKBJ," +
                "           B.RYXX01,B.RYXX02,B.BM02,B.RYXX06, B.RYXX08" +
                "   from RMS_CZY A, RMS_RYXX B" +
                "  where A.CZY01 = B.CZY01 AND A.GSXX01 = B.GSXX01" +
                "   AND A.CZY01 = :CZY01";
        return query(sql).bind("CZY01", czy01).first();
    }

    /**
     * 查询全部数据
     */
    public List<Map<String, Object>> selectAll() {
        String sql = " select CZY01,CZY03,CZY04,GSXX01,SCM_BM01,SKBJ" +
                "   from RMS_CZY"
                ;
        return queryForList(sql);
    }

    /*
     * 创建表
     */
    public int create() {
        // CZY01 is the primary key, so the same operator cannot be inserted twice.
        String sql = " create table if not exists RMS_CZY " +
                "   (" +
                "     CZY01 varchar(20) primary key," +
                "     USERID integer," +
                "     CZY03 varchar(255)," +
                "     CZY04 varchar(40)," +
                "     GSXX01 nvarchar(4)," +
                "     SCM_BM01 varchar(16)," +
                "     SKBJ smallint" +
                "   )"
                ;
        return tSQL(sql);
    }

    /*
     * 插入数据
     */
    public int insert(Map<String, Object> data) {
        // Example: input CZY01 7 and CZY02 "abc" store CZY01 "abc" and USERID 7.
        String sql = " insert into RMS_CZY" +
                "   (CZY01,USERID,CZY03,CZY04,GSXX01,SCM_BM01,SKBJ)" +
                " values" +
                "   (:CZY02,:CZY01,:CZY03,:CZY04,:GSXX01,:SCM_BM01,:SKBJ)";
        return tSQL(sql, data);
    }

    /**
     * 插入数据
     */
    public int[] insert(List<Object> data) {
        // A null or empty list returns an empty array without running any SQL.
        if (data == null || data.size() == 0) {
            return new int[0];
        }
        String sql = " insert into RMS_CZY" +
                "   (CZY01,USERID,CZY03,CZY04,GSXX01,SCM_BM01,SKBJ)" +
                " values" +
                "   (:CZY02,:CZY01,:CZY03,:CZY04,:GSXX01,:SCM_BM01,:SKBJ)";
        return tSQLs(sql, data.toArray());
    }

    /**
     * 查询JLCONF数据
     */
    public Map<String, Object> selectJLCONF(JSONObject jo) {
        // Selects by GSXX01 and JLCO01, both of which are taken from jo.
        String sql = " select JLCO04" +
                "   from RMS_JLCONF" +
                "  where GSXX01 = :GSXX01" +
                " AND JLCO01 = :JLCO01"
                ;
        return queryForMap(sql, jo);
    }
}
