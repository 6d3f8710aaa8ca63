package com.quaroria.rms.forms.cashdesk;

import com.quaroria.rms.components.RmsTableModel;

/**
 * 定制的表格模型: rows are filled by the program, never edited in the grid.
 */
public class CashDeskSpxxTableModel extends RmsTableModel {

	private static final long serialVersionUID = 1L;

	public CashDeskSpxxTableModel(Object[] columnNames) {
		// Starts with zero rows; every row is added by the program.
		super(columnNames, 0);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
