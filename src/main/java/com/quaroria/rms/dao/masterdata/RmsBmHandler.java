/*
 * Reads and writes RMS_BM in two parallel ways. Plain methods pass inline SQL to the handler
 * helpers: queryForList, query, or tSQL and tSQLs. The WithDao methods attach RmsBmDao instead.
 * The DAO writes run inside an execute callback, and because that callback returns nothing, the
 * count is stored in a JSONObject and read back afterwards. Each pair runs the same statements as
 * the DAO constants, so a change to the SQL must be made in both places.
 */
package com.quaroria.rms.dao.masterdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

/**
 * 部门表Handler
 */
public class RmsBmHandler extends RmsHandler {

    /**
     * 查询全部数据
     */
    public List<Map<String, Object>> selectAll() {
        String sql = " select BM01, BM02" +
                "   from RMS_BM"
                ;
        return queryForList(sql);
    }

    /**
     * 查询全部数据
     */
    public List<Map<String, Object>> selectAllWithDao() {
        // The DAO is attached outside any DaoTransaction, unlike the write methods below.
        RmsBmDao dao = attachDao(RmsBmDao.class);
        return dao.selectAll();
    }

    /**
     * 根据主键查询数据
     */
    public Map<String, Object> selectByKey(String key) {
        String sql = " select BM01, BM02" +
                "   from RMS_BM" +
                "  where BM01 = :BM01"
                ;
        // Binds key to :BM01 and takes the first row of the result.
        return query(sql).bind("BM01", key).first();
    }

    /**
     * 根据主键查询数据
     */
    public Map<String, Object> selectByKeyWithDao(String key) {
        RmsBmDao dao = attachDao(RmsBmDao.class);
        return dao.selectByKey(key);
    }

    /**
     * 插入数据
     */
    public int insert(Map<String, Object> data) {
        // Kept equal to RmsBmDao.SQL_INSERT, with data needing the keys BM01 and BM02.
        String sql = " insert into RMS_BM" +
                "   (BM01, BM02)" +
                " values" +
                "   (:BM01, :BM02)"
                ;
        return tSQL(sql, data);
    }

    /**
     * 插入数据
     */
    public int insertWithDao(Map<String, Object> data) {
        // The result is passed out through jores because the callback cannot return a value.
        JSONObject jores = Json.JO();
        // The attach, insert and result store all happen inside this one callback.
        execute(new DaoHandler.DaoTransaction() {
            @Override
            public void execute() {
                RmsBmDao dao = attachDao(RmsBmDao.class);
                int result = dao.insert(data);
                jores.put("result", result);
            }
        });
        // getIntValue reads back the row count stored by the callback as an int.
        return jores.getIntValue("result");
    }

    /**
     * 更新数据
     */
    public int update(Map<String, Object> data) {
        String sql = " update RMS_BM" +
                "    set BM02 = :BM02" +
                "  where BM01 = :BM01"
                ;
        return tSQL(sql, data);
    }

    /**
     * 更新数据
     */
    public int updateWithDao(Map<String, Object> data) {
        JSONObject jores = Json.JO();
        execute(new DaoHandler.DaoTransaction() {
            @Override
            public void execute() {
                RmsBmDao dao = attachDao(RmsBmDao.class);
                int result = dao.update(data);
                jores.put("result", result);
            }
        });
        return jores.getIntValue("result");
    }

    /**
     * 删除数据
     */
    public int delete(String key) {
        String sql = " delete from RMS_BM" +
                "  where BM01 = :BM01"
                ;
        // The key is wrapped in a JSONObject because tSQL binds named parameters from a map.
        JSONObject jo = Json.JO();
        jo.put("BM01", key);
        return tSQL(sql, jo);
    }

    /**
     * 删除数据
     */
    public int deleteWithDao(String key) {
        JSONObject jores = Json.JO();
        execute(new DaoHandler.DaoTransaction() {
            @Override
            public void execute() {
                RmsBmDao dao = attachDao(RmsBmDao.class);
                int result = dao.delete(key);
                jores.put("result", result);
            }
        });
        return jores.getIntValue("result");
    }

    /**
     * 插入测试数据
     */
    public int[] insertTestData() {
        // The columns are text here but varchar in RmsBmDao. Whichever create runs first fixes the
        // column types, and the other is then skipped.
        String sql_ct = " create table if not exists RMS_BM " +
                "   (" +
                "     BM01 text primary key," +
                "     BM02 text" +
                "   )"
                ;
        tSQL(sql_ct);
        String sql = " insert into RMS_BM" +
                "   (BM01, BM02)" +
                " values" +
                "   (:BM01, :BM02)"
                ;
        JSONArray ja = Json.JA();
        // The four rows use codes 01 to 04. A second run fails on the BM01 primary key.
        ja.add(Json.toJO("{'BM01' : '01', 'BM02' : '武汉分部'}"));
        ja.add(Json.toJO("{'BM01' : '02', 'BM02' : '襄阳分部'}"));
        ja.add(Json.toJO("{'BM01' : '03', 'BM02' : '宜昌分部'}"));
        ja.add(Json.toJO("{'BM01' : '04', 'BM02' : '荆州分部'}"));
        // tSQLs runs the statement once per row from the iterator and returns one result per row.
        return tSQLs(sql, ja.iterator());
    }

    /**
     * 插入测试数据
     */
    public int[] insertTestDataWithDao() {
        JSONObject jores = Json.JO();
        execute(new DaoHandler.DaoTransaction() {
            @Override
            public void execute() {
                // Creating the table and inserting the batch share one callback, so the table
                // exists before the batch runs.
                RmsBmDao dao = attachDao(RmsBmDao.class);
                dao.createTable();
                JSONArray ja = Json.JA();
                ja.add(Json.toJO("{'BM01' : '01', 'BM02' : '武汉分部'}"));
                ja.add(Json.toJO("{'BM01' : '02', 'BM02' : '襄阳分部'}"));
                ja.add(Json.toJO("{'BM01' : '03', 'BM02' : '宜昌分部'}"));
                ja.add(Json.toJO("{'BM01' : '04', 'BM02' : '荆州分部'}"));
                int[] result = dao.insertBatch(ja.iterator());
                jores.put("result", result);
            }
        });
        // The stored int[] is read back with a cast, since JSONObject.get returns Object.
        return (int[])jores.get("result");
    }
}
