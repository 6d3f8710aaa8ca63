package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Takes part in the I18n interface, but translate does nothing, so the model entries are never
 * translated.
 */
public class RmsComboBoxModel extends DefaultComboBoxModel implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsComboBoxModel() {
		super();
	}

	public RmsComboBoxModel(Object[] columnNames) {
		super(columnNames);
	}

	public RmsComboBoxModel(Vector columnNames) {
		super(columnNames);
	}

	@Override
	public void translate(String id) {
		
	}

	
}
