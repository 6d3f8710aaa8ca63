/*
 * A JTabbedPane whose I18n translate method is empty, so calling it changes nothing; the
 * constructors pass tab placement and layout policy to JTabbedPane.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;

import javax.swing.JTabbedPane;

public class RmsTabbedPane extends JTabbedPane implements I18n{

	public RmsTabbedPane() {
	}

	public RmsTabbedPane(int tabPlacement) {
		super(tabPlacement);
	}

	public RmsTabbedPane(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
	}

	private static final long serialVersionUID = 1L;

	@Override
	public void translate(String id) {
	}

}
