/*
 * A JTextArea that implements I18n with an empty translate, so translation never alters its text;
 * each constructor hands its document, text, rows and columns unchanged to JTextArea.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import javax.swing.JTextArea;
import javax.swing.text.Document;

public class RmsTextArea extends JTextArea implements I18n{

	private static final long serialVersionUID = 1L;

	public RmsTextArea() {
	}

	public RmsTextArea(String text) {
		super(text);
	}

	public RmsTextArea(Document doc) {
		super(doc);
	}

	public RmsTextArea(int rows, int columns) {
		super(rows, columns);
	}

	public RmsTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
	}

	public RmsTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
	}

	@Override
	public void translate(String id) {
	}

}
