/*
 * Stores and reads point-of-sale receipts in a local SQLite database, where each write path first
 * runs its create-table-if-not-exists statement and then inserts, so the tables appear on first
 * use. insert takes a receipt header, detail lines, payments, payment details and two coupon lists
 * from static PosDM state and writes them in one DaoTransaction. The select methods read them back
 * by LSDH, or by GSXX01, XSBM01 and SYJH. The report methods aggregate by the local date stored in
 * JZRQ or SKRQ. Apart from selectLSDByLSDHandGSXX, the read methods assume the tables they read
 * already exist, and print data goes to a separate RMS_PRTINT table that the reprint search
 * queries.
 */
package com.quaroria.rms.dao.lsd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.PosHandler;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmsLsdHandler extends PosHandler
{

    /**
     * Header table keyed on (LSDH, GSXX01), so inserting a second header with the same pair fails.
     * KPSJ and JZRQ default to the local time and date when the row is written, and JZRQ is the
     * date that the daily and range reports filter on.
     */
    final String sql_lsd =
        " create table if not exists RMS_LSD ( " + 
        "    LSDH varchar(50), " +
        "    GSXX01 varchar(4), " + 
        "    XSBM01 varchar(16), " +
        "    SYJH nvarchar(30), " + 
        "    KPSJ datetime default (datetime('now', 'localtime')), " +
        "    JZRQ datetime default (date('now', 'localtime')), " + 
        "    YYYDM nvarchar(8), " +
        "    YYYMC nvarchar(60), " + 
        "    SKYDM nvarchar(8), " +
        "    SKYMC nvarchar(60), " +  
        "    XSJE numeric(16,4), " +
        "    SCBJ smallint default 0, " +  
        "    ZKJE numeric(16,4), " +
        "    HYK01 varchar(20), " +
        "    HYMC varchar(100), " +  
        "    LXFS  varchar(200), " +
        "    HYJF numeric(16,4), " + 
        "    HYFCZ numeric(16,4), " + 
        "    HYFCZL numeric(16,4), " +
        "    SQRDM nvarchar(30), " +
        "    SQZZKJE numeric(16,4), " +
        "    SGXGJE numeric(16,4), " +
        "    YDH varchar(50), " +
        "    constraint PK_RMS_LSD primary key (LSDH,GSXX01) " +
        " )";


    /**
     * KPSJ, JZRQ, SGXGJE and YDH are not in the column list, so a header written here takes the
     * defaults for the first two and leaves the last two null. Every named parameter is filled
     * from the single map that PosDM.getLSD returns.
     */
    final String ins_lsd =
        " insert into RMS_LSD " +
        " (LSDH, GSXX01, XSBM01, SYJH, YYYDM, YYYMC, SKYDM, SKYMC, XSJE, ZKJE, HYK01,HYJF,HYMC,LXFS,HYFCZ,HYFCZL,SCBJ,SQRDM,SQZZKJE)" +
        " values " +
        " (:LSDH, :GSXX01, :XSBM01, :SYJH, :YYYDM, :YYYMC, :SKYDM, :SKYMC, :XSJE, :ZKJE,  :HYK01, :HYJF, :HYMC, :LXFS, :HYFCZ, :HYFCZL, :SCBJ,:SQRDM,:SQZZKJE) ";

    /**
     * Detail lines are keyed on (LSDH, LSTDH, GSXX01), so each line of one receipt needs its own
     * LSTDH. BZHL defaults to 1.
     */
    final String sql_lsdmx =
        " create table if not exists RMS_LSDMX ( " +
        "    LSDH varchar(50), " +
        "    LSTDH integer, " +
        "    GSXX01 varchar(4), " +
        "    BM01 varchar(16), " + 
        "    BM02 nvarchar(255), " +

        "    WLDW01 varchar(6), " +
        "    WLDW02 nvarchar(255), " +
        "    CK01 varchar(16), " +
        "    CK02 nvarchar(255), " + 
        "    SPXX01 integer, " +
        "    SPXX02 nvarchar(30), " +
        "    SPXX04 nvarchar(200), " +

        "    SPSX smallint, " +
        "    SPSXMC varchar(100), " +

        "    LSDJ numeric(16,4), " +
        "    LSXJ numeric(16,4), " + 
        "    YDJ numeric(16,4), " + 

        "    XSSL numeric(16,4), " +
        "    XSJE numeric(16,4), " +
        "    BZHL smallint default 1, " +
        "    HZFS smallint, " + 
        "    ZKJE numeric(16,4), " +  
        "    CXDH varchar(60), " + 

        "    ZPBJ smallint, " +
        "    ZHCXDH VARCHAR2(50), " +

        "    DPZKJE numeric(16,4), " +
        "    DPCXDH varchar(60), " +

        "    ZDZKJE numeric(16,4), " +
        "    ZDCXDH varchar(60), " +

        "    HYFCZJE numeric(16,4), " +
        "    HYFCZCXDH varchar(60), " +
        
        "    XJQFTJE numeric(16,4), " +
        "    ZKQFTJE numeric(16,4), " +
        "    SCBJ varchar(10), " +
        "    SPBM01 nvarchar(30), " +
        
        "    LSFTJE numeric(16,4), " +
        
        "    SQZKJE numeric(16,4), " +
        "    SGXGJE numeric(16,4), " +
        "    THSL numeric(16,4), " +
        "    constraint PK_RMS_LSDMX primary key (LSDH,LSTDH,GSXX01) )";

    /**
     * BZHL and THSL are not inserted, so lines written here get BZHL 1 and a null THSL. Each map
     * from PosDM.getSPMX supplies the parameters of one row.
     */
    final String ins_lsdmx =
        " insert into RMS_LSDMX " +
        "  (LSDH, LSTDH, GSXX01, BM01, BM02, WLDW01, WLDW02, CK01, CK02, SPXX01, SPXX02, SPXX04, SPSX, SPSXMC, LSDJ, LSXJ, YDJ , XSSL, XSJE, HZFS, ZKJE, CXDH, ZPBJ, ZHCXDH, DPZKJE, DPCXDH, ZDZKJE, ZDCXDH, HYFCZJE, HYFCZCXDH,XJQFTJE,ZKQFTJE,SCBJ,SPBM01,LSFTJE,SQZKJE,SGXGJE) " + 
        " values " +
        "  (:LSDH, :LSTDH, :GSXX01, :BM01, :BM02, :WLDW01, :WLDW02, :CK01, :CK02, :SPXX01, :SPXX02, :SPXX04, :SPSX, :SPSXMC, :LSDJ, :LSXJ, :YDJ, :XSSL, :XSJE, :HZFS, :ZKJE, :CXDH, :ZPBJ, :ZHCXDH, :DPZKJE, :DPCXDH," +
        " :ZDZKJE, :ZDCXDH, :HYFCZJE, :HYFCZCXDH, :XJQFTJE, :ZKQFTJE,:SCBJ,:SPBM01,:LSFTJE,:SQZKJE,:SGXGJE) ";

    /**
     * Payment rows are keyed on (LSDH, SKFS01, GSXX01), so one receipt can hold only one row per
     * SKFS01, and two entries with the same SKFS01 in PosDM.jaSKD make the batch fail. SKRQ is not
     * inserted and takes the local date, which the daily report groups payments by.
     */
    final String sql_lsdsk =
        " create table if not exists RMS_LSDSK ( " +
        "    LSDH varchar(50), " +
        "    GSXX01 varchar(4), " +
        "    SKFS01 varchar(16), " +
        "    SKFS06 varchar(16), " +
        "    SKFSMC nvarchar(20), " +
        "    SKJE numeric(16,4), " +
        "    XJQJE numeric(16,4), " +
        "    ZKQJE numeric(16,4), " +
        "    SKRQ datetime default (date('now', 'localtime')), " +
        "    ZLJE numeric(16,4), " +
        "    constraint PK_RMS_LSDSK primary key (LSDH,SKFS01,GSXX01) " +
        " )";

    final String ins_lsdsk =
        " insert into RMS_LSDSK " +
        " (LSDH, GSXX01, SKFS01, SKJE, ZLJE, SKFSMC, SKFS06, XJQJE, ZKQJE)" +
        " values " +
        " (:LSDH, :GSXX01, :SKFS01, :SKJE, :ZLJE, :SKFSMC, :SKFS06, :XJQJE, :ZKQJE)";

    /**
     * KH is added to the key here, so one SKFS01 on a receipt can carry several rows as long as
     * each KH differs.
     */
    final String sql_lsdskjemx =
        " create table if not exists RMS_LSDSKJEMX ( " +
        "    LSDH varchar(50), " +
        "    GSXX01 varchar(4), " +
        "    SKFS01 varchar(16), " +
        "    KH varchar(50), " +
        "    KLX varchar(10), " +
        "    KMZ numeric(16,4), " +
        "    SKJE numeric(16,4), " +
        "    constraint PK_RMS_LSDSKJEMX primary key (LSDH,SKFS01,GSXX01,KH) " +
        " )";

    final String ins_lsdskjemx =
        " insert into RMS_LSDSKJEMX " +
        " (LSDH, GSXX01, SKFS01, KH, KLX, KMZ, SKJE)" +
        " values " +
        " (:LSDH, :GSXX01, :SKFS01, :KH, :KLX, :KMZ, :SKJE)";
    
    /**
     * There is no primary key, so the same QBH can be stored more than once. The receipt number
     * lives in LSD01 rather than in a column named LSDH.
     */
    final String sql_lsdyhq=
        "create table if not exists RMS_LSDYHQ( "+
		"    QBH VARCHAR2(30), "+
        "    GSXX01 varchar(4), " +
        "    LSD01 varchar(50) " +
        " )";
    
    /**
     * The value bound to LSD01 comes from the LSDH key of each PosDM.jaYHQ entry, and
     * selectLSDYHQByLSDHandGSXX aliases LSD01 back to LSDH.
     */
    final String ins_lsdyhq =
            " insert into RMS_LSDYHQ " +
            " (QBH, GSXX01, LSD01)" +
            " values " +
            " (:QBH, :GSXX01, :LSDH)";
    
    /**
     * This table also has no primary key, so repeated entries for one receipt are all kept.
     */
    final String sql_lsdxsyq=
            "create table if not exists RMS_LSDXSYQ( "+
    		"    LSDH varchar(50), "+
            "    GSXX01 varchar(4), " +
    		"    SPXX01 integer, "+
    		"    XSSL numeric(16,4), "+
    		"    BM01 varchar(16), "+
    		"    WLDW01 varchar(6), "+
    		"    QBH VARCHAR2(30), "+
    		"    GZBH VARCHAR2(60), "+
    		"    YQJE numeric(16,4), "+
    		"    SPSX smallint, "+
    		"    HZFS smallint "+
            " )";
        
    final String ins_lsdxsyq =
                " insert into RMS_LSDXSYQ " +
                " (LSDH, GSXX01, SPXX01, XSSL, BM01, WLDW01, QBH, GZBH, YQJE, SPSX, HZFS)" +
                " values " +
                " (:LSDH, :GSXX01, :SPXX01, :XSSL, :BM01, :WLDW01, :QBH, :GZBH, :YQJE, :SPSX, :HZFS)";

	/**
	 * Takes no arguments, because everything written comes from PosDM, which must be filled for
	 * the current sale before this is called. Creating every table inside the transaction lets the
	 * first sale on an empty database succeed.
	 */
	public void insert()
    {
        execute(new DaoHandler.DaoTransaction()
        {
            @Override
            public void execute()
            {
            	// 数据准备
				execSQL(sql_lsd);
                execSQL(sql_lsdmx);
                execSQL(sql_lsdsk);
                execSQL(sql_lsdskjemx);
                execSQL(sql_lsdyhq);
                execSQL(sql_lsdxsyq);
                
                // 数据入库操作
                execSQL(ins_lsd, PosDM.getLSD());
                // The header is one statement bound to a single map. The five lists after it are
                // batch inserts with one row per element, in the order lines, payments, payment
                // details, coupons, coupon use.
                execBatchSQL(ins_lsdmx, PosDM.getSPMX().iterator());
                execBatchSQL(ins_lsdsk, PosDM.jaSKD.iterator());
                execBatchSQL(ins_lsdskjemx, PosDM.jaSKDMX.iterator());
                execBatchSQL(ins_lsdyhq, PosDM.jaYHQ.iterator());
                execBatchSQL(ins_lsdxsyq, PosDM.jaYHQSYJL.iterator());
                
                // The empty-payment check runs only after all six inserts, so a sale without
                // payments still issues its inserts before RtException leaves the transaction
                // body.
                if (PosDM.jaSKD.isEmpty())
                {
                    throw new RtException("data error");
                }
            }
        });
    }
    
    

    /**
     * Returns the next receipt number for GSXX01 as the numeric MAX(LSDH) plus one. For example,
     * stored numbers 9 and 41 give 42.
     */
    public int getLSDH(String sGSID)
    {
        int iLSDH = 0;

        // CAST makes the maximum numeric, because compared as text '9' would beat '41'.
        String sql = " select MAX(CAST(LSDH AS INTEGER)) LSDH  " +
            "  from RMS_LSD " +
            " where GSXX01 = :GSXX01";

        // No rows gives a null maximum, which makes parseInt throw and yields 1; a non-numeric
        // LSDH counts as 0.
        try
        {
            Map<String, Object> result = query(sql).bind("GSXX01", sGSID).first();

            JSONObject jo = Json.toJO(result);

            iLSDH =  Integer.parseInt(jo.getString("LSDH"));
            iLSDH ++;
        }
        catch(Exception e)
        {
            // no usable number yet: start from 1
            iLSDH = 1;
        }

        return iLSDH;
    }


    /**
     * jo must carry GSXX01, XSBM01 and SYJH. Only receipts whose JZRQ is today's local date come
     * back, one row per detail line, and SCBJ is not checked, so flagged receipts are listed too.
     */
    public List<Map<String, Object>> selectByGsxxOrderByLSDH(JSONObject jo)
    {
        String sql = " select A.LSDH,A.KPSJ,B.SPXX02,B.SPXX04,B.LSDJ,B.XSSL,B.XSJE  " +
            "  from RMS_LSD A, RMS_LSDMX B " +
            " where A.LSDH = B.LSDH and A.GSXX01 = B.GSXX01 and A.GSXX01 = :GSXX01  AND A.XSBM01 = :XSBM01 AND A.SYJH = :SYJH AND A.JZRQ = (date('now', 'localtime')) " +
            " order by A.LSDH, A.GSXX01";

       return queryForList(sql, jo);
    }
    
    /**
     * Summarises receipts with SCBJ = 0 for one GSXX01, BM01, SYJH and RYXX01 from jo. The first
     * inner branch sums XSSL and XSJE over joined detail lines with TS 0, the second counts header
     * rows with SL and JE 0, and the outer SUM merges the two. Counting inside the join would
     * count lines instead of receipts: two receipts with 3 and 1 lines give DJSL 2, not 4. Every
     * grouping column is fixed by a parameter, so the result has at most one row.
     */
    public List<Map<String, Object>> selectLsdWscHz(JSONObject jo)
    {
        String sql = " select A.GSXX01,A.XSBM01 as BM01,A.SYJH,A.SKYDM as RYXX01, " +
                "        SUM(A.TS) as DJSL,SUM(A.SL) as XSSL,SUM(A.JE) as XSJE  " +
                "  from ( select A.GSXX01,A.XSBM01,A.SYJH,A.SKYDM, " +
                "        0 as TS,SUM(B.XSSL) as SL,SUM(B.XSJE) as JE  " +
                "  from RMS_LSD A, RMS_LSDMX B " +
                " where A.LSDH = B.LSDH and A.GSXX01 = B.GSXX01  " +
                "   and A.GSXX01 = :GSXX01 and A.XSBM01 = :BM01 " +
                "   and A.SYJH = :SYJH and A.SKYDM = :RYXX01 " +
                "   and A.SCBJ = 0 " +
                " group by A.GSXX01,A.XSBM01,A.SYJH,A.SKYDM  " +
                " union all " +
                "select A.GSXX01,A.XSBM01,A.SYJH,A.SKYDM, " +
                "       COUNT(1) as TS, 0 as SL, 0 as JE  " +
                "  from RMS_LSD A " +
                " where A.GSXX01 = :GSXX01 and A.XSBM01 = :BM01 " +
                "   and A.SYJH = :SYJH and A.SKYDM = :RYXX01 " +
                "   and A.SCBJ = 0 " +
                " group by A.GSXX01,A.XSBM01,A.SYJH,A.SKYDM ) A " +
                " group by A.GSXX01,A.XSBM01,A.SYJH,A.SKYDM";
       return queryForList(sql, jo);
    }

    /**
     * Totals today's payments per payment-method name for one GSXX01 and XSBM01, joining RMS_LSDSK
     * to RMS_SKFS on SKFS01. Payment rows without a matching RMS_SKFS row drop out, and only
     * GSXX01 and XSBM01 are bound.
     */
    public List<Map<String, Object>> selectCashLedger(String gsxx01, String xsbm01, String syy, String czy)
    {
        String sql = " SELECT C.SKFSMC, SUM(B.SKJE) SKJE " +
                "  FROM RMS_LSD A, " +
                "       RMS_LSDSK B, " +
                "       RMS_SKFS C " +
                " WHERE A.LSDH = B.LSDH " +
                "   AND A.GSXX01 = B.GSXX01 " +
                "   AND B.SKFS01 = C.SKFS01 " +
                "   AND A.JZRQ = (date('now', 'localtime')) " +
                "   AND A.GSXX01 = :GSXX01 " +
                "   AND A.XSBM01 = :XSBM01 " +
                " GROUP BY C.SKFSMC";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("GSXX01", gsxx01);
        map.put("XSBM01", xsbm01);

        return queryForList(sql, map);
    }

    /**
     * Passing null skips the LSDH filter, so all headers with SCBJ = 0 are returned.
     */
    public List<Map<String, Object>> selectLSDOrderByLSDH()
    {
    	return selectLSDOrderByLSDH(null);
    }

    /**
     * Returns headers with SCBJ = 0, optionally narrowed to one LSDH across every GSXX01. The LSDH
     * condition is appended before the ORDER BY, which must stay last. DATETIME and DATE return
     * KPSJ and JZRQ as plain date strings, and several columns are renamed, such as YYYDM to
     * YWY_RYXX01.
     */
    public List<Map<String, Object>> selectLSDOrderByLSDH(String lsdh)
    {
        String sql = " select A.LSDH,A.GSXX01,A.SYJH,A.XSBM01,A.YYYDM YWY_RYXX01,A.SKYDM SKR_RYXX01, A.YYYMC YWYMC,A.SKYMC SKRMC, DATETIME(A.KPSJ) KPSJ, DATE(A.JZRQ) JZRQ, A.HYK01, A.HYMC, A.LXFS LXFS01, A.HYJF, A.XSJE, A.HYFCZ, A.HYFCZL,A.SQRDM,A.SQZZKJE,A.YDH" +
            "  from RMS_LSD A " +
            " where A.SCBJ = 0";
        JSONObject jo = Json.JO();
        if(lsdh != null)
        {
        	jo.put("LSDH", lsdh);
        	sql+=" and A.LSDH = :LSDH";
        }
        
        sql+= " order by A.LSDH, A.GSXX01";
        
        return queryForList(sql,jo);
    }

    /**
     * Rows are matched on LSDH alone and ordered by LSTDH, the line number in the detail key. BM01
     * comes back as CGBM01.
     */
    public List<Map<String, Object>> selectLSDMXByLSDHandGSXX(String gsxx01, String lsdh)
    {
        String sql = " select A.LSDH, A.GSXX01, A.SPXX01, A.CK01, A.BM01 CGBM01,A.WLDW01," +
        		"   A.XSSL, A.LSDJ, A.LSXJ, BZHL, A.XSJE, A.SPSX, A.YDJ, A.LSTDH, A.ZHCXDH," +
        		"A.DPZKJE,A.DPCXDH,A.ZDZKJE,A.ZDCXDH,A.HZFS,A.HYFCZJE,A.HYFCZCXDH,A.XJQFTJE,A.ZKQFTJE,A.SCBJ,A.SPBM01,A.LSFTJE,A.SQZKJE,A.THSL from RMS_LSDMX A where A.LSDH = :LSDH order by A.LSTDH";

        JSONObject jo = Json.JO();
        jo.put("GSXX01", gsxx01);
        jo.put("LSDH", lsdh);

        return queryForList(sql, jo);
    }
    
    /**
     * Rows are matched on LSDH alone, and SKRQ is returned through DATE as a plain date string.
     */
    public List<Map<String, Object>> selectLSDSKByLSDHandGSXX(String gsxx01, String lsdh)
    {
        String sql = " select A.LSDH, A.GSXX01, A.SKFS01, A.SKJE, DATE(A.SKRQ) SKRQ, A.ZLJE from RMS_LSDSK A where A.LSDH = :LSDH";

        JSONObject jo = Json.JO();
        jo.put("GSXX01", gsxx01);
        jo.put("LSDH", lsdh);

        return queryForList(sql, jo);
    }
    
    /**
     * Rows are matched on LSDH alone, and only LSDH is bound.
     */
    public List<Map<String, Object>> selectLSDSKJEMXByLSDHandGSXX(String gsxx01, String lsdh)
    {
        String sql = " select A.LSDH, A.GSXX01, A.SKFS01, A.SKJE, A.KH, A.KLX, A.KMZ from RMS_LSDSKJEMX A where A.LSDH = :LSDH";

        JSONObject jo = Json.JO();
        jo.put("LSDH", lsdh);

        return queryForList(sql, jo);
    }
    
    /**
     * Setting SCBJ to 1 hides the receipt from selectLsdWscHz and selectLSDOrderByLSDH, which both
     * read only SCBJ = 0 rows. The row itself stays, and it is matched on LSDH alone.
     */
    public void updateLSDSCBJByLSDH(String gsxx01, String lsdh)
    {
        String sql = " update RMS_LSD set SCBJ = 1 where LSDH = :LSDH";

        JSONObject jo = Json.JO();
        jo.put("GSXX01", gsxx01);
        jo.put("LSDH", lsdh);
        jo.put("sleep", 1);

        tSQL(sql, jo);
    }
    
    /**
     * Reads coupons by LSD01, which is bound under that name, and renames QBH to QBH01 and LSD01
     * to LSDH.
     */
    public List<Map<String, Object>> selectLSDYHQByLSDHandGSXX(String gsxx01, String lsdh)
    {
        String sql = " select A.QBH QBH01, A.GSXX01, A.LSD01 LSDH from RMS_LSDYHQ A where A.LSD01 = :LSD01";

        JSONObject jo = Json.JO();
        jo.put("GSXX01", gsxx01);
        jo.put("LSD01", lsdh);

        return queryForList(sql, jo);
    }
    
    /**
     * The print table has no key. KPSJ defaults to the local time and is what the reprint list is
     * ordered by.
     */
    final String sql_print =
            " create table if not exists RMS_PRTINT ( " + 
    	        "    LSDH varchar(50), " +
    	        "    KPSJ datetime default (datetime('now', 'localtime')), " +
    	        "    XSBM01 varchar(16), " +
    	        "    XSBMMC varchar(200), " +
    	        "    RYXX01 nvarchar(8), " +
    	        "    XSJE numeric(16,4), " +
    	        "    SSJE numeric(16,4), " +
    	        "    HYK01 varchar(20), " +
    	        "    LXFS  varchar(200), " +
    	        "    DATA  varchar(2000) " +
    	    " )";

    	    final String ins_print =
    	        " insert into RMS_PRTINT " +
    	        " (LSDH, XSBM01, XSBMMC, RYXX01, XSJE, SSJE, HYK01, LXFS, DATA)" +
    	        " values " +
    	        " (:LSDH, :XSBM01, :XSBMMC, :RYXX01, :XSJE, :SSJE, :HYK01, :LXFS, :DATA)";
    	    
    	    /**
    	     * Creates RMS_PRTINT if needed and inserts one row from jo in one transaction, so jo
    	     * must carry every named parameter of ins_print.
    	     */
    	    public void insert_Printdata(final JSONObject jo)
    	    {
    	        execute(new DaoHandler.DaoTransaction()
    	        {
    	            @Override
    	            public void execute()
    	            {
    	            	// 数据准备
    	                execSQL(sql_print);
    	                // 数据入库操作
    	                execSQL(ins_print, jo);
    	            }
    	        });
    	    }
    	    
    	    /**
    	     * With a blank JLBH, returns the ten rows with the latest KPSJ. Otherwise the text is
    	     * matched anywhere in LSDH, once with an 'LS' and once with an 'LT' prefix added
    	     * unless the text already contains that pair, and anywhere in HYK01 or LXFS as given;
    	     * this search has no ORDER BY or limit. For example, '123' yields the patterns
    	     * '%LS123%', '%LT123%' and '%123%', while 'LS123' keeps '%LS123%' and yields
    	     * '%LTLS123%'.
    	     */
    	    public List<Map<String, Object>> selectRePrintData(String JLBH)
    	    {
    	        // The where 1=1 lets the search condition below be appended as a plain AND clause.
    	        String sql = " select A.LSDH, A.HYK01, A.SSJE, A.DATA from RMS_PRTINT A where 1=1";
    	        JSONObject jo = Json.JO();
    	        
    	        if(!Common.isBlank(JLBH)){
    	        	String lsdh = JLBH;
    	        	String lsdtdh = JLBH;
    	        	if(JLBH.indexOf("LS")<0)
    	        		lsdh = "LS"+JLBH;
    	        	if(JLBH.indexOf("LT")<0)
    	        		lsdtdh = "LT"+JLBH;
    	        	jo.put("LSDH", "%"+lsdh+"%");
    	        	jo.put("LSDTDH", "%"+lsdtdh+"%");
    	        	jo.put("JLBH", "%"+JLBH+"%");
    	        	sql += " AND (A.LSDH LIKE :LSDH"
    	        			+ " OR A.LSDH LIKE :LSDTDH"
    	        			+ " OR A.HYK01 LIKE :JLBH"
    	        			+ " OR A.LXFS LIKE :JLBH)";
    	        }else{
    	        	sql +=" ORDER BY A.KPSJ DESC Limit 10";
    	        }

    	        return queryForList(sql, jo);
    	    }
    	    
    	    /**
    	     * Rows are matched on LSDH alone.
    	     */
    	    public List<Map<String, Object>> selectLSDXSYQJLByLSDHandGSXX(String gsxx01, String lsdh)
    	    {
    	        String sql = " select A.LSDH, A.GSXX01, A.SPXX01, A.XSSL, A.BM01, A.WLDW01, A.QBH, A.GZBH, A.YQJE, A.SPSX, A.HZFS from RMS_LSDXSYQ A where A.LSDH = :LSDH";

    	        JSONObject jo = Json.JO();
    	        jo.put("GSXX01", gsxx01);
    	        jo.put("LSDH", lsdh);

    	        return queryForList(sql, jo);
    	    }
    	    
    	    /**
    	     * Runs the RMS_LSD create statement first, so this lookup works even before any sale
    	     * has been saved. Both LSDH and GSXX01 must match.
    	     */
    	    public Map<String, Object> selectLSDByLSDHandGSXX(String gsxx01, String lsdh)
    	    {
    	        String sql = " select A.LSDH, A.GSXX01 from RMS_LSD A where A.LSDH = :LSDH AND A.GSXX01 = :GSXX01";

    	        JSONObject jo = Json.JO();
    	        jo.put("GSXX01", gsxx01);
    	        jo.put("LSDH", lsdh);
    	        // 数据准备
                execSQL(sql_lsd);

    	        return queryForMap(sql, jo);
    	    }

    	/**
    	 * Builds name and value pairs in COL1 and COL2, each tagged with a date, and keeps only
    	 * today's rows. If no sales exist, only the 'DATE' row is returned, because its JZRQ is
    	 * always today. Today is the local date, as in the stored defaults.
    	 */
    	public JSONArray selectSalesDailyReport()
		{
    	    // Each branch groups by its own date column, and the outer WHERE keeps only today's
    	    // rows. SUM_CLASS counts distinct SPXX01 values per JZRQ through the inner GROUP BY.
    	    // SUM_RETURN_NUM sums only detail lines with negative XSSL, and SUM_RETURN_AMT only
    	    // headers with negative XSJE. The two PAY_ branches split RMS_LSDSK by whether SKFS01
    	    // is in the listed pair. A branch with no qualifying rows today returns no row, so its
    	    // COL1 key is then absent. SCBJ is not checked, and the joins use LSDH alone.
    	    String sql = "   SELECT T.COL1, T.COL2, T.JZRQ " +
                "   FROM ( " +
                "       SELECT 'SUM_CLASS' COL1, COUNT(1) COL2, N.JZRQ " +
                "       FROM (SELECT B.SPXX01, A.JZRQ " +
                "             FROM RMS_LSD A, " +
                "                  RMS_LSDMX B " +
                "             WHERE A.LSDH = B.LSDH " +
                "             GROUP BY B.SPXX01, A.JZRQ) N " +
                "       GROUP BY N.JZRQ " +
                "       UNION ALL " +
                "       SELECT 'SUM_ORDER' COL1, COUNT(1) COL2, A.JZRQ " +
                "       FROM RMS_LSD A " +
                "       GROUP BY A.JZRQ " +
                "       UNION ALL " +
                "       SELECT 'SUM_RETURN_NUM' COL1, SUM(B.XSSL) COL2, A.JZRQ " +
                "       FROM RMS_LSD A, " +
                "            RMS_LSDMX B " +
                "       WHERE A.LSDH = B.LSDH " +
                "         AND B.XSSL < 0 " +
                "       GROUP BY A.JZRQ " +
                "       UNION ALL " +
                "       SELECT 'SUM_RETURN_AMT' COL1, SUM(A.XSJE) COL2, A.JZRQ " +
                "       FROM RMS_LSD A " +
                "       WHERE A.XSJE < 0 " +
                "       GROUP BY A.JZRQ " +
                "       UNION ALL " +
                "       SELECT 'SUM_AMT' COL1, SUM(A.XSJE) COL2, A.JZRQ " +
                "       FROM RMS_LSD A " +
                "       GROUP BY A.JZRQ " +
                "       UNION ALL " +
                "       SELECT 'PAY_SALES_CASH' COL1, SUM(A.SKJE) COL2, A.SKRQ JZRQ " +
                "       FROM RMS_LSDSK A " +
                "       WHERE A.SKFS01 IN ('09','31') " +
                "       GROUP BY A.SKRQ " +
                "       UNION ALL " +
                "       SELECT 'PAY_SALES_POS' COL1, SUM(A.SKJE) COL2, A.SKRQ JZRQ " +
                "       FROM RMS_LSDSK A " +
                "       WHERE A.SKFS01 NOT IN ('09','31') " +
                "       GROUP BY A.SKRQ " +
                "       UNION ALL " +
                "       SELECT 'SUM_007301_NUM' COL1, SUM(B.XSSL) COL2, A.JZRQ " +
                "       FROM RMS_LSD A, " +
                "            RMS_LSDMX B " +
                "       WHERE A.LSDH = B.LSDH " +
                "         AND B.SPXX01 = 7301 " +
                "       GROUP BY A.JZRQ " +
                "       UNION ALL " +
                "       SELECT 'DATE' COL1, DATE('now','localtime') COL2, DATE('now','localtime') JZRQ " +
                "     ) T" +
                "   WHERE T.JZRQ = DATE('now','localtime')";

    	    // COL2 mixes counts, sums and a date string, so its type depends on COL1.
    	    return Json.toJA(queryForList(sql));
		}

		/**
		 * 统计商品销售
		 */
		public JSONArray searchProductSaleReport( String startDate, String endDate)
		{
			// Both date bounds are inclusive and are compared against JZRQ, which the header
			// stores as a local date string. The tax assumes 3% is included in XSJE: an XSJE of
			// 103 gives 103 / 1.03 * 0.03 = 3.00, summed per SPXX02 and SPXX04 pair before
			// rounding to 2 places.
			String sql = "   select a.SPXX02,a.SPXX04, " +
					"       sum(a.XSSL)                         total_num, " +
					"       sum(a.XSJE)                         total_amt, " +
					"       round(sum(a.XSJE / 1.03 * 0.03), 2) total_tax " +
					"   from RMS_LSDMX a,RMS_LSD b " +
					"   where a.LSDH = b.LSDH " +
					"  and b.JZRQ >= :startDate " +
					"  and b.JZRQ <= :endDate " +
					"  group by a.SPXX02,a.SPXX04";
			return Json.toJA(queryForList(sql,Json.JO().fluentPut("startDate",startDate).fluentPut("endDate",endDate)));
		}

    	/**
    	 * Rebuilds RMS_SPJG on every call from RmsSpjgHandler.getSPJG, then joins it to the sales
    	 * lines to total by SP_SPFL01 and SP_SPFL02. The drop, create and batch insert run outside
    	 * an execute transaction.
    	 */
    	public JSONArray searchProductSaleReportByCategory( String startDate, String endDate)
		{
			try
			{
				execSQL("DROP TABLE RMS_SPJG");
			} catch (Exception e)
			{
				// the table may not exist yet
			}
			// The table is recreated on each call, so a changed column list takes effect on the
			// next call, and the drop above clears the rows left by the previous call.
			execSQL("  create table if not exists RMS_SPJG ( " +
					" 	  SPXX01 integer, " +
					" 	  SPXX02 nvarchar(30), " +
					" 	  SPXX04 nvarchar(200), " +
					" 	  SPBM01 nvarchar(30), " +
					" 	  GGB01 varchar(300), " +
					" 	  GSXX01 nvarchar(4), " +
					" 	  XS_BM01 varchar(16), " +
					" 	  CK01 varchar(16), " +
					" 	  CK02 nvarchar(255), " +
					" 	  LSDJ numeric(16,4), " +
					" 	  VIPJG numeric(16,4), " +
					" 	  YHDJ numeric(16,4), " +
					" 	  YHSL numeric(16,4), " +
					" 	  YHDH integer, " +
					" 	  LSXJ numeric(16,4), " +
					" 	  JLDW01 nvarchar(8), " +
					" 	  HZFS smallint, " +
					" 	  HSBL numeric(16,4), " +
					" 	  SPSX smallint, " +
					" 	  SPSXMC varchar(100), " +
					" 	  CMBJ smallint, " +
					" 	  CG_BM01 varchar(16), " +
					" 	  CGBMMC nvarchar(255), " +
					" 	  WLDW01 nvarchar(6), " +
					" 	  WLDW02 nvarchar(255), " +
					" 	  SPFL01 varchar(20), " +
					" 	  PPB01 varchar(6), " +
					" 	  FTBL numeric(16,4), " +
					" 	  FTJE numeric(16,4), " +
					" 	  SPXX18 varchar(50), " +
					" 	  XSBJ numeric(50), " +
					" 	  SPFL02 numeric(200), " +
					" 	  SP_SPFL01 nvarchar(200), " +
					" 	  SP_SPFL02 nvarchar(200) " +
					")") ;

			// Each element of the returned array becomes one RMS_SPJG row through the batch insert
			// below.
			RmsSpjgHandler handler = new RmsSpjgHandler();
			JSONArray spjg_list = handler.getSPJG();

			execBatchSQL(" insert into RMS_SPJG  " +
							" (SPXX01,SPXX02,SPXX04,SPBM01,GGB01,GSXX01,XS_BM01,CK01,CK02,LSDJ,VIPJG,YHDJ,YHSL,YHDH,LSXJ,  " +
							"   JLDW01,HZFS,HSBL,SPSX,SPSXMC,CMBJ,CG_BM01,CGBMMC,WLDW01,WLDW02,SPFL01,SPFL02,PPB01,FTBL,FTJE,SPXX18,XSBJ,SP_SPFL01,SP_SPFL02) values " +
							"  (:SPXX01,:SPXX02,:SPXX04,:SPBM01,:GGB01,:GSXX01,:XS_BM01,:CK01,:CK02,:LSDJ,:VIPJG,:YHDJ,:YHSL,:YHDH,:LSXJ,  " +
							"   :JLDW01,:HZFS,:HSBL,:SPSX,:SPSXMC,:CMBJ,:CG_BM01,:CGBMMC,:WLDW01,:WLDW02,:SPFL01,:SPFL02,:PPB01,:FTBL,:FTJE,:SPXX18,:XSBJ,:SP_SPFL01,:SP_SPFL02)"
					,spjg_list.iterator());

			// The tax is calculated the same way as in searchProductSaleReport: 3% included in
			// XSJE, rounded to 2 places.
			String sql = " SELECT S.SP_SPFL01 SPFL01,  " +
					"       S.SP_SPFL02 SPFL02,  " +
					"       SUM(A.XSSL) XSSL,  " +
					"       SUM(A.XSJE) XSJE,  " +
					"       ROUND(SUM(A.XSJE / 1.03 * 0.03), 2) SJ " +
					" FROM RMS_LSDMX A, RMS_LSD B, RMS_SPJG S WHERE A.LSDH = B.LSDH  " +
					"   AND B.JZRQ >= :startDate  " +
					"   AND B.JZRQ <= :endDate  " +
					"   AND A.SPXX01 = S.SPXX01 GROUP BY S.SP_SPFL01, S.SP_SPFL02";

			// The join on SPXX01 leaves out lines whose SPXX01 is missing from RMS_SPJG, and a
			// line is counted once per RMS_SPJG row that shares its SPXX01. Both date bounds are
			// inclusive on JZRQ.
			return Json.toJA(queryForList(sql,Json.JO().fluentPut("startDate",startDate).fluentPut("endDate",endDate)));
		}
}
