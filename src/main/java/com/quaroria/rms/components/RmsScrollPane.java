/*
 * A JScrollPane that joins the I18n interface with a translate method that does nothing; the
 * constructors forward their view and scroll bar policies unchanged to JScrollPane.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import java.awt.Component;

import javax.swing.JScrollPane;

public class RmsScrollPane extends JScrollPane implements I18n{

	public RmsScrollPane() {
	}

	public RmsScrollPane(Component view) {
		super(view);
	}

	public RmsScrollPane(int vsbPolicy, int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
	}

	public RmsScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
	}

	private static final long serialVersionUID = 1L;

	@Override
	public void translate(String id) {
	}

}
