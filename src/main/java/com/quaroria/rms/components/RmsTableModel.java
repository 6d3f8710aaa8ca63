package com.quaroria.rms.components;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.i18n.I18n;
import com.quaroria.rms.i18n.I18nData;
import com.quaroria.rms.i18n.I18nUtil;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose column names are read from, and written back to, the I18n JSON store under the
 * given id.
 */
public class RmsTableModel extends DefaultTableModel implements I18n {

	public RmsTableModel() {
	}

	public RmsTableModel(int rowCount, int columnCount) {
		super(rowCount, columnCount);
	}

	public RmsTableModel(Object[] columnNames, int rowCount) {
		super(columnNames, rowCount);
	}

	public RmsTableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	public RmsTableModel(Vector<?> columnNames, int rowCount) {
		super(columnNames, rowCount);
	}

	public RmsTableModel(Vector<? extends Vector> data, Vector<?> columnNames) {
		super(data, columnNames);
	}

	private static final long serialVersionUID = 1L;

	@Override
	public void translate(String id) {
		JSONObject jo = null;
		try {
			// A JSONException here is treated like a missing entry, and an empty object is created
			// for id.
			jo = I18nData.JSON.getData().getJSONObject(id);
		} catch (JSONException e) {
			
		}
		if (jo == null) {
			I18nData.JSON.getData().put(id, Json.JO());
			jo = I18nData.JSON.getData().getJSONObject(id);
		}
		JSONArray columns = null;
		Object json = jo.get("columns");
		if (json instanceof JSONArray) {
			columns = (JSONArray) json;
		}
		// Only String column headers with a non-blank stored name are replaced. For example, 5
		// columns with 3 stored names rename columns 0 to 2 only.
		if (columns != null && columns.size() > 0) {
			int n = getColumnCount();
			if (n > columns.size())
				n = columns.size();
			boolean changed = false;
			for (int i = 0; i < n; i++) {
				if (this.columnIdentifiers.get(i) instanceof String
						&& !Common.isBlank(columns.getString(i))) {
					changed |= !columns.getString(i).equals(this.columnIdentifiers.get(i));
					this.columnIdentifiers.set(i, columns.getString(i));
				}
			}
			// Fires only when stored names changed a header, so views rebuild their headers (and
			// lose their column widths, hidden columns and selection) only then.
			if (changed)
				this.fireTableStructureChanged();
		}
		// The stored list is rebuilt from the current headers, so columns missing from the store
		// get added. A header that is not a String fails the cast and is stored as null.
		if (columns == null)
			columns = Json.JA();
		else
			columns.clear();
		for (int i = 0; i < getColumnCount(); i++) {
			String value = null;
			try {
				value = (String) this.columnIdentifiers.get(i);
			} catch (Exception e) {
			}
			columns.add(value);
		}
		jo.put("columns", columns);
		I18nUtil.translate(this, id);
	}

}
