/*
 * Shows a modal operator login form and, on success, fills the shared session data that the cash
 * desk uses. loginSys reads the two fields and then queries a chain of actions from Api: CZY,
 * SKFS, POSSZ and twice JLCONF. It stops at the first failed check and compares the hashed
 * password last. On success it writes into the static Constants and PosDM.joUser, calls
 * Token.initToken and tells the attached CashDesk to refresh before the dialog is hidden and
 * disposed. Escape and the exit button end the whole process.
 */
package com.quaroria.rms.forms.logindialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.authentication.Token;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsPasswordField;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.otherdialog.OptionServerIPDialog;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Hash;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.ThreadPool;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import jiconfont.icons.FontAwesome;
import jiconfont.swing.IconFontSwing;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog; the constructor must build the components before layoutComponents places them.
 */
public class LoginDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every label, field and button and used as the icon size, so changing it rescales
	 * the whole form together.
	 */
	private String                fontName             = Constants.GUI_DEFAULT_FONT_NAME;
	private int                   fontSize             = Constants.GUI_FONT_SIZE03;

	@I18nRes("UserName")
	private RmsLabel              userNameLabel;
	@I18nRes("PassWord")
	private RmsLabel              passWordLabel;
	private RmsTextField          userNameText;
	private RmsPasswordField      passWordText;
	@I18nRes("OkButton")
	private RmsButton             okButton;
	@I18nRes("CancelButton")
	private RmsButton             cancelButton;
	private RmsPanel              infoPanel;
	@I18nRes("Tip")
	private RmsLabel              info;

	/**
	 * Stays null until attachCashDesk is called; the success path of loginSys dereferences it
	 * directly.
	 */
	private CashDesk cashDesk;

	/**
	 * Default message texts; each carries an I18nRes key like the labels above.
	 */
	@I18nRes("UserNameHint")
	private String                userNameNotNullHint  = "请输入用户名";
	@I18nRes("PassWordHint")
	private String                passWordNotNullHint  = "请输入密码";
	@I18nRes("UserNameError")
	private String                userNameNotExistsHint = "用户名错误，请重新输入";
	@I18nRes("PassWordError")
	private String                passWordNotMatchHint = "密码错误，请重新输入";
	@I18nRes("NoPermission")
	private String                posszNotExistsHint   = "收银机未授权，不允许登录";
	@I18nRes("Tip0")
	private String                tip0 = "操作员不是收银员不允许登陆系统";
	@I18nRes("Tip1")
	private String                tip1 = "该操作员没有收款方式，不允许登陆系统！";

	
	public LoginDialog(Frame owner) {
		super(owner, "登录", true);

		initComponents(owner);
		layoutComponents();

		setActionMap();
	}

	private void initComponents(Component owner) {

		setSize(400, 250);
		setResizable(false);
		setLocationRelativeTo(owner);
		// With DO_NOTHING_ON_CLOSE and a listener that only calls the adapter method, the
		// title-bar close button leaves the dialog open, so the user must log in, press the exit
		// button or press Escape.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
			}
		});

		Icon icon = IconFontSwing.buildIcon(FontAwesome.USER, fontSize);
		userNameLabel = new RmsLabel("用户：", icon, JLabel.RIGHT);
		userNameLabel.setFont(new Font(fontName, Font.BOLD, fontSize));
		icon = IconFontSwing.buildIcon(FontAwesome.KEY, fontSize);
		passWordLabel = new RmsLabel("密码：", icon, JLabel.RIGHT);
		passWordLabel.setFont(new Font(fontName, Font.BOLD, fontSize));

		userNameText = new RmsTextField();
		userNameText.setFont(new Font(fontName, Font.BOLD, fontSize));
		passWordText = new RmsPasswordField();
		passWordText.setFont(new Font(fontName, Font.BOLD, fontSize));

		icon = IconFontSwing.buildIcon(FontAwesome.UNLOCK, fontSize);
		okButton = new RmsButton("登录[L]", icon);
		okButton.setMnemonic('L');
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loginSys();
			}
		});
		icon = IconFontSwing.buildIcon(FontAwesome.POWER_OFF, fontSize);
		cancelButton = new RmsButton("退出[X]", icon);
		cancelButton.setMnemonic('X');
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Running pool tasks are interrupted before the JVM exits, the same as the Escape
				// binding.
				ThreadPool.pool.shutdownNow();
				System.exit(0);
			}
		});

		// Enter in either field therefore runs loginSys through the OK button.
		getRootPane().setDefaultButton(okButton);

		infoPanel = new RmsPanel();
		info = new RmsLabel("【F12】服务器切换");
		info.setFont(new Font(fontName, Font.BOLD, fontSize));
	}

	private void layoutComponents() {

		// Two columns: right-aligned labels, and fields that take the spare width. Each "wrap"
		// starts the next row, and the two buttons share the third row.
		LayoutManager layout = new MigLayout("fillx", "[right][grow,fill]");
		Container pane = getContentPane();
		pane.setLayout(layout);

		pane.add(userNameLabel, "gaptop 30, gapleft 50");
		pane.add(userNameText, "gaptop 30, gapright 50, grow, wrap");
		pane.add(passWordLabel, "gaptop 20, gapleft 50");
		pane.add(passWordText, "gaptop 20, gapright 50, grow, wrap");
		pane.add(okButton, "gaptop 30, gapleft 50, tag ok");
		pane.add(cancelButton, "gaptop 30, gapright 50, tag cancel");

		infoPanel.add(info, "Center");
		this.add(infoPanel, "South");
	}

	private void setActionMap() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape and F12 work whichever component in the dialog holds
		// focus.
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThreadPool.pool.shutdownNow();
				System.exit(0);
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);
		im.put(ks, "F12");
		am.put("F12", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionF12();
			}
		});
	}

	/**
	 * 登录系统
	 */
	private void loginSys() {
		// Blank checks run before any lookup, so an empty field only shows a hint next to it and
		// queries nothing.
		String czy01 = userNameText.getText();
		if (Common.isBlank(czy01)) {
			userNameText.requestFocus();
			Tip.info(userNameText, userNameNotNullHint);
			return;
		}
		String czy04 = String.valueOf(passWordText.getPassword());
		if (Common.isBlank(czy04)) {
			passWordText.requestFocus();
			Tip.info(passWordText, passWordNotNullHint);
			return;
		}
		// 校验
		JSONObject joparam = Json.JO();
		// joparam is reused and grows through the method: later checks add XSBM01, POSIP, JLCO01
		// and GSXX01 to the same object, and JLCO01 is overwritten from 393 to 12.
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		joparam.put("CZY01", czy01);

		IAction czyAction = Api.getAction("CZY");
		// An empty result means no such operator and falls through to the final else branch.
		JSONObject jo = czyAction.select(joparam);
		// 是否收银员
		if (!jo.isEmpty()) {
			String ryxx08 = jo.containsKey("RYXX08")?jo.getString("RYXX08"):"";
			// A non-blank role string without the character 4 is refused. For example, "1,4"
			// passes and "1,2" is refused, while a missing or blank value passes.
			if (!Common.isBlank(ryxx08) && ryxx08.indexOf("4")==-1) {
				userNameText.requestFocus();
				Dialog.showError(tip0);
				return;
			}
			JSONObject param = Json.JO();
			param.put("BM01", Constants.SERVER_SCM_DEPTID);
			param.put("CZY01", czy01);
			IAction skfsAction = Api.getAction("SKFS");
			// An operator with no rows from SKFS cannot log in.
			JSONArray jaSKFS = skfsAction.selectList(param);
			if (jaSKFS.isEmpty()) {
				userNameText.requestFocus();
				Dialog.showWarning(tip1);
				return;
			}
			joparam.put("XSBM01", Constants.SERVER_SCM_DEPTID);
			// The terminal is matched by the MAC address held in Constants; if POSSZ returns no
			// row, this machine is refused.
			joparam.put("POSIP", Constants.SYS_MAC_ADDRESS);
			IAction posszAction = Api.getAction("POSSZ");
			JSONObject jopossz = posszAction.select(joparam);
			if (jopossz.isEmpty()) {
				userNameText.requestFocus();
				Dialog.showError(posszNotExistsHint);
				return;
			}
			// 查询参数393，未配置时默认为2
			joparam.put("JLCO01", 393);
			joparam.put("GSXX01", jo.getString("GSXX01"));

			IAction jlconfAction = Api.getAction("JLCONF");
			JSONObject jojlconf = jlconfAction.select(joparam);
			// When parameter 393 has no row, CS393 falls back to 2; otherwise its JLCO04 value is
			// stored as it comes.
			if (jojlconf.isEmpty()) {
				PosDM.joUser.put("CS393", 2);
			} else {
				PosDM.joUser.put("CS393", jojlconf.get("JLCO04"));
			}

			joparam.put("JLCO01", 12);
			jojlconf = jlconfAction.select(joparam);
			// No such fallback here: getIntValue gives 0 when JLCO04 is absent. These lookups all
			// run before the password check, so joUser gains CS393 and CS12 even when the password
			// is wrong.
			PosDM.joUser.put("CS12", jojlconf.getIntValue("JLCO04"));

		    // The typed password is hashed from its bytes in the platform default charset. It is
		    // then compared as a string with the stored CZY04, which must be in the exact form
		    // Hash.getMd5Hash returns.
		    czy04 = Hash.getMd5Hash(czy04.getBytes());
			if (czy04.equals(jo.getString("CZY04"))) {
				// 成功
				Constants.SERVER_SCM_PERSONID = czy01;
				Constants.SERVER_SCM_COMPANYID = jo.getString("GSXX01");

				PosDM.joUser.put("CZY01", czy01);
				PosDM.joUser.put("RYXX01", jo.getString("RYXX01"));
				PosDM.joUser.put("RYXX02", jo.getString("RYXX02"));

				// YYYDM and YYYMC repeat the RYXX01 and RYXX02 values under separate keys.
				PosDM.joUser.put("YYYDM", jo.getString("RYXX01"));
				PosDM.joUser.put("YYYMC", jo.getString("RYXX02"));

				PosDM.joUser.put("GSXX01", jo.getString("GSXX01"));
				PosDM.joUser.put("XSBM01", jo.getString("SCM_BM01"));
				PosDM.joUser.put("XSBMMC", jo.getString("BM02"));
				PosDM.joUser.put("SYJH", Constants.SYS_HOST_NAME);
				// 获取单号
				PosDM.joUser.put("POSBH", jopossz.get("POSBH"));
				PosDM.getLSDH();

				// 初始化令牌
				Token.initToken();

				// 更新UI显示
				cashDesk.showLSDH();
				cashDesk.attachLoginDialog(this);
				cashDesk.setHeaderPanelShowPanelData();
				cashDesk.setSYS_POS_ONLINE();

				// 记录开始时间
				PosDM.begintime = System.currentTimeMillis();

				// 清空
				userNameText.setText("");
				passWordText.setText("");
				userNameText.requestFocus();

				// Fields are cleared and the dialog hidden before loadHYK runs; dispose comes
				// last, after the cash desk repaint.
				setVisible(false);
				
				// 会员卡项目加载
				cashDesk.loadHYK();
				cashDesk.repaint(); 
				dispose();
			} else {
				// 密码错误
				passWordText.requestFocus();
				Dialog.showError(passWordNotMatchHint);
			}
		} else {
			// 操作员不存在
			userNameText.requestFocus();
			// Reached whenever CZY returns an empty object for the entered name.
			Dialog.showError(userNameNotExistsHint);
		}
	}

	/**
	 * Must be called before the dialog is used, because the success path and F12 both rely on this
	 * reference.
	 */
	public void attachCashDesk(CashDesk cashDesk) {
		this.cashDesk = cashDesk;
	}

	private void doActionF12() {
		// Opens the server choice dialog with the cash desk as its owner, not this dialog.
		OptionServerIPDialog osi = new OptionServerIPDialog(cashDesk);
		osi.setVisible(true);
	}
}
