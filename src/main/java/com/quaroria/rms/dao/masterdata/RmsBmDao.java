/*
 * Declares the department table RMS_BM (BM01 code, BM02 name) as a JDBI v2 SQL Object interface.
 * Each method is bound by annotation to one of the SQL constants. RmsBmHandler attaches it with
 * attachDao. Reads map rows through RmsBmMapper. Writes return affected-row counts, and the batch
 * insert sends rows in chunks of 1000.
 */
package com.quaroria.rms.dao.masterdata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindMap;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.BatchChunkSize;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;

/**
 * 部门表Dao
 */
public interface RmsBmDao {
    /**
     * BM01 is the primary key, so inserting an existing code fails, and create runs only when the
     * table is missing.
     */
    String SQL_CREATE_TABLE = " create table if not exists RMS_BM " +
            "   (" +
            "     BM01 varchar(16) primary key," +
            "     BM02 nvarchar(255)" +
            "   )"
            ;

    String SQL_SELECT_BY_KEY = " select BM01, BM02" +
            "   from RMS_BM" +
            "  where BM01 = :BM01"
            ;

    String SQL_SELECT_ALL = " select BM01, BM02" +
            "   from RMS_BM"
            ;

    String SQL_INSERT = " insert into RMS_BM" +
            "   (BM01, BM02)" +
            " values" +
            "   (:BM01, :BM02)"
            ;

    /**
     * Only the name can change. The code in BM01 identifies the row.
     */
    String SQL_UPDATE = " update RMS_BM" +
            "    set BM02 = :BM02" +
            "  where BM01 = :BM01"
            ;

    /**
     * Both delete overloads share this statement: one binds the key directly, the other takes BM01
     * from a map.
     */
    String SQL_DELETE = " delete from RMS_BM" +
            "  where BM01 = :BM01"
            ;

    /**
     * 创建表
     */
    @SqlUpdate(SQL_CREATE_TABLE)
    void createTable();

    /**
     * 根据主键查询数据
     */
    @SqlQuery(SQL_SELECT_BY_KEY)
    @Mapper(RmsBmMapper.class)
    Map<String, Object> selectByKey(@Bind("BM01") String bm01);

    /**
     * 根据主键查询数据
     */
    @SqlQuery(SQL_SELECT_BY_KEY)
    @Mapper(RmsBmMapper.class)
    Map<String, Object> selectByKey(@BindMap Map<String, Object> data);

    /**
     * 查询全部数据
     */
    @SqlQuery(SQL_SELECT_ALL)
    @Mapper(RmsBmMapper.class)
    List<Map<String, Object>> selectAll();

    /**
     * 插入数据
     */
    @SqlUpdate(SQL_INSERT)
    int insert(@BindMap Map<String, Object> data);

    /**
     * 批量插入数据
     */
    @SqlBatch(SQL_INSERT)
    @BatchChunkSize(1000)
    int[] insertBatch(@BindMap Iterator<Object> items);

    /**
     * 更新数据
     */
    @SqlUpdate(SQL_UPDATE)
    int update(@BindMap Map<String, Object> data);

    /**
     * 删除数据
     */
    @SqlUpdate(SQL_DELETE)
    int delete(@Bind("BM01") String bm01);

    /**
     * 删除数据
     */
    @SqlUpdate(SQL_DELETE)
    int delete(@BindMap Map<String, Object> data);
}
