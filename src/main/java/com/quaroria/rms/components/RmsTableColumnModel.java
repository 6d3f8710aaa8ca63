/*
 * A DefaultTableColumnModel that implements I18n with an empty translate, so translation leaves
 * its columns unchanged.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import javax.swing.table.DefaultTableColumnModel;

public class RmsTableColumnModel extends DefaultTableColumnModel implements I18n{

	private static final long serialVersionUID = 1L;

	@Override
	public void translate(String id) {
	}

}
