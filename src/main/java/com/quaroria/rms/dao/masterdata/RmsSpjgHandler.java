/*
 * Reads and writes RMS_SPJG rows and queries RMS_JGZK, RMS_MCSPXX and RMS_ZHSP, all through the
 * RmsHandler database handle. Lookups build SQL from whichever JSON keys are present and bind them
 * as named parameters. Single-row lookups keep only the first row. Writes run inside transactions:
 * create and insert use tSQL or tSQLs, and insertorreplace wraps a whole JSON array in one
 * DaoTransaction, so a failure on any element rolls back all of them.
 */
package com.quaroria.rms.dao.masterdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmsSpjgHandler extends RmsHandler {
	public RmsSpjgHandler(){
		super();
	}

	/**
	 * Each key present in jo adds one AND condition. With neither SPBM01 nor SPXX01, nothing is
	 * filtered and the table's first row comes back. A null HSBL is read as 1.
	 */
	public Map<String,Object> selectByKey(JSONObject jo){
		String sql="select A.SPXX01,A.SPXX02,A.SPBM01,A.SPXX04,"
				+" ifnull(A.HSBL,1) HSBL,A.LSDJ,A.VIPJG,A.YHDJ,A.LSXJ,A.CG_BM01,A.CGBMMC,A.WLDW01,"
				+" A.WLDW02,A.CK01,A.CK02,A.SPSX,A.SPSXMC,A.SPFL01,A.PPB01,A.HZFS,A.FTBL,A.FTJE,A.SPXX18,A.XSBJ"
				+" from RMS_SPJG A where 1=1";
		Map<String,Object> params = new HashMap<String,Object>();
		if(jo.containsKey("SPBM01")){
			sql +=" AND A.SPBM01 = :SPBM01";
			params.put("SPBM01", jo.getString("SPBM01"));
		}
		if(jo.containsKey("SPXX01")){
			sql +=" AND A.SPXX01 = :SPXX01";
			params.put("SPXX01", jo.getLong("SPXX01"));
		}
		return queryForMap(sql, params);
	}
	/**
	 * Creates the table only if missing, inside its own transaction.
	 */
	public int create() {
		String sql=" create table if not exists RMS_SPJG ( "
				+ "   SPXX01 integer primary key, "
				+ "   SPXX02 nvarchar(30), SPXX04 nvarchar(200), "
				+ "   GGB01 varchar(300), GSXX01 nvarchar(4), "
				+ "   XS_BM01 varchar(16), CK01 varchar(16) , CK02 nvarchar(255), "
				+ "   LSDJ numeric(16,4), LSXJ numeric(16,4), "
				+ "   JLDW01 nvarchar(8), SPSX smallint, SPSXMC varchar(100), CMBJ smallint, "
				+ "   CG_BM01 varchar(16), CGBMMC nvarchar(255), WLDW01 nvarchar(6), WLDW02 nvarchar(255), "
				+ "   SPFL02 nvarchar(200), SP_SPFL01 nvarchar(200), SP_SPFL02 nvarchar(200) "
				+ " )";
		return tSQL(sql);
	}
	
	/**
	 * Writes one row in its own transaction and returns its update count.
	 */
	public int insert(Map<String, Object> data) {
		String sql=" insert into RMS_SPJG "
				+ "   (SPXX01,SPXX02,SPXX04,GGB01,GSXX01,XS_BM01,CK01,CK02,LSDJ,LSXJ, "
				+ "   JLDW01,SPSX,SPSXMC,CMBJ,CG_BM01,CGBMMC,WLDW01,WLDW02) values "
				+ "   (:SPXX01,:SPXX02,:SPXX04,:GGB01,:GSXX01,:XS_BM01,:CK01,:CK02,:LSDJ,:LSXJ, "
				+ "   :JLDW01,:SPSX,:SPSXMC,:CMBJ,:CG_BM01,:CGBMMC,:WLDW01,:WLDW02)";
		return tSQL(sql,data);
	}	
	
	/**
	 * Null or empty input returns an empty array without a transaction. Elements that are not maps
	 * are skipped, and any failing row rolls back the batch.
	 */
	public int[] insert(List<Object> data) {
		if(data==null||data.size()==0){
			return new int[0];
		}
		String sql=" insert into RMS_SPJG "
				+ "   (SPXX01,SPXX02,SPXX04,GGB01,GSXX01,XS_BM01,CK01,CK02,LSDJ,LSXJ, "
				+ "   JLDW01,SPSX,SPSXMC,CMBJ,CG_BM01,CGBMMC,WLDW01,WLDW02) values "
				+ "   (:SPXX01,:SPXX02,:SPXX04,:GGB01,:GSXX01,:XS_BM01,:CK01,:CK02,:LSDJ,:LSXJ, "
				+ "   :JLDW01,:SPSX,:SPSXMC,:CMBJ,:CG_BM01,:CGBMMC,:WLDW01,:WLDW02)";
		return tSQLs(sql,data.toArray());
	}	
	

	public List<Map<String,Object>> selectAllOrderSPXX() {
		String sql=" select SPXX01,SPXX02,SPXX04,GGB01,JLDW01,LSDJ,LSXJ,CG_BM01,CGBMMC, "
				+ "		WLDW01,WLDW02,CK01,CK02,SPSX,SPSXMC "
				+ "  from RMS_SPJG "
				+ " order by SPXX02";
		return queryForList(sql);
	}
	
	/**
	 * A blank spmc returns every row. Otherwise "ab" binds "%ab%", matching rows whose SPXX02,
	 * SPXX04 or SPBM01 contains "ab". HSBL is always 1 here, unlike selectByKey.
	 */
	public List<Map<String,Object>> selectAllOrderSPXXByspmc(String spmc) {
		String sql=" select A.SPXX01,A.SPXX02,A.SPBM01,A.SPXX04,"
				+" 1 HSBL,A.GGB01,A.JLDW01,A.LSDJ,A.VIPJG,A.YHDJ,A.LSXJ,"
				+" A.CG_BM01,A.CGBMMC,A.WLDW01,"
				+" A.WLDW02,A.CK01,A.CK02,A.SPSX,A.SPSXMC,A.SPFL01,A.PPB01,A.XSBJ"
				+" from RMS_SPJG A where 1=1";
		Map<String,Object> params = new HashMap<String,Object>();
		if(!Common.isBlank(spmc)){
			sql +=" AND (A.SPXX02 LIKE :SPMC";//商品简称
			sql +=" OR A.SPXX04 LIKE :SPMC";//商品全称
			sql +=" OR A.SPBM01 LIKE :SPMC)";//商品编码
			params.put("SPMC", "%"+spmc+"%");
		}
		sql +=" order by A.SPXX02";
		return queryForList(sql, params);
	}
	
	/**
	 * jo itself must supply GSXX01, SPXX01, BM01 and SPSX. The BM01 test keeps rows whose BM01 is
	 * a prefix of the input: for row "01" and input "0102", SUBSTR gives "01". The KSRQ–ZZRQ
	 * window must contain the current local time.
	 */
	public Map<String,Object> selectJGZKBykey(JSONObject jo) {
		String sql=" select A.GSXX01, A.YHDJ, A.SPZK01 "
				+ " from RMS_JGZK A where A.GSXX01 = :GSXX01 AND A.SPXX01 = :SPXX01 "
				+ " AND A.BM01 = SUBSTR(:BM01,1,LENGTH(A.BM01)) AND A.SPSX = :SPSX "
				+ " AND A.KSRQ <= (datetime('now', 'localtime')) AND A.ZZRQ >= (datetime('now', 'localtime')) Limit 1";
		return queryForMap(sql,jo);
	}
	/**
	 * Returns the first RMS_MCSPXX row, with no filter or order.
	 */
	public Map<String,Object> selectMCSPXX() {
		String sql=" select A.SPXX01,A.SPXX02,A.SPXX04,A.CG_BM01,A.CGBMMC, "
				+ "		A.WLDW01,A.WLDW02,A.CK01,A.CK02,A.SPSX,A.SPSXMC,A.SPFL01,A.PPB01,A.HZFS "
				+ "  from RMS_MCSPXX A Limit 1";
		return query(sql).first();
	}
		/**
		 * Keeps rows where ZHSP04 still exceeds SYSL and the current local time lies within
		 * ZHSP05–ZHSP06. SPXX01 and ZHSP01 filter only when present, while GSXX01 and BM01 always
		 * bind. Input BM01 "0102" matches a row whose BM01 is "01" through LIKE "01%".
		 */
		public List<Map<String,Object>> selectZHSP(JSONObject jo) {
			String sql=" select A.GSXX01, A.ZHSP01,A.SPXX01, A.ZHSPI02, A.ZHSPI07,A.SFJF "
					+ "  from RMS_ZHSP A where A.ZHSP04 - A.SYSL > 0 "
					+ " AND A.ZHSP05 <= (datetime('now', 'localtime')) AND A.ZHSP06 >= (datetime('now', 'localtime'))";
			Map<String,Object> params = new HashMap<String,Object>();
			if(jo.containsKey("SPXX01")){
				sql +=" AND A.SPXX01 = :SPXX01";
				params.put("SPXX01", jo.getLong("SPXX01"));
			}
			if(jo.containsKey("ZHSP01")){
				sql +=" AND A.ZHSP01 = :ZHSP01";
				params.put("ZHSP01", jo.getString("ZHSP01"));
			}
			sql +=" AND A.GSXX01 = :GSXX01 AND :BM01"
			+ " like A.BM01||'%'";
			params.put("GSXX01", jo.getString("GSXX01"));
			params.put("BM01", jo.getString("BM01"));
			return queryForList(sql, params);
		}
		
		// 先按条件更新价格，未更新到记录时插入新行
		public void insertorreplace(JSONArray ja){ 
			// Any exception rolls back every update and insert made by this call and is rethrown
			// as RtException.
			execute(new DaoTransaction(){
				// Only the three price columns change; every other column keeps its stored value.
				String upd_sql="update RMS_SPJG set "
						+"LSDJ=:LSDJ,VIPJG=:VIPJG,LSXJ=:LSXJ "
						+" where SPXX01 IS :SPXX01 AND SPBM01 IS :SPBM01 AND CK01 IS :CK01 AND WLDW01 IS :WLDW01 AND CG_BM01 IS :CG_BM01 AND SPSX IS :SPSX AND ifnull(HSBL,1)=cast(ifnull(:HSBL,1) as numeric)";
				
				String sql=" insert into RMS_SPJG "
						+ "   (SPXX01,SPXX02,SPXX04,SPBM01,GSXX01,XS_BM01,CK01,CK02,LSDJ,VIPJG,YHDJ,YHSL,LSXJ, "
						+ "   HZFS,HSBL,SPSX,SPSXMC,CG_BM01,CGBMMC,WLDW01,WLDW02,SPFL01,PPB01,FTBL,FTJE) values "
						+ "   (:SPXX01,:SPXX02,:SPXX04,:SPBM01,:GSXX01,:XS_BM01,:CK01,:CK02,:LSDJ,:VIPJG,:YHDJ,:YHSL,:LSXJ, "
						+ "   :HZFS,:HSBL,:SPSX,:SPSXMC,:CG_BM01,:CGBMMC,:WLDW01,:WLDW02,:SPFL01,:PPB01,:FTBL,:FTJE)";
				public void execute() {
					// Elements run in array order within one transaction, so a later element with
					// the same keys updates the row an earlier one inserted.
					for(int i=0;i<ja.size();i++){
						JSONObject jo = ja.getJSONObject(i);
						// Update first, and insert only when no row matched all seven key columns.
						// A change in any key value therefore adds a new row instead of updating
						// the old one. Null keys match null, and a null HSBL reads as 1, as in
						// selectByKey; the cast compares an HSBL bound as text ("1.0") as a number.
						int j = execSQL(upd_sql,jo);
						if(j==0){
							execSQL(sql,jo);
						}
					}
				}
			});
		}
		/**
		 * Returns every RMS_SPJG row with all its columns as a JSONArray.
		 */
		public JSONArray getSPJG(){
			return Json.toJA(queryForList(" SELECT * "
				+" FROM RMS_SPJG"));
		}
}
