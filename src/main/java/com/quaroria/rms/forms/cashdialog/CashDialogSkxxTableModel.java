package com.quaroria.rms.forms.cashdialog;

import com.quaroria.rms.components.RmsTableModel;

/**
 * Payment methods of the payment dialog: rows are filled by the program, never edited in the grid.
 */
public class CashDialogSkxxTableModel extends RmsTableModel {

	private static final long serialVersionUID = 1L;

	public CashDialogSkxxTableModel(Object[] columnNames) {
		super(columnNames, 0);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
