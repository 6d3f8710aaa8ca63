/*
 * A JPanel that takes part in the I18n scheme: translate hands the panel and the given id to
 * I18nUtil.translate, while each constructor passes straight to the matching JPanel one.
 */
package com.quaroria.rms.components;

import com.quaroria.rms.i18n.I18n;
import com.quaroria.rms.i18n.I18nUtil;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class RmsPanel extends JPanel implements I18n {

	public RmsPanel() {
		super();
	}

	public RmsPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public RmsPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public RmsPanel(LayoutManager layout) {
		super(layout);
	}

	private static final long serialVersionUID = 1L;

	@Override
	public void translate(String id) {
		I18nUtil.translate(this, id);
	}

}
