/*
 * Builds the cash desk's bottom strip: a BorderLayout panel with an empty panel on the west and,
 * in the center, one bold label listing the function-key shortcuts.
 */
package com.quaroria.rms.forms.cashdesk;

import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.i18n.annotations.I18nRes;

import java.awt.BorderLayout;
import java.awt.Font;

public class CashDeskFooterPanel extends RmsPanel {

	private static final long serialVersionUID = 1L;

	private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

	@I18nRes("Tip")
	private RmsLabel infoLabel;// 提示标签
	
	private RmsPanel rmsPanel_left;
	private RmsPanel rmsPanel_center;

	public CashDeskFooterPanel() {

		this.setLayout(new BorderLayout());
		infoLabel = new RmsLabel("【Esc】退出 【F1】结算 【F2】查销售 【F3】查商品 【F4】冲红 【F5】营业员 【F6】挂起 【F7】调入 【F8】VIP 【F9】作废 【F10】上传 【F11】其他 【F12】改价");
		// The label is drawn two points below the global default font size, so a default of 14
		// would give 12.
		infoLabel.setFont(new Font(fontName, Font.BOLD, fontSize - 2));
		rmsPanel_left = new RmsPanel();
		rmsPanel_center = new RmsPanel();

		rmsPanel_center.add(infoLabel, BorderLayout.CENTER);
		
		this.add(rmsPanel_left,BorderLayout.WEST);
		this.add(rmsPanel_center,BorderLayout.CENTER);
	}

}
