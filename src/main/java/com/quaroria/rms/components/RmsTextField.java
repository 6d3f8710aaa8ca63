/*
 * A JTextField whose I18n translate method is empty and leaves the field untouched; the
 * constructors pass text, column count and document straight through to JTextField.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class RmsTextField extends JTextField implements I18n {

	private static final long serialVersionUID = 1L;

	public RmsTextField() {
	}

	public RmsTextField(String text) {
		super(text);
	}

	public RmsTextField(int columns) {
		super(columns);
	}

	public RmsTextField(String text, int columns) {
		super(text, columns);
	}

	public RmsTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
	}

	@Override
	public void translate(String id) {
	}

}
