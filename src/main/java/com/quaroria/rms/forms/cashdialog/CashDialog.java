/*
 * Modal payment dialog opened from the cash desk, built from header, center and footer panels that
 * are linked to each other and, through attachCashDesk, to the desk. Sale state lives in the
 * static PosDM and is shared with the desk: payment lines (jaSKD), item lines (SPMX), the receipt
 * header (LSD) and coupon lists. Esc restores the item lines from their CXQ-prefixed copies,
 * clears the payments and closes the dialog, unless a blocking payment or stored-value flag is
 * present. F12, after a permission check and an authorize dialog, sets a new receipt total,
 * spreads the difference over the item lines, and puts any rounding gap on a line flagged MCSPBJ.
 */
package com.quaroria.rms.forms.cashdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.authentication.Token;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.event.EventBusHolder;
import com.quaroria.rms.event.RmsEvent;
import com.quaroria.rms.forms.authorizedialog.AuthorizeDialog;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

public class CashDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;
	@I18nRes("HeaderPanel")
	private CashDialogHeaderPanel headerPanel; // 支付对话框标题面板
	@I18nRes("CenterPanel")
	private CashDialogCenterPanel centerPanel; // 支付对话框主体面板
	@I18nRes("FooterPanel")
	private CashDialogFooterPanel footerPanel; // 支付对话框止面板
	private CashDesk cashDesk; // 收银台
	private boolean esc = true;// 是否允许退出
	private AuthorizeDialog authorizeDialog;
	
	@I18nRes("tip0")
	private String tip0 = "零售单微信支付已成功，不允许退出操作，请收款操作！";
	@I18nRes("tip1")
	private String tip1 = "零售单支付宝支付已成功，不允许退出操作，请收款操作！";
	@I18nRes("tip2")
	private String tip2 = "零售单会员储值已成功，不允许退出操作，请收款操作！";
	@I18nRes("tip3")
	private String tip3 = "已收款不允许改价";

	/**
	 * Create the dialog.
	 *
	 * @param owner
	 *            父窗口
	 */
	public CashDialog(Frame owner) {
		// setKeyListener must run after initComponents, because it reads the header and center
		// panels created there.
		super(owner, true);
		initComponents(this);
		setKeyListener(); // 设置输入框及表格键盘监听
	}

	/**
	 * 初始化组件
	 *
	 * @param owner
	 *            父窗口
	 */
	private void initComponents(Component owner) {
		// The window close button does nothing, so the only way out through this class is the Esc
		// handler and its checks.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // 设置关闭动作
		setSize(800, 500); // 设置大小
		setResizable(false); // 不可改变大小
		setLocationRelativeTo(owner); // 居中

		centerPanel = new CashDialogCenterPanel();
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);
		headerPanel = new CashDialogHeaderPanel();
		this.getContentPane().add(headerPanel, BorderLayout.NORTH);
		footerPanel = new CashDialogFooterPanel();
		this.getContentPane().add(footerPanel, BorderLayout.SOUTH);

		// The panels are linked only after all three exist; the cash desk is linked later, in
		// attachCashDesk.
		headerPanel.attachCenterPanel(centerPanel);
		centerPanel.attachHeaderPanel(headerPanel);
		headerPanel.attachFooterPanel(footerPanel);
		footerPanel.attachHeaderPanel(headerPanel);
		footerPanel.attachCashDialog(this);
		setActionMap();
	}

	/**
	 * 设置活动映射
	 *
	 * @return void
	 */
	private void setActionMap() {
		// WHEN_IN_FOCUSED_WINDOW makes Esc and F12 fire whichever child of the dialog holds focus.
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am;
		am = getRootPane().getActionMap();

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "Esc");
		am.put("Esc", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}
		});
		
		// 改单价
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
	 * 退出收款：已有微信/支付宝收款或会员储值时不允许退出，否则还原商品明细并关闭对话框.
	 *
	 */
	private void doActionEsc() {
		
		
		// A payment line with SKFS06 "38" or "39" and a positive SKJE blocks exit with tip0 or
		// tip1; lines with other SKFS06 values are not checked here.
		Iterator itSKD = PosDM.jaSKD.iterator();
		while(itSKD.hasNext()){
			
			JSONObject joskd = (JSONObject) itSKD.next();
			
			if("38".equals(joskd.getString("SKFS06"))){
				if(joskd.getDouble("SKJE") > 0){
					Dialog.showWarning(tip0);
					return;
				}
			}else if("39".equals(joskd.getString("SKFS06"))){
				if(joskd.getDouble("SKJE") > 0){
					Dialog.showWarning(tip1);
					return;
				}
			}
			
		}
		
		
		
		if(PosDM.getLSD().getIntValue("VIPZFBJ") == 1){
			Dialog.showMessage(tip2);
			return ;
		}

		JSONObject jo;
		Iterator<Object> it;
		
		double MCJE = 0.00;
		it = PosDM.getSPMX().iterator();
		// Lines with MCSPBJ "1" are removed through the iterator, and their XSJE is kept in MCJE.
		// Every line gets its price, amount, discount and store-promotion fields back from the
		// CXQ-prefixed copies, and its manual discounts are zeroed.
		while(it.hasNext()){
			jo = (JSONObject) it.next();
			if(jo.containsKey("MCSPBJ") && "1".equals(jo.getString("MCSPBJ"))){
				MCJE = jo.getDouble("XSJE");
				it.remove();
			}
			jo.put("LSDJ", jo.get("CXQLSDJ"));
			jo.put("XSJE", jo.get("CXQXSJE"));
			jo.put("ZKJE", jo.get("CXQZKJE"));
			jo.put("SPYHBJ", jo.get("CXQSPYHBJ"));
			jo.put("DPZKJE", jo.getDouble("CXQDPZKJE"));
			jo.put("DPCXDH", jo.getString("CXQDPCXDH"));
			
			jo.put("SRZKJE",0);
			jo.put("SQZKJE",0);
			if(jo.containsKey("MEZBJ")){
				jo.put("MEZBJ", "");
			}
			if(jo.containsKey("YQBJ")){
				jo.put("YQBJ", "");
			}
			
			// Subtracts the XS-prefixed coupon share from the line's total share, with a missing
			// key counted as 0. For example, ZKQFTJE 5.00 and XSZKQFTJE 2.00 leave 3.00 and 0.
			jo.put("ZKQFTJE", Arith.round(Arith.sub((jo.containsKey("ZKQFTJE") ? jo.getDouble("ZKQFTJE") : 0),(jo.containsKey("XSZKQFTJE") ? jo.getDouble("XSZKQFTJE") : 0)),2));
			jo.put("XSZKQFTJE",0);
			
			jo.put("XJQFTJE", Arith.round(Arith.sub((jo.containsKey("XJQFTJE") ? jo.getDouble("XJQFTJE") : 0),(jo.containsKey("XSXJQFTJE") ? jo.getDouble("XSXJQFTJE") : 0)),2));
			jo.put("XSXJQFTJE",0);
			
			
			
		}
		
		PosDM.putLSD("XSXJQFTZJE", 0);
		PosDM.putLSD("XSZKQFTZJE", 0);
		if(MCJE > 0){
			PosDM.putLSD("XSJE", Arith.add(MCJE, PosDM.getLSD().getDouble("XSJE")));
		}
		PosDM.putLSD("SQRDM", "");
		PosDM.putLSD("SQZZKJE", 0);
		PosDM.putLSD("XSJE", PosDM.getLSD().getDouble("SKQXSJE"));
		
		// The desk table is reset only after every item line is restored; cashDesk must already be
		// attached.
		cashDesk.resetTableData();

		// Payments are emptied only after all blocking checks have passed, so a blocked Esc leaves
		// them as they were.
		PosDM.jaSKD = Json.JA();
		PosDM.jaSKDMX = Json.JA();
		PosDM.jaSKDBAK = Json.JA();

		JSONArray ja = Json.JA();
		// Coupons flagged BJ "ZDFQ" are moved out of jaYHQ into ja, each re-parsed from its JSON
		// text.
		if (PosDM.jaYHQ.isEmpty() == false) {
			Iterator itYHQ = PosDM.jaYHQ.iterator();
			while (itYHQ.hasNext()) {
				JSONObject joYHQ = (JSONObject) itYHQ.next();
				if (joYHQ.containsKey("BJ") && "ZDFQ".equals(joYHQ.getString("BJ"))) {
					ja.add(Json.toJO(joYHQ.toJSONString()));
					itYHQ.remove();
				}
			}
		}
		
		JSONObject jo2 = Json.JO();
		jo2.put("FFYHQ", ja);
		// The CLEARYHQ update with {"FFYHQ": ja} is sent only when Constants.SYS_POS_ONLINE is
		// true, and it runs off the event thread. done() then runs on the event thread: it calls
		// back into the desk, returns focus to the desk's input, and hides and disposes the
		// dialog.
		SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
			@Override
			public Object doInBackground() {
				if(Constants.SYS_POS_ONLINE){
				IAction clearyhqAction = Api.getAction("CLEARYHQ");
				clearyhqAction.update(jo2);
				}
				PosDM.jaYHQSYJL = Json.JA();
				return null;
			}

			@Override
			public void done() {
				cashDesk.setCenterPanelSPMCXX();

				cashDesk.setHeaderPanelInputTextFocus();
				// 关闭对话框
				CashDialog.this.setVisible(false);
				// 重新画面
				cashDesk.repaint();
				CashDialog.this.dispose();
			}
		};
		worker.execute();

		
		return;
	}
	
	
	/**
	 * @param cashDesk
	 *            the cashDesk to set
	 */
	public void attachCashDesk(CashDesk cashDesk) {
		// Must be called before Esc or F12 is used. Esc dereferences cashDesk, and F12 passes it
		// as the owner of the authorize dialog.
		this.cashDesk = cashDesk;

		this.footerPanel.attachCashDesk(cashDesk);
		this.headerPanel.attachCashDesk(cashDesk);
	}

	/**
	 * 设置输入框、商品表格及翻页之间的键盘监听
	 *
	 * @return void
	 */
	private void setKeyListener() {

		final RmsTextField inputText = this.headerPanel.getInputText();
		final RmsTable table = this.centerPanel.getTable();

		// Down in the input field moves focus to the item table, and Up on the table's first row
		// moves it back.
		inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// 输入框按下方向键跳转到表格
					table.requestFocus();
				}
				super.keyPressed(e);
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					if (table.getSelectedRow() == 0) {
						inputText.requestFocus();
					}
				}
				super.keyPressed(e);
			}
		});
	}

	/**
	 * @param b
	 *            是否允许退出
	 */
	public void setEsc(boolean b) {
		this.esc = b;
	}
	


	/**
	 * Description: 改单价.
	 *
	 */
	public void doActionF12() {
		
		// Without the MAIN_Z_F12 token, F12 is ignored with no message.
		if (!Token.isToken(Token.MAIN_Z_F12))
			return;
		
		
		// Unlike Esc, any payment line with a positive SKJE, whatever its SKFS06, blocks a price
		// change.
		Iterator itSKD = PosDM.jaSKD.iterator();
		while(itSKD.hasNext()){
			JSONObject joskd = (JSONObject) itSKD.next();
			if(joskd.getDouble("SKJE") > 0){
				Dialog.showMessage(tip3);
				return ;
			}
		}
		
		
		if (PosDM.getLSD().getDouble("XSJE") <= 0) {
			return;
		}

		// Any earlier authorize dialog is hidden and dropped so only one stays active; its
		// callback hands the entered price to changeZD_Price.
		if (authorizeDialog != null) {
			if (authorizeDialog.isVisible()) {
				authorizeDialog.setVisible(false);
			}
			authorizeDialog = null;
		}
		authorizeDialog = new AuthorizeDialog(cashDesk, new AuthorizeDialog.AuthorizeAction() {
			@Override
			public void action(double price) {
				changeZD_Price(price);
			}
		});

		authorizeDialog.setVisible(true);
	}
	

	
	/**
	 * Description: 改单价.
	 *
	 * @param price
	 */
	private void changeZD_Price(double price) {

		// CS393 gives the number of decimals the new total keeps (0, 1 or 2); any other value
		// leaves it unrounded. For example, 12.36 with CS393 = 1 becomes 12.4.
		if (PosDM.joUser.getInteger("CS393") == 0) {
			price = Double.parseDouble(new DecimalFormat("#0").format(price));
		} else if (PosDM.joUser.getInteger("CS393") == 1) {
			price = Double.parseDouble(new DecimalFormat("#0.0").format(price));
		} else if (PosDM.joUser.getInteger("CS393") == 2) {
			price = Double.parseDouble(new DecimalFormat("#0.00").format(price));
		}

		JSONObject jo;
		Iterator it = null;

		double SKQXSJE = PosDM.getLSD().getDouble("SKQXSJE");
		
		double MCJE = 0.00;
		it = PosDM.getSPMX().iterator();
		while(it.hasNext()){
			JSONObject joSPMX = (JSONObject) it.next();
			if(joSPMX.containsKey("MCSPBJ") && "1".equals(joSPMX.getString("MCSPBJ"))){
				MCJE = joSPMX.getDouble("XSJE");
			}
		}
		
		SKQXSJE = Arith.add(SKQXSJE, MCJE);
		// The base is the header SKQXSJE plus the XSJE of the MCSPBJ "1" line, and SQZZKJE is how
		// far the new price sits below that base.
		double SQZZKJE = Arith.sub(SKQXSJE, price);
		
		it = PosDM.getSPMX().iterator();
		// Spreads SQZZKJE over the lines that carry no MCSPBJ key, are not gifts, and do not have
		// an 8-character SPBM01 starting with "99". Each line's share is its SKQXSJE over the
		// header SKQXSJE. With a header of 100.00, a price of 90.00 and a line of SKQXSJE 60.00,
		// XSSL 2 and SKQLSDJ 30.00, ftbl is 0.6, SQZKJE becomes 6.00, LSDJ 28.0000 and XSJE 56.00.
		while (it.hasNext()) {
			jo = (JSONObject) it.next();
			
			// 排除买餐(满就送)商品s
			if (jo.containsKey("MCSPBJ")) {
				continue;
			}
			// 排除赠品s
			if (jo.containsKey("SCBJ") && "1".equals(jo.getString("SCBJ"))) {
				continue;
			}
			// 排除优惠券商品
			if (jo.getString("SPBM01").startsWith("99") && jo.getString("SPBM01").length() == 8) {
				continue;
			}
			
			double ftbl = Arith.div(jo.getDouble("SKQXSJE"), Arith.sub(SKQXSJE,MCJE));
			double dZKJE = Arith.mul(ftbl, SQZZKJE);
			
			double dZKDJ = Arith.div(dZKJE, jo.getDouble("XSSL"));
			
			double dLSDJ = Arith.sub(jo.getDouble("SKQLSDJ"), dZKDJ);
			double dXSJE = Arith.mul(jo.getDouble("XSSL"), dLSDJ);
			
			jo.put("SQZKJE", Arith.round(dZKJE, 2));
			jo.put("XSJE", Arith.round(dXSJE, 2));
			jo.put("LSDJ", Arith.round(dLSDJ, 4));
			
		}
		
		double dZXSJE = 0.00;						// 合计：总销售金额
		double dSPXSJE = 0.00;
		double dZSQZKJE = 0.00;						// 总授权折扣金额
		// The totals are rebuilt from the rounded unit prices; lines with 99-prefixed codes are
		// counted here even though they were not repriced above.
		it = PosDM.getSPMX().iterator();
		while (it.hasNext()) {
			jo = (JSONObject) it.next();
			// 排除买餐(满就送)商品s
			if (jo.containsKey("MCSPBJ")) {
				continue;
			}
			// 排除赠品
			if (jo.containsKey("SCBJ") && "1".equals(jo.getString("SCBJ"))) {
				continue;
			}
			dSPXSJE = Arith.add(dSPXSJE, Arith.round(Arith.mul(jo.getDouble("LSDJ"), jo.getDouble("XSSL")),2));
			
			dZXSJE = Arith.add(dZXSJE, jo.getDouble("XSJE"));
			dZSQZKJE = Arith.add(dZSQZKJE, jo.getDouble("SQZKJE"));
		}
		// cyje is the rounding gap between those line totals plus MCJE and the target price. For
		// example, three lines of 33.34 against a price of 100.00 give cyje 0.02.
		double cyje = Arith.sub((Arith.add(dSPXSJE, MCJE)), price);
		// 判断是否已经有满就送商品，如果没有，则添加一条
		if (cyje != 0) {
			addMCSPXX(cyje);
		}
		PosDM.putLSD("SQZZKJE", SQZZKJE);
		PosDM.putLSD("XSJE", price);
		this.headerPanel.refresh();
		this.headerPanel.calcXKZKE_To_YSJE();

	}
	
	
	/**
	 * Books cyje on the receipt. If a line with MCSPBJ "1" exists, its LSDJ rises and its XSJE
	 * falls by cyje, and the scan stops there. Otherwise the MCSPXX item for the server's
	 * department is fetched and, if found, appended with XSSL -1, LSDJ cyje and XSJE -cyje (cyje
	 * 0.02 gives -0.02), and a "goodsList" event is posted. If the lookup is empty, no line is
	 * added.
	 */
	private void addMCSPXX(double cyje) {
		// 判断是否已经有满就送商品，如果没有，则添加一条
		JSONObject jo;
		boolean bmcsp = false;
		Iterator it = PosDM.getSPMX().iterator();
		while (it.hasNext()) {

			jo = (JSONObject) it.next();
			if (jo.containsKey("MCSPBJ")) {
				// 已有餐商品
				if ("1".equals(jo.getString("MCSPBJ"))) {
					bmcsp = true;
					jo.put("LSDJ", Arith.add(jo.getDouble("LSDJ"), cyje));
					jo.put("XSJE", Arith.sub(jo.getDouble("XSJE"), cyje));
					break;
				} else {
					bmcsp = false;
				}
			} else {
				bmcsp = false;
			}

		}

		if (bmcsp == false) {

			JSONObject result = Json.JO();

			JSONObject jo2 = Json.JO();
			jo2.put("BM01", Constants.SERVER_SCM_DEPTID);
			IAction action = Api.getAction("MCSPXX");
			JSONObject joMCSPXX = action.select(jo2);
			if (!joMCSPXX.isEmpty()) {

				result.put("MCJE", cyje); // 满餐金额
				// XH numbers the new line one past the current line count.
				result.put("XH", PosDM.getSPMX().size() + 1); // 行号
				result.put("SPXX01", joMCSPXX.get("SPXX01"));// 商品条码
				result.put("SPXX02", joMCSPXX.get("SPXX02"));// 商品名称
				result.put("SPXX04", joMCSPXX.get("SPXX04"));// 规格
				result.put("SPBM01", joMCSPXX.get("SPBM01"));// 商品编码
				result.put("BM01", joMCSPXX.get("CG_BM01"));// 采购部门编码
				result.put("BM02", joMCSPXX.get("CGBMMC"));// 采购部门名称
				result.put("WLDW01", joMCSPXX.get("WLDW01"));// 物流中心编码
				result.put("WLDW02", joMCSPXX.get("WLDW02"));// 物流中心名称
				result.put("CK01", joMCSPXX.get("CK01"));// 仓库编码
				result.put("CK02", joMCSPXX.get("CK02"));// 仓库名称
				result.put("LSDJ", cyje); // 零售单价
				result.put("LSXJ", 0); // 零售现价
				result.put("YDJ", cyje); // 原单价
				result.put("XSSL", -1); // 销售数量
				result.put("XSJE", -1 * Double.valueOf(cyje)); // 销售金额
				result.put("SPSX", joMCSPXX.get("SPSX"));// 商品属性
				result.put("SPSXMC", joMCSPXX.get("SPSXMC"));// 商品属性名称
				result.put("SPFL01", joMCSPXX.get("SPFL01"));// 商品分类
				result.put("PPB01", joMCSPXX.get("PPB01"));// 商品品牌
				result.put("ZKJE", 0); // 折扣金额
				result.put("CXDH", "");// 促销单号
				result.put("ZPBJ", 0); // 赠品标记0不是 1是
				result.put("VIPJG", 0);	//是否调过VIP价 0 没调过 1 调过
				result.put("HZFS", joMCSPXX.get("HZFS"));// 拆合方式 1可拆分 0不可拆
				result.put("MCSPBJ", "1");// 满餐商品标记 0不是 1是
				result.put("HYFCZCXDH", "");// 会员返储值促销单号
				result.put("HYFCZJE", 0);// 会员返储值金额
				result.put("SCBJ", "0");// 是否赠品 0不是 1是
				result.put("DPZKJE", 0); // 店铺折扣金额
				result.put("DPCXDH", "");// 促销单号
				result.put("XJQFTJE", 0);// 代金券分摊
				result.put("ZKQFTJE", 0);// 折扣券分摊
				result.put("ZDZKJE", 0);
				result.put("ZDCXDH", "");
				result.put("ZHCXDH", "");
				result.put("FTJE", 0);
				result.put("FTBL", 0);
				result.put("LSFTJE", 0);
				PosDM.getSPMX().add(result);
				EventBusHolder.POOL.post(new RmsEvent("goodsList"));
			}
		}
	}

}
