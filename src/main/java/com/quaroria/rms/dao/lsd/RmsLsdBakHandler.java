/*
 * Backs up the current sale's item lines from PosDM.getSPMX() and coupons from PosDM.jaYHQ into
 * RMS_LSD_BAK and RMS_LSDYHQ_BAK. It also stores and reads whole records in RMS_LSD_DATA, keyed by
 * LSDH and GSXX01. Each write creates its table if absent and then inserts, all inside one
 * DaoTransaction given to the inherited execute. getLsdBakGQDH hands out the next GQDH for a
 * GSXX01 by taking the current maximum plus one. The methods whose names mention GQDH but read or
 * delete RMS_LSD_DATA filter on LSDH, and only selectByGQDHYHQ reads the coupon backup by GQDH.
 */
package com.quaroria.rms.dao.lsd;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.PosHandler;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

public class RmsLsdBakHandler extends PosHandler {
  /**
   * An empty item list is rejected with RtException before any table is touched; the coupon list
   * gets no such check.
   */
  public void insert() {
    if (PosDM.getSPMX().isEmpty()) {
      String msg = "jaSPMX is Empty.";
      throw new RtException(msg);
    }
    execute(new DaoHandler.DaoTransaction() {
      // The primary key (GQDH, GQTDH, GSXX01) requires each item row within one GQDH and GSXX01 to
      // carry a distinct GQTDH; a repeated triple violates the key during the batch insert.
      String sql_lsd_bak = " create table if not exists RMS_LSD_BAK " +
        "( " +
        " GQDH integer, " +
        " LSDH nvarchar(30), " +
        " GQTDH integer, " +
        " GSXX01 varchar(4), " +
        " BM01 varchar(16), " +
        " BM02 nvarchar(255), " +
        " WLDW01 varchar(6), " +
        " WLDW02 nvarchar(255), " +
        " CK01 varchar(16), " +
        " CK02 nvarchar(255), " +
        " SPXX01 integer, " +
        " SPXX02 nvarchar(30), " +
        " SPXX04 nvarchar(200), " +
        " SPBM01 nvarchar(30), " +
        " SPSX smallint, " +
        " SPSXMC varchar(100), " +
        " LSDJ numeric(16,4), " +
        " LSXJ numeric(16,4), " +
        " YDJ numeric(16,4), " +
        " XSSL numeric(16,4), " +
        " XSJE numeric(16,4), " +
        " ZKJE numeric(16,4), " +
        " CXDH varchar(60), " +
        " ZPBJ smallint, " +
        " SPFL01 VARCHAR2(20), " +
        " PPB01 NVARCHAR2(6), " +
        " HYK01 varchar(20), " +
        " HYMC varchar(100), " +
        " LXFS  varchar(200), " +
        " HYKZL01 VARCHAR2(10), " +
        " ZLMC VARCHAR2(40), " +
        " HYJF numeric(16,4), " +
        " HYCZ numeric(16,4), " +
        " HYDZQ numeric(16,4), " +
        " HYJFL numeric(16,4), " +
        " ZHCXDH VARCHAR2(50), " +
        " DPZKJE numeric(16,4), " +
        " DPCXDH varchar(60), " +
        " HSBL numeric(16,4), " +
        " HZFS smallint, " +
        " SPYHBJ varchar(200), " +
        " SCBJ varchar(60), " +
        " SFJF integer, " +
        " FTJE numeric(16,4), " +
        " FTBL numeric(16,4), " +
        " LSFTJE numeric(16,4), " +
        " constraint PK_RMS_LSD_BAK primary key (GQDH,GQTDH,GSXX01) " +
        ")";


      // Each element of SPMX must supply every named parameter, including GQDH, GQTDH and GSXX01,
      // since none of these columns has a default.
      String ins_lsd_bak =
        " insert into RMS_LSD_BAK " +
          " (GQDH, GQTDH, LSDH, GSXX01, BM01, BM02, WLDW01, WLDW02, CK01, CK02, SPXX01, SPXX02, SPBM01, SPXX04, SPSX, SPSXMC, LSDJ, LSXJ, YDJ, XSSL, XSJE, ZKJE, CXDH, ZPBJ, SPFL01, PPB01, HYK01, HYMC, LXFS, HYKZL01, ZLMC, HYJF, HYCZ, HYDZQ, HYJFL, ZHCXDH, DPZKJE, DPCXDH, HSBL, HZFS, SCBJ, SPYHBJ,SFJF,FTJE,FTBL,LSFTJE) values " +
          " (:GQDH, :GQTDH, :LSDH, :GSXX01, :BM01, :BM02, :WLDW01, :WLDW02, :CK01, :CK02, :SPXX01, :SPXX02, :SPBM01, :SPXX04, :SPSX, :SPSXMC, :LSDJ, :LSXJ, :YDJ, :XSSL, :XSJE, :ZKJE, :CXDH, :ZPBJ, :SPFL01, :PPB01, :HYK01, :HYMC, :LXFS, :HYKZL01, :ZLMC, :HYJF, :HYCZ, :HYDZQ, :HYJFL, :ZHCXDH, :DPZKJE, :DPCXDH, :HSBL, :HZFS, :SCBJ, :SPYHBJ, :SFJF,:FTJE,:FTBL,:LSFTJE)";

      // This table has no key, so backing up the same coupons twice stores duplicate rows.
      String sql_lsdyhq_bak =
        "create table if not exists RMS_LSDYHQ_BAK " +
          "( " +
          " GQDH integer," +
          " GSXX01 varchar(4), " +
          " QBH VARCHAR2(30), " +
          " QMZ numeric(16,4), " +
          " KSRQ date, " +
          " JSRQ date, " +
          " SYMS NVARCHAR2(255), " +
          " SPBM01 nvarchar(30), " +
          " BJ varchar(30), " +
          " SFDY smallint " +
          ")";


      String ins_lsdyhq_bak =
        " insert into RMS_LSDYHQ_BAK " +
          " (GQDH, GSXX01, QBH, QMZ, KSRQ, JSRQ, SYMS, SPBM01, BJ, SFDY) values " +
          " (:GQDH, :GSXX01, :QBH, :QMZ, :KSRQ, :JSRQ, :SYMS, :SPBM01, :BJ, :SFDY)";


      @Override
      public void execute() {
        execSQL(sql_lsd_bak);
        // Rows come from the same PosDM.getSPMX() list that was checked above, so the batch holds
        // at least one item.
        execBatchSQL(ins_lsd_bak, PosDM.getSPMX().iterator());

        execSQL(sql_lsdyhq_bak);
        execBatchSQL(ins_lsdyhq_bak, PosDM.jaYHQ.iterator());

      }
    });
  }

  /**
   * Example: if the largest GQDH for sGSID is 7, this returns 8. If the table has no rows for
   * sGSID, MAX gives null, getIntValue turns that into 0, and the result is 1. If the query
   * throws, for example because RMS_LSD_BAK does not exist yet, the result is also 1.
   */
  public int getLsdBakGQDH(String sGSID) {
    int iGQDH = 0;

    String sql =
      " select MAX(GQDH) GQDH " +
        "   from RMS_LSD_BAK " +
        "  where GSXX01 = :GSXX01";

    try {
      Map<String, Object> result = query(sql).bind("GSXX01", sGSID).first();
      JSONObject jo = Json.toJO(result);
      iGQDH = jo.getIntValue("GQDH");
      // The increment is done here rather than in SQL so that the no-rows case becomes 0 + 1 = 1.
      iGQDH++;
    } catch (Exception e) {
      iGQDH = 1;
    }
    return iGQDH;
  }


  /**
   * Reads RMS_LSD_DATA, not the backup table, and returns every saved record ordered by LSDH and
   * then GSXX01.
   */
  public List<Map<String, Object>> selectAllOrderByGQDH() {
    String sql =
      " select LSDH,GSXX01,HYK01,HYMC,ZJE,ZSL from RMS_LSD_DATA ORDER BY LSDH,GSXX01";
    return queryForList(sql);
  }

  /**
   * The gqdh argument is bound as LSDH.
   */
  public List<Map<String, Object>> selectByGQDH(String gqdh, String gsxx01) {
    String sql =
      " select LSDH,HYK01, HYMC, DATA " +
        "   from RMS_LSD_DATA " +
        "  where LSDH = :LSDH and GSXX01 = :GSXX01 " +
        "  order by LSDH, GSXX01";

    JSONObject jo = Json.JO();
    jo.put("LSDH", gqdh);
    jo.put("GSXX01", gsxx01);
    return queryForList(sql, jo);
  }

  /**
   * Unlike the other selectors, this takes an int and reads the coupon backup by GQDH.
   */
  public List<Map<String, Object>> selectByGQDHYHQ(int gqdh, String gsxx01) {
    String sql =
      " select QBH, QMZ, KSRQ, JSRQ, SYMS, SPBM01, BJ, SFDY " +
        "   from RMS_LSDYHQ_BAK " +
        "  where GQDH = :GQDH and GSXX01 = :GSXX01 " +
        "  order by GQDH, GSXX01";

    JSONObject jo = Json.JO();
    jo.put("GQDH", gqdh);
    jo.put("GSXX01", gsxx01);
    return queryForList(sql, jo);
  }

  /**
   * Removes every RMS_LSD_DATA row matching LSDH and GSXX01, duplicates included; unlike
   * insertGQDATA, it does not create the table first.
   */
  public void deleteByGQDH(String gqdh, String gsxx01) {
    JSONObject jo = Json.JO();
    jo.put("LSDH", gqdh);
    jo.put("GSXX01", gsxx01);

    execute(new DaoHandler.DaoTransaction() {

      @Override
      public void execute() {
        String sql = " delete from RMS_LSD_DATA where LSDH = :LSDH and GSXX01 = :GSXX01";
        execSQL(sql, jo);
      }
    });
  }


  /**
   * jo must supply LSDH, GSXX01, ZJE, ZSL, HYK01, HYMC and DATA, the keys the insert binds.
   */
  public void insertGQDATA(JSONObject jo) {

    execute(new DaoHandler.DaoTransaction() {
      // There is no key here, so inserting the same LSDH and GSXX01 twice leaves two rows, both
      // later returned by selectByGQDH and removed by deleteByGQDH.
      String sql_lsd_data = " create table if not exists RMS_LSD_DATA " +
        "( " +
        " LSDH nvarchar(30), " +
        " GSXX01 varchar(4), " +
        " ZJE numeric(16,4), " +
        " ZSL numeric(16,4), " +
        " HYK01 varchar(20), " +
        " HYMC varchar(100), " +
        " DATA varchar(2000) " +
        ")";

      String ins_lsd_data =
        " insert into RMS_LSD_DATA " +
          " (LSDH, GSXX01, ZJE, ZSL, HYK01, HYMC, DATA) values " +
          " (:LSDH, :GSXX01, :ZJE, :ZSL, :HYK01, :HYMC, :DATA)";

      @Override
      public void execute() {

        execSQL(sql_lsd_data);
        execSQL(ins_lsd_data, jo);

      }
    });
  }


}
