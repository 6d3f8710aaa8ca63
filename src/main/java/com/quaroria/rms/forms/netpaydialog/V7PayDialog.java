/*
 * A modal dialog that charges a stored-value member card in two Enter presses. The first Enter
 * sends the typed card number to the remote Query_VIPXX service and, on success, keeps the reply
 * in VIP, sets isVIP and shows its NAME and CZYE values. Each later Enter asks for confirmation,
 * then calls Check_ZFZT and, if needed, Post_CZXF with the amount given to the constructor. The
 * result goes back through the v7vip_authCode entry of PosDM.joUser: the HYK value on success, an
 * empty string on cancel or Esc.
 */
package com.quaroria.rms.forms.netpaydialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

public class V7PayDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;

	// 信息面板
	private RmsPanel inputPanel;
	@I18nRes("infoLabel")
	private RmsLabel infoLabel;

	// 输入文本框
	private RmsTextField inputText;

	private RmsLabel fkztLabel;

	private RmsLabel hyxmLabel;

	private RmsLabel czyeLabel;
	// 付款金额
	private double skje = 0.0D;

	private String lsdh = "";

	/**
	 * Switches the Enter handler from lookup to payment. It is never cleared, so after a
	 * successful lookup the typed text only has to be non-blank and is not queried again.
	 */
	private boolean isVIP = false;

	/**
	 * Holds the whole Query_VIPXX reply: HYK is sent as the card in later calls and stored as the
	 * auth code, and CZYE is the balance checked against skje.
	 */
	private JSONObject VIP = Json.JO();

	private String yfkm = "";

	private Frame parent;
	/**
	 * 构造方法
	 * 
	 * @param parent
	 */
	public V7PayDialog(Frame parent, double skje) {
		super(parent, true);
		this.parent = parent;
		this.skje = skje;
		this.lsdh = PosDM.LSDH;
		
		initComponents(this);
		setKeyListener();
	}

	/**
	 * 初始化组件对象
	 * 
	 * @param owner
	 *            父窗口
	 */
	private void initComponents(Component owner) {
		// The close button does nothing, so the dialog closes only through the Enter and Esc paths
		// in the key listener.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setSize(300, 150);
		setResizable(false);
		setLocationRelativeTo(owner);

		setTitle("输入卡号付款");
		// 主面板
		inputPanel = new RmsPanel(new MigLayout("wrap 1"));
		this.add(inputPanel, "Center");
		// 输入框
		inputText = new RmsTextField(20);
		inputText.setFont(new Font(this.fontName, Font.BOLD, this.fontInputSize));
		inputPanel.add(this.inputText);

		fkztLabel = new RmsLabel();
		fkztLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontInputSize));
		fkztLabel.setText("");
		inputPanel.add(fkztLabel);

		infoLabel = new RmsLabel("【Enter】确定 【ESC】取消");
		infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
		infoLabel.setLayout(new FlowLayout(FlowLayout.CENTER));
		inputPanel.add(infoLabel, "Center");

		hyxmLabel = new RmsLabel("会员姓名：");
		czyeLabel = new RmsLabel("储值余额：");
		inputPanel.add(hyxmLabel);
		inputPanel.add(czyeLabel);
	}

	/**
	 * 键盘侦听：Enter、ESC
	 */
	private void setKeyListener() {
		inputText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// 输入的卡号
					String vip = inputText.getText();
					if(Common.isBlank(vip)) {
						inputText.requestFocus();
						return;
					}
					if(!isVIP) {
						JSONObject param = Json.JO();
						param.put("VIP02", vip);
						// 获取会员信息
						JSONObject result = HttpApi.getScmJO("njlh.Query_VIPXX", param);

						// An MSGID of E shows a connection error and leaves the dialog open so
						// Enter can be pressed again.
						if ("E".equals(result.get("MSGID"))) {
							Dialog.showError("无法连接V7会员系统");
							return;
						}
						// 判断返回状态
						boolean _bSuc = result.getIntValue("STATUS")==0;
						if (_bSuc) {
							Dialog.showError(result.getString("ERR"));
							return;
						}
						
						isVIP = true;
						VIP = result;
						
						hyxmLabel.setText(String.format("会员姓名：%s", VIP.get("NAME")));
						czyeLabel.setText(String.format("储值余额：%s", VIP.get("CZYE")));
					}else {
						String title = "是否使用V7储值？";
						// Option index 0 goes on to payment; any other choice clears the auth code
						// and closes.
						int iIndex = Dialog.showOptionDialog(parent, title, "");
						if(iIndex==0) {
							JSONObject param = Json.JO();
							param.put("VIP02", VIP.get("HYK"));
							// 获取储值余额
							double czye = VIP.getDoubleValue("CZYE");
							param.put("JLWBDH", lsdh);
							JSONObject result = HttpApi.getScmJO("njlh.Check_ZFZT", param);

							if ("E".equals(result.get("MSGID"))) {
								Dialog.showError("无法连接V7会员系统");
								return;
							}
							// 判断返回状态
							boolean _bSuc = result.getIntValue("STATUS")==1;
							
							if (_bSuc) {
								PosDM.joUser.put("v7vip_authCode", VIP.get("HYK"));
								
								dispose();
								return;
							}else {
								// Example: with skje 50 and a CZYE of 30 an error reporting a
								// balance of 30.0 is shown and nothing is posted.
								if(skje>czye) {
									Dialog.showError(String.format("储值卡余额【%s】不足", czye));
									return;
								}
								// 储值消费
								param.put("CZY", PosDM.joUser.getString("CZY01"));
								param.put("XFJE", Arith.mul(skje,-1));
								result = HttpApi.getScmJO("njlh.Post_CZXF", param);

								if ("E".equals(result.get("MSGID"))) {
									Dialog.showError("无法连接V7会员系统");
									return;
								}
								_bSuc = result.getIntValue("STATUS")==1;
								
								if (_bSuc) {
									PosDM.joUser.put("v7vip_authCode", VIP.get("HYK"));
									
									dispose();
									return;
								}
								// STATUS 0 shows ERR; a STATUS other than 0 or 1 shows nothing and
								// leaves the dialog open.
								_bSuc = result.getIntValue("STATUS")==0;
								if (_bSuc) {
									Dialog.showError(result.getString("ERR"));
									return;
								}
							}
						}else {
							PosDM.joUser.put("v7vip_authCode", "");
							
							setVisible(false);
							dispose();
						}
					}
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Esc is heard only while inputText has focus. It clears the auth code just as
					// declining payment does.
					PosDM.joUser.put("v7vip_authCode", "");
					setVisible(false);
					dispose();
				}
			}
		});

	}
}
