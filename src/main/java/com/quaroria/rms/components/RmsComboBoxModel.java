/*
 * DefaultComboBoxModel subclass that only forwards its constructors and implements I18n with an
 * empty translate method.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class RmsComboBoxModel extends DefaultComboBoxModel implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsComboBoxModel() {
		super();
	}

	public RmsComboBoxModel(Object[] items) {
		super(items);
	}

	public RmsComboBoxModel(Vector items) {
		super(items);
	}

	@Override
	public void translate(String id) {
		
	}

	
}
