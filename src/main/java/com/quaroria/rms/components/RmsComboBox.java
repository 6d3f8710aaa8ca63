/*
 * JComboBox subclass that forwards each constructor to its superclass and implements I18n with a
 * translate method that does nothing.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import java.util.Vector;

import javax.swing.JComboBox;

public class RmsComboBox extends JComboBox implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsComboBox() {
		super();
	}

	public RmsComboBox(Object[] itemsNames) {
		super(itemsNames);
	}

	public RmsComboBox(Vector itemsNames) {
		super(itemsNames);
	}

	public RmsComboBox(RmsComboBoxModel cm) {
		super(cm);
	}

	@Override
	public void translate(String id) {
		
	}

}
