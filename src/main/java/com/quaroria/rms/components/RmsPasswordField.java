/*
 * A JPasswordField that implements I18n only with an empty translate, so a translate call leaves
 * the field as it is; each constructor forwards its arguments to the matching JPasswordField
 * constructor.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

public class RmsPasswordField extends JPasswordField implements I18n{

	private static final long serialVersionUID = 1L;

	public RmsPasswordField() {
	}

	public RmsPasswordField(String text) {
		super(text);
	}

	public RmsPasswordField(int columns) {
		super(columns);
	}

	public RmsPasswordField(String text, int columns) {
		super(text, columns);
	}

	public RmsPasswordField(Document doc, String txt, int columns) {
		super(doc, txt, columns);
	}

	@Override
	public void translate(String id) {
	}

}
