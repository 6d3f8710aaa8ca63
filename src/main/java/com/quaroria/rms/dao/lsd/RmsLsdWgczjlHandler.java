/*
 * Records sale headers and item lines in RMS_LSD_WGCZJL and RMS_LSDMX_WGCZJL, reads back the rows
 * whose SCBJ is 0, and drops both tables when asked. insert takes the header from PosDM.getLSD()
 * and the lines from PosDM.getSPMX(). insert_scspmx does the same with data supplied by the
 * caller. Both create the two tables if absent, then insert the header and batch-insert the lines
 * inside one DaoTransaction passed to the inherited execute. updateLSDWGCZJLSCBJ drops the tables
 * rather than updating SCBJ, so the next insert recreates them empty.
 */
package com.quaroria.rms.dao.lsd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.PosHandler;
import com.quaroria.rms.forms.pub.PosDM;

import java.util.List;
import java.util.Map;

public class RmsLsdWgczjlHandler extends PosHandler {
  /**
   * Unlike RmsLsdBakHandler.insert, this does not check that the item list is non-empty.
   */
  public void insert() {


    execute(new DaoHandler.DaoTransaction() {
      // KPSJ takes the local time at insert, and SCBJ defaults to 0, the value both select methods
      // filter on.
      String sql_lsd_wgczjl = " create table if not exists RMS_LSD_WGCZJL " +
        "( " +
        " LSDH varchar(50), " +
        " GSXX01 varchar(4), " +
        " XSBM01 varchar(16), " +
        " SYJH nvarchar(30), " +
        " KPSJ datetime default (datetime('now', 'localtime')), " +
        " YYYDM nvarchar(8), " +
        " YYYMC nvarchar(60), " +
        " SKYDM nvarchar(8), " +
        " SKYMC nvarchar(60), " +
        " HYK01 varchar(20), " +
        " SCBJ smallint default 0 " +
        ")";

      // SCBJ is in the column list, so the value bound for :SCBJ replaces the default of 0; a
      // header bound with any other value is not returned by selectLSDWGCZJLOrderByLSDH.
      String ins_lsd_wgczjl =
        " insert into RMS_LSD_WGCZJL " +
          " (LSDH, GSXX01, XSBM01, SYJH, YYYDM, YYYMC, SKYDM, SKYMC, HYK01,SCBJ) values " +
          " (:LSDH, :GSXX01, :XSBM01, :SYJH, :YYYDM, :YYYMC, :SKYDM, :SKYMC, :HYK01, :SCBJ)";

      // VIPJG and BZHL are not in the insert below, so line rows get a null VIPJG and a BZHL of 1
      // from the default.
      String sql_lsdmx_wgczjl = " create table if not exists RMS_LSDMX_WGCZJL " +
        "( " +
        " LSDH varchar(50), " +
        " LSTDH integer, " +
        " GSXX01 varchar(4), " +
        " BM01 varchar(16), " +
        " WLDW01 varchar(6), " +
        " CK01 varchar(16), " +
        " SPXX01 integer, " +
        " SPXX02 nvarchar(30), " +
        " SPXX04 nvarchar(200), " +
        " SPSX smallint, " +
        " SPSXMC varchar(100), " +
        " LSDJ numeric(16,4), " +
        " LSXJ numeric(16,4), " +
        " VIPJG numeric(16,4), " +
        " YDJ numeric(16,4), " +
        " XSSL numeric(16,4), " +
        " XSJE numeric(16,4), " +
        " BZHL smallint default 1, " +
        " HZFS smallint, " +
        " ZHCXDH VARCHAR2(50), " +
        " DPZKJE numeric(16,4), " +
        " DPCXDH varchar(60), " +
        " SCBJ smallint default 0 " +
        ")";

      // SCBJ is left out, so each line row starts at 0 and is returned by
      // selectLSDMXWGCZJLByLSDHandGSXX.
      String ins_lsdmx_wgczjl =
        " insert into RMS_LSDMX_WGCZJL " +
          " (LSDH, LSTDH, GSXX01, BM01, WLDW01, CK01, SPXX01, SPXX02, SPXX04, SPSX, SPSXMC, LSDJ, LSXJ, YDJ , XSSL, XSJE, HZFS, ZHCXDH, DPZKJE, DPCXDH) values " +
          " (:LSDH, :LSTDH, :GSXX01, :BM01, :WLDW01, :CK01, :SPXX01, :SPXX02, :SPXX04, :SPSX, :SPSXMC, :LSDJ, :LSXJ, :YDJ, :XSSL, :XSJE, :HZFS, :ZHCXDH, :DPZKJE, :DPCXDH)";

      @Override
      public void execute() {
        // Both tables are created before either insert, so the header and its lines are written
        // within the same transaction.
        execSQL(sql_lsd_wgczjl);
        execSQL(sql_lsdmx_wgczjl);
        // The header and line rows are linked only by the LSDH and GSXX01 values inside the data;
        // no SQL constraint enforces the match.
        execSQL(ins_lsd_wgczjl, PosDM.getLSD());
        execBatchSQL(ins_lsdmx_wgczjl, PosDM.getSPMX().iterator());
      }
    });
  }

  public List<Map<String, Object>> selectLSDWGCZJLOrderByLSDH() {
    // DATETIME(A.KPSJ) returns the stored time as text in the form YYYY-MM-DD HH:MM:SS.
    String sql =
      " select A.LSDH,A.GSXX01,A.SYJH,A.XSBM01,A.YYYDM,A.SKYDM, A.YYYMC,A.SKYMC, DATETIME(A.KPSJ) KPSJ, A.HYK01 from RMS_LSD_WGCZJL A where A.SCBJ = 0 order by A.LSDH, A.GSXX01";

    return queryForList(sql);
  }

  public List<Map<String, Object>> selectLSDMXWGCZJLByLSDHandGSXX() {
    // BZHL is unqualified but resolves because only one table is in FROM; ordering by LSTDH keeps
    // the lines of each sale in sequence.
    String sql =
      " select A.LSDH, A.GSXX01, A.SPXX01, A.CK01, A.BM01, A.WLDW01, A.XSSL, A.LSDJ, A.LSXJ, BZHL, A.XSJE, A.SPSX, A.YDJ, A.LSTDH, A.ZHCXDH,A.DPZKJE,A.DPCXDH,A.HZFS,A.VIPJG from RMS_LSDMX_WGCZJL A where A.SCBJ = 0 order by A.LSDH, A.GSXX01, A.LSTDH";

    return queryForList(sql);
  }

  /**
   * Drops both tables instead of setting SCBJ, so all pending rows are discarded, and the selects
   * find no table until the next insert recreates it.
   */
  public void updateLSDWGCZJLSCBJ() {
    String sql = " DROP TABLE RMS_LSD_WGCZJL";
    // Each drop is a separate tSQL call rather than part of one DaoTransaction.
    tSQL(sql);
    String sql_lsdmxwgczjl = " DROP TABLE RMS_LSDMX_WGCZJL";
    tSQL(sql_lsdmxwgczjl);
  }


  /**
   * Same steps as insert, but the header jolsd and lines jaspmx come from the caller. The DDL and
   * insert strings are copied from insert, so a column change has to be made in both places.
   */
  public void insert_scspmx(JSONObject jolsd, JSONArray jaspmx) {
    execute(new DaoHandler.DaoTransaction() {
      String sql_lsd_wgczjl = " create table if not exists RMS_LSD_WGCZJL " +
        "( " +
        " LSDH varchar(50), " +
        " GSXX01 varchar(4), " +
        " XSBM01 varchar(16), " +
        " SYJH nvarchar(30), " +
        " KPSJ datetime default (datetime('now', 'localtime')), " +
        " YYYDM nvarchar(8), " +
        " YYYMC nvarchar(60), " +
        " SKYDM nvarchar(8), " +
        " SKYMC nvarchar(60), " +
        " HYK01 varchar(20), " +
        " SCBJ smallint default 0 " +
        ")";

      String ins_lsd_wgczjl =
        " insert into RMS_LSD_WGCZJL " +
          " (LSDH, GSXX01, XSBM01, SYJH, YYYDM, YYYMC, SKYDM, SKYMC, HYK01,SCBJ) values " +
          " (:LSDH, :GSXX01, :XSBM01, :SYJH, :YYYDM, :YYYMC, :SKYDM, :SKYMC, :HYK01, :SCBJ)";

      String sql_lsdmx_wgczjl = " create table if not exists RMS_LSDMX_WGCZJL " +
        "( " +
        " LSDH varchar(50), " +
        " LSTDH integer, " +
        " GSXX01 varchar(4), " +
        " BM01 varchar(16), " +
        " WLDW01 varchar(6), " +
        " CK01 varchar(16), " +
        " SPXX01 integer, " +
        " SPXX02 nvarchar(30), " +
        " SPXX04 nvarchar(200), " +
        " SPSX smallint, " +
        " SPSXMC varchar(100), " +
        " LSDJ numeric(16,4), " +
        " LSXJ numeric(16,4), " +
        " VIPJG numeric(16,4), " +
        " YDJ numeric(16,4), " +
        " XSSL numeric(16,4), " +
        " XSJE numeric(16,4), " +
        " BZHL smallint default 1, " +
        " HZFS smallint, " +
        " ZHCXDH VARCHAR2(50), " +
        " DPZKJE numeric(16,4), " +
        " DPCXDH varchar(60), " +
        " SCBJ smallint default 0 " +
        ")";

      String ins_lsdmx_wgczjl =
        " insert into RMS_LSDMX_WGCZJL " +
          " (LSDH, LSTDH, GSXX01, BM01, WLDW01, CK01, SPXX01, SPXX02, SPXX04, SPSX, SPSXMC, LSDJ, LSXJ, YDJ , XSSL, XSJE, HZFS, ZHCXDH, DPZKJE, DPCXDH) values " +
          " (:LSDH, :LSTDH, :GSXX01, :BM01, :WLDW01, :CK01, :SPXX01, :SPXX02, :SPXX04, :SPSX, :SPSXMC, :LSDJ, :LSXJ, :YDJ, :XSSL, :XSJE, :HZFS, :ZHCXDH, :DPZKJE, :DPCXDH)";

      @Override
      public void execute() {
        execSQL(sql_lsd_wgczjl);
        execSQL(sql_lsdmx_wgczjl);
        execSQL(ins_lsd_wgczjl, jolsd);
        // Each element of jaspmx must be a map supplying the line parameters, LSDH, LSTDH and
        // GSXX01 included.
        execBatchSQL(ins_lsdmx_wgczjl, jaspmx.iterator());
      }
    });
  }
}
