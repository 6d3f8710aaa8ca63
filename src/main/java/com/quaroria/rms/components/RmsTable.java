/*
 * A JTable with an empty I18n translate and one helper that sets a column's preferred width; the
 * constructors forward their models or data unchanged to JTable.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class RmsTable extends JTable implements I18n {

	public RmsTable() {
	}

	public RmsTable(int numRows, int numColumns) {
		super(numRows, numColumns);
	}

	public RmsTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
	}

	public RmsTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
	}

	public RmsTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
	}

	public RmsTable(TableModel dm) {
		super(dm);
	}

	public RmsTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
	}

	private static final long serialVersionUID = 1L;

	@Override
	public void translate(String id) {
	}
	
	/**
	 * The index is a position in the column model, so it counts in view order, and an index out of
	 * range makes getColumn throw. Only the preferred width is set, so the table's auto-resize
	 * mode may still change the width shown.
	 */
	public void setColumnWidth(int index,int width) {
		TableColumn tc = getColumnModel().getColumn(index);
		tc.setPreferredWidth(width);
	}

}
