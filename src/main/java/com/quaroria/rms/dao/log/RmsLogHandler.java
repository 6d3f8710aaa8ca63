/*
 * Appends one log row to RMS_LOG inside a DaoTransaction passed to the inherited execute. The
 * table and its two time indexes are created if absent before each insert, so the first write on
 * an empty database works. TIME01, TIME02 and STATUS are filled from column defaults.
 */
package com.quaroria.rms.dao.log;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.DaoHandler;
import com.quaroria.rms.dao.pub.LogHandler;

public class RmsLogHandler extends LogHandler {

  public void insert(JSONObject jo) {
    execute(new DaoHandler.DaoTransaction() {

      // TIME01 and TIME02 take the local time and date at insert, and STATUS starts as 'pending',
      // because the insert below supplies none of them.
      private String table_sql = " create table if not exists RMS_LOG " +
        "(" +
        "   TIME01 datetime default (datetime('now', 'localtime'))," +
        "   TIME02 date default (date('now', 'localtime'))," +
        "   MAC VARCHAR(50)," +
        "   DEPT VARCHAR(50)," +
        "   TYPE VARCHAR(50)," +
        "   STATUS VARCHAR(50) default 'pending'," +
        "   LOG VARCHAR(4000) " +
        ")";


      private String index_time01_sql = " create index if not exists I_RMS_LOG_TIME01 on RMS_LOG (TIME01)";

      private String index_time02_sql = " create index if not exists I_RMS_LOG_TIME02 on RMS_LOG (TIME02)";


      private String insert_sql =
        " insert into RMS_LOG " +
          "   (MAC,DEPT,TYPE,LOG) values " +
          "   (:MAC,:DEPT,:TYPE,:LOG)";


      @Override
      public void execute() {

        execSQL(table_sql);
        execSQL(index_time01_sql);
        execSQL(index_time02_sql);
        // The JSONObject supplies the named parameters MAC, DEPT, TYPE and LOG.
        execSQL(insert_sql, jo);

      }
    });
  }
}
