/*
 * Keeps a local SQLite store of master data in step with a remote server; checkColumnExist reads
 * sqlite_master. Most data sets have three methods: one runs a "create table if not exists", one
 * empties or drops the table, and one fetches a JSON array through HttpApi, clears the table and
 * batch-inserts the rows inside a DaoTransaction. Most fetch methods change nothing when the reply
 * is null or empty, but insertHYKZL and insertPOSQX rebuild their tables on an empty reply, and
 * getSPHSDW and getRulescene add rows without clearing first. Card and member data arrive in two
 * steps: postFiles saves the gzip files listed in a server index.json under a local directory, and
 * loadFiles later imports each new or changed file and moves it to a finished subdirectory. A
 * one-row version table holds the server version string.
 */
package com.quaroria.rms.dao.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.exception.RtApiException;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Hash;
import com.quaroria.rms.utils.Http;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.Handle;

/**
 * Declares no fields of its own; every method works directly on the store through the tSQL,
 * execute, execBatchSQL and queryForMap methods it inherits.
 */
public class Downloader extends RmsHandler {

	/**
	 * RYXX01 is the primary key, so a download holding the same RYXX01 twice makes the plain
	 * insert in getRYXX fail.
	 */
	public void createRYXX(){
		
		String sql_ct = ""
				+ " create table if not exists RMS_RYXX "
				+ " ("
				+ "   RYXX01 nvarchar(8) primary key,"
				+ "   RYXX02 nvarchar(60),"
				+ "   CZY01 nvarchar(12),"
				+ "   CZY02 nvarchar(32),"
				+ "   GSXX01 nvarchar(4),"
				+ "   BM01 varchar(16),"
				+ "   BM02 nvarchar(255),"
				+ "   BM17 nvarchar(255),"
				+ "   CK01 varchar(16),"
				+ "   CK02 nvarchar(255),"
				+ "   FLFS01 varchar(6)," // 1：服务费提成；2：销售提成；-1：不提成。
				+ "   RYXX06 smallint,"  //191：收银员；192：经理；103：店长；112：会计；111：后台；101：管理员。
				+ "   RYXX08 nvarchar(20)"//编号
				+ " )";
		
		this.tSQL(sql_ct);
	}
	
	/**
	 * A null or empty reply returns before deleteRYXX, so the rows already stored stay in place
	 * when the server sends nothing.
	 */
	public void getRYXX(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_RYXX_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteRYXX();
		
		this.execute(new DaoTransaction() {
			
			// Each :name placeholder is filled from the key of the same name in a downloaded row
			// object, so the column list and the server's key names must match.
			String sql = ""
			+ " insert into RMS_RYXX "
			+ "   (RYXX01,RYXX02,CZY01,CZY02,GSXX01,BM01,BM02,BM17,CK01,CK02,FLFS01,RYXX06, RYXX08) values "
			+ "   (:RYXX01,:RYXX02,:CZY01,:CZY02,:GSXX01,:BM01,:BM02,:BM17,:CK01,:CK02,:FLFS01,:RYXX06,:RYXX08)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}
	
	public void deleteRYXX(){
		
		// The table is dropped and rebuilt rather than emptied, so every refresh through getRYXX
		// also applies the current column layout of createRYXX.
		String sql = " DROP TABLE RMS_RYXX";
		this.tSQL(sql);
		
		this.createRYXX();
	}
	
	public void createCZY(){
		
		String sql_ct = ""
				+ " create table if not exists RMS_CZY "
				+ " ("
				+ "   CZY01 varchar(20) primary key,"
				+ "   USERID integer,"
				+ "   CZY03 varchar(255),"
				+ "   CZY04 varchar(40),"
				+ "   GSXX01 nvarchar(4),"
				+ "   SCM_BM01 varchar(16),"
				+ "   SKBJ smallint"
				+ " )";
		
		this.tSQL(sql_ct);
	}
	
	public void getCZY(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_CZY_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteCZY();
		
		this.execute(new DaoTransaction() {
			
			// The server's keys are remapped here: the row's CZY02 is stored as the local CZY01
			// and the row's CZY01 is stored as USERID.
			String sql = ""
			+ " insert into RMS_CZY "
			+ "   (CZY01,USERID,CZY03,CZY04,GSXX01,SCM_BM01,SKBJ) values "
			+ "   (:CZY02,:CZY01,:CZY03,:CZY04,:GSXX01,:SCM_BM01,:SKBJ)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}
	
	/**
	 * Only the rows are removed, so the table keeps its existing layout even if createCZY changes.
	 */
	public void deleteCZY(){
		
		String sql = " delete from RMS_CZY";
		this.tSQL(sql);
		
	}
	
	public void createSKFS(){
		String sql_ct = ""
				+ " create table if not exists RMS_SKFS "
				+ " ("
				+ "   CZY01 varchar(20),"
				+ "   SKFS01 varchar(16),"
				+ "   SKFSMC nvarchar(20),"
				+ "   SKFS06 smallint,"
				+ "   YHBJ smallint,"
				+ "   XKZKBJ number(4),  "//  是否允许现款折扣。
				+ "   XH number(4),"
				+ "   constraint PK_RMS_SKFS primary key (CZY01,SKFS01)"
				+ " )";
		
		this.tSQL(sql_ct);
		
	}
	
	public void getSKFS(){
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_SKFS_URL);
		
		if(ja == null || ja.size() <= 0)
			return;
		
		// deleteSKFS leaves no table behind, so createSKFS must run before the insert transaction
		// starts.
		this.deleteSKFS();
		this.createSKFS();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_SKFS "
				+ "   (CZY01,SKFS01,SKFSMC,SKFS06,YHBJ,XKZKBJ,XH) values "
				+ "   (:CZY01,:SKFS01,:SKFSMC,:SKFS06,:YHBJ,:XKZKBJ,:XH)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
		
	}
	
	public void deleteSKFS(){
		
		// Unlike deleteRYXX, this drops the table without recreating it; any caller must run
		// createSKFS before writing.
		String sql = " drop table RMS_SKFS";
		this.tSQL(sql);
	}
	
	public void createSPJG(){
		
		// The text splits on ";" into five statements: the table, then indexes on SPBM01, SPXX01,
		// SPXX02 and SPXX04. The last one has no trailing semicolon, so the split yields no empty
		// piece.
		String sql_ct = ""
				+ " create table if not exists RMS_SPJG "
				+ " ("
				+ "   SPXX01 integer,"
				+ "   SPXX02 nvarchar(30),"
				+ "   SPXX04 nvarchar(200),"
				+ "   SPBM01 nvarchar(30),"
				+ "   GGB01 varchar(300),"
				+ "   GSXX01 nvarchar(4),"
				+ "   XS_BM01 varchar(16),"
				+ "   CK01 varchar(16),"
				+ "   CK02 nvarchar(255),"
				+ "   LSDJ numeric(16,4),"
				+ "   VIPJG numeric(16,4),"
				+ "   YHDJ numeric(16,4),"
				+ "   YHSL numeric(16,4),"
				+ "   YHDH integer,"
				+ "   LSXJ numeric(16,4),"
				+ "   JLDW01 nvarchar(8),"
				+ "   HZFS smallint,"
				+ "   HSBL numeric(16,4),"
				+ "   SPSX smallint,"
				+ "   SPSXMC varchar(100),"
				+ "   CMBJ smallint,"
				+ "   CG_BM01 varchar(16),"
				+ "   CGBMMC nvarchar(255),"
				+ "   WLDW01 nvarchar(6),"
				+ "   WLDW02 nvarchar(255),"
				+ "   SPFL01 varchar(20),"
				+ "   PPB01 varchar(6),"
				+ "   FTBL numeric(16,4),"
				+ "   FTJE numeric(16,4),"
				+ "   SPXX18 varchar(50),"
				+ "   XSBJ numeric(50),"
				+ "   SPFL02 nvarchar(200),"
				+ "   SP_SPFL01 nvarchar(200),"
				+ "   SP_SPFL02 nvarchar(200) "
				+ " );"
				
				+ "   CREATE INDEX IF NOT EXISTS INX_SPBM01 ON RMS_SPJG(SPBM01);"
				+ "   CREATE INDEX IF NOT EXISTS INX_SPXX01 ON RMS_SPJG(SPXX01);"
				+ "   CREATE INDEX IF NOT EXISTS INX_SPXX02 on RMS_SPJG(SPXX02);"
				+ "   CREATE INDEX IF NOT EXISTS INX_SPXX04 ON RMS_SPJG(SPXX04)";
		
		// One call runs only the first statement of the text, so the table and each index run one
		// by one.
		for (String sql : sql_ct.split(";")) {
			this.tSQL(sql);
		}
	}
	
	public void getSPJG(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_SPJG_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		// Dropping RMS_SPJG also removes its four indexes; the createSPJG call inside deleteSPJG
		// rebuilds them before the insert.
		this.deleteSPJG();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_SPJG "
				+ "   (SPXX01,SPXX02,SPXX04,SPBM01,GGB01,GSXX01,XS_BM01,CK01,CK02,LSDJ,VIPJG,YHDJ,YHSL,YHDH,LSXJ, "
				+ "   JLDW01,HZFS,HSBL,SPSX,SPSXMC,CMBJ,CG_BM01,CGBMMC,WLDW01,WLDW02,SPFL01,SPFL02,PPB01,FTBL,FTJE,SPXX18,XSBJ,SP_SPFL01,SP_SPFL02) values "
				+ "   (:SPXX01,:SPXX02,:SPXX04,:SPBM01,:GGB01,:GSXX01,:XS_BM01,:CK01,:CK02,:LSDJ,:VIPJG,:YHDJ,:YHSL,:YHDH,:LSXJ, "
				+ "   :JLDW01,:HZFS,:HSBL,:SPSX,:SPSXMC,:CMBJ,:CG_BM01,:CGBMMC,:WLDW01,:WLDW02,:SPFL01,:SPFL02,:PPB01,:FTBL,:FTJE,:SPXX18,:XSBJ,:SP_SPFL01,:SP_SPFL02)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}
	
	public void deleteSPJG(){
		
		String sql = " DROP TABLE RMS_SPJG";
		this.tSQL(sql);
		
		this.createSPJG();
	}
	
	public void createRule(){
		
		// The effective and expiry dates are stored as text of up to 30 characters, not as date
		// values, so they keep the form the server sends.
		String sql_ct = ""
				+ " create table if not exists RMS_rg_rule "
				+ " ("
				+ "   rule_id varchar(30) primary key,"
				+ "   ext_rule_id varchar(60),"
				+ "   activity_id varchar(30),"
				+ "   date_effective varchar(30),"
				+ "   date_expires varchar(30),"
				+ "   topic varchar(30),"
				+ "   content varchar(8000)"
				+ " )";
		
		this.tSQL(sql_ct);
	}
	
	public void getRule(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_RULE_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteRule();
		
		this.execute(new DaoTransaction() {
			
			// The placeholders use upper-case names, following the keys of the downloaded rows,
			// while the column names are lower case.
			String sql = ""
				+ " insert into RMS_rg_rule "
				+ "   (rule_id,ext_rule_id,activity_id,date_effective,date_expires,topic,content) values "
				+ "   (:RULE_ID,:EXT_RULE_ID,:ACTIVITY_ID,:DATE_EFFECTIVE,:DATE_EXPIRES,:TOPIC,:CONTENT)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}
	
	public void deleteRule(){
		
		String sql = " delete from RMS_rg_rule";
		this.tSQL(sql);
		
	}
	
	public void createSPHSDW(){
		
		String sql_ct = ""
				+ " create table if not exists RMS_SPHSDW "
				+ " ("
				+ "   SPXX01 integer,"
				+ "   JLDW nvarchar(10),"
				+ "   HSBL numeric(16,4),"
				+ "   DWBJ smallint,"
				+ "   SYFW varchar(100),"
				+ "   WMSBJ smallint,"
				+ "   SPBM01 varchar(30),"
				+ "   SPBM03 smallint,"
				+ "   constraint PK_RMS_SPHSDW primary key (SPXX01,HSBL, SPBM01)"
				+ " )";
		
		this.tSQL(sql_ct);
		
	}
	
	public void getSPHSDW(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_SPHSDW_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		// The table is not cleared before this insert. A row whose SPXX01, HSBL and SPBM01 repeat
		// a stored row violates the primary key of createSPHSDW.
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_SPHSDW "
				+ "   (SPXX01,JLDW,HSBL,DWBJ,SYFW,WMSBJ,SPBM01,SPBM03) values "
				+ "   (:SPXX01,:JLDW,:HSBL,:DWBJ,:SYFW,:WMSBJ,:SPBM01,:SPBM03)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
		
	}
	
	public void deleteSPHSDW(){
		
		String sql = " delete from RMS_SPHSDW";
		this.tSQL(sql);
	}
	
	public void createRulescene(){
		
		String sql_ct = ""
				+ " create table if not exists RMS_SCENE "
				+ " ("
				+ "   SCENE   varchar(50),"
				+ "   RULE_ID varchar(50),"
				+ "   SFMZ smallint,"
				+ "   SFJE smallint"
				+ " )";
		
		this.tSQL(sql_ct);
	}
	
	public void getRulescene(){
		
		// No request is made; the same four rows are built and inserted on each call, without
		// clearing the table first.
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_SCENE "
				+ "   (SCENE,RULE_ID,SFMZ,SFJE) values "
				+ "   (:SCENE,:RULE_ID,:SFMZ,:SFJE)";
			
			@Override
			public void execute() {
				
				// 固定的规则场景：赠品 ZP（Z001、Z002），折扣 ZK（Z003、Z004）
				
				JSONArray jaRules = Json.JA();
				
				{
					JSONObject joRules = Json.JO();
					joRules.put("SCENE", "ZP");
					joRules.put("RULE_ID", "Z001");
					joRules.put("SFMZ", 1);
					joRules.put("SFJE", 1);
					jaRules.add(joRules);
				}
				
				{
					JSONObject joRules = Json.JO();
					joRules.put("SCENE", "ZP");
					joRules.put("RULE_ID", "Z002");
					joRules.put("SFMZ", 0);
					joRules.put("SFJE", 1);
					jaRules.add(joRules);
				}
				
				{
					JSONObject joRules = Json.JO();
					joRules.put("SCENE", "ZK");
					joRules.put("RULE_ID", "Z003");
					joRules.put("SFMZ", 1);
					joRules.put("SFJE", 0);
					jaRules.add(joRules);
				}
				
				{
					JSONObject joRules = Json.JO();
					joRules.put("SCENE", "ZK");
					joRules.put("RULE_ID", "Z004");
					joRules.put("SFMZ", 0);
					joRules.put("SFJE", 1);
					jaRules.add(joRules);
				}
				
				execBatchSQL(sql, jaRules.iterator());
			}
		});
		
	}
	
	public void deleteRulescene(){
		
		String sql = " delete from RMS_SCENE";
		this.tSQL(sql);
	}

	public void createJGZK(){
		
		// The six-column primary key leaves out GSXX01, KSRQ and ZZRQ, so two rows that differ
		// only in those columns collide. The index covers the company, item, department, attribute
		// and date range columns together.
		String sql_ct = ""
				+ " create table if not exists RMS_JGZK "
				+ " ("
				+ "   GSXX01 varchar(4),"
				+ "   SPZK01 integer,"
				+ "   SPXX01 integer,"
				+ "   BM01 varchar(16),"
				+ "   SPSX smallint,"
				+ "   WLDW01 varchar(6),"
				+ "   KSRQ date,"
				+ "   ZZRQ date,"
				+ "   YHDJ numeric(16,4),"
				+ "   YHSL numeric(16,4),"
				+ "   CGBM01 numeric(16,4),"
				+ "   YXJ smallint,"
				+ "   constraint PK_RMS_JGZK primary key (SPXX01,BM01,SPSX,WLDW01,CGBM01,YXJ)"
				+ " ); "
				
				+ "CREATE INDEX IF NOT EXISTS INX_RMS_JGZK ON RMS_JGZK(GSXX01, SPXX01, BM01, SPSX, KSRQ, ZZRQ)";
		
		// As in createSPJG, the table and the index run one by one.
		for (String sql : sql_ct.split(";")) {
			this.tSQL(sql);
		}
		
	}
	
	public void getJGZK(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_JGZK_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteJGZK();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_JGZK "
				+ "   (GSXX01,SPZK01,SPXX01,BM01,SPSX,WLDW01,KSRQ,ZZRQ,YHDJ,YHSL,CGBM01,YXJ) values "
				+ "   (:GSXX01,:SPZK01,:SPXX01,:BM01,:SPSX,:WLDW01,:KSRQ,:ZZRQ,:YHDJ,:YHSL,:CGBM01,:YXJ)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}
	
	public void deleteJGZK(){
		
		String sql = " delete from RMS_JGZK";
		this.tSQL(sql);
	}


	//初始区字尾编号记录表
	public void createQZBHJL(){
		
		// QBH is the primary key, so a repeated QBH in the download makes the plain insert in
		// getQZBHJL fail.
		String sql_ct = ""
				+ " create table if not exists RMS_QZBHJL "
				+ " ("
				+ "   QBH   varchar(30) primary key,"
				+ "   QMZBH varchar(30),"
				+ "   QZ    varchar(2),"
				+ "   QMZ   numeric(16,4),"
				+ "   YYJE  numeric(16,4),"
				+ "   QZT   smallint,"
				+ "   KSRQ  date,"
				+ "   JSRQ  date,"
				+ "   SFJF  numeric(16,4),"
				+ "   SFDY  numeric(16,4),"
				+ "   GSXX01 varchar(4),"
				+ "   BM01   varchar(16),"
				+ "   RGFQ   smallint" //表示是否存在人员范围限制时才有
				+ " )";
		
		this.tSQL(sql_ct);
	}
	
	public void getQZBHJL(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_QZBHJL_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteQZBHJL();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_QZBHJL "
				+ "   (QBH,QMZBH,QZ,QMZ,YYJE,QZT,KSRQ,JSRQ,SFJF,SFDY,GSXX01,BM01, RGFQ) values "
				+ "   (:QBH,:QMZBH,:QZ,:QMZ,:YYJE,:QZT,:KSRQ,:JSRQ,:SFJF,:SFDY,:GSXX01,:BM01, "
				+ " :RGFQ)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}
	
	public void deleteQZBHJL(){
		
		String sql = " delete from RMS_QZBHJL";
		this.tSQL(sql);

	}
	
	/**
	 * 修改表结构。
	 * @param sql 修改表结构的sql
	 */
	public void modiTableStruct(String sql) {
		// The text runs unchanged, so the caller must pass one complete statement.
		this.tSQL(sql);
	}
	
	/**
	 * 获取服务器端的sysdate
	 */
	public String getSysdate(){
		
		JSONObject result = HttpApi.getScmJO(Constants.DOWN_SYSDATE_URL, null);
		
		// Returns the SD value of the reply as a string, or null if the reply has no SD key.
		return result.getString("SD");
	}

	public void createPOSSZ(){
		// The table has no key, so nothing stops the same department and POS number from being
		// stored twice.
		String sql = ""
				+ " create table if not exists RMS_POSSZ("
				+ "   XSBM01 varchar(16) ,"
				+ "   POSBH varchar(4) ," //销售点；可能部门下有多个销售点，也有可能没有销售点，如果未填写POSBH，说明在XSBM01参与促销。
				+ "   POSIP nvarchar(100),"
				+ "   SFQY  numeric(8) "
				+ " )";
		
		this.tSQL(sql);
	}
	
	public void deletePOSSZ(){
		
		String sql = " delete from RMS_POSSZ";
		this.tSQL(sql);
	}
	
	public void getPOSSZ(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_POSSZ_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deletePOSSZ();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_POSSZ "
				+ "   (XSBM01,POSBH,POSIP,SFQY) values "
				+ "   (:XSBM01,:POSBH,:POSIP,:SFQY)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
		
	}
	
	public void createJLCONF(){
		String sql = ""
				+ " create table if not exists RMS_JLCONF("
				+ "   GSXX01 varchar(4) ,"
				+ "   JLCO01 numeric(16) ,"
				+ "   JLCO04 numeric(16),"
				+ "   constraint PK_RMS_JLCONF primary key (GSXX01,JLCO01)"
				+ " )";
		
		this.tSQL(sql);
	}
	
	public void deleteJLCONF(){
		
		String sql = " delete from RMS_JLCONF";
		this.tSQL(sql);
	}
	
	public void getJLCONF(){
		
		JSONObject jo = Json.JO();
		// The company code is the first four characters of the department id; an id shorter than
		// four characters throws StringIndexOutOfBoundsException here.
		jo.put("GSXX01", Constants.SERVER_SCM_DEPTID.substring(0, 4));
		jo.put("JLCO01", 393);
		JSONArray ja = HttpApi.getScmJA(Constants.DOWN_JLCONF_URL, jo);
		
		// The same parameter object is reused: the put replaces JLCO01 with 12, so the second
		// request differs from the first only in that value.
		jo.put("JLCO01", 12);
		JSONArray ja12 = HttpApi.getScmJA(Constants.DOWN_JLCONF_URL, jo);
		
		// A null reply to either call leaves the current table untouched.
		if(ja == null || ja12 == null) 
			return;
		// The two replies are merged so that one transaction inserts the rows for both JLCO01
		// values, 393 and 12.
		ja.addAll(ja12);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteJLCONF();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_JLCONF "
				+ "   (GSXX01,JLCO01,JLCO04) values "
				+ "   (:GSXX01,:JLCO01,:JLCO04)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
		
	}
	
	
	public void createMCSPXX(){
		String sql = ""
				+ " create table if not exists RMS_MCSPXX("
				+ "   SPXX01 integer primary key,"
				+ "   SPXX02 nvarchar(30),"
				+ "   SPXX04 nvarchar(200),"
				+ "   CK01 varchar(16),"
				+ "   CK02 nvarchar(255),"
				+ "   SPSX smallint,"
				+ "   SPSXMC varchar(100),"
				+ "   CG_BM01 varchar(16),"
				+ "   CGBMMC nvarchar(255),"
				+ "   WLDW01 nvarchar(6),"
				+ "   WLDW02 nvarchar(255),"
				+ "   SPFL01 varchar(20),"
				+ "   PPB01 nvarchar(6),"
				+ "   HZFS smallint"
				+ " )";
		
		this.tSQL(sql);
	}
	
	public void deleteMCSPXX(){
		
		String sql = " delete from RMS_MCSPXX";
		this.tSQL(sql);
	}
	
	public void getMCSPXX(){
		
		JSONObject jo = Json.JO();
		jo.put("BM01", Constants.SERVER_SCM_DEPTID);
		JSONObject joMCSPXX = HttpApi.getScmJO(Constants.DOWN_MCSPXX_URL, jo);
		// A reply whose MSGID is "E" is replaced with an empty object, which makes the check below
		// skip both the delete and the insert.
		if ("E".equals(joMCSPXX.getString("MSGID"))){
			joMCSPXX = Json.JO();
		}
		
		String sql = ""
			+ " insert into RMS_MCSPXX "
			+ "   (SPXX01,SPXX02,SPXX04,CK01,CK02,SPSX,SPSXMC,CG_BM01,CGBMMC,WLDW01,WLDW02,SPFL01,PPB01,HZFS) values "
			+ "   (:SPXX01,:SPXX02,:SPXX04,:CK01,:CK02,:SPSX,:SPSXMC,:CG_BM01,:CGBMMC,:WLDW01,:WLDW02,:SPFL01,:PPB01,:HZFS)";
		
		if (!joMCSPXX.isEmpty()){
			this.deleteMCSPXX();
			// The reply is one object, not an array, so at most one row is written, with its keys
			// bound as the named parameters.
			this.tSQL(sql, joMCSPXX);
		}
	}
	
	//VIP卡
	public void createVIP(){

		String sql_ct = ""
				+ " create table if not exists RMS_HYK "
				+ " ("
				+ "   HYK01 varchar(20) primary key,"
				+ "   HYXX01 varchar(20),"
				+ "   HYKZL01 varchar(20),"
				+ "   ZFMM nvarchar(40),"
				+ "   KZT numeric,"
				+ "   YXRQ date"
				+ " )";

		this.tSQL(sql_ct);
	}

	public void deleteVIP(){

		String sql = " DROP TABLE RMS_HYK";
		this.tSQL(sql);

		this.createVIP();
	}

	public void downloadVIP(){
		this.postFiles("pagefile/lehu.vip.hyk/");
	}

	public void loadVIP(){

		// The table is created first because loadFiles may run the insert transaction before any
		// other call has made RMS_HYK.
		this.createVIP();

		this.loadFiles("pagefile/lehu.vip.hyk/", new DaoTransaction() {

			// "insert or replace" on the primary key HYK01 lets a card that appears in a later
			// file overwrite its earlier row. date(:YXRQ) expects the yyyy-MM-dd text built below.
			String ins_sql = ""
				+ " insert or replace into RMS_HYK "
				+ "   (HYK01,HYXX01,HYKZL01,ZFMM,KZT,YXRQ) values "
				+ "   (:HYK01,:HYXX01,:HYKZL01,:ZFMM,:KZT,date(:YXRQ))";

			@Override
			public void execute(JSONArray data) {

				// Each row that has YXRQ gets it rewritten as yyyy-MM-dd text before the batch
				// insert runs.
				for (Object o : data) {
					JSONObject jo = Json.toJO(o);

					if(jo.get("YXRQ") != null){
						Date date = jo.getDate("YXRQ");
						String yxrq = new SimpleDateFormat("yyyy-MM-dd").format(date);
						jo.put("YXRQ", yxrq);
					}
				}

				Iterator<Object> it = data.iterator();
				execBatchSQL(ins_sql, it);
			}
		});

	}

	public void getVIP(){
		// The department of this store is appended to the list from the server, so it is always
		// queried even when the server list is empty or null.
		JSONArray jaBM = HttpApi.getMasterData("jl.tjgl.select.vipbm");
		if(jaBM == null)
			jaBM = Json.JA();
		JSONObject joparam = Json.JO();
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		jaBM.add(joparam);

		// Each element of jaBM is sent as the whole request parameter. The list ends with the
		// object holding this store's BM01.
		for(int i = 0; i < jaBM.size(); i++){
			JSONObject jo = jaBM.getJSONObject(i);
			JSONArray ja = HttpApi.getScmJA(Constants.DOWN_VIP_URL, jo);

			if(ja == null || ja.size() <= 0) 
				continue;
			
			// Each department with a non-empty reply gets its own transaction, so a failure there
			// does not undo departments already written.
			this.execute(new DaoTransaction() {

				// With "insert or replace", a card returned for two departments keeps the row from
				// the department queried later.
				String sql = ""
					+ " insert or replace into RMS_VIP "
					+ "   (HYK01,HYXX01,HYMC,HYKZL01,ZLMC,ZFMM,HYJF,HYCZ,HYDZQ,HYZK, "
					+ "   HYJFL,HYYFL,LXFS01, CSRQ, SRJFBS, YXRQ, XKZKE, XKZKSYBL)" 
					+ " values "
					+ "   (:HYK01,:HYXX01,:HYMC,:HYKZL01,:ZLMC,:ZFMM,:HYJF,:HYCZ,:HYDZQ,:HYZK, "
					+ "   :HYJFL,:HYYFL,:LXFS01, :CSRQ, :SRJFBS, :YXRQ, :XKZKE, :XKZKSYBL )";

				@Override
				public void execute() {
					execBatchSQL(sql, ja.iterator());
				}
			});
		}

	}
	
	//VIP折扣
	public void createZHSP(){
		
		String sql_ct = ""
				+ " create table if not exists RMS_ZHSP "
				+ " ("
				+ "   ZHSP01 varchar(16),"
				+ "   GSXX01 varchar(4),"
				+ "   BM01 varchar(16),"
				+ "   ZHSP02 nvarchar(255),"
				+ "   ZHSP03 numeric(16,4),"
				+ "   ZHSP04 numeric(16,4),"
				+ "   ZHSP05 date,"
				+ "   ZHSP06 date,"
				+ "   SYSL numeric(16,4),"
				+ "   SPXX01 integer,"
				+ "   ZHSPI02 numeric(16,4),"//允许销售可超数量
				+ "   ZHSPI07 numeric(16,4)," //允许分类商品可折扣金额
				+ "   SFJF smallint"		//是否允许积分。
				+ " )";
		
		this.tSQL(sql_ct);
	}
	
	public void deleteZHSP(){
		
		String sql = " delete from RMS_ZHSP";
		this.tSQL(sql);
	}
	
	public void getZHSP(){
		
		JSONArray ja = HttpApi.getMasterData(Constants.DOWN_ZHSP_URL);
		
		if(ja == null || ja.size() <= 0) 
			return;
		
		this.deleteZHSP();
		
		this.execute(new DaoTransaction() {
			
			String sql = ""
				+ " insert into RMS_ZHSP "
				+ "   (ZHSP01,GSXX01,BM01,ZHSP02,ZHSP03,ZHSP04,ZHSP05,ZHSP06,SYSL, "
				+ "   SPXX01,ZHSPI02,ZHSPI07,SFJF) values "
				+ "   (:ZHSP01,:GSXX01,:BM01,:ZHSP02,:ZHSP03,:ZHSP04,:ZHSP05,:ZHSP06,:SYSL, "
				+ "   :SPXX01,:ZHSPI02,:ZHSPI07,:SFJF)";
			
			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}

	//清版本记录档
	public void deleteVersion(){
		
		String sql_del = ""
				+ " delete from RMS_BBJL";
		
		this.tSQL(sql_del);
		
		
	}
	
	//创建版本记录档
	public void createVersion(){
		
		String sql_cre = ""
				+ " create table if not exists RMS_BBJL" 
				+ "( BBH varchar(16))";
		
		this.tSQL(sql_cre);
		
	}
	
	//插入版本记录档
	public void insertVersion(){
		
		String sql_ins = ""
				+ " insert into RMS_BBJL"
				+ " (BBH) values (:BBH)"; 
		
		JSONObject  jo = Json.JO();
		// The check runs before the insert, so a blank version throws RtException and RMS_BBJL is
		// left as it was.
		if(Common.isBlank(Constants.SYS_SERVER_VERSION)){
			throw new RtException("SYS_SERVER_VERSION is Empty.");
		}
		
		jo.put("BBH", Constants.SYS_SERVER_VERSION);
		this.tSQL(sql_ins,jo);
	}
	
	//查询版本
	public JSONObject queryVersion(){
		
		String sql_query = ""
				+ " select BBH"
				+ " from RMS_BBJL";
		
		// The table is expected to hold one version row. deleteVersion and insertVersion keep it
		// that way by clearing it before each insert.
		Map<String, Object> map = this.queryForMap(sql_query);
		
		return Json.toJO(map);
	}
	
	/**
	 * 根据指定的filePath，到服务器对应的VD目录中读取index.json，
	 * 将本地不存在或与索引不一致的文件下载到本地。
	 *
	 * @param filePath 相对目录
	 */
	public void postFiles(String filePath){

		String fileUri = null;
		JSONArray ja = null;
		try {
			// The file server's getdir.do reply must be a JSON object carrying VD_HOME, the server
			// directory under which the paged files are kept.
			String url = HttpApi.getRootUrl(Constants.SERVER_SCM_NAME) + "fileserver/download/resources/getdir.do";
			String resource = Http.get(url);


			JSONObject jo = Json.toJO(resource);
			if (jo == null || jo.isEmpty()) {
				throw new RtApiException();
			}

			String vd_home = jo.getString("VD_HOME");
			if (vd_home == null || vd_home.trim().equals("")) {
				throw new RtApiException();
			}

			// filePath is expected to end with "/", since index.json and every FILE_NAME are
			// appended to it directly.
			fileUri = HttpApi.getRootUrl() + vd_home + "/" + filePath;
			url = fileUri + "index.json";
			String index = Http.get(url);
			ja = Json.toJA(index);

			if (ja == null || ja.isEmpty()) {
				throw new RtApiException();
			}
		}catch (Exception e){
			throw new RtApiException("the index file is invalid.");
		}

		Object[] objects = ja.toArray();
		for (Object object : objects) {
			// An entry that is not an object stops the whole loop; files fetched for earlier
			// entries stay on disk.
			if(!(object instanceof JSONObject)){
				throw new RtApiException("the index file is invalid.");
			}

			JSONObject jo = (JSONObject)object;

			String fileName = jo.getString("FILE_NAME");
			long fileSize = jo.getLongValue("FILE_SIZE");
			String hashCode = jo.getString("HASH_CODE");

			if(Common.isBlank(fileName)){
				continue;
			}

			boolean download = false;
			// filePath is relative, so the local copy lives under the process's working directory.
			File file = new File(filePath + fileName);
			// An entry whose name resolves outside filePath, for example one starting with "../",
			// is skipped without a download.
			if(!isWithinDir(filePath, file)){
				continue;
			}
			if(file.exists()){
				String hcode = Hash.getFileMd5Hash(file.getPath());
				long fsize = file.length();

				// A file is fetched again when either its size or its MD5 differs from the index
				// entry.
				if(fsize != fileSize || !hcode.equals(hashCode)){
					download = true;
				}
			} else {
				// loadFiles imports only files one directory below filePath and moves them to
				// finished/<dir>/<name>. That is this path when FILE_NAME is <dir>/<name>, so a
				// matching file that was already imported is not fetched again.
				File fileFinished = new File(filePath + "finished/" + fileName);

				if(fileFinished.exists()){
					String hcode = Hash.getFileMd5Hash(fileFinished.getPath());
					long fsize = fileFinished.length();

					if(fsize != fileSize || !hcode.equals(hashCode)){
						download = true;
					}
				}else{

					// Parent directories are created only here, where neither the file nor its
					// finished copy exists.
					File dir = file.getParentFile();
					if(dir != null && !dir.exists()){
						dir.mkdirs();
					}

					download = true;
				}
			}

			if(download){
				String url = fileUri + fileName;
				// The response body is written straight to the local path, replacing a stale copy.
				Http.request(Http.HttpMethod.GET, url).execute().writeBody(file);
			}
		}
	}

	/**
	 * Compares canonical paths, so "." and ".." parts and links are resolved before the check. An
	 * IOException counts as outside.
	 */
	private static boolean isWithinDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// A separator is appended to the base, so a file in "pagefile/lehu.vip.hykX" does not
			// count as inside "pagefile/lehu.vip.hyk".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 将filePath各子目录下的gzip数据文件导入数据库，导入后移至finished目录。
	 *
	 * @param filePath 数据文件所在目录
	 * @param dao 导入数据的事务
	 */
	public void loadFiles(String filePath, DaoHandler.DaoTransaction dao){

		File folder = new File(filePath);
		// Calling a load method before its download has created the directory throws here.
		if(!folder.exists() || !folder.isDirectory()){
			throw new RtApiException(filePath + " is not exists or is not folder!");
		}

		// listFiles gives null when the folder cannot be read; that case returns without importing
		// anything.
		File[] files = folder.listFiles();
		if(files == null){
			return;
		}

		for (File f : files) {
			// Files directly in filePath are never imported; only files one level down in
			// subdirectories are.
			if(!f.isDirectory()){
				continue;
			}

			String parentFileName = f.getName();
			if("finished".equals(parentFileName)){
				continue;
			}

			File[] fs = f.listFiles();
			if(fs != null && fs.length != 0){

				for (File fa : fs) {
					if(!fa.isFile()){
						continue;
					}

					boolean exec = false;

					String fileName = fa.getName();
					long fileSize = fa.length();
					// The size and MD5 are taken for every file, even one that turns out to be
					// already imported.
					String hashCode = Hash.getFileMd5Hash(fa.getPath());

					File fileFinished = new File(filePath + "finished/" + parentFileName + "/" + fileName);
					File dir = fileFinished.getParentFile();

					// A file whose finished copy matches in size and MD5 is not imported again and
					// stays where it is, so its directory is not emptied.
					if(fileFinished.exists()){

						String hcode = Hash.getFileMd5Hash(fileFinished.getPath());
						long fsize = fileFinished.length();

						if(fsize != fileSize || !hcode.equals(hashCode)){
							exec = true;
						}
					} else {
						if(dir != null && !dir.exists()){
							dir.mkdirs();
						}

						exec = true;
					}

					if(exec){
						String data = Common.readGzipFileToString(fa);
						JSONArray jaData = Json.toJA(data);

						// Rows without a TIME01 key are dropped. For example, a file of 10 rows of
						// which 3 lack TIME01 imports 7.
						for(Iterator<Object> it = jaData.iterator(); it.hasNext();){
							JSONObject joData = Json.toJO(it.next());
							if(!joData.containsKey("TIME01")){
								it.remove();
							}
						}

						// A file left with no rows is not moved to finished, so it is examined
						// again on the next load.
						if(jaData == null || jaData.size() == 0){
							continue;
						}

						// A failing import stops the whole load. Files imported before it have
						// already been moved, and the failing file stays in place for a later
						// retry.
						try {
							this.execute(dao, jaData);
						}catch (Exception e){
							e.printStackTrace();
							throw new RtException("脱机数据下载异常，" + filePath);
						}

						// The move to finished is what marks the file imported; the next call
						// compares new files against this copy.
						fa.renameTo(fileFinished);
					}
				}
			}

			// 子目录已清空时删除
			fs = f.listFiles();
			if(fs == null || fs.length == 0){
				f.delete();
			}
		}
	}

	public void downloadHYXX(){
		this.postFiles("pagefile/lehu.vip.hyxx/");
	}

	public void loadHYXX(){

		// The table is created first so the transaction always has RMS_HYXX to write into.
		this.createHYXX();

		this.loadFiles("pagefile/lehu.vip.hyxx/", new DaoHandler.DaoTransaction() {

			// "insert or replace" on the primary key HYXX01 lets a member that appears in a later
			// file overwrite the earlier row.
			String sql = "" +
				" insert or replace into RMS_HYXX "
				+ "   (HYXX01,HYMC,LXFS01,ZJHM_SFZ,ZJHM_HZ,ZJHM_QT,ZJHM,CSRQ) values "
				+ "   (:HYXX01,:HYMC,:LXFS01,:ZJHM_SFZ,:ZJHM_HZ,:ZJHM_QT,:ZJHM,:CSRQ)";

			@Override
			public void execute(JSONArray ja) {
				execBatchSQL(sql, ja.iterator());
			}
		});

	}

	public void createHYXX(){

		String sql = " create table if not exists RMS_HYXX "
			+ " ("
			+ " HYXX01 varchar(20) primary key,"
			+ " HYMC nvarchar(100),"
			+ " LXFS01 nvarchar(200),"
			+ " ZJHM_SFZ varchar(30),"
			+ " ZJHM_HZ varchar(30),"
			+ " ZJHM_QT varchar(30),"
			+ " CSRQ date, "
			+ " ZJHM varchar(30)"
			+ " )";

		this.tSQL(sql);
	}

	//创建会员卡种类字典表。
	public void createHYKZL(){

		// The table has no primary key or unique column, so the "insert or replace" in insertHYKZL
		// inserts every row, duplicates included.
		String sql = " create table if not exists RMS_HYKZL "
				+ " ( HYKZL01 varchar(10),"
				+ "   ZLMC nvarchar(20),"
				+ "   JFL numeric(16,4),"
				+ "   SRJFBS numeric(16,4),"
				+ "   QYHYJG numeric(16,4) )";

		this.tSQL(sql);
	}

	//删除会员卡种类字典表。
	public void deleteHYKZL(){

		String sql = " drop table RMS_HYKZL";

		this.tSQL(sql);
	}

	//插入会员卡种类字典表。
	public void insertHYKZL(){

		JSONArray ja = HttpApi.getMasterData("jl.tjgl.get.hykzl");

		// A null reply leaves the current table untouched. An empty one still drops and recreates
		// the table, which leaves it empty.
		if(ja == null)
			return;
		
		// Dropping and recreating applies the current column layout of createHYKZL before the rows
		// are written.
		this.deleteHYKZL();
		this.createHYKZL();

		this.execute(new DaoTransaction() {

			String sql = ""
					+ " insert or replace into RMS_HYKZL "
					+ " (HYKZL01,ZLMC,JFL,SRJFBS,QYHYJG)"
					+ " values "
					+ " (:HYKZL01,:ZLMC,:JFL,:SRJFBS ,:QYHYJG)";

			@Override
			public void execute() {
				execBatchSQL(sql, ja.iterator());
			}
		});
	}

	//创建pos版功能权限。
	public void createPOSQX(){

		String sql = " create table if not exists RMS_POSQX "
				+ " ( CZY01 varchar(20), QX01 varchar(20) )";

		this.tSQL(sql);
	}

	//删除pos版功能权限。
	public void dropPOSQX(){

		// "if exists" keeps the drop from failing when insertPOSQX runs before the table has ever
		// been created.
		String sql = " drop table if exists RMS_POSQX";

		this.tSQL(sql);
	}

    //获取pos版功能权限。
	public void insertPOSQX(){

		{
			JSONObject param = Json.JO();

			param.put("XSBM01", Constants.SERVER_SCM_DEPTID);

			// Rights are fetched for this store's department only. An empty reply still leads to
			// the drop and recreate below, which leaves RMS_POSQX empty.
			JSONArray ja = HttpApi.getScmJA("jl.tjgl.get.rmsqx", param);

			// A null reply leaves the current table untouched.
			if(ja == null)
				return;

			this.dropPOSQX();

			this.createPOSQX();

			this.execute(new DaoTransaction() {

				String sql = ""
					+ " insert or replace into RMS_POSQX "
					+ " (CZY01,QX01)"
					+ " values "
					+ " (:CZY01,:QX01)";

				@Override
				public void execute() {
					execBatchSQL(sql, ja.iterator());
				}
			});
		}
	}


	
	/**
	 * 检测表格中是否存在字段
	 * 
	 * @param handle 数据库连接
	 * @param type index/table
	 * @param tableName 表格或索引名称。
	 * @param columnName 字段名称
	 * @return 如果存在返回 true，否则返回 false
	 */
	public static boolean checkColumnExist(Handle handle, String type, String tableName, String columnName) {
		boolean result = false;
		try {
			// The LIKE test searches the stored CREATE text, so any column whose name contains
			// columnName also matches; asking for HYK finds a table that has HYK01. With type
			// "index", the index's own definition is searched.
			List<Map<String,Object>> list = handle.select(
					"select * from sqlite_master where TYPE = ? and name = ? and sql like '%'|| ? ||'%'", 
					new Object[]{type, tableName, columnName});
			
			// Names are unique in sqlite_master, so the list holds at most one row. A query error
			// is logged and gives false, the same answer as a missing column.
			result = null != list && list.size() == 1;
			
		} catch (Exception e) {
			Log.error("checkColumnExists..." + e.getMessage());
		}
		return result;
	}
}
