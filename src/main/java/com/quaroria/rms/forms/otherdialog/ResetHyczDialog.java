/*
 * Moves an entered amount of a member's stored value into the usable balance through a remote SCM
 * call. OK, or Enter through the default button, runs changeHYCZ. It validates the amount and
 * builds the request from the logged-in user in PosDM.joUser and the current card in PosDM.joHYK,
 * then posts it through HttpApi. On success it adjusts the cached HYCZ and SFHYCZ balances in
 * PosDM.joHYK and closes. On an error reply or a failed call it shows a message and stays open,
 * while Esc and Cancel close without changing anything.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Tip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

/**
 * 百年储值余额转入
 */

public class ResetHyczDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

	/**
	 * Used both as the font size and as the icon size.
	 */
	private int fontSize = Constants.GUI_FONT_SIZE03;

	@I18nRes("userNameLabel")
	private RmsLabel hyczjeLabel;
	private RmsTextField hyczjeText;

	@I18nRes("okButton")
	private RmsButton okButton;

	@I18nRes("cancelButton")
	private RmsButton cancelButton;

	@I18nRes("hyczjeNotNullHint")
	private String hyczjeNotNullHint = "会员转入金额不合法,请重新输入会员转入金额";

	@I18nRes("resetHyczjeNotExistsHint")
	private String resetHyczjeNotExistsHint = "百年储值余额转入失败，请重新输入";

	// 上级窗体
	private Frame parent;

	public ResetHyczDialog(Frame parent) {
		super(parent, "百年储值余额转入", true);
		this.parent = parent;
		initComponents(parent);
		layoutComponents();
		setActionMap();
	}

	/**
	 * 初始化组件
	 * 
	 * @param frame
	 */
	private void initComponents(Component frame) {
		setSize(400, 200);
		setResizable(false);
		setLocationRelativeTo(frame);
		// The window close button does not dispose the dialog, and the listener only calls super,
		// so closing goes through Esc or Cancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
			}
		});

		Icon icon = IconFontSwing.buildIcon(FontAwesome.STACK_EXCHANGE,
				fontSize);
		hyczjeLabel = new RmsLabel("转入金额：", icon, SwingConstants.RIGHT);
		hyczjeLabel.setFont(new Font(fontName, Font.BOLD, fontSize));

		hyczjeText = new RmsTextField();
		hyczjeText.setFont(new Font(fontName, Font.BOLD, fontSize));

		icon = IconFontSwing.buildIcon(FontAwesome.CHECK, fontSize);
		okButton = new RmsButton("确认[S]", icon);
		okButton.setMnemonic('S');
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeHYCZ();
			}
		});

		icon = IconFontSwing.buildIcon(FontAwesome.TIMES, fontSize);
		cancelButton = new RmsButton("取消[C]", icon);
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}
		});
		// Enter anywhere in the dialog triggers okButton and therefore changeHYCZ.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * 布局组件
	 */
	private void layoutComponents() {
		// Two columns: right-aligned labels and a field column that grows to fill the width.
		LayoutManager layout = new MigLayout("fillx", "[right][grow,fill]");
		Container pane = getContentPane();
		pane.setLayout(layout);

		pane.add(hyczjeLabel, "gaptop 30, gapleft 50");
		pane.add(hyczjeText, "gaptop 30, gapright 50, grow, wrap");
		// The ok and cancel tags let MigLayout order the buttons by platform convention.
		pane.add(okButton, "gaptop 30, gapleft 50, tag ok");
		pane.add(cancelButton, "gaptop 30, gapright 50, tag cancel");

	}

	private void setActionMap() {
		// 按键ActionMap
		InputMap im = getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		// 设置Esc键
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Window-level binding, so Esc closes the dialog from either the field or a button.
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}

		});
	}

	/**
	 * 百年储值余额转入
	 */
	private void changeHYCZ() {
		String hyczje = hyczjeText.getText();
		double rehyczje = 0;
		try {
			// Empty or non-numeric text such as "abc" throws NumberFormatException, which leads to
			// the invalid-amount hint.
			rehyczje = Double.valueOf(hyczje);
		} catch (Exception e) {
			hyczjeText.requestFocus();
			Tip.info(hyczjeText, hyczjeNotNullHint);
			return;
		}
		// Rejects zero and negatives, e.g. "-5" parses but stops here.
		if (rehyczje <= 0) {
			hyczjeText.requestFocus();
			Tip.info(hyczjeText, "请输入大于0的转入金额");
			return;
		}

		// External slip number made of "HYCZ", the POS number and a 12-digit yyMMddHHmmss
		// timestamp, e.g. POS 01 gives "HYCZ01" followed by 12 digits.
		String jlwbdh = "HYCZ" + PosDM.joUser.getString("POSBH")
				+ Common.getUserDate("yyMMddHHmmss");
		JSONObject joparam = Json.JO();
		joparam.put("GSXX01", PosDM.joUser.getString("GSXX01"));
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		joparam.put("SYJH", PosDM.joUser.getString("POSBH"));
		joparam.put("JLWBDH", jlwbdh);
		joparam.put("JYLSH", Common.getUserDate("HHmmss"));
		joparam.put("XSRQ", Common.getUserDate("yyyyMMdd"));
		joparam.put("XSSJ", Common.getUserDate("HHmmss"));
		joparam.put("TradingType", PosDM.joUser.getString("POSBH"));
		joparam.put("SKFS01", "99");
		joparam.put("YWY_RYXX01", PosDM.joUser.getString("RYXX01"));
		joparam.put("YWYMC", PosDM.joUser.getString("RYXX02"));
		// Requires a member card already loaded in PosDM.joHYK; a null joHYK throws here, outside
		// any try.
		joparam.put("HYK01", PosDM.joHYK.getString("HYK01"));
		joparam.put("XSJE", Double.valueOf(rehyczje));
		// The card detail list (KPMX) and the payment list (SKLB) each hold one entry carrying the
		// same amount as XSJE.
		JSONArray jaKPMX = Json.JA();
		JSONObject johyk = Json.JO();
		johyk.put("HYKH", joparam.getString("HYK01"));
		johyk.put("CZJE", Double.valueOf(rehyczje));
		jaKPMX.add(johyk);
		joparam.put("KPMX", jaKPMX);
		JSONArray jaSKLB = Json.JA();
		JSONObject josklb = Json.JO();
		josklb.put("SKJE", Double.valueOf(rehyczje));
		jaSKLB.add(josklb);
		joparam.put("SKLB", jaSKLB);
		JSONObject jo = Json.JO();
		// If the call throws, jo stays the empty object, so the final else branch shows the
		// generic error.
		try {
			jo = HttpApi.getScmJO("njlh.bainian.post.czxf", joparam);
		} catch (Exception e) {
			RtLogger.error(e);
		}

		if (!jo.isEmpty()) {
			// MSGID "E" marks an error reply; the server MESSAGE is shown when it is not blank,
			// otherwise the generic hint.
			if ("E".equals(jo.getString("MSGID"))) {
				hyczjeText.requestFocus();
				if (!Common.isBlank(jo.getString("MESSAGE")))
					Dialog.showError(jo.getString("MESSAGE"));
				else
					Dialog.showError(resetHyczjeNotExistsHint);
				return;
			}
			// 可用储值余额
			double hycz = PosDM.joHYK.containsKey("HYCZ") ? PosDM.joHYK
					.getDouble("HYCZ") : 0;
			// 不可用储值余额
			double sfhycz = PosDM.joHYK.containsKey("SFHYCZ") ? PosDM.joHYK
					.getDouble("SFHYCZ") : 0;
			// Worked example: HYCZ 100, SFHYCZ 50 and amount 30 give HYCZ 130 and SFHYCZ 20 in the
			// cached card only.
			PosDM.joHYK.put("HYCZ", Arith.add(hycz, rehyczje));
			PosDM.joHYK.put("SFHYCZ", Arith.sub(sfhycz, rehyczje));
			hyczjeText.setText("");
			hyczjeText.requestFocus();
			doActionEsc();
		} else {
			hyczjeText.requestFocus();
			Dialog.showError(resetHyczjeNotExistsHint);
		}

	}

	private void doActionEsc() {
		// Hides the dialog first and repaints the parent so the area it covered is redrawn, then
		// releases it.
		this.setVisible(false);
		parent.repaint();
		this.dispose();
	}
}
