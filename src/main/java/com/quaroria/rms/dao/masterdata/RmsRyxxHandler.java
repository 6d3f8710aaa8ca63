/*
 * Creates the staff table RMS_RYXX and inserts one row or a list of rows. The table's CZY01 and
 * GSXX01 are the columns that RmsCzyHandler.selectByKey joins on.
 */
package com.quaroria.rms.dao.masterdata;

import com.quaroria.rms.dao.pub.RmsHandler;

import java.util.List;
import java.util.Map;

/**
 * 营业员表（RmsRyxxHandler）
 */
public class RmsRyxxHandler extends RmsHandler {
    /*
     * 创建表
     */
    public int create() {
        // RYXX01 alone is the primary key, so a staff code is unique across all companies.
        String sql = " create table if not exists RMS_RYXX " +
                "   (" +
                "     RYXX01 nvarchar(8) primary key," +
                "     RYXX02 nvarchar(60)," +
                "     CZY01 nvarchar(12)," +
                "     CZY02 nvarchar(32)," +
                "     GSXX01 nvarchar(4)," +
                "     BM01 varchar(16)," +
                "     BM02 nvarchar(255)," +
                "     BM17 nvarchar(255)," +
                "     CK01 varchar(16)," +
                "     CK02 nvarchar(255)," +
                "     FLFS01 varchar(6)" +
                "   )"
                ;
        return tSQL(sql);
    }

    /*
     * 插入数据
     */
    public int insert(Map<String, Object> data) {
        // Column names and map keys match one to one, so data must carry all eleven keys.
        String sql = " insert into RMS_RYXX" +
                "   (RYXX01,RYXX02,CZY01,CZY02,GSXX01,BM01,BM02,BM17,CK01,CK02,FLFS01)" +
                " values" +
                "   (:RYXX01,:RYXX02,:CZY01,:CZY02,:GSXX01,:BM01,:BM02,:BM17,:CK01,:CK02,:FLFS01)";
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
        String sql = " insert into RMS_RYXX" +
                "   (RYXX01,RYXX02,CZY01,CZY02,GSXX01,BM01,BM02,BM17,CK01,CK02,FLFS01)" +
                " values" +
                "   (:RYXX01,:RYXX02,:CZY01,:CZY02,:GSXX01,:BM01,:BM02,:BM17,:CK01,:CK02,:FLFS01)";
        return tSQLs(sql, data.toArray());
    }
}
