/*
 * Creates, fills and reads the RMS_SKFS table through the RmsHandler database handle. Each write
 * runs in its own transaction through tSQL or tSQLs, which roll back and rethrow as RtException on
 * failure.
 */
package com.quaroria.rms.dao.masterdata;

import com.quaroria.rms.dao.pub.RmsHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmsSkfsHandler extends RmsHandler {

	public RmsSkfsHandler() {
		super();
	}
	
	
	/**
	 * The table is created only when missing, so repeated calls leave an existing table as it is.
	 */
	public int create() {
		String sql=" create table if not exists RMS_SKFS ( "
				+ "   SKFS01 varchar(16) primary key, "
				+ "   SKFSMC nvarchar(20), SKFS06 smallint, "
				+ "   YHBJ smallint, XKZKBJ number(4),"
				+ "		XH number(4) "
				+ " )";
		return tSQL(sql);
	}	
	
	public int insert(Map<String, Object> data) {
		String sql=" insert into RMS_SKFS "
				+ "   (SKFS01,SKFSMC,SKFS06,YHBJ,XKZKBJ,XH) values "
				+ "   (:SKFS01,:SKFSMC,:SKFS06,:YHBJ,:XKZKBJ,:XH)";
		return tSQL(sql,data);
	}	
	
	/**
	 * A null or empty list returns an empty array without opening a transaction. Elements that are
	 * not maps are skipped by the batch, and one failing row rolls back every row.
	 */
	public int[] insert(List<Object> data) {
		if(data==null||data.size()==0){
			return new int[0];
		}
		String sql=" insert into RMS_SKFS "
				+ "   (SKFS01,SKFSMC,SKFS06,YHBJ,XKZKBJ,XH) values "
				+ "   (:SKFS01,:SKFSMC,:SKFS06,:YHBJ,:XKZKBJ,:XH)";
		return tSQLs(sql,data.toArray());
	}	

	/**
	 * Rows come back ordered by XH, not by SKFS01.
	 */
	public List<Map<String,Object>> selectAllOrderBySKFS01(String czy01) {
		String sql=" select SKFS01,SKFSMC, SKFS06,XKZKBJ,XH "
				+ "  from RMS_SKFS where CZY01 = :CZY01 "
				+ " order by XH";
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("CZY01", czy01);
		return queryForList(sql,map);
	}
	
}
