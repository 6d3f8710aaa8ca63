/*
 * Asks the logged-in operator for their password and opens the cash drawer when it matches. On OK,
 * the operator ID from `PosDM.joUser` and the configured department ID are used to fetch the
 * operator record through the "CZY" action. The MD5 hash of the typed password is then compared
 * with the record's CZY04 value. A match opens the drawer and closes the dialog; a mismatch or an
 * empty record shows the same error and keeps the dialog open. Cancel and Escape close the dialog
 * without opening the drawer.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPasswordField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Hash;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Tip;

import java.awt.Component;
import java.awt.Container;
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
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

public class PassWordDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;

	@I18nRes("PassWordText")
	private RmsLabel passWordLabel;
	private RmsPasswordField passWordText;

	@I18nRes("OkButton")
	private RmsButton okButton;

	@I18nRes("CancelButton")
	private RmsButton cancelButton;

	@I18nRes("EnterPassWord")
	private String passWordNotNullHint = "请输入密码";
	@I18nRes("PassWordError")
	private String passWordNotMatchHint = "密码错误，请重新输入";

	/**
	 * Owner window, repainted after every way of closing this dialog.
	 */
	private Frame parent;
	
	public PassWordDialog(final Frame owner) {
		super(owner, "输入密码", true);

		parent = owner;

		initComponents(owner);
		layoutComponents();
		setActionMap();

	}

	private void initComponents(final Component owner) {
		setSize(400, 200);
		setResizable(false);
		setLocationRelativeTo(owner);

		// With DO_NOTHING_ON_CLOSE the title-bar close button does not close the dialog; it closes
		// only through Cancel, Escape or a successful check.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				super.windowClosing(e);

			}
		});

		Icon icon = IconFontSwing.buildIcon(FontAwesome.KEY, fontSize);
		passWordLabel = new RmsLabel("密码：", icon, SwingConstants.RIGHT);
		passWordLabel.setFont(new java.awt.Font(fontName, java.awt.Font.BOLD, fontSize));

		passWordText = new RmsPasswordField();
		passWordText.setFont(new java.awt.Font(fontName, java.awt.Font.BOLD, fontSize));

		icon = IconFontSwing.buildIcon(FontAwesome.UNLOCK, fontSize);
		okButton = new RmsButton("登录[L]", icon);
		okButton.setMnemonic('L');
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				loginSys();
			}
		});

		icon = IconFontSwing.buildIcon(FontAwesome.POWER_OFF, fontSize);
		cancelButton = new RmsButton("退出[X]", icon);
		cancelButton.setMnemonic('X');
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
				parent.repaint();
				dispose();
			}
		});

		// Makes Enter in the password field press OK, which runs `loginSys`.
		getRootPane().setDefaultButton(okButton);
	}

	private void layoutComponents() {
		final LayoutManager layout = new MigLayout("fillx", "[right][grow,fill]");
		final Container pane = getContentPane();
		pane.setLayout(layout);

		pane.add(passWordLabel, "gaptop 20, gapleft 50");
		pane.add(passWordText, "gaptop 20, gapright 50, grow, wrap");
		pane.add(okButton, "gaptop 30, gapleft 50, tag ok");
		pane.add(cancelButton, "gaptop 30, gapright 50, tag cancel");
	}

	/**
	 * An empty or blank entry returns before any lookup and only shows a tip next to the field.
	 */
	private void loginSys() {
		String czy01 = PosDM.joUser.getString("CZY01");
		String czy04 = String.valueOf(passWordText.getPassword());
		if (Common.isBlank(czy04)) {
			passWordText.requestFocus();
			Tip.info(passWordText, passWordNotNullHint);
			return;
		}
		JSONObject joparam = Json.JO();
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		joparam.put("CZY01", czy01);
		IAction czyAction = Api.getAction("CZY");
		JSONObject jo = czyAction.select(joparam);

		// An empty result is handled exactly like a wrong password, so the message does not show
		// whether the operator record exists.
		if (!jo.isEmpty()) {
			// `getBytes()` uses the platform default charset. The hex string from
			// `Hash.getMd5Hash` must equal CZY04 exactly, since `equals` is case-sensitive.
			czy04 = Hash.getMd5Hash(czy04.getBytes());

			if (czy04.equals(jo.getString("CZY04"))) {
				// A failure to open the drawer is logged and swallowed, so the dialog still closes
				// after a correct password.
				try {
					Api.openCashDrawer();
				} catch (Throwable e1) {
					RtLogger.error(this, e1);
				}
				setVisible(false);
				parent.repaint();
				dispose();
			} else {
				passWordText.requestFocus();
				Dialog.showError(passWordNotMatchHint);
			}
		} else {
			passWordText.requestFocus();
			Dialog.showError(passWordNotMatchHint);
		}
	}

	private void setActionMap() {
		// Bound for the whole window, so Escape cancels whichever component has focus.
		final InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		final ActionMap am = getRootPane().getActionMap();
		KeyStroke ks = null;

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
				parent.repaint();
				dispose();
			}
		});
	}

}
