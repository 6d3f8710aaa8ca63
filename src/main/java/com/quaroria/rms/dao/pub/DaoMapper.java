package com.quaroria.rms.dao.pub;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * One map a row, keyed by the column labels as the database gives them (JDBI's own mapper would
 * lower-case them).
 */
public class DaoMapper implements ResultSetMapper<Map<String, Object>> {

	@Override
	public Map<String, Object> map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		ResultSetMetaData meta = r.getMetaData();
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// Labels follow SQL aliases. A repeated label keeps the later column's value, and
			// LinkedHashMap keeps the query's column order.
			row.put(meta.getColumnLabel(i), r.getObject(i));
		}
		return row;
	}
}
