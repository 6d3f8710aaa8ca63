package com.quaroria.rms.forms.cashdialog;

import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;

/**
 * Payment methods of the payment dialog: rows are filled by the program, never edited in the grid.
 */
public class CashDialogSkxxTableModel extends CashDeskSpxxTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Gets its non-editable cells from the cash desk model it extends.
	 */
	public CashDialogSkxxTableModel(Object[] columnNames) {
		super(columnNames);
	}
}
