/*
 * Builds the header strip of the cashier screen and turns codes typed or scanned there into sales
 * rows. Pressing Enter in the input field does one of three things: with blank input it opens
 * payment, with a leading dot it changes the quantity of the active row through
 * modifyTableRowForSPSL, and otherwise it looks the code up through insertTableRowWithSPXX and
 * hands the result to addSPXX, possibly through the combination path of getZHSP. Adding or
 * changing rows reprices them with getSPZKJE (Z003 rules) and getSPYHQ (Z005 coupon rules), which
 * both query the rule service through getDPRULE. The row list in PosDM.getSPMX(), the centre
 * panel's table and totals, CashDesk printing and a "goodsList" event are then updated in that
 * order. attachCenterPanel and attachCashDesk must run before input arrives: without a centre
 * panel the insert and modify methods return at once, and the key handler calls cashDesk directly.
 */
package com.quaroria.rms.forms.cashdesk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.LineDisplay;
import com.quaroria.rms.event.EventBusHolder;
import com.quaroria.rms.event.RmsEvent;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Swing panel that owns the input field and the summary labels; it holds no sale data of its own
 * and reads and writes the shared lists in PosDM.
 */
public class CashDeskHeaderPanel extends RmsPanel {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;
	/**
	 * Font size used only for the three large amount values (received, due, change).
	 */
	private int fontJE = Constants.GUI_FONT_SIZE12;
	/**
	 * Captured once during field initialisation, while the panel is still being constructed; later
	 * moves into a container do not update it, and every Dialog.showMessage call here uses this
	 * value as its parent.
	 */
	private Container parent = this.getParent();

	private CashDeskCenterPanel centerPanel;
	private CashDesk cashDesk;

	private RmsPanel topPanel;
	private RmsPanel top_leftPanel;
	@I18nRes("LastOrderInfo")
	private RmsPanel top_centerPanel;
	private RmsPanel top_rightPanel;
	@I18nRes("GoodsCode")
	private RmsLabel inputLabel;// 编码输入标签
	private RmsTextField inputText;// 编码输入框
	private RmsLabel czyLabel;// 操作员标签
	private RmsLabel spmcLabel;// 商品名称标签
	private RmsLabel spdjLabel;// 商品单价标签
	@I18nRes("Memory")
	private RmsLabel maxMemLabel;// 最大内存标签
	@I18nRes("UseMemory")
	private RmsLabel usedMemLabel;// 使用内存标签
	private RmsLabel dqsjLabel;// 当前时间标签
	private RmsLabel dqsjxxLabel;// 日期信息标签
	@I18nRes("ssLabel")
	private RmsLabel ssLabel;// 实收标签
	private RmsLabel ssxxLabel;// 实收金额
	@I18nRes("jeLabel")
	private RmsLabel jeLabel;// 金额标签
	private RmsLabel jexxLabel;// 金额信息
	@I18nRes("zlLabel")
	private RmsLabel zlLabel;// 找零标签
	private RmsLabel zlxxLabel;// 找零信息

	/**
	 * The three format fields below are String.format patterns with one %s each, filled by
	 * setCZYLabel and setSPXXLabel.
	 */
	@I18nRes("Cashier")
	private String czyFormat = "收银员：%s";
	@I18nRes("GoodsName")
	private String spmcFormat = "商品名称：%s";
	@I18nRes("GoodsPrice")
	private String spdjFormat = "商品单价：%s";
	@I18nRes("ScannerGoods")
	private String spbmNotNullHint = "请扫描或输入商品码";
	@I18nRes("GoodsCodeError")
	private String spbmNotExistsHint = "您输入的商品码不正确";
	@I18nRes("GiftsModifyNumber")
	private String zpspNotLawHint = "赠品商品不允许修改数量!";
	@I18nRes("GoodsOfJoint")
	private String zhspHint = "该商品存在组合商品，是否销售组合商品?";
	@I18nRes("GoodsOfJointModifyNumber")
	private String zhspNotLawHint = "组合商品不允许修改数量!";
	@I18nRes("GoodsNumber>0")
	private String spslpNotLawHint = "商品数量必须大于0!";
	@I18nRes("InvalidGoods")
	private String scspNotLawHint = "该商品已删除,不允许修改数量!";
	@I18nRes("OrderNo")
	private RmsLabel dhLabel;// 单号标签
	private RmsLabel dhxxLabel;// 单号信息
	@I18nRes("Number")
	private RmsLabel jsLabel;// 件数标签
	private RmsLabel jsxxLabel;// 件数信息
	private RmsLabel badOrderLabel;//未上传订单标签
	/**
	 * Static, so it is shared by all instances and replaced by each newly constructed panel; other
	 * code can update the unsent-order count through it without holding this panel.
	 */
	public static RmsLabel badOrderNumLabel;//未上传订单数量标签
	private RmsPanel top_center_1;
	private RmsPanel top_center_2;

	private RmsPanel spxxPanel;

	@I18nRes("Online")
	private String sign_in = "联网销售";// 联网销售
	@I18nRes("Offline")
	private String sign_out = "断网销售";// 断网销售
	private RmsLabel networkStatus;
	
	//数量大于1000时弹出提示框的文字信息
	@I18nRes("Tip1")
	private String tip1 = "商品[%s]销售数量大于1000，请检查是否输入错误!";
	
	/**
	 * Shown when a row whose XSBJ is 0 is given a quantity containing a decimal point.
	 */
	@I18nRes("Tip2")
	private String tip2 = "该商品的数量不允许修改成小数！";

	private RmsLabel macAccess;

	/**
	 * Components are created before they are laid out, and the key listener needs inputText, so
	 * this order is required; the network label is set from Constants.SYS_POS_ONLINE only here and
	 * afterwards only through setSign_in and setSign_out.
	 */
	public CashDeskHeaderPanel() {
		super();
		initComponents(this);
		layoutComponents();
		setKeyListener();
		configTimeArea();

		if (Constants.SYS_POS_ONLINE) {
			setSign_in();
		} else {
			setSign_out();
		}
	}

	/**
	 * Creates every child component and assigns its font; nothing is placed in a container until
	 * layoutComponents runs.
	 */
	private void initComponents(Component c) {
		topPanel = new RmsPanel();
		top_leftPanel = new RmsPanel();
		top_centerPanel = new RmsPanel();
		// The centre panel's titled border takes its caption from I18nText at construction, so it
		// does not follow later text changes.
		top_centerPanel
				.setBorder(BorderFactory.createTitledBorder(null, I18nText.TEXT.lastOrderInfo
						, TitledBorder.LEFT, TitledBorder.TOP, new Font(this.fontName, Font.BOLD, this.fontSize)));
		top_rightPanel = new RmsPanel();

		top_center_1 = new RmsPanel();
		top_center_2 = new RmsPanel();

		inputLabel = new RmsLabel("商品编码或条码");
		inputLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));
		inputText = new RmsTextField(10);
		inputText.setFont(new Font(this.fontName, Font.BOLD, this.fontInputSize));

		czyLabel = new RmsLabel();
		czyLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));

		spmcLabel = new RmsLabel();
		spmcLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));
		spdjLabel = new RmsLabel();
		spdjLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));

		// The memory and clock texts are placeholders that the one-second timer in configTimeArea
		// replaces on its first tick.
		maxMemLabel = new RmsLabel("最大内存: XXM");
		maxMemLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));
		usedMemLabel = new RmsLabel("使用内存: XX%");
		usedMemLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));

		dqsjLabel = new RmsLabel("XX:XX");
		dqsjLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));
		dqsjxxLabel = new RmsLabel("XXXX年XX月XX日，星期X");
		dqsjxxLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));

		ssLabel = new RmsLabel("收款");
		ssLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontSize));
		// The amount values start at "0.00" and change only when setSDXX or setSDTHXX writes them.
		ssxxLabel = new RmsLabel("0.00");
		ssxxLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontJE));

		jeLabel = new RmsLabel("应收");
		jeLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontSize));
		jexxLabel = new RmsLabel("0.00");
		jexxLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontJE));

		zlLabel = new RmsLabel("找零");
		zlLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontSize));
		zlxxLabel = new RmsLabel("0.00");
		zlxxLabel.setFont(new Font(this.fontName, Font.BOLD, this.fontJE));

		dhLabel = new RmsLabel("单号:");
		dhLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));
		dhxxLabel = new RmsLabel("0");
		dhxxLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));

		jsLabel = new RmsLabel("件数:");
		jsLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));
		jsxxLabel = new RmsLabel("0");
		jsxxLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));
		
		badOrderLabel = new RmsLabel("未上传订单:");
		badOrderLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));
		// Reassigns the static field, so any earlier panel's count label is no longer reachable
		// through it.
		badOrderNumLabel = new RmsLabel("0");
		badOrderNumLabel.setFont(new Font(this.fontName, Font.PLAIN, this.fontInputSize));

		networkStatus = new RmsLabel();
		networkStatus.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));

		// The MAC text is read once; later changes to Constants.SYS_MAC_ADDRESS do not show.
		macAccess = new RmsLabel("MAC:" + Constants.SYS_MAC_ADDRESS);
		macAccess.setFont(new Font(this.fontName, Font.PLAIN, this.fontSize));

		spxxPanel = new RmsPanel();
	}

	/**
	 * The panel uses BorderLayout with the three-part top area in the centre and the goods name
	 * and price line at the bottom; the top area puts network status and input on the left,
	 * last-order figures in the middle and MAC, memory and clock on the right.
	 */
	private void layoutComponents() {
		this.setLayout(new BorderLayout());
		topPanel.setLayout(new BorderLayout());
		topPanel.add(top_leftPanel, BorderLayout.WEST);
		topPanel.add(top_centerPanel, BorderLayout.CENTER);
		topPanel.add(top_rightPanel, BorderLayout.EAST);
		this.add(topPanel, BorderLayout.CENTER);
		this.add(spxxPanel, BorderLayout.SOUTH);
		// 商品名称面板
		spxxPanel.setLayout(new MigLayout("fillx", "[left][right]"));
		spxxPanel.add(spmcLabel);
		spxxPanel.add(spdjLabel);
		// 头部左侧面板
		top_leftPanel.setLayout(new MigLayout("fillx", "[left]"));
		top_leftPanel.add(networkStatus, "wrap");
		top_leftPanel.add(inputLabel, "wrap,gaptop 50");
		top_leftPanel.add(inputText, "wrap");
		// 头部中间面板
		top_center_1.setLayout(new MigLayout("fillx", "20[right][left]10[right][left]10[right][left]20"));
		top_center_1.add(ssLabel);
		top_center_1.add(ssxxLabel);
		top_center_1.add(jeLabel);
		top_center_1.add(jexxLabel);
		top_center_1.add(zlLabel);
		top_center_1.add(zlxxLabel);

		// The "right" layout constraint pushes the order number, piece count and unsent-order
		// pairs to the right edge of their row.
		top_center_2.setLayout(new MigLayout("right", "[]10[]50[]10[]50[]10[]50[]20"));
		top_center_2.add(dhLabel);
		top_center_2.add(dhxxLabel);
		top_center_2.add(jsLabel);
		top_center_2.add(jsxxLabel);
		top_center_2.add(badOrderLabel);
		top_center_2.add(badOrderNumLabel);

		top_centerPanel.setLayout(new BorderLayout());
		top_centerPanel.add(top_center_1, BorderLayout.CENTER);
		top_centerPanel.add(top_center_2, BorderLayout.SOUTH);

		// 头部右侧面板
		top_rightPanel.setLayout(new MigLayout("fillx", "[right]"));
		top_rightPanel.add(macAccess, "wrap");
		top_rightPanel.add(maxMemLabel, "wrap");
		top_rightPanel.add(usedMemLabel, "wrap");
		top_rightPanel.add(dqsjLabel, "wrap,gaptop 20");
		top_rightPanel.add(dqsjxxLabel, "wrap");
	}

	/**
	 * A javax.swing.Timer fires on the event dispatch thread every 1000 ms, so the label updates
	 * need no extra synchronisation; the formatters live in the listener and are used only by that
	 * thread, and the timer is never stopped.
	 */
	private void configTimeArea() {
		Timer timer = new Timer(1000, new ActionListener() {

			Runtime rt = Runtime.getRuntime();
			SimpleDateFormat dateFormatter = new SimpleDateFormat(I18nText.TEXT.dateFormatText);
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

			@Override
			public void actionPerformed(ActionEvent e) {
				long totalMemory = rt.totalMemory();
				long maxMemory = rt.maxMemory();
				long freeMemory = rt.freeMemory();
				// Used memory is total heap minus free heap, for example 256 MB total with 56 MB
				// free gives 200 MB used.
				long usedMemory = totalMemory - freeMemory;
				double usedPercent = usedMemory * 100.0 / maxMemory;
				// Integer division truncates to whole megabytes: 536,870,912 bytes gives 512, and
				// 1,572,864 bytes gives 1.
				String maxMem = String.format(I18nText.TEXT.maxMemory, maxMemory / 1024 / 1024);
				String usedMem = String.format(I18nText.TEXT.usedMemory, usedMemory / 1024 / 1024);
				maxMemLabel.setText(maxMem);
				usedMemLabel.setText(usedMem);

				String date = dateFormatter.format(new Date());
				String time = timeFormatter.format(new Date());
				dqsjLabel.setText(time);
				dqsjxxLabel.setText(date);
			}
		});
		timer.start();
	}

	/**
	 * Handles only Enter and Down; all other keys go straight to the default KeyAdapter handling.
	 */
	private void setKeyListener() {
		inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String input = inputText.getText();
					if (Common.isBlank(input)) {
						// Blank Enter with no rows does nothing; with at least one row it starts
						// payment, so an empty sale never reaches payment this way.
						if (PosDM.getSPMX().size() == 0) {
							return;
						}
						cashDesk.setpayment();
						return;
					}
					// A leading dot selects quantity editing: ".3" sets the active row to 3, while
					// "6901234" is treated as a goods code.
					if (!input.startsWith(".")) {
						// 添加商品
						insertTableRowWithSPXX(input);
					} else {
						// 修改数量
						modifyTableRowForSPSL(input);
					}
					// The field is cleared after either branch, even when a dialog reported an
					// unknown code or a rejected quantity.
					inputText.setText("");
					inputText.selectAll();
				}
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// Down arrow moves focus into the goods table so rows can be chosen for
					// quantity edits.
					cashDesk.tableFocus();
				}
				super.keyPressed(e);
			}
		});
	}

	/**
	 * Lookup order is a price query (SPJG) by code, then, if that finds nothing, a scale barcode
	 * query (DZC) whose SPMB code is priced again; scale items carry their amount forward as
	 * DZCJE, and other items may be replaced by a combination through getZHSP.
	 */
	public void insertTableRowWithSPXX(String input) {
		if (centerPanel == null) {
			return;
		}
		// The Enter handler already filters blank input, so this check matters only for other
		// callers of this public method.
		if (Common.isBlank(input)) {
			Dialog.showMessage(parent, spbmNotNullHint);
			return;
		}

		JSONObject jodztm = Json.JO();
		JSONObject jo = Json.JO();
		JSONObject joparam = Json.JO();
		// The same parameter object is reused for every later query, so the DZC and ZHSP queries
		// also carry the SPBM01 and BM01 set here.
		joparam.put("SPBM01", input.trim());
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		IAction spjgAction = Api.getAction("SPJG");
		jo = spjgAction.select(joparam);
		if (jo.isEmpty()) {
			joparam.put("BARCODE", input.trim());
			IAction dzcAction = Api.getAction("DZC");
			jodztm = dzcAction.select(joparam);
			if (!jodztm.isEmpty()) {
				// The scale query returns the real goods code as SPMB, which replaces the scanned
				// barcode for the second price query.
				joparam.put("SPBM01", jodztm.get("SPMB"));
				jo = spjgAction.select(joparam);
			}
		}
		if (jo.isEmpty()) {
			Dialog.showMessage(parent, spbmNotExistsHint);
			return;
		} else if (jo.containsKey("MSGID")) {
			Dialog.showMessage(parent, spbmNotExistsHint);
			return;
		} else {
			if (!jodztm.isEmpty()) {
				// DZCJE marks a scale item: addSPXX derives the quantity from this amount and
				// never merges such a row into an existing one.
				jo.put("DZCJE", jodztm.get("JE"));
			}
		}

		boolean bZHSP = false;
		// The combination check runs only for items that were not found through a scale barcode.
		if (jodztm.isEmpty()) {
			joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
			joparam.put("SPXX01", jo.get("SPXX01"));
			joparam.put("GSXX01", PosDM.joUser.get("GSXX01"));
			bZHSP = getZHSP(joparam);
		}
		if (!bZHSP) {
			// An empty ZHCXDH lets addSPXX merge this item with other non-combination rows of the
			// same code and recompute its discounts and coupons.
			jo.put("ZHCXDH", "");
			jo.put("SFJF", 1);
			addSPXX(jo);
		}
	}

	/**
	 * Edits every row whose XH equals the XH in column 0 of the table's active row, recomputes its
	 * prices, updates the table and prints only the quantity difference.
	 */
	public void modifyTableRowForSPSL(String input) {
		if (centerPanel == null) {
			return;
		}
		// 去除点号
		input = input.substring(1);

		// The dot is already stripped, so ".2.5" arrives as "2.5" and parses as 2.5.
		double spsl;
		try {
			spsl = Double.parseDouble(input);
		} catch (NumberFormatException nfe) {
			// Unparsable text such as "abc" becomes 0 and is rejected by the check below like any
			// zero or negative quantity.
			spsl = 0D;
		}

		if (spsl <= 0) {
			Dialog.showWarning(spslpNotLawHint);
			return;
		}

		if (spsl == 0) {
			return;
		} else {
			// The active row index addresses the table, while the matching against the sales list
			// is done by the XH read from column 0.
			int i = centerPanel.getActiveRowIndex();

			// 如果用户输入的销售数量大于1000，则弹出提示框，提示用户哪一个商品的数量大于1000
			if (spsl > 1000) {
				Dialog.showWarning(String.format(tip1, centerPanel.getActiveValue(i, 2).toString()));

			}

			// XH is the 1-based row number that addSPXX assigns, so it links a table row to its
			// entry in PosDM.getSPMX().
			int xh = Integer.valueOf(centerPanel.getActiveValue(i, 0).toString());
			double lsdj = 0;
			for (Object object : PosDM.getSPMX()) {
				JSONObject jo = (JSONObject) object;

				int kms = jo.getIntValue("CKSP04"); // 仓库判断
				int ckbj = jo.getIntValue("CK10"); // 当前仓库判断
				if (jo.getIntValue("XH") == xh) {
					
					//判断当前的商品以及输入的销售数量是不是小数，如果一个是小数一个是整数的话则提示用户
					if((jo.getInteger("XSBJ") == 0 && input.contains("."))){
						Dialog.showError(tip2);
						return;
					}
					//按精度处理销售数量
					spsl = Common.keepPrecision(spsl, PosDM.joUser.getIntValue("CS12"));
					// The old quantity is kept only to work out the difference printed at the end.
					double xssl = jo.getDouble("XSSL");

					// Gift rows, combination rows and deleted rows are refused after the decimal
					// check, and the earlier over-1000 warning may already have been shown for
					// them.
					if (jo.getInteger("ZPBJ") == 1) {
						Dialog.showError(zpspNotLawHint);
						return;
					}
					if (!Common.isBlank(jo.getString("ZHCXDH"))) {
						Dialog.showError(zhspNotLawHint);
						return;
					}
					if ("1".equals(jo.getString("SCBJ"))) {
						Dialog.showError(scspNotLawHint);
						return;
					}
					// XSJE is rebuilt from the undiscounted CJDJ before getSPZKJE runs, because
					// the rule facts send XSSL and XSJE: CJDJ 4.50 and quantity 3 give 13.50.
					lsdj = jo.getDouble("CJDJ");
					jo.put("XSSL", spsl);
					jo.put("XSJE", Arith.round(Arith.mul(lsdj, spsl), 2));
					getSPZKJE(jo);
					getSPYHQ(jo);
					// LSDJ is read again because getSPZKJE lowers it by the per-unit discount, and
					// the table amount below uses that lowered price.
					lsdj = jo.getDouble("LSDJ");
					// JGZK,DPZK,DPFQ三者叠加后判断限价
					PosDM.setSPYHBJ(jo);

					// Rebate amount LSFTJE = YDJ × XSSL × FTBL + XSSL × FTJE, rounded to 2 places:
					// YDJ 10, quantity 2, FTBL 0.05 and FTJE 0.5 give 1.00 + 1.00 = 2.00.
					jo.put("LSFTJE", Arith.round(Arith.add(Arith.mul(Arith.mul(jo.getDouble("YDJ"), jo.getDouble("XSSL")), jo.getDouble("FTBL")), Arith.mul(jo.getDouble("XSSL"), jo.getDouble("FTJE"))), 2));

					// 销售折扣金额
					centerPanel.setActiveRowZKJE(i, Arith.round(jo.getDouble("ZKJE"), 2));
					centerPanel.setActiveRowSPSL(i, spsl);
					centerPanel.setActiveRowSPJE(i, Arith.round(Arith.mul(lsdj, spsl), 2));
					centerPanel.setActiveRowSPMCXX(i, jo.getString("SPYHBJ"));
					// The printed detail carries only the change: going from 2 to 5 prints
					// quantity 3 with CJJE = CJDJ × 3, and reducing the quantity prints a negative
					// quantity.
					double sydysl = Arith.sub(spsl, xssl);
					// A copy is changed so that the stored row keeps its full new quantity.
					JSONObject joDY = Json.toJO(jo.clone());
					joDY.put("XSSL", sydysl);
					joDY.put("CJJE", Arith.mul(joDY.getDouble("CJDJ"), sydysl));
					// 打印数量差额明细
					cashDesk.orderPrintDetail(joDY);

				}

			}

			// Totals are refreshed and the event is posted even when no row matched the XH.
			centerPanel.setZJELabel();
			centerPanel.setZSLLabel();
			EventBusHolder.POOL.post(new RmsEvent("goodsList"));
		}
	}

	/**
	 * Must be called before any input is handled; until then both row methods return without doing
	 * anything.
	 */
	public void attachCenterPanel(CashDeskCenterPanel centerPanel) {
		this.centerPanel = centerPanel;
	}

	/**
	 * Must be called before Enter or Down is pressed, since the key handler and the row methods
	 * call it without a null check.
	 */
	public void attachCashDesk(CashDesk cashDesk) {
		this.cashDesk = cashDesk;
	}

	public void setInputTextFocus() {
		inputText.requestFocus();
	}

	public void setCZYLabel(String czy) {
		czyLabel.setText(String.format(czyFormat, czy));
	}

	public void setSPXXLabel(String spmc, String spdj) {
		spmcLabel.setText(String.format(spmcFormat, spmc));
		spdjLabel.setText(String.format(spdjFormat, spdj));
	}

	/**
	 * Adds one item or combination part: it either raises the quantity of an existing matching row
	 * or builds a new row, then refreshes totals and posts "goodsList" in both cases.
	 */
	public void addSPXX(JSONObject jo) {
		boolean bADD = true;
		double dSPSL = 0D;
		String sHYJBJ = "";
		if (jo.containsKey("DZCJE")) {
			// A scale item's quantity is its amount over the unit price, rounded to 6 places:
			// 12.60 / 8.40 gives 1.5.
			dSPSL = Arith.round(Arith.div(jo.getDouble("DZCJE"), jo.getDouble("LSDJ")), 6);
		} else if (jo.containsKey("XSSL")) {
			dSPSL = jo.getDouble("XSSL");
		} else {
			// Without a scale amount or a quantity supplied by the caller (as combination parts
			// are), one unit is added.
			dSPSL = 1D;
		}
		
		int kms = jo.getIntValue("CKSP04"); // 仓库判断
		int ckbj = jo.getIntValue("CK10"); // 当前仓库判断

		// Scale items always get their own row; other goods with the same code, same combination
		// number and not deleted are merged into the first such row.
		if (!jo.containsKey("DZCJE")) {
			// 判断PosDM中是否存在该商品。如果存在，数量+dSPSL
			for (Object object : PosDM.getSPMX()) {
				JSONObject jospmx = (JSONObject) object;
				// A row matches on the same code, the same ZHCXDH and SCBJ "0"; the first match
				// takes the whole added quantity and the loop stops.
				if (jospmx.getString("SPBM01").equals(jo.getString("SPBM01"))
						&& jospmx.getString("ZHCXDH").equals(jo.getString("ZHCXDH"))
						&& "0".equals(jospmx.getString("SCBJ"))) {
					// The table row index is XH minus 1, which relies on table rows staying in XH
					// order.
					int row = jospmx.getInteger("XH") - 1;
					double dXSSL = jospmx.getDouble("XSSL");
					// Quantities are summed, so an existing 2 plus 1 added gives 3, and XSJE
					// becomes 3 × CJDJ rounded to 2 places.
					jospmx.put("XSSL", Arith.add(dSPSL, dXSSL));
					jospmx.put("XSJE", Arith.round(jospmx.getDouble("XSSL") * jospmx.getDouble("CJDJ"), 2));
					// 组合销售商品不重新计算价格
					if (jo.containsKey("ZHCXDH")) {
						if (Common.isBlank(jo.getString("ZHCXDH"))) {
							getSPZKJE(jospmx);
							getSPYHQ(jospmx);
						}
					} else {
						getSPZKJE(jospmx);
						getSPYHQ(jospmx);
					}
					// JGZK,DPZK,DPFQ三者叠加后判断最低限价
					PosDM.setSPYHBJ(jospmx);
					
					jospmx.put("LSFTJE", Arith.round(Arith.add(Arith.mul(Arith.mul(jospmx.getDouble("YDJ"), jospmx.getDouble("XSSL")), jospmx.getDouble("FTBL")), Arith.mul(jospmx.getDouble("XSSL"), jospmx.getDouble("FTJE"))), 2));
					// 销售折扣金额
					centerPanel.setActiveRowZKJE(row, Arith.round(jospmx.getDouble("ZKJE"), 2));
					centerPanel.setActiveRowSPSL(row, Arith.round(jospmx.getDouble("XSSL"), 3));
					centerPanel.setActiveRowSPJE(row, Arith.round(jospmx.getDouble("XSJE"), 2));
					centerPanel.setActiveRowSPMCXX(row, jospmx.getString("SPYHBJ"));
					// 打印增加的数量明细
					JSONObject joDY = Json.toJO(jospmx.clone());
					joDY.put("XSSL", dSPSL);
					cashDesk.orderPrintDetail(joDY);
					bADD = false;
					break;
				}
			}
		}

		if (bADD) {
			// 非正常商品
			if (jo.getString("SPBM01").startsWith("99") && jo.getString("SPBM01").length() == 8) {
				jo.put("XSJE", 0);
				jo.put("LSDJ", 0);
				jo.put("YDJ", 0);
				jo.put("VIPJG", 0);
				jo.put("LSXJ", 0);
				jo.put("CJDJ", 0);
			}
			double dLSDJ = jo.getDouble("LSDJ");
			double dVIPJG = jo.getDouble("VIPJG");

			// A positive YHDJ below LSDJ becomes the price (LSDJ 10 with YHDJ 8 gives 8); offline
			// this happens only if the local JGZK query finds a record, otherwise LSDJ stays.
			if (jo.getDouble("YHDJ") > 0) {
				if (!Constants.SYS_POS_ONLINE) {
					// 单机中获取限价。如果单机中如果能查询到打包限价，才能和零售单价进行比较！
					JSONObject joparam = Json.JO();
					joparam.put("GSXX01", PosDM.joUser.get("GSXX01"));
					joparam.put("SPXX01", jo.get("SPXX01"));
					joparam.put("BM01", PosDM.joUser.getString("XSBM01"));
					joparam.put("SPSX", jo.get("SPSX"));
					IAction jgzkAction = Api.getAction("JGZK");
					JSONObject joJGZK = jgzkAction.select(joparam);
					if (!joJGZK.isEmpty()) {
						if (jo.getDouble("YHDJ") < jo.getDouble("LSDJ")) {
							dLSDJ = jo.getDouble("YHDJ");
						}
					} else {
						dLSDJ = jo.getDouble("LSDJ");
					}
				} else {
					if (jo.getDouble("YHDJ") < jo.getDouble("LSDJ")) {
						dLSDJ = jo.getDouble("YHDJ");
					}
				}
			}

			// With a member card present, a positive VIPJG below the price chosen so far wins and
			// marks the row "[H]": price 8 with VIPJG 7.5 gives 7.5.
			if (!PosDM.joHYK.isEmpty()) {
				// 如果有会员卡，则获取会员价
				if (dVIPJG > 0 && dVIPJG < dLSDJ) {
					dLSDJ = dVIPJG;
					sHYJBJ = "[H]";
				}
			}

			JSONObject rowSPMX = Json.JO();
			// The same getXH() + 1 value is used again for the table row array; both reads happen
			// before insertRow, so they agree.
			rowSPMX.put("XH", centerPanel.getXH() + 1);
			rowSPMX.put("SPXX01", jo.get("SPXX01"));
			rowSPMX.put("SPXX02", jo.get("SPXX02"));
			rowSPMX.put("SPXX04", jo.get("SPXX04"));
			rowSPMX.put("SPBM01", jo.get("SPBM01"));
			rowSPMX.put("BM01", jo.get("CG_BM01"));
			rowSPMX.put("BM02", jo.get("CGBMMC"));
			rowSPMX.put("WLDW01", jo.get("WLDW01"));
			rowSPMX.put("WLDW02", jo.get("WLDW02"));
			rowSPMX.put("CK01", jo.get("CK01"));
			rowSPMX.put("CK02", jo.get("CK02"));
			// LSDJ and CJDJ start at the chosen price while YDJ keeps the looked-up list price, so
			// getSPZKJE later counts member or promotion savings in ZKJE: YDJ 10, price 8 and
			// quantity 2 give ZKJE 4.00.
			rowSPMX.put("LSDJ", Arith.round(dLSDJ, 2));
			rowSPMX.put("LSXJ", jo.getDoubleValue("LSXJ"));
			rowSPMX.put("YDJ", Arith.round(jo.getDouble("LSDJ"), 2));
			rowSPMX.put("XSSL", dSPSL);
			rowSPMX.put("XSJE", Arith.round(dLSDJ * dSPSL, 2));

			rowSPMX.put("SPSX", jo.get("SPSX"));
			rowSPMX.put("SPSXMC", jo.get("SPSXMC"));
			rowSPMX.put("SPFL01", jo.get("SPFL01"));
			rowSPMX.put("PPB01", jo.get("PPB01"));
			rowSPMX.put("CXDH", "");
			
			rowSPMX.put("ZPBJ", 0);// 赠品标记
			rowSPMX.put("VIPJG", Arith.round(jo.getDouble("VIPJG"), 2));
			rowSPMX.put("CJDJ", Arith.round(dLSDJ, 2));
			rowSPMX.put("ZHCXDH", jo.getString("ZHCXDH"));// 组合促销单号
			rowSPMX.put("ZDCXDH", "");
			rowSPMX.put("ZDZKJE", 0);
			rowSPMX.put("HSBL", jo.getDouble("HSBL"));
			rowSPMX.put("HZFS", jo.get("HZFS"));// 折扣方式
			rowSPMX.put("XSBJ", jo.get("XSBJ"));
			if (jo.containsKey("SFJF")) {
				rowSPMX.put("SFJF", jo.get("SFJF"));// 是否积分
			} else {
				rowSPMX.put("SFJF", 1);// 是否积分
			}
			rowSPMX.put("HYJBJ", sHYJBJ);// 会员价标记
			rowSPMX.put("ZKJE", 0);// 折扣金额
			rowSPMX.put("HYFCZCXDH", "");// 充值赠送单号
			rowSPMX.put("HYFCZJE", 0);// 充值金额
			rowSPMX.put("SCBJ", "0");// 删除标记
			rowSPMX.put("DPZKJE", 0);// 单品折扣金额
			rowSPMX.put("DPCXDH", "");// 单品促销单号
			rowSPMX.put("XJQFTJE", 0); // 现金券返利金额
			rowSPMX.put("ZKQFTJE", 0); // 折扣券返利金额
			// FTJE and FTBL are stored as the lookup's strings when present and as 0 otherwise;
			// the later getDouble reads convert either form.
			rowSPMX.put("FTJE", jo.containsKey("FTJE") ? jo.getString("FTJE") : 0); // 商品返现
			rowSPMX.put("FTBL", jo.containsKey("FTBL") ? jo.getString("FTBL") : 0); // 商品返利
			// The rebate here is based on the looked-up LSDJ, not the member or promotion price in
			// dLSDJ.
			rowSPMX.put("LSFTJE", Arith.round(
					Arith.add(Arith.mul(Arith.mul(jo.getDouble("LSDJ"), dSPSL), rowSPMX.getDouble("FTBL")),Arith.mul(dSPSL, rowSPMX.getDouble("FTJE"))),
					2)); // 返利金额

			// A non-blank SPXX18 makes getDPRULE skip Z003 discount rules for this row.
			rowSPMX.put("SPXX18", jo.containsKey("SPXX18") ? jo.getString("SPXX18") : ""); // 称重条码前四位
			
			// Replaces the XSBJ stored above: the integer value when the key is present, otherwise
			// an empty string.
			rowSPMX.put("XSBJ", jo.containsKey("XSBJ") ? jo.getIntValue("XSBJ") : "");
			
			rowSPMX.put("CKSP04", kms);
			rowSPMX.put("CK10", ckbj);
			
			// Same rule as the merge path: combination parts keep their price and get no discount
			// or coupon processing.
			if (jo.containsKey("ZHCXDH")) {
				if (Common.isBlank(jo.getString("ZHCXDH"))) {
					getSPZKJE(rowSPMX);
					getSPYHQ(rowSPMX);
				}
			} else {
				getSPZKJE(rowSPMX);
				getSPYHQ(rowSPMX);
			}
			// JGZK,DPZK,DPFQ三者叠加后判断最低限价
			PosDM.setSPYHBJ(rowSPMX);

			// The row joins the shared list before the table insert and before printing, so later
			// lookups by XH find it.
			PosDM.getSPMX().add(rowSPMX);

			// Table columns in order: XH, code, SPYHBJ, quantity, list price, discount, amount,
			// combination number.
			JSONArray ja = Json.JA();
			ja.add(centerPanel.getXH() + 1);
			ja.add(jo.get("SPBM01"));
			ja.add(rowSPMX.get("SPYHBJ"));
			ja.add(dSPSL);
			ja.add(Arith.round(jo.getDouble("LSDJ"), 2));
			ja.add(Arith.round(rowSPMX.getDouble("ZKJE"), 2));
			ja.add(rowSPMX.get("XSJE"));
			ja.add(jo.get("ZHCXDH"));// 组合促销单号
			centerPanel.insertRow(ja.toArray());
			setSPXXLabel(jo.getString("SPXX04"), Common.currency(Arith.round(dLSDJ, 2)));

			// Any failure of the customer display, Throwable included, is logged so that the sale
			// continues.
			try {
				new LineDisplay().displayDJ(String.valueOf(Arith.round(dLSDJ, 2)));
			} catch (Throwable e) {
				RtLogger.error(this, e);
			}
			// The order header is printed once, before the first new row's detail, and the flag is
			// cleared so later rows print only details.
			if (PosDM.printOrderStatus) {
				this.cashDesk.orderPrintHeader();
				PosDM.printOrderStatus = false;
			}
			// CJJE = XSSL × CJDJ is set right before printing, since the print routine receives
			// the row itself.
			rowSPMX.put("CJJE", Arith.mul(rowSPMX.getDouble("XSSL"), rowSPMX.getDouble("CJDJ")));
			cashDesk.orderPrintDetail(rowSPMX);
		}
		centerPanel.setZJELabel();
		centerPanel.setZSLLabel();
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));
	}

	/**
	 * Prices one row against Z003 rules and writes LSDJ, XSJE, ZKJE, DPZKJE, DPCXDH, DPZBJ and
	 * SFJF back into it; without a positive discount the row is reset to its CJDJ price.
	 */
	public void getSPZKJE(JSONObject jo) {
		double dSPZKJE = 0;
		// Picks the largest Z003 discount. Rules marked SPTM are tracked apart from the others and
		// win, with their rule id and points flag, whenever any of them gives a positive amount,
		// even when a plain rule is larger.
		JSONArray jaresult = getDPRULE("Z003", jo);
		if (!jaresult.isEmpty()) {
			// 目前取最大值
			String extRuleId = "";
			String sptmRuleId = "";
			Object sptmSFJF = 1;
			double dSPTMZK = 0D;
			for (Object itresult : jaresult) {
				JSONObject joresult = (JSONObject) itresult;
				// Each rule reply carries its calculated items as a JSON string in "result"; each
				// item's calc is a total discount amount for the row.
				JSONArray jazkxx = Json.toJA(joresult.getString("result"));
				for (Object itzkxx : jazkxx) {
					JSONObject jozkxx = (JSONObject) itzkxx;
					double calc = jozkxx.getDouble("calc");
					// Items with a non-zero SPTM are tracked apart from the others and win
					// whenever one gives a positive amount, even when a plain item is larger.
					if (jozkxx.containsKey("SPTM") && jozkxx.getInteger("SPTM") != 0) {
						if (calc > dSPTMZK) {
							joresult.put("topic", jozkxx.getString("TOPIC"));
							sptmRuleId = joresult.getString("extRuleId");
							if (jozkxx.containsKey("SFJF")) {
								sptmSFJF = jozkxx.get("SFJF");
							} else {
								sptmSFJF = 1;
							}
							dSPTMZK = calc;
						}
					} else {
						if (calc > dSPZKJE) {
							joresult.put("topic", jozkxx.getString("TOPIC"));
							extRuleId = joresult.getString("extRuleId");
							if (jozkxx.containsKey("SFJF")) {
								jo.put("SFJF", jozkxx.get("SFJF"));
							} else {
								jo.put("SFJF", 1);
							}
							dSPZKJE = calc;
						}
					}

				}
			}
			if (dSPTMZK > 0) {
				dSPZKJE = dSPTMZK;
				extRuleId = sptmRuleId;
				jo.put("SFJF", sptmSFJF);
			}

			double dZKJE = 0;
			if (dSPZKJE > 0) {
				double dCJDJ = jo.getDouble("CJDJ");
				double dXSSL = jo.getDouble("XSSL");
				// The total discount is spread per unit: calc 3.00 over quantity 2 gives 1.50,
				// CJDJ 10 becomes LSDJ 8.50, XSJE 17.00 and ZKJE (YDJ 10 − 8.50) × 2 = 3.00.
				double dZKDJ = Arith.div(dSPZKJE, dXSSL);
				double dSPJE = jo.getDouble("XSJE");
				double dLSDJ = Arith.sub(dCJDJ, dZKDJ);
				dSPJE = Arith.round(Arith.mul(dLSDJ, dXSSL), 2);
				dZKJE = Arith.round(Arith.mul(Arith.sub(jo.getDouble("YDJ"), dLSDJ), dXSSL), 2);

				jo.put("LSDJ", dLSDJ);
				jo.put("XSJE", dSPJE);
				jo.put("DPZKJE", Arith.round(dSPZKJE, 2));
				jo.put("DPCXDH", extRuleId);
				jo.put("DPZBJ", "[D]");
				// Both branches store the same dZKJE, which is already rounded to 2 places.
				if (!jo.containsKey("ZKJE")) {
					jo.put("ZKJE", Arith.round(dZKJE, 2));
				} else {
					jo.put("ZKJE", dZKJE);
				}

			} else {
				jo.put("DPZKJE", 0);
				jo.put("DPCXDH", "");
				jo.put("DPZBJ", "");
				jo.put("SFJF", 1);
				double dCJDJ = jo.getDouble("CJDJ");
				double dXSSL = jo.getDouble("XSSL");
				double dLSDJ = dCJDJ;
				double dSPJE = Arith.round(Arith.mul(dLSDJ, dXSSL), 2);
				dZKJE = Arith.round(Arith.mul(Arith.sub(jo.getDouble("YDJ"), dLSDJ), dXSSL), 2);

				jo.put("LSDJ", dLSDJ);
				jo.put("XSJE", dSPJE);
				if (!jo.containsKey("ZKJE")) {
					jo.put("ZKJE", Arith.round(dZKJE, 2));
				} else {
					jo.put("ZKJE", dZKJE);
				}
			}
		} else {
			jo.put("DPZKJE", 0);
			jo.put("DPCXDH", "");
			jo.put("DPZBJ", "");
			jo.put("SFJF", 1);
			double dCJDJ = jo.getDouble("CJDJ");
			double dXSSL = jo.getDouble("XSSL");
			double dLSDJ = dCJDJ;
			double dSPJE = Arith.round(Arith.mul(dLSDJ, dXSSL), 2);
			double dZKJE = Arith.round(Arith.mul(Arith.sub(jo.getDouble("YDJ"), dLSDJ), dXSSL), 2);

			jo.put("LSDJ", dLSDJ);
			jo.put("XSJE", dSPJE);
			if (!jo.containsKey("ZKJE")) {
				jo.put("ZKJE", Arith.round(dZKJE, 2));
			} else {
				jo.put("ZKJE", dZKJE);
			}
		}

	}

	/**
	 * Pools the given row with every row of the same code in PosDM.jaSPMX that has SCBJ "0" (or
	 * none) and no ZHCXDH, asks Z003 once for their summed quantity and amount, and spreads a
	 * positive discount per unit over all pooled rows.
	 */
	public void getSPZKJE_2(JSONObject jo) {
		JSONArray xtsp = Json.JA();
		xtsp.add(jo);
		for (Object object : PosDM.jaSPMX) {
			JSONObject spxx = (JSONObject) object;
			if ("0".equals(spxx.containsKey("SCBJ") ? spxx.getString("SCBJ") : "0")
					&& spxx.getString("SPBM01").equals(jo.getString("SPBM01"))) {
				if (Common.isBlank(spxx.getString("ZHCXDH"))) {
					if (!Common.isBlank(spxx.getString("DPCXDH"))) {
						// Rows already holding a single-item rule have XSJE set to their CJDJ
						// before the sums are taken.
						spxx.put("XSJE", spxx.getDouble("CJDJ"));
					}
					xtsp.add(spxx);
				}
			}
		}
		JSONObject cloneJo = jo.clone();
		double xssl = 0D;
		double xsje = 0D;
		for (Object spxx : xtsp) {
			JSONObject sp = (JSONObject) spxx;
			xssl += sp.getDouble("XSSL");
			xsje += sp.getDouble("XSJE");
		}
		cloneJo.put("XSSL", xssl);
		cloneJo.put("XSJE", xsje);
		double dSPZKJE = 0;
		double dSPTMZK = 0D;
		String extRuleId = "";
		String sptmRuleId = "";
		Object sptmSFJF = 1;
		JSONArray jaresult = getDPRULE("Z003", cloneJo);
		if (!jaresult.isEmpty()) {
			// 目前取最大值
			for (Object itresult : jaresult) {
				JSONObject joresult = (JSONObject) itresult;
				JSONArray jazkxx = Json.toJA(joresult.getJSONArray("result").clone());
				for (Object oo : jazkxx) {
					JSONObject jozkxx = (JSONObject) oo;
					double calc = jozkxx.getDouble("calc");
					if (jozkxx.containsKey("SPTM") && jozkxx.getInteger("SPTM") != 0) {
						if (calc > dSPTMZK) {
							joresult.put("topic", jozkxx.getString("TOPIC"));
							sptmRuleId = joresult.getString("extRuleId");
							if (jozkxx.containsKey("SFJF")) {
								sptmSFJF = jozkxx.get("SFJF");
							} else {
								sptmSFJF = 1;
							}
							dSPTMZK = calc;
						}
					} else {
						if (calc > dSPZKJE) {
							joresult.put("topic", jozkxx.getString("TOPIC"));
							extRuleId = joresult.getString("extRuleId");
							if (jozkxx.containsKey("SFJF")) {
								jo.put("SFJF", jozkxx.get("SFJF"));
							} else {
								jo.put("SFJF", 1);
							}
							dSPZKJE = calc;
						}
					}

				}
			}
		}
		if (dSPTMZK > 0) {
			dSPZKJE = dSPTMZK;
			extRuleId = sptmRuleId;
			jo.put("SFJF", sptmSFJF);
		}

		for (Object spxx : xtsp) {
			JSONObject sp = (JSONObject) spxx;
			if (dSPZKJE > 0) {
				double dCJDJ = sp.getDouble("CJDJ");
				double dXSSL = sp.getDouble("XSSL");
				// The per-unit discount uses the pooled quantity: a discount of 2.00 over a total
				// quantity of 4 takes 0.50 off every pooled row's CJDJ.
				double dZKDJ = Arith.div(dSPZKJE, cloneJo.getDouble("XSSL"));
				double dLSDJ = Arith.sub(dCJDJ, dZKDJ);
				double dSPJE = Arith.round(Arith.mul(dLSDJ, dXSSL), 2);
				double dZKJE = Arith.round(Arith.mul(Arith.sub(sp.getDouble("YDJ"), dLSDJ), dXSSL), 2);

				sp.put("LSDJ", dLSDJ);
				sp.put("XSJE", dSPJE);
				sp.put("DPZKJE", Arith.round(dSPZKJE, 2));
				sp.put("DPCXDH", extRuleId);
				sp.put("DPZBJ", "[D]");
				if (!jo.containsKey("ZKJE")) {
					sp.put("ZKJE", Arith.round(dZKJE, 2));
				} else {
					sp.put("ZKJE", dZKJE);
				}
			}
			// SPYHBJ is refreshed for every pooled row, whether or not it got a discount.
			PosDM.setSPYHBJ(sp);
		}
	}

	/**
	 * Online only: pools same-code rows that have no DPFQCXDH and no ZHCXDH, stamps each Z005 rule
	 * id into all of them as DPFQCXDH, and requests the rule's coupons through FFYHQ.
	 */
	public void getSPYHQ_2(JSONObject jo) {
		if (!Constants.SYS_POS_ONLINE) {
			return;
		}
		JSONArray xtsp = Json.JA();
		xtsp.add(jo);
		for (Object object : PosDM.jaSPMX) {
			JSONObject spxx = (JSONObject) object;
			if ("0".equals(spxx.containsKey("SCBJ") ? spxx.getString("SCBJ") : "0")
					&& spxx.getString("SPBM01").equals(jo.getString("SPBM01"))) {
				if (Common.isBlank(spxx.getString("DPFQCXDH"))) {
					if (Common.isBlank(spxx.getString("ZHCXDH"))) {
						xtsp.add(spxx);
					}
				}
			}
		}
		JSONObject cloneJo = jo.clone();
		double xssl = 0D;
		double xsje = 0D;
		for (Object spxx : xtsp) {
			JSONObject sp = (JSONObject) spxx;
			xssl += sp.getDouble("XSSL");
			xsje += sp.getDouble("XSJE");
		}
		cloneJo.put("XSSL", xssl);
		cloneJo.put("XSJE", xsje);
		JSONArray jaresult = getDPRULE("Z005", jo);
		if (!jaresult.isEmpty()) {
			for (Object itresult : jaresult) {
				JSONObject joresult = (JSONObject) itresult;
				JSONArray jaconditions = Json.toJA(joresult.getJSONArray("conditions").clone());
				// 将符合条件的商品编码回写
				for (Object oo : xtsp) {
					JSONObject sp = (JSONObject) oo;
					sp.put("DPFQCXDH", joresult.getString("extRuleId"));
					PosDM.setSPYHBJ(sp);
				}
				JSONArray jaresults = Json.toJA(joresult.getJSONArray("result").clone());
				for (Object oo : jaresults) {
					JSONObject joresults = (JSONObject) oo;
					// 获取优惠券
					JSONObject njo = Json.JO();
					// The rule item's QMZBH and calc are passed as QMZ01 and ROWNUM to the coupon
					// query.
					njo.put("QMZ01", joresults.getString("QMZBH"));
					njo.put("ROWNUM", joresults.getString("calc"));
					IAction ffyhqAction = Api.getAction("FFYHQ");
					JSONArray jaFFYHQ = ffyhqAction.selectList(njo);
					// An empty reply, or one whose first element has MSGID "E", adds nothing;
					// otherwise each coupon is tagged with SYMS, the row's code, BJ "DPFQ" and
					// SFDY 1 and appended to PosDM.jaYHQ.
					if (!jaFFYHQ.isEmpty() && !"E".equals(jaFFYHQ.getJSONObject(0).getString("MSGID"))) {
						for (Object ooo : jaFFYHQ) {
							JSONObject joFFYHQ = (JSONObject) ooo;
							joFFYHQ.put("SYMS", joresults.getString("SYMS"));
							joFFYHQ.put("SPBM01", jo.getString("SPBM01"));
							joFFYHQ.put("BJ", "DPFQ");
							joFFYHQ.put("SFDY", 1);
						}
						PosDM.jaYHQ.addAll(jaFFYHQ);
					}
				}
			}
		}
	}

	/**
	 * Online only: for each returned Z005 rule it first drops earlier coupons for the rule's goods
	 * codes and then issues fresh ones, so repricing a row replaces its coupons instead of piling
	 * them up; with no rule returned, existing coupons stay.
	 */
	public void getSPYHQ(JSONObject jo) {
		if (!Constants.SYS_POS_ONLINE) {
			return;
		}
		JSONArray jaresult = getDPRULE("Z005", jo);
		if (!jaresult.isEmpty()) {
			// 根据发劵规则对券做一次处理
			for (Object itresult : jaresult) {
				JSONObject joresult = (JSONObject) itresult;
				JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
				for (Object con : jaconditions) {
					JSONObject conJO = (JSONObject) con;
					if (!PosDM.jaYHQ.isEmpty()) {
						// The iterator's remove is used because the list is changed while it is
						// being walked.
						for (Iterator<Object> iyhq = PosDM.jaYHQ.iterator(); iyhq.hasNext();) {
							JSONObject yhqJO = (JSONObject) iyhq.next();
							if (yhqJO.containsKey("SPBM01")
									&& yhqJO.getString("SPBM01").equals(conJO.getString("SPBM01"))) {
								iyhq.remove();
							}

						}
					}

				}
			}

			for (Object itresult : jaresult) {
				JSONObject joresult = (JSONObject) itresult;
				// 将符合条件的商品编码回写
				JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
				for (Object itconditions : jaconditions) {
					JSONObject joconditions = (JSONObject) itconditions;
					// Objects.equals compares the boxed XH values and also treats two missing XH
					// values as equal.
					if (Objects.equals(joconditions.getInteger("XH"), jo.getInteger("XH"))) {
						jo.put("DPFQCXDH", joresult.getString("extRuleId"));
					}

				}

				JSONArray jaresults = Json.toJA(joresult.getString("result"));
				for (Object itresults : jaresults) {
					JSONObject joresults = (JSONObject) itresults;
					// 获取优惠券
					JSONObject njo = Json.JO();
					njo.put("QMZ01", joresults.getString("QMZBH"));
					njo.put("ROWNUM", joresults.getString("calc"));
					IAction ffyhqAction = Api.getAction("FFYHQ");
					JSONArray jaFFYHQ = ffyhqAction.selectList(njo);
					if (!jaFFYHQ.isEmpty() && !"E".equals(jaFFYHQ.getJSONObject(0).getString("MSGID"))) {
						for (Object itFFYHQ : jaFFYHQ) {
							JSONObject joFFYHQ = (JSONObject) itFFYHQ;
							joFFYHQ.put("SYMS", joresults.getString("SYMS"));
							joFFYHQ.put("SPBM01", jo.getString("SPBM01"));
							joFFYHQ.put("BJ", "DPFQ");
							joFFYHQ.put("SFDY", 1);
						}
						PosDM.jaYHQ.addAll(jaFFYHQ);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the combination path was chosen and its parts were handed to addSPXX;
	 * returns false when no combination exists, the user declines, or a part has no price, and the
	 * caller then adds the single item.
	 */
	private boolean getZHSP(JSONObject jo) {
		JSONArray jaZHSP = Json.JA();
		IAction zhspAction = Api.getAction("ZHSP");
		jaZHSP = zhspAction.selectList(jo);
		boolean bZHSP = true;
		if (!jaZHSP.isEmpty()) {
			// A result of 0 takes the combination path; any other result falls back to the single
			// item.
			int result = Dialog.showRmsOptionDialog(null, zhspHint, "");
			if (result == 0) {
				IAction spjgAction;
				spjgAction = Api.getAction("SPJG");

				JSONObject jotmp = Json.JO();
				jotmp.put("BM01", Constants.SERVER_SCM_DEPTID);
				jotmp.put("GSXX01", PosDM.joUser.get("GSXX01"));

				// Only the first combination found for the item is used.
				jotmp.put("ZHSP01", jaZHSP.getJSONObject(0).getString("ZHSP01"));

				JSONArray ZHSPMX = Json.JA();
				ZHSPMX = zhspAction.selectList(jotmp);

				// The first pass checks that every part has a price before any part is added, so a
				// missing part adds nothing at all; if the part list is empty the method still
				// returns true and nothing is added.
				for (Object object : ZHSPMX) {
					JSONObject joZHSP = Json.toJO(object);
					JSONObject param = Json.JO();
					param.put("SPXX01", joZHSP.get("SPXX01"));// 输入商品编码
					param.put("BM01", Constants.SERVER_SCM_DEPTID);
					JSONObject jo1 = spjgAction.select(param);
					if (jo1.isEmpty()) {
						Dialog.showMessage(parent, spbmNotExistsHint);
						bZHSP = false;
						return bZHSP;
					} else {
						bZHSP = true;
					}
				}
				if (bZHSP) {
					for (Object object : ZHSPMX) {
						JSONObject joZHSP = Json.toJO(object);
						JSONObject param = Json.JO();
						param.put("SPXX01", joZHSP.get("SPXX01"));// 输入商品编码
						param.put("BM01", Constants.SERVER_SCM_DEPTID);
						JSONObject ZHSP = spjgAction.select(param);
						// Parts are priced at ZHSPI07 with quantity ZHSPI02 and keep ZHCXDH, so
						// addSPXX merges them only with rows of the same combination and skips
						// their discounts and coupons.
						ZHSP.put("LSDJ", joZHSP.get("ZHSPI07"));
						ZHSP.put("XSSL", joZHSP.get("ZHSPI02"));
						ZHSP.put("HSBL", 1);
						ZHSP.put("ZHCXDH", joZHSP.get("ZHSP01"));
						ZHSP.put("SFJF", joZHSP.get("SFJF"));
						ZHSP.put("DPZKJE", 0);
						ZHSP.put("DPCXDH", "");
						ZHSP.put("FTJE", joZHSP.containsKey("FTJE") ? joZHSP.getString("FTJE") : 0); // 商品返现
						ZHSP.put("FTBL", joZHSP.containsKey("FTBL") ? joZHSP.getString("FTBL") : 0); // 商品返利
						addSPXX(ZHSP);
					}
				}

			} else {
				bZHSP = false;
			}
		} else {
			bZHSP = false;
		}
		return bZHSP;
	}

	/**
	 * Builds a RULE request with the topic and one fact taken from the row, and returns the rule
	 * replies, or an empty array when the row is excluded or the call fails.
	 */
	public JSONArray getDPRULE(String topic, JSONObject jo) {
		JSONArray jaresult = Json.JA();
		// Deleted rows and "99" codes of length 8 are priced at 0 as a side effect, so getSPZKJE
		// then computes zero amounts for them.
		if ("1".equals(jo.getString("SCBJ"))
				|| (jo.getString("SPBM01").startsWith("99") && jo.getString("SPBM01").length() == 8)) {
			// 已删除商品或非正常商品不计算价格
			jo.put("XSJE", 0);
			jo.put("LSDJ", 0);
			jo.put("YDJ", 0);
			jo.put("VIPJG", 0);
			jo.put("LSXJ", 0);
			jo.put("CJDJ", 0);
			return jaresult;
		}

		// Rows with a non-blank SPXX18 never get Z003 discounts, while Z005 coupon rules still
		// apply to them.
		if ("Z003".equals(topic)) {
			String spxx18 = (jo.containsKey("SPXX18") ? jo.getString("SPXX18") : "");
			if (!Common.isBlank(spxx18)) {
				return jaresult;
			}
		}

		JSONObject jorule = Json.JO();
		jorule.put("topic", topic);
		JSONArray ja = Json.JA();
		JSONObject data = Json.JO();
		data.put("XH", jo.get("XH"));
		data.put("SPXX01", jo.get("SPXX01"));
		data.put("XSSL", jo.get("XSSL"));
		data.put("XSDJ", jo.get("CJDJ"));
		data.put("XSJE", jo.get("XSJE"));
		data.put("SPFL01", jo.get("SPFL01"));
		data.put("PPB01", jo.get("PPB01"));
		data.put("WLDW01", jo.get("WLDW01"));
		data.put("BM01", jo.get("BM01"));
		data.put("XSBM01", PosDM.joUser.get("XSBM01"));
		data.put("SPSX", jo.get("SPSX"));
		data.put("HSBL", jo.get("HSBL"));
		data.put("SPXX18", jo.get("SPXX18"));
		// Composite key of item id and HSBL joined by a dash, for example id "A1" with HSBL 1
		// gives "A1-1".
		data.put("SPXXHSBL", jo.get("SPXX01") + "-" + jo.get("HSBL"));

		// Membership is sent as SFHY 0 or 1, with the card type added only for members.
		if (PosDM.joHYK.isEmpty()) {
			// 是否会员，会员附带会员卡种类
			data.put("SFHY", 0);
		} else {
			data.put("SFHY", 1);
			data.put("HYKZL01", PosDM.joHYK.getString("HYKZL01"));
		}
		// The goods code is included only in discount requests.
		if ("Z003".equals(topic)) {
			data.put("SPBM01", jo.getString("SPBM01"));
		}
		ja.add(data);
		jorule.put("facts", ja);
		// Any exception is logged and leaves the result empty, which callers treat as no matching
		// rules.
		try {
			IAction ruleAction = Api.getAction("RULE");
			jaresult = ruleAction.selectList(jorule);
		} catch (Exception e) {
			RtLogger.error(this, e);
		}
		return jaresult;
	}

	/**
	 * 每次结算后赋值
	 */
	public void setSDXX() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		// Shows the order number of the current PosDM order record.
		dhxxLabel.setText(PosDM.getLSD().get("LSDH").toString());

		double dXSSL = 0D;
		// Quantities of every row are summed except the rounding-off line, deleted rows included:
		// 2 plus 1.5 shows "3.5".
		for (Object object : PosDM.getSPMX()) {
			JSONObject jo = (JSONObject) object;
			if ("1".equals(jo.getString("MCSPBJ"))) {
				continue; // the rounding-off line (quantity -1) is not a piece
			}
			dXSSL = Arith.add(dXSSL, jo.getDouble("XSSL"));
		}
		jsxxLabel.setText(String.valueOf(dXSSL));

		// Amount received is the due amount plus change: 47.5 due with 2.5 change shows "50.0",
		// since String.valueOf does not pad to two decimals.
		ssxxLabel.setText(String
				.valueOf(PosDM.getLSD().getDouble("SSJE").doubleValue() + PosDM.getLSD().getDouble("ZLJE").doubleValue()));
		jexxLabel.setText(PosDM.getLSD().get("SSJE").toString());
		zlxxLabel.setText(PosDM.getLSD().get("ZLJE").toString());
	}

	/**
	 * Black text for online selling; setSign_out shows the offline text in red.
	 */
	public void setSign_in() {
		networkStatus.setText(sign_in);
		networkStatus.setForeground(Color.black);
	}

	public void setSign_out() {
		networkStatus.setText(sign_out);
		networkStatus.setForeground(Color.red);
	}

	/**
	 * Fills the last-order figures from the given object's SSJE, YSJE, DHXX and JSXX, with change
	 * always shown as "0.00".
	 */
	public void setSDTHXX(JSONObject jo) {
		ssxxLabel.setText(jo.getString("SSJE"));
		jexxLabel.setText(jo.getString("YSJE"));
		zlxxLabel.setText("0.00");
		dhxxLabel.setText(jo.getString("DHXX"));
		jsxxLabel.setText(jo.getString("JSXX"));
	}

	/**
	 * 组合促销商品
	 */
	public void transferredZHSP(JSONObject Tmpzhsp) {
		// Rebuilds the parts of a combination from one of its existing rows without asking the
		// user: the row's code is priced again, its combination is found, and every part is added
		// at a quantity scaled to the row's quantity.
		JSONObject jo = Json.JO();
		JSONObject joparam = Json.JO();
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		joparam.put("SPBM01", Tmpzhsp.getString("SPBM01"));
		IAction spjgAction = Api.getAction("SPJG");
		jo = spjgAction.select(joparam);
		// An unknown code, or a reply with MSGID, makes the method return without adding anything.
		if (jo.isEmpty()) {
			return;
		} else if (jo.containsKey("MSGID")) {
			return;
		}
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		joparam.put("SPXX01", jo.get("SPXX01"));
		joparam.put("GSXX01", PosDM.joUser.get("GSXX01"));
		JSONArray jaZHSP = Json.JA();
		IAction zhspAction = Api.getAction("ZHSP");
		// The combination query receives the price lookup result, not the parameter object filled
		// just above.
		jaZHSP = zhspAction.selectList(jo);
		if (!jaZHSP.isEmpty()) {
			JSONObject jotmp = Json.JO();
			jotmp.put("BM01", Constants.SERVER_SCM_DEPTID);
			jotmp.put("GSXX01", PosDM.joUser.get("GSXX01"));
			jotmp.put("ZHSP01", jaZHSP.getJSONObject(0).getString("ZHSP01"));
			JSONArray ZHSPMX = Json.JA();
			ZHSPMX = zhspAction.selectList(jotmp);
			// The scale factor is the row's quantity over that part's quantity in the combination:
			// row quantity 4 over part quantity 2 gives 2, so a part listed with 1 is added as 2;
			// it stays 1 when no part matches.
			double dSLBL = 1D;
			for (int i = 0; i < ZHSPMX.size(); i++) {
				JSONObject joSPXX = ZHSPMX.getJSONObject(i);
				if (joSPXX.getString("SPXX01").equals(jo.getString("SPXX01"))) {
					dSLBL = Arith.div(Tmpzhsp.getDouble("XSSL"), joSPXX.getDouble("ZHSPI02"));
					break;
				}
			}
			for (Object object : ZHSPMX) {
				JSONObject joZHSP = Json.toJO(object);
				JSONObject param = Json.JO();
				param.put("SPXX01", joZHSP.get("SPXX01"));
				param.put("BM01", Constants.SERVER_SCM_DEPTID);
				JSONObject ZHSP = spjgAction.select(param);
				ZHSP.put("LSDJ", joZHSP.get("ZHSPI07"));
				ZHSP.put("XSSL", Arith.mul(joZHSP.getDouble("ZHSPI02"), dSLBL));
				ZHSP.put("HSBL", 1);
				ZHSP.put("ZHCXDH", joZHSP.get("ZHSP01"));
				ZHSP.put("SFJF", joZHSP.get("SFJF"));
				ZHSP.put("DPZKJE", 0);
				ZHSP.put("DPCXDH", "");
				ZHSP.put("FTJE", joZHSP.containsKey("FTJE") ? joZHSP.getString("FTJE") : 0); // 商品返现
				ZHSP.put("FTBL", joZHSP.containsKey("FTBL") ? joZHSP.getString("FTBL") : 0); // 商品返利
				// Unlike getZHSP, parts are added without first checking that each one has a
				// price.
				addSPXX(ZHSP);
			}
		}
	}
}
