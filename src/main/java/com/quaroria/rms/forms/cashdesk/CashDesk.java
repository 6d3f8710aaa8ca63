/*
 * Main cashier window of the point-of-sale client. It lays out a header, an item table and a
 * footer, binds F1–F12, Esc and three Ctrl shortcuts to sale operations, and runs checkout,
 * suspend/recall, return, price change, online switching and upload of stored receipts. All
 * handlers share static state in PosDM: the logged-in user, the item detail array, the receipt
 * object, the member card and the coupon lists, which they read and change in place. Most handlers
 * first check a permission token, a non-empty user and that the payment dialog is not visible.
 * Checkout saves per-item values, runs several rule-engine passes and a member discount,
 * recomputes totals, appends a negative adjustment line and then opens the payment dialog.
 */
package com.quaroria.rms.forms.cashdesk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.action.print.PortDeviceReceiptQuickPrint;
import com.quaroria.rms.authentication.IToken;
import com.quaroria.rms.authentication.Token;
import com.quaroria.rms.components.RmsFrame;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdBakHandler;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.dao.lsd.RmsLsdWgczjlHandler;
import com.quaroria.rms.dao.masterdata.RmsSceneHandler;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.devices.LineDisplay;
import com.quaroria.rms.event.EventBusHolder;
import com.quaroria.rms.event.RmsEvent;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.forms.authorizedialog.AuthorizeDialog;
import com.quaroria.rms.forms.authorizedialog.SalesclerkDialog;
import com.quaroria.rms.forms.carddetaildialog.FFYHQDialog;
import com.quaroria.rms.forms.cashdialog.CashDialog;
import com.quaroria.rms.forms.cashledgerdialog.CashledgerDialog;
import com.quaroria.rms.forms.checkdialog.QueryLocalDataDialog;
import com.quaroria.rms.forms.draftdialog.DraftDialog;
import com.quaroria.rms.forms.goodsdialog.GoodsDialog;
import com.quaroria.rms.forms.logindialog.LoginDialog;
import com.quaroria.rms.forms.otherdialog.OtherDialog;
import com.quaroria.rms.forms.otherdialog.ResetHyczDialog;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.forms.salesquerydialog.SalesQueryDialog;
import com.quaroria.rms.forms.vipdialog.VipDialog;
import com.quaroria.rms.i18n.I18nData;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.promotion.forms.PromotionDialog;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.ThreadPool;
import com.quaroria.rms.utils.Tip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * 主界面
 */
public class CashDesk extends RmsFrame {

	private static final long serialVersionUID = 1L;

	// 头部面板
	@I18nRes("HeaderPanel")
	public static CashDeskHeaderPanel headerPanel;
	// 商品面板
	@I18nRes("CenterPanel")
	private CashDeskCenterPanel centerPanel;
	// 操作面板
	@I18nRes("FooterPanel")
	private CashDeskFooterPanel footerPanel;

	@I18nRes("spbmNotNullHint")
	private String spbmNotNullHint = "请扫描或输入商品码";
	@I18nRes("spxxDeleteHint")
	private String spxxDeleteHint = "是否删除选中的商品信息?";
	@I18nRes("skQuitHint")
	private String skQuitHint = "请先退出收款界面";
	@I18nRes("systemQuitHint")
	private String systemQuitHint = "是否退出系统？";
	@I18nRes("systemNotQuitHint")
	private String systemNotQuitHint = "存在销售商品信息，不允许退出系统？";
	@I18nRes("skfsNotNullHint")
	private String skfsNotNullHint = "该操作员没有收款方式，不能收款操作！";

	// 收款界面
	private CashDialog cashDialog;
	// 会员界面
	private VipDialog vipDialog;
	// 挂起单界面
	@I18nRes("DraftDialog")
	private DraftDialog draftDialog;
	// 销售查询界面
	@I18nRes("SalesQueryDialog")
	private SalesQueryDialog salesqueryDialog;
	// 账目流水界面
	@I18nRes("CashledgerDialog")
	private CashledgerDialog cashledgerDialog;
	// 商品小界面
	@I18nRes("GoodsDialog")
	private GoodsDialog goodsDialog;
	//促销信息界面
	private PromotionDialog promotionDialog;
	// 切换登录界面
	private LoginDialog loginDialog;
	//冻结优惠券界面
	private FFYHQDialog ffyhqDialog;
	//上次输入时间
	private int last_input_time = 0;
	//其他单位售后
	private OtherDialog xsthDialog;
	//授权界面
	private AuthorizeDialog authorizeDialog;
	//营业员
	private SalesclerkDialog salesclerkDialog;
	//重置会员充值状态
	private ResetHyczDialog resetHyczDialog;
	/**
	 * tip0–tip2 are shown by resetONLINE, tip3 by the suspend key when the order total is zero,
	 * and tip4 by getZPXX when no gift rule matches.
	 */
	@I18nRes("Tip0")
	private String tip0 = "网络断开，开始脱机销售";
	@I18nRes("Tip1")
	private String tip1 = "网络或服务器恢复正常，开始联网销售模式";
	@I18nRes("Tip2")
	private String tip2 = "尝试联网失败，继续脱机销售";
	@I18nRes("Tip3")
	private String tip3 = "销售金额为0的商品数据不允许调入！";
	@I18nRes("Tip4")
	private String tip4 = "没有符合条件的促销活动！";

	/**
	 * Publishes this frame as the static PosDM.cashDesk before building anything else, so the rest
	 * of the client can reach it through PosDM.
	 */
	public CashDesk() {

		PosDM.cashDesk = this;
		// Closing the window ends the JVM directly, skipping the Esc path that releases coupons
		// and shuts down the thread pool.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(Constants.SYS_POS_NAME);
		// The 640x480 size and centring are starting values only; the maximized state and
		// superFullScreen replace the bounds right after.
		setSize(640, 480);
		// 最大化
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setLocationRelativeTo(null);

		// 全屏显示
		superFullScreen();

		// 头部面板生成
		headerPanel = new CashDeskHeaderPanel();
		// Panels go into the frame's BorderLayout: the header at the top, the item table filling
		// the centre and the operation bar at the bottom.
		getContentPane().add(headerPanel, BorderLayout.NORTH);

		// 商品面板生成
		centerPanel = new CashDeskCenterPanel();
		// The centre panel gets a back reference to this frame before it is added, so its
		// callbacks can call methods such as setHeaderPanelZJELabel.
		centerPanel.setCashDesk(this);
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		// 操作面板生成
		footerPanel = new CashDeskFooterPanel();
		getContentPane().add(footerPanel, BorderLayout.SOUTH);

		// Tips shown without an explicit owner are anchored to the footer panel from here on.
		Tip.setDefaultOwner(footerPanel);

		// 关联
		headerPanel.attachCenterPanel(centerPanel);
		// The header and centre panels hold references to each other, and the header also holds
		// this frame; these links exist before setActionMap, so no key press can reach an unlinked
		// panel.
		centerPanel.attachHeaderPanel(headerPanel);
		headerPanel.attachCashDesk(this);

		// 设置快捷键
		setActionMap();
	}

	// 快捷键设置
	private void setActionMap() {

		// WHEN_IN_FOCUSED_WINDOW makes each binding fire whichever child holds focus in the
		// window. Each key is mapped to a name in the input map and that same name to an action in
		// the action map, so the two strings must match exactly.
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
		im.put(ks, "F1");
		am.put("F1", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF1();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		im.put(ks, "F2");
		am.put("F2", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF2();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
		im.put(ks, "F3");
		am.put("F3", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF3();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
		im.put(ks, "F4");
		am.put("F4", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF4();
			}
		});
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		im.put(ks, "F5");
		am.put("F5", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF5();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
		im.put(ks, "F6");
		am.put("F6", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF6();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
		im.put(ks, "F7");
		am.put("F7", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF7();
			}
		});
	
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
		im.put(ks, "F8");
		am.put("F8", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF8();
			}
		});
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
		im.put(ks, "F9");
		am.put("F9", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF9();
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);
		im.put(ks, "F10");
		am.put("F10", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF10();
			}
		});	
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
		im.put(ks, "F11");
		am.put("F11", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// F11 differs from the other keys: it first calls Token.requestAuthorization for
				// MAIN_F11, and doActionF11 runs only from the callback, where it checks the token
				// again.
				Token.requestAuthorization(Token.MAIN_F11, new IToken() {
					public void execute() {
						doActionF11();
					}
				});
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);
		im.put(ks, "F12");
		am.put("F12", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionF12();
			}
		});

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "Esc");
		am.put("Esc", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}
		});
		//crtl+F
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);  
		im.put(ks, "Ctrl + F"); 
		am.put("Ctrl + F", new AbstractAction() {  
			public void actionPerformed(ActionEvent e) {
				// Ctrl+F only forces a repaint of the whole frame.
				CashDesk.this.repaint();
			}  
		});
		//crtl+d
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK);  
		im.put(ks, "Ctrl + D"); 
		am.put("Ctrl + D", new AbstractAction() {  
			public void actionPerformed(ActionEvent e) {
				// Ctrl+D goes to resetHYCZ, which acts only online with a loaded member card whose
				// SFHYCZ is non-zero.
				CashDesk.this.resetHYCZ();
			}  
		});
		//crtl+g
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK);  
		im.put(ks, "Ctrl + G"); 
		am.put("Ctrl + G", new AbstractAction() {  
			public void actionPerformed(ActionEvent e) {
				// Ctrl+G toggles between online and offline mode and persists the choice.
				CashDesk.this.resetONLINE();
			}
		});
	}

	// 收款key
	private void doActionF1() {


		// Checkout. Each guard returns quietly except the empty-item and no-payment-method cases,
		// which warn. The later steps run in a fixed order: save per-item values, run the rule
		// passes, run the member discount, recompute totals, fill the receipt, add the adjustment
		// line, open the payment dialog.
		if (!Token.isToken(Token.MAIN_F1))
			return;

		// An empty joUser means nobody is logged in; every handler treats that as "do nothing".
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (PosDM.getSPMX().size() == 0) {
			Dialog.showWarning(spbmNotNullHint);
			return;
		}

		// Payment methods are looked up for the configured department and the current operator; an
		// operator with none cannot take payment at all.
		JSONObject joparam = Json.JO();
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
		joparam.put("CZY01", PosDM.joUser.get("CZY01").toString());
		// 读取操作员的收款方式
		IAction skfsAction = Api.getAction("SKFS");
		JSONArray jaSKFS = skfsAction.selectList(joparam);
		if (jaSKFS.isEmpty()) {
			Dialog.showWarning(skfsNotNullHint);
			return;
		}

		// HYFCZ and HYFCZL are zeroed here because getFCZRULE writes them only when a member rule
		// matches, so values from an earlier checkout attempt would otherwise remain.
		PosDM.putLSD("HYFCZ", 0);
		PosDM.putLSD("HYFCZL", 0);
		// 保存促销计算前的商品数据
		for (int i = 0; i < PosDM.getSPMX().size(); i++) {
			JSONObject jo = PosDM.getSPMX().getJSONObject(i);
			PosDM.putSPMX(i, "CXQSPYHBJ", jo.containsKey("SPYHBJ") ? jo.getString("SPYHBJ") : jo.getString("SPXX04"));
			PosDM.putSPMX(i, "CXQLSDJ", jo.getDouble("LSDJ"));
			PosDM.putSPMX(i, "CXQXSJE", jo.getDouble("XSJE"));
			PosDM.putSPMX(i, "CXQZKJE", jo.getDouble("ZKJE"));
			PosDM.putSPMX(i, "CXQDPZKJE", jo.getDouble("DPZKJE"));
			PosDM.putSPMX(i, "CXQDPCXDH", jo.getString("DPCXDH"));
		}
		// 获取 当前商品优惠信息 - 脱机
		getMYSYCX();
		// 获取整单折扣信息
		getZKXX();
		// 联网模式获取优惠券信息
		if(Constants.SYS_POS_ONLINE) {
			getYHQXX();
		}
		//计算非促销类
		getFCZRULE();
		//计算会员赠送折扣
		calcHYSRZK();
		// 再次计算优惠金额
		Double dXSZE = 0.00;
		Double dZKJE = 0.00;
		for (int j = 0; j < PosDM.getSPMX().size(); j++) {
			JSONObject jo = PosDM.getSPMX().getJSONObject(j);
			PosDM.putSPMX(j, "XSJE", Arith.round(Arith.mul(jo.getDouble("XSSL"), jo.getDouble("LSDJ")),2));
			dXSZE = Arith.round(Arith.add(dXSZE, jo.getDouble("XSJE")),2);
			dZKJE = Arith.round(Arith.add(dZKJE, jo.getDouble("ZKJE")),2);
		}			
	        // 初始化流水单数据
		if (PosDM.joUser.containsKey("YYYDM")) {
			if (Common.isBlank(PosDM.joUser.getString("YYYDM"))) {
				PosDM.putLSD("YYYDM", PosDM.joUser.get("RYXX01"));
			} else {
				PosDM.putLSD("YYYDM", PosDM.joUser.get("YYYDM"));
			}
		} else {
			PosDM.putLSD("YYYDM", PosDM.joUser.get("RYXX01"));
		}
		if (PosDM.joUser.containsKey("YYYMC")) {
			if (Common.isBlank(PosDM.joUser.getString("YYYMC"))) {
				PosDM.putLSD("YYYMC", PosDM.joUser.get("RYXX02"));
			} else {
				PosDM.putLSD("YYYMC", PosDM.joUser.get("YYYMC"));
			}
		} else {
			PosDM.putLSD("YYYMC", PosDM.joUser.get("RYXX02"));
		}
		// The cashier fields always come from the logged-in user, and the member fields on the
		// receipt start empty with zero points.
		PosDM.putLSD("SKYDM", PosDM.joUser.get("RYXX01"));
		PosDM.putLSD("SKYMC", PosDM.joUser.get("RYXX02"));
		PosDM.putLSD("GSXX01", PosDM.joUser.get("GSXX01"));
		PosDM.putLSD("XSBM01", PosDM.joUser.get("XSBM01"));
		PosDM.putLSD("SYJH", PosDM.joUser.getString("POSBH"));
		PosDM.putLSD("HYK01", "");
		PosDM.putLSD("HYMC", "");
		PosDM.putLSD("LXFS", "");
		PosDM.putLSD("HYJF", 0);
		PosDM.putLSD("XSJE", dXSZE);
		PosDM.putLSD("ZKJE", dZKJE);
		// SKQXSJE and the per-row SKQ* keys keep the totals as they were just before payment. They
		// are taken before the adjustment line is added, so the adjustment row gets none of them.
		PosDM.putLSD("SKQXSJE", PosDM.getLSD().getDouble("XSJE"));
		for (int i = 0; i < PosDM.getSPMX().size(); i++) {
			JSONObject jo = PosDM.getSPMX().getJSONObject(i);
			PosDM.putSPMX(i, "SKQLSDJ", jo.getDouble("LSDJ"));
			PosDM.putSPMX(i, "SKQXSJE", jo.getDouble("XSJE"));
			PosDM.putSPMX(i, "SKQZKJE", jo.getDouble("ZKJE"));
		}
		// 计算商品繁客加价金额
		JSONObject joMCSPXX = poorCommodity(dXSZE, PosDM.joUser.getInteger("CS393"));
		// An empty result means the server lookup for the adjustment item failed or returned an
		// error, and checkout stops with a warning.
		if (joMCSPXX.isEmpty()) {
			// 繁客商品信息为空
			Dialog.showWarning(I18nText.TEXT.tip1);
			return;
		} else {
			// 该商品的繁客金额
			if (joMCSPXX.getDouble("MCJE") > 0) {
				PosDM.putLSD("XSJE", Arith.sub(dXSZE, joMCSPXX.getDouble("MCJE")));
				PosDM.getSPMX().add(joMCSPXX);
				// 展示商品信息
				EventBusHolder.POOL.post(new RmsEvent("goodsList"));
			}
		}
		
		// The dialog pattern repeated across this class: create it if none exists, recreate it if
		// the old one is hidden, and reuse it while it is still visible.
		if (cashDialog == null) {
			cashDialog = new CashDialog(this);
		} else {
			if (!cashDialog.isVisible()) {
				cashDialog = null;
				cashDialog = new CashDialog(this);
			}
		}
		// The total label is refreshed before the payment dialog opens, so it shows the amounts
		// computed above.
		centerPanel.setZJELabel();
		cashDialog.attachCashDesk(this);
		cashDialog.setVisible(true);

		repaint();
	}

	// 调取销售单
	private void doActionF2() {

		// Sales query is allowed only while the table is empty; getXH() returns the current row
		// count.
		if (!Token.isToken(Token.MAIN_F2))
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 有商品明细,退出
		if (centerPanel.getXH() > 0) {
			return;
		}
		// 收款状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}

		}

		JSONObject jo = Json.JO();
		jo.put("GSXX01", PosDM.joUser.get("GSXX01"));
		jo.put("XSBM01", PosDM.joUser.get("XSBM01"));
		jo.put("RYXX01", PosDM.joUser.get("RYXX01"));
		jo.put("SYJH", PosDM.joUser.get("POSBH"));

		JSONArray ja = Json.JA();
		// 获取订单数据并初期化
		try {

			IAction action = Api.getAction("SALESQUERY");
			ja = action.selectList(jo);

		} catch (Exception e) {
			ja = Json.JA();
		}
		if (salesqueryDialog == null) {
			salesqueryDialog = new SalesQueryDialog(this, ja);
		} else {
			if (!salesqueryDialog.isVisible()) {
				salesqueryDialog = null;
				salesqueryDialog = new SalesQueryDialog(this, ja);
			}
		}
		salesqueryDialog.setVisible(true);
	}

	// 商品查询key
	private void doActionF3() {

		// Goods lookup is refused while the payment dialog is showing. The dialog is recreated
		// when hidden and always re-linked to this frame.
		if (!Token.isToken(Token.MAIN_F3))
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}

		}

		if (goodsDialog == null) {
			goodsDialog = new GoodsDialog(this);
		} else {
			if (!goodsDialog.isVisible()) {
				goodsDialog = null;
				goodsDialog = new GoodsDialog(this);
			}
		}
		goodsDialog.attachCashDesk(this);
		goodsDialog.setVisible(true);
	}

	// 删除商品key
	private void doActionF4() {

		// Delete is a no-op on an empty table. An answer of 0 from the option dialog confirms the
		// delete; any other answer only repaints.
		if (!Token.isToken(Token.MAIN_F4))
			return;

		if (centerPanel.getXH() == 0) {
			return;
		}
		if (centerPanel == null)
			return;
		int index = Dialog.showOptionDialog(null, spxxDeleteHint, "");
		// 删除操作
		if (index == 0) {
			
			// After the selected row is removed, the header item display and the external line
			// display are reset to 0.00. Line display errors are only logged, so a missing device
			// does not stop the delete.
			centerPanel.deleteRowSelection();
			if (headerPanel != null) {
				headerPanel.setSPXXLabel("", "0.00");
				try {
					// 价格显示
					new LineDisplay().displayDJ("0.00");
				} catch (Throwable e) {
					RtLogger.error(CashDesk.this, e);
				}	
				// Totals and the input focus are refreshed only inside the headerPanel check.
				centerPanel.setZJELabel();
				centerPanel.setZSLLabel();
				headerPanel.setInputTextFocus();
			}
		}
		repaint();
	}
	
	// 营业员
	private void doActionF5() {

		// F5 only checks the token; all other checks are in getYYYXX.
		if (!Token.isToken(Token.MAIN_F5))
			return;
		getYYYXX();
	}

	// 挂单单key
	private void doActionF6() {

		// Suspend. It needs a user and at least one row, and it rejects orders whose amounts sum
		// to zero; for example, an item of 5.00 and its returned copy of -5.00 sum to 0 and show
		// tip3.
		if (!Token.isToken(Token.MAIN_F6))
			return;
		
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (PosDM.getSPMX().size() == 0) {
			Dialog.showWarning(spbmNotNullHint);
			return;
		}
		double xsje=0;
		for(Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject jo = (JSONObject) it.next();
			xsje=Arith.add(xsje, jo.getDouble("XSJE"));
		}
		if(xsje==0) {
			Dialog.showWarning(tip3);
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}

		}
		//打印之前 打印一次小票
		orderPrintDetails();
		hangData();

		// 下一单打印头
		PosDM.printOrderStatus = true;
	}

	// 取单key
	private void doActionF7() {

		// Recall is allowed only with no rows in PosDM and the payment dialog closed. If the
		// backup query fails, list stays null, and an empty result returns without touching the
		// screen.
		if (!Token.isToken(Token.MAIN_F7))
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		if (PosDM.getSPMX().size() > 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}

		}

		// 加载挂起的订单信息
		RmsLsdBakHandler lsdBakHandler = new RmsLsdBakHandler();

		List<Map<String, Object>> list = null;
		try {

			list = lsdBakHandler.selectAllOrderByGQDH();

		} catch (Exception e) {

		}

		JSONArray ja = Json.toJA(list);

		if (ja.isEmpty()) {
			return;
		}

		// 清空页面显示
		if (centerPanel == null)
			return;
		// The table and the PosDM goods are cleared before the draft list opens, so a recalled
		// order never mixes with leftover rows.
		centerPanel.clearRowData();
		PosDM.cleanGoods();
		
		// transferredData runs only if the receipt data holds a GQDH key once setVisible returns,
		// so the draft dialog has to store the chosen id there before it returns.
		draftDialog = new DraftDialog(this, list);
		draftDialog.setVisible(true);

		if (PosDM.getLSD().containsKey("GQDH")) {

			transferredData(PosDM.getLSD().getString("GQDH"));
		}
	}

	// 会员key
	private void doActionF8() {

		// Opens the member dialog and refreshes the member label afterwards. The label update runs
		// right after setVisible returns, whether or not a card was read.
		if (!Token.isToken(Token.MAIN_F8))
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		if (vipDialog == null) {
			vipDialog = new VipDialog(this);
		} else {
			if (!vipDialog.isVisible()) {
				vipDialog = null;
				vipDialog = new VipDialog(this);
			}
		}
		vipDialog.setVisible(true);

		if (centerPanel == null)
			return;
		// 显示会员类型
		centerPanel.setHYKLabel();
	}

	// 退单key
	private void doActionF9() {

		// Return of the whole order. The screen and the receipt object are cleared first. Each row
		// whose SCBJ is "0" is marked "1" and gets a negated deep copy, made through
		// toString/parse, numbered after the existing rows.
		if (!Token.isToken(Token.MAIN_F9))
			return;

		clearCenterPanelRowData();
		setHeaderPanelSPXXLabel("", "0.00");

		// 清空流水单缓存信息
		PosDM.setLSD(Json.JO());
		
		// XH starts from the current row count, so with two returnable rows out of two, the copies
		// get XH 3 and 4 and values such as XSSL -2 and XSJE -18.00.
		int XH = PosDM.getSPMX().size();
		//  将商品信息设置为负数
		JSONArray ja = Json.JA();
		for (int i = 0; i < PosDM.getSPMX().size(); i++) {

			JSONObject jo = PosDM.getSPMX().getJSONObject(i);

			// 处理滞销商品的问题
			if ("0".equals(jo.getString("SCBJ"))) {
				
				// 设置删除标记,并将内容置负
				jo.put("SCBJ", "1");

				// The copy is taken after SCBJ is set to "1", so the negative rows also carry SCBJ
				// "1" and are skipped by later rule passes and member discounts.
				XH++;
				
				JSONObject joSPXX = Json.toJO(jo.toString());
                
                joSPXX.put("XSSL", -1 * joSPXX.getDouble("XSSL"));
                joSPXX.put("XSJE", -1 * joSPXX.getDouble("XSJE"));
                joSPXX.put("ZKJE", -1 * joSPXX.getDouble("ZKJE"));
                joSPXX.put("DPZKJE", -1 * joSPXX.getDouble("DPZKJE"));
                joSPXX.put("XH", XH);

                ja.add(joSPXX);
            }
		}
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));

		// New rows are collected in ja and appended after the loop; appending inside the index
		// loop would grow the size and make the loop visit the copies too.
		for (Iterator<Object> itSPXX = ja.iterator(); itSPXX.hasNext();) {

			JSONObject jo = (JSONObject) itSPXX.next();

			PosDM.addSPMX(jo);
		}
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));

		centerPanel.loadRowData();

		// 初始化用户数据
		PosDM.jaSKD = Json.JA();
		PosDM.jaSKDMX = Json.JA();
		setHeaderPanelZJELabel();
		setCenterPanelHYKLabel();
		clearYHB(PosDM.jaYHQ);
		PosDM.jaYHQ = Json.JA();
		PosDM.jaYHQSYJL = Json.JA();
		orderPrintDetails();
		// 下一单打印头
		PosDM.printOrderStatus = true;
		repaint();
	}

	// 查看本地单据key
	private void doActionF10() {

		// Opens the local document query on every press, without a token check or state guard.
		QueryLocalDataDialog dialog = new QueryLocalDataDialog(this);
		dialog.setVisible(true);
	}


	// 其他区 售后
	private void doActionF11() {

		// Other-unit after-sales runs only on an empty table. Any previous dialog is hidden and
		// dropped, so each press builds a fresh OtherDialog.
		if (!Token.isToken(Token.MAIN_F11))
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 有商品明细,退出
		if (centerPanel.getXH() > 0) {
			return;
		}
		// 新的窗口被激活，销毁旧的对象
		if (xsthDialog != null) {
			if (xsthDialog.isVisible()) {
				xsthDialog.setVisible(false);
			}
			xsthDialog = null;
		}
		xsthDialog = new OtherDialog(this);
		xsthDialog.setVisible(true);

		repaint();
	}

	// 调价key
	private void doActionF12() {

		// Price change needs a user, at least one row and a closed payment dialog. The approval
		// dialog calls back with the new price, which goes to the centre panel through changeCJDJ.
		if (!Token.isToken(Token.MAIN_F12))
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		if (centerPanel.getXH() == 0) {
			return;
		}
		// 收款状态
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}

		AuthorizeDialog.AuthorizeAction authorizeAction = new AuthorizeDialog.AuthorizeAction() {
			public void action(double price) {
				changeCJDJ(price);
			}
		};

		if (authorizeDialog == null) {
			authorizeDialog = new AuthorizeDialog(this, authorizeAction);
		} else {
			if (!authorizeDialog.isVisible()) {
				authorizeDialog = null;
				authorizeDialog = new AuthorizeDialog(this, authorizeAction);
			}
		}
		authorizeDialog.attachCashDesk(this);
		authorizeDialog.setVisible(true);
	}

	// Esc退出系统key
	private void doActionEsc() {

		// Esc quits only when the table is empty; otherwise it explains why it cannot.
		if (centerPanel.getXH() > 0) {
			Dialog.showMessage(systemNotQuitHint);
			return;
		} else {
			int index = Dialog.showOptionDialog(null, systemQuitHint, "");

			if (index == 0) {
				// When online with coupon usage records, those coupons are released on the server.
				// A failure is only logged, because the finally block saves i18n data, shows the
				// local data dialog, stops the background pool and exits in every case.
				try {
					// 判断是否有优惠券数据,有->释放
					if (Constants.SYS_POS_ONLINE && !PosDM.jaYHQSYJL.isEmpty()) {
						JSONObject jo = Json.JO();
						jo.put("FFYHQ", PosDM.jaYHQSYJL);
						IAction clearYhq = Api.getAction("CLEARYHQ");
						clearYhq.update(jo);
						
					}
					
					}catch(Exception e) {
					
					RtLogger.error(this, e);
				} finally {
					I18nData.JSON.saveI18n();
					QueryLocalDataDialog dialog = new QueryLocalDataDialog(this);
					dialog.setVisible(true);
					// 关闭后台线程
					ThreadPool.pool.shutdownNow();
					System.exit(0);
				}
			} else {
				repaint();
			}
		}
	}

	// 挂起当前单据
	private void hangData() {

		// Writes the current order to the local backup table. The header row holds LSDH, company,
		// summed amount and quantity, and member code and name, which are empty strings when no
		// card is loaded.
		RmsLsdBakHandler lsdBakHandler = new RmsLsdBakHandler();
		double zje = 0.00;
		double zsl = 0.00;
		for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject spmx = (JSONObject) it.next();
			zje = Arith.add(zje, spmx.getDouble("XSJE"));
			zsl = Arith.add(zsl, spmx.getDouble("XSSL"));
		}

		JSONObject jo = Json.JO();
		jo.put("LSDH", PosDM.LSDH);
		jo.put("GSXX01", PosDM.joUser.get("GSXX01"));
		jo.put("ZJE", zje);
		jo.put("ZSL", zsl);
		if (PosDM.joHYK.isEmpty()) {
			jo.put("HYK01", "");
			jo.put("HYMC", "");
		} else {
			jo.put("HYK01", PosDM.joHYK.getString("HYK01"));
			jo.put("HYMC", PosDM.joHYK.getString("HYMC"));
		}
		// 商品明细、会员、优惠券一并保存
		JSONObject jodata = Json.JO();
		jodata.put("LSDMX", PosDM.jaSPMX);
		jodata.put("HYKMX", PosDM.joHYK);
		jodata.put("YHQ", PosDM.jaYHQ);
		jo.put("DATA", jodata.toJSONString());
		lsdBakHandler.insertGQDATA(jo);

		// 清空页面及缓存数据
		centerPanel.clearRowData();
		setHeaderPanelSPXXLabel("", "0.00");
		PosDM.cleanGoods();
		PosDM.joHYK = Json.JO();
		PosDM.jaYHQ = Json.JA();
		// 生成新的流水单号
		PosDM.getLSDH();
		showLSDH();
		setHeaderPanelZJELabel();
		setCenterPanelHYKLabel();
	}

	// 调入挂起单据
	private void transferredData(String gqdh) {

		// Reloads one suspended order by GQDH and company. An unknown id returns before any state
		// changes.
		RmsLsdBakHandler lsdBakHandler = new RmsLsdBakHandler();
		List<Map<String, Object>> list = lsdBakHandler.selectByGQDH(gqdh, PosDM.joUser.get("GSXX01").toString());
		JSONArray ja = Json.toJA(list);

		if (ja.isEmpty())
			return;

		// DATA is stored as a string inside the row, so it is parsed a second time to reach LSDMX,
		// HYKMX and YHQ.
		JSONObject jodata = Json.toJO(Json.toJO(ja.getJSONObject(0)).getString("DATA"));
		// 会员信息
		if (jodata.containsKey("HYKMX") && PosDM.joHYK.isEmpty()) {
			PosDM.joHYK = jodata.getJSONObject("HYKMX");
			centerPanel.setHYKLabel();
		}
		// 商品明细
		if (jodata.containsKey("LSDMX")) {
			// Items and coupons replace the current ones outright rather than being merged.
			PosDM.setSPMX(jodata.getJSONArray("LSDMX"));
			centerPanel.loadRowData();
		}
		// 优惠券
		if (jodata.containsKey("YHQ")) {
			PosDM.jaYHQ = jodata.getJSONArray("YHQ");
		}
		// The backup row is deleted after loading, so each suspended order can be recalled only
		// once.
		lsdBakHandler.deleteByGQDH(gqdh, PosDM.joUser.get("GSXX01").toString());

		// 沿用挂起单的流水单号
		PosDM.LSDH = ja.getJSONObject(0).getString("LSDH");
		PosDM.LSDH = Common.isBlank(PosDM.LSDH) ? PosDM.getLSDH() : PosDM.LSDH;
		centerPanel.showLSDH();
		// The receipt header is printed now and printOrderStatus is cleared, since this order
		// already has its header.
		orderPrintHeader();
		PosDM.printOrderStatus = false;
		// In print mode 1 all recalled rows are printed with END false and then flagged DYBJ, so
		// orderPrintDetails skips them later. The flags are set only when printing did not throw.
		if (Constants.SYS_PRINT_MODE == 1) {
			JSONObject detailParam = Json.JO();
			detailParam.put("DetailPrint", true);
			detailParam.put("LIST", PosDM.getSPMX());
			detailParam.put("END", false);
			try {
				new PortDeviceReceiptQuickPrint().select(detailParam);
				for (Object o : PosDM.getSPMX()) {
					JSONObject jo = (JSONObject) o;
					jo.put("DYBJ", true);
				}
			} catch (Exception e) {
				RtLogger.error(e);
			}
		}
	}

	public void loadHYK() {

	}

	// 后台任务(网络任务、版本判断)
	private void doInBackground() {

		// 在头文件中设定在线标志
		try {
			// Probes the server date endpoint. A non-null reply stores its BBH as the server
			// version. UI changes are posted to the event thread with invokeLater.
			JSONObject jo = HttpApi.getScmJO(Constants.DOWN_SYSDATE_URL, null);
			if (jo != null) {
				Constants.SYS_SERVER_VERSION = jo.getString("BBH");
			}
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {

					// Going back online automatically also requires the network_setting property,
					// which defaults to "true". resetONLINE stores "false" there when the operator
					// switches offline by hand, and that blocks this automatic switch.
					if (!Constants.SYS_POS_ONLINE && Boolean.valueOf(Common.getProperty("network_setting", "true"))) {
						Constants.SYS_POS_ONLINE = true;
						Tip.info(headerPanel, "网络或服务器恢复正常，开始联网销售模式");
					}
					setSYS_POS_ONLINE();
				}
			});
		} catch (Exception e) {
			// 网络异常,开启脱机销售
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {

					// A failed probe switches to offline only when PosDM.offline_data_status is
					// set; otherwise the flag stays as it was, and only the sign icon is
					// refreshed.
					if(PosDM.offline_data_status) {
						Constants.SYS_POS_ONLINE = false;
					}
					setSYS_POS_ONLINE();
				}
			});
		}
	}

	public void doInBackgroundForLoop() {


	}

	public void setSYS_POS_ONLINE() {

		// 设置在线标志
		if (Constants.SYS_POS_ONLINE) {
			// Shows the signed-in or signed-out mark in the header according to the global online
			// flag.
			headerPanel.setSign_in();
		} else {
			headerPanel.setSign_out();
		}
	}

	// 绑定登录界面
	public void attachLoginDialog(LoginDialog loginDialog) {

		// Stores the login dialog handed in by the caller, so this frame keeps a reference to it.
		this.loginDialog = loginDialog;
	}

	// 清空商品面板数据
	public void clearCenterPanelRowData() {

		// The null checks in these helpers let callers use them before the panels exist without
		// failing.
		if (centerPanel == null)
			return;
		centerPanel.clearRowData();
	}

	// 商品面板会员赋值
	public void setCenterPanelHYKLabel() {
		if (centerPanel == null)
			return;
		centerPanel.setHYKLabel();
	}

	// 商品面板促销赋值
	public void setCenterPanelSDXX() {

		// Delegates to the header panel's setSDXX, not to the centre panel.
		headerPanel.setSDXX();
	}

	// 当前操作商品显示面板赋值
	public void setHeaderPanelShowPanelData() {
		
		if (centerPanel == null)
			return;
		// Refreshes the centre panel's current-item display and writes the operator id RYXX01 into
		// the header.
		centerPanel.setShowPanelData();
		headerPanel.setCZYLabel(PosDM.joUser.getString("RYXX01"));
	}

	// 焦点切换
	public void tableFocus() {

		// Moves keyboard focus to the item table; inputFocus below returns it to the header's
		// input box.
		centerPanel.tableFocus();
	}

	// 焦点切换
	public void inputFocus() {

		headerPanel.setInputTextFocus();
	}

	// 商品面板应收金额赋值
	public void setHeaderPanelZJELabel() {

		if (centerPanel == null)
			return;
		// Refreshes both the total amount and the total quantity labels.
		centerPanel.setZJELabel();
		centerPanel.setZSLLabel();

	}

	// 当前商品显示
	public void setHeaderPanelSPXXLabel(String spmc, String spdj) {

		if (headerPanel == null)
			return;
		// Puts an item name and price text into the header; callers pass "" and "0.00" to blank
		// it.
		headerPanel.setSPXXLabel(spmc, spdj);
	}

	// 刷新表格中的折扣金额与销售金额
	public void resetTableData() {

		// Pushes each row's ZKJE and XSJE into the table at row index XH - 1, so XH must number
		// the rows from 1 without gaps; XH 3 updates table row 2.
		for (Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject jo = (JSONObject) it.next();

			centerPanel.setActiveRowZKJE(jo.getInteger("XH") - 1, jo.getDouble("ZKJE"));
			centerPanel.setActiveRowSPJE(jo.getInteger("XH") - 1, jo.getDouble("XSJE"));
		}
		centerPanel.setZJELabel();
	}

	// 插入商品信息
	public void insertSPXX(JSONObject jo) {

		// Only the SPBM01 code is passed on; the header panel builds the row itself from that
		// code.
		if (headerPanel == null)
			return;

		if (jo.isEmpty())
			return;

		headerPanel.insertTableRowWithSPXX(jo.getString("SPBM01"));
	}

	// 输入框获取焦点
	public void setHeaderPanelInputTextFocus() {

		if (headerPanel == null)
			return;
		headerPanel.setInputTextFocus();
	}

	// 插入随机赠品(商品编码,数量)
	private void insertTableRowWithZPXX(String input, double xssl, String cxdh) {

		// Adds a zero-priced gift row. The code in input is looked up in the local price table,
		// and an unknown code adds nothing.
		if (centerPanel == null)
			return;

		if (Common.isBlank(input))
			return;

		JSONObject param = Json.JO();
		param.put("SPBM01", input);

		RmsSpjgHandler handler = new RmsSpjgHandler();
		Map<String, Object> map = handler.selectByKey(param);
		JSONObject jo = Json.toJO(map);

		if (jo.isEmpty())
			return;

		// Positional values for centerPanel.insertRow: row number, SPXX02, SPXX04, quantity, three
		// zero amounts and the promotion id.
		JSONArray ja = Json.JA();
		ja.add(centerPanel.getXH() + 1);
		ja.add(jo.get("SPXX02"));
		ja.add(jo.get("SPXX04"));
		ja.add(xssl);
		ja.add(0.00);
		ja.add(0.00);
		ja.add(0.00);
		ja.add(cxdh);

		JSONObject rowSPMX = Json.JO();
		// The gift row is numbered after the table's last row.
		rowSPMX.put("XH", centerPanel.getXH() + 1);
		rowSPMX.put("SPXX01", jo.get("SPXX01"));
		rowSPMX.put("SPXX02", jo.get("SPXX02"));
		rowSPMX.put("SPXX04", jo.get("SPXX04"));
		rowSPMX.put("BM01", jo.get("CG_BM01"));
		rowSPMX.put("BM02", jo.get("CGBMMC"));
		rowSPMX.put("WLDW01", jo.get("WLDW01"));
		rowSPMX.put("WLDW02", jo.get("WLDW02"));
		rowSPMX.put("CK01", jo.get("CK01"));
		rowSPMX.put("CK02", jo.get("CK02"));
		// Price and amount are zero, and ZPBJ 1 marks the row as a gift. The row is appended to
		// PosDM before the table row is inserted, and both use the XH taken before the insert.
		rowSPMX.put("LSDJ", 0.00);
		rowSPMX.put("LSXJ", 0.00);
		rowSPMX.put("XSSL", xssl);
		rowSPMX.put("XSJE", 0.00);
		rowSPMX.put("SPSX", jo.get("SPSX"));
		rowSPMX.put("SPSXMC", jo.get("SPSXMC"));
		rowSPMX.put("SPFL01", jo.get("SPFL01"));
		rowSPMX.put("PPB01", jo.get("PPB01"));
		rowSPMX.put("ZKJE", 0);
		rowSPMX.put("CXDH", cxdh);
		rowSPMX.put("ZPBJ", 1);

		PosDM.getSPMX().add(rowSPMX);
		// 展示商品信息
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));

		// 展示在界面上
		centerPanel.insertRow(ja.toArray());
	}

	// 赠品信息获取
	private void getZPXX() {

		// Gift promotion lookup. It reads the local "ZP" scenes and calls the rule engine for each
		// scene, then offers the results in the promotion dialog.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (centerPanel.getXH() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}

		}
		
		// 获取场景 - 赠品
		RmsSceneHandler sceneHandler = new RmsSceneHandler();
		List<Map<String, Object>> list = sceneHandler.selectAllOrderByscene("ZP");
		JSONArray jarules = Json.toJA(list);

		if (jarules.isEmpty())
			return;

		JSONArray jaresult = Json.JA();
		
		for (Iterator<Object> itrules = jarules.iterator(); itrules.hasNext();) {

			JSONObject jorules = Json.toJO(itrules.next());
			
			// When SFMZ is 1, each row without a CXDH is sent as its own fact. When SFMZ is 0, one
			// fact carries the summed XSJE and XSSL of those rows, each rounded to two places.
			if (jorules.getInteger("SFMZ") == 1) {
				JSONObject jodpz = Json.JO();
				jodpz.put("topic", jorules.get("RULE_ID"));
				JSONArray ja = Json.JA();
				for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
					
					JSONObject jospmx = (JSONObject) it.next();
					
					if(Common.isBlank(jospmx.getString("CXDH"))) {
					
						JSONObject data = Json.JO();
						data.put("XH", jospmx.get("XH"));
						data.put("SPXX01", jospmx.get("SPXX01"));
						data.put("XSSL", jospmx.get("XSSL"));
						data.put("LSDJ", jospmx.get("LSDJ"));
						data.put("XSJE", jospmx.get("XSJE"));
						data.put("SPFL01", jospmx.get("SPFL01"));
						data.put("PPB01", jospmx.get("PPB01"));
						data.put("WLDW01", jospmx.get("WLDW01"));
						data.put("BM01", jospmx.get("BM01"));
						data.put("XSBM01", PosDM.joUser.get("XSBM01"));
						ja.add(data);
					}
				}
				jodpz.put("facts", ja);
				try {

					IAction action = Api.getAction("RULE");
					jaresult = action.selectList(jodpz);

				} catch (Exception e) {

					// A rule failure on the per-row path is rethrown as RtException, while on the
					// summed path it is only logged.
					throw new RtException(e);
				}
			} else if (jorules.getInteger("SFMZ") == 0) {

				JSONObject jomz = Json.JO();
				jomz.put("topic", jorules.get("RULE_ID"));
				JSONArray ja = Json.JA();
				double dXSJE=0;
				double dXSSL = 0;
				// 获取销售数量与销售金额
				for (Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
					
					JSONObject jospmx = (JSONObject) it.next();
					
					if(Common.isBlank(jospmx.getString("CXDH"))) {
					
						dXSJE = Arith.round(Arith.add(dXSJE, jospmx.getDouble("XSJE")), 2);
						dXSSL = Arith.round(Arith.add(dXSSL, jospmx.getDouble("XSSL")), 2);
					}
				}
				JSONObject data = Json.JO();
				data.put("XSBM01", PosDM.joUser.get("XSBM01"));
				data.put("XSJE", dXSJE);
				data.put("XSSL", dXSSL);
				ja.add(data);
				jomz.put("facts", ja);
				try {
					IAction ruleaction = Api.getAction("RULE");
					jaresult = ruleaction.selectList(jomz);
					

				} catch (Exception e) {
					RtLogger.error(CashDesk.this, e);
				}
			}
		}
		// An empty final result shows tip4; otherwise the promotion dialog is built or reused with
		// the results.
		if (jaresult.isEmpty()) {
			Dialog.showWarning(tip4);
			return;
		}
		if (promotionDialog == null) {
			promotionDialog = new PromotionDialog(this, jaresult);
		} else {
			if (!promotionDialog.isVisible()) {
				promotionDialog = null;
				promotionDialog = new PromotionDialog(this, jaresult);
			}
		}
		promotionDialog.attachCashDesk(this);
		promotionDialog.setVisible(true);
	}
	
	// 随机赠品设置
		public void setCashDeskCenterPanelZPXX(JSONArray ja) {
		//设置活动行号
			centerPanel.setActiveRowZPXX(ja);
			// Marks the matching rows in the table, then for each rule result parses its "result"
			// string and inserts one gift row per entry, using SPXX02 as the code, "calc" as the
			// quantity and extRuleId as the promotion id.
			for (Iterator<Object> itresult = ja.iterator(); itresult.hasNext();) {
				JSONObject jo = (JSONObject) itresult.next();
				JSONArray jaresult = Json.toJA(jo.getString("result"));
				for (Iterator<Object> it = jaresult.iterator(); it.hasNext();) {
					JSONObject jozpxx = (JSONObject) it.next();
					insertTableRowWithZPXX(jozpxx.getString("SPXX02"), jozpxx.getDouble("calc"),jo.getString("extRuleId"));
				}
			}
		}
	
	// 获取整单折扣信息
	private void getZKXX() {

		// Whole-order discount through rule topic Z004 with aggregateRule "1". Only the single
		// best rule is passed to the centre panel.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (centerPanel.getXH() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}
		
		JSONArray jaresult = ruleExecute("Z004","1");
		
		if(jaresult.isEmpty()) {
			return;
		}
		
		// Picks the winner by the largest "calc" across all results. With results A=5, B=8 and
		// C=3, B wins with ZKJE 8. On a tie the earlier result stays, because the comparison is
		// strict.
		String extRuleId = "";
		double dzkje = 0.00;
		// 计算中标金额
		for (Iterator<Object> itresult = jaresult.iterator(); itresult.hasNext();) {
			JSONObject jo = (JSONObject) itresult.next();
			JSONArray jazkxx = Json.toJA(jo.getString("result"));
			for (Iterator<Object> itzkxx = jazkxx.iterator(); itzkxx.hasNext();) {

				JSONObject jozkxx = (JSONObject) itzkxx.next();
				// topic and SFJF are copied from each result's last entry, and SFJF defaults to 1.
				// ZKJE holds the running maximum, which for the winner equals its own best value.
				jo.put("topic", jozkxx.getString("TOPIC"));
				if (jozkxx.containsKey("SFJF")) {
					jo.put("SFJF", jozkxx.get("SFJF"));
				} else {
					jo.put("SFJF", 1);
				}
				// 最大金额
				if (jozkxx.getDouble("calc") > dzkje) {
					dzkje = jozkxx.getDouble("calc");
					extRuleId = jo.getString("extRuleId");
				}
			}
			jo.put("ZKJE",dzkje);
		}
		
		// 移除非中标信息
		for (Iterator<Object> itzkresult = jaresult.iterator(); itzkresult.hasNext();) {
			
			JSONObject jo = (JSONObject) itzkresult.next();
			
			// If no calc is above zero, extRuleId stays "" and every result is removed, so the
			// panel receives an empty array.
			if (!extRuleId.equals(jo.getString("extRuleId"))) {
				itzkresult.remove();
			}
		}
		
		centerPanel.setActiveRowZKXX(jaresult);
	}
	
	// 脱机及跟换商品时
	private void getMYSYCX() {	
		
		// Per-group promotion using topic Z003. Rows marked SCBJ "1", rows with a ZHCXDH or
		// DPCXDH, and rows with a blank SPXX18 are left out. The rest are grouped by their SPXX18
		// value.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (centerPanel.getXH() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}
		JSONArray jaresult = Json.JA();
		JSONObject joruledata = Json.JO();
		for (Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject jospmx = (JSONObject) it.next();
			//剔除滞销商品、赠品、还款商品
			if ("1".equals(jospmx.getString("SCBJ")) || !Common.isBlank(jospmx.getString("ZHCXDH"))||!Common.isBlank(jospmx.getString("DPCXDH"))) {
				continue;
			}
			String spxx18=jospmx.containsKey("SPXX18")?jospmx.getString("SPXX18"):"";
			if(Common.isBlank(spxx18)) {
				continue;
			}
			
			JSONObject jospdata = Json.JO();
			jospdata.put("XH", jospmx.get("XH"));
			jospdata.put("SPXX01", jospmx.get("SPXX01"));
			jospdata.put("XSSL", jospmx.get("XSSL"));
			jospdata.put("XSDJ", jospmx.get("LSDJ"));
			jospdata.put("XSJE", jospmx.get("XSJE"));
			jospdata.put("SPFL01", jospmx.get("SPFL01"));
			jospdata.put("PPB01", jospmx.get("PPB01"));
			jospdata.put("WLDW01", jospmx.get("WLDW01"));
			jospdata.put("BM01", jospmx.get("BM01"));
			jospdata.put("SPSX", jospmx.get("SPSX"));
			jospdata.put("XSBM01", PosDM.joUser.get("XSBM01"));
			jospdata.put("HSBL", jospmx.get("HSBL"));
			// A second row in a group adds its quantity and amount, keeps the higher unit price
			// and appends its fact. For example, rows of 2 × 10.00 and 1 × 12.00 become XSSL 3,
			// XSJE 32.00, XSDJ 12.00 and two SPMX entries.
			if(joruledata.containsKey(spxx18)) {

				JSONObject data=joruledata.getJSONObject(spxx18);
				//商品的销售单价(最高) - 根据SPXX18分类合并
				if(jospmx.getDouble("LSDJ")>data.getDouble("XSDJ")) {
					data.put("XSDJ", jospmx.getDouble("LSDJ"));
				}
				data.put("XSSL", Arith.add(data.getDouble("XSSL"),jospmx.getDouble("XSSL")));
				data.put("XSJE", Arith.add(data.getDouble("XSJE"), jospmx.getDouble("XSJE")));
				JSONArray jaSPMX=data.getJSONArray("SPMX");
				jaSPMX.add(jospdata);
				data.put("SPMX", jaSPMX);
				joruledata.put(spxx18, Json.toJson(data));				
				continue;
			}
			JSONObject data = Json.JO();
			data.put("XSSL", jospmx.get("XSSL"));
			data.put("XSDJ", jospmx.getDouble("LSDJ"));
			data.put("XSJE", jospmx.get("XSJE"));
			data.put("XSBM01", PosDM.joUser.get("XSBM01"));
			data.put("SPXX18", jospmx.get("SPXX18"));
			JSONArray jaSPMX=Json.JA();
			jaSPMX.add(jospdata);
			data.put("SPMX", jaSPMX);
			joruledata.put(spxx18, Json.toJson(data));
		}
	    //Z003
		for(String key:joruledata.keySet()) {
			
			jaresult = Json.JA();
			JSONArray ja = Json.JA();
			JSONObject jorule = Json.JO();
			jorule.put("topic", "Z003");
			JSONObject data=joruledata.getJSONObject(key);
			if (PosDM.joHYK.isEmpty()) {
				data.put("SFHY", 0);
			} else {
				data.put("SFHY", 1);
				data.put("HYKZL01", PosDM.joHYK.getString("HYKZL01"));
			}
			ja.add(data);
			jorule.put("facts", ja);
			try {
				IAction ruleaction = Api.getAction("RULE");				
				jaresult = ruleaction.selectList(jorule);

			} catch (Exception e) {
				jaresult=Json.JA();
			}
			
			if(jaresult.isEmpty()) {
				continue;
			}
			String extRuleId = "";
			double dzkje = 0.00;
			// 计算中标金额
			for (Iterator<Object> itresult = jaresult.iterator(); itresult.hasNext();) {
				JSONObject jo = (JSONObject) itresult.next();
				JSONArray jazkxx = Json.toJA(jo.getString("result"));
				for (Iterator<Object> itcxxx = jazkxx.iterator(); itcxxx.hasNext();) {
					JSONObject jocxxx = (JSONObject) itcxxx.next();
					jo.put("topic", jocxxx.getString("TOPIC"));
					if (jocxxx.containsKey("SFJF")) {
						jo.put("SFJF", jocxxx.get("SFJF"));
					}else {
						jo.put("SFJF", 1);
					}
					// 最大金额
					if (jocxxx.getDouble("calc") > dzkje) {
						dzkje = jocxxx.getDouble("calc");
						extRuleId = jo.getString("extRuleId");
					}
				}
				jo.put("ZKJE", dzkje);
			}
			// 移除非中标信息
			for (Iterator<Object> itcxresult = jaresult.iterator(); itcxresult.hasNext();) {
				JSONObject jo = (JSONObject) itcxresult.next();
				if (!extRuleId.equals(jo.getString("extRuleId"))) {
					itcxresult.remove();
				}
			}
			centerPanel.setActiveRowMYSYCX(jaresult);
		}
	}
	
	//非促销类、会员充值优惠券
	private void getFCZRULE() {
		// Member rule using topic Z014. It runs only with a card loaded. It keeps the result with
		// the largest calc and writes the amounts into the receipt.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (centerPanel.getXH() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}
		if(PosDM.joHYK.isEmpty()) {
			return;
		}
		JSONArray jaresult = ruleExecute("Z014","1");
		
		if(jaresult.isEmpty()) {
			return;
		}
		String extRuleId = "";
		double dHYFCZ = 0.00;
		double dHYFCZL=0.00;
		// 计算中标金额
		for (Iterator<Object> itresult = jaresult.iterator(); itresult.hasNext();) {
			JSONObject joresult = (JSONObject) itresult.next();
			JSONArray jazkxx = Json.toJA(joresult.getString("result"));
			for (Iterator<Object> itzkxx = jazkxx.iterator(); itzkxx.hasNext();) {

				JSONObject jozkxx = (JSONObject) itzkxx.next();
				double calc = jozkxx.getDouble("calc");
				// 最大金额
				if (calc > dHYFCZ) {
					dHYFCZ = calc;
					extRuleId = joresult.getString("extRuleId");
					// HYFCZL is taken from the entry that set the maximum, and only when that
					// entry has a non-blank value; otherwise it stays 0.
					if(jozkxx.containsKey("HYFCZL")) {
						if(!Common.isBlank(jozkxx.getString("HYFCZL"))) {
							dHYFCZL=jozkxx.getDouble("HYFCZL");
						}	
					}
				}
			}
			joresult.put("HYFCZJE",dHYFCZ);
		}
		// 移除非中标信息
		for (Iterator<Object> itfczresult = jaresult.iterator(); itfczresult.hasNext();) {
			
			JSONObject jo = (JSONObject) itfczresult.next();
			
			if (!extRuleId.equals(jo.getString("extRuleId"))) {
				itfczresult.remove();
			}
		}
		centerPanel.setActiveRowFCZJEFT(jaresult);
		// Both receipt values are rounded to two places. They remain at the 0 set by doActionF1
		// whenever this method returns early.
		PosDM.putLSD("HYFCZ",Arith.round(dHYFCZ,2));
		PosDM.putLSD("HYFCZL",Arith.round(dHYFCZL,2));
	}
	
	//优惠券
	private void getYHQXX() {
		
		// Coupon issue through topic Z006, called from checkout only when online. Each matching
		// result tags rows and then asks the server for the coupons to issue.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 没有商品明细,退出
		if (centerPanel.getXH() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}
		
		JSONArray jaresult = ruleExecute("Z006","1");
		
		if(jaresult.isEmpty()) {
			return;
		}
		
		for (Iterator<Object> itresult = jaresult.iterator(); itresult.hasNext();) {

			JSONObject joresult = (JSONObject) itresult.next();
			//优惠券处理
			JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
			// Each row listed by XH in a result's conditions gets that result's extRuleId in
			// ZDFQCXDH, but only if the field is still blank, so the first result to claim a row
			// keeps it.
			for (Iterator<Object> itconditions = jaconditions.iterator(); itconditions.hasNext();) {
				JSONObject joconditions = (JSONObject) itconditions.next();
				for (Iterator<Object> itspmx = PosDM.getSPMX().iterator(); itspmx.hasNext();) {
					JSONObject jo = (JSONObject) itspmx.next();
					if (Objects.equals(joconditions.getInteger("XH"), jo.getInteger("XH")) && Common.isBlank(jo.getString("ZDFQCXDH"))) {
						jo.put("ZDFQCXDH", joresult.getString("extRuleId"));
					}
				}
			}
			
			JSONArray jaresults = Json.toJA(joresult.getString("result"));
			for (Iterator<Object> itresults = jaresults.iterator(); itresults.hasNext();) {
				JSONObject joresults = (JSONObject) itresults.next();
				// For each entry, the server is asked for "calc" coupons of the QMZBH group. An
				// empty reply, or one whose first element has MSGID "E", is skipped. The coupons
				// returned are tagged with SYMS, BJ "ZDFQ" and SFDY 1, then added to PosDM.jaYHQ.
				JSONObject jo = Json.JO();
				jo.put("QMZ01", joresults.getString("QMZBH"));
				jo.put("ROWNUM", joresults.getString("calc"));
				IAction ffyhqaction = Api.getAction("FFYHQ");
				JSONArray jaFFYHQ = ffyhqaction.selectList(jo);
				if (jaFFYHQ.isEmpty()) {
					continue;
				}
					// 处理冻结错误
				if ("E".equals(jaFFYHQ.getJSONObject(0).getString("MSGID"))) {
					continue;
				}
				for (Iterator<Object> itFFYHQ = jaFFYHQ.iterator(); itFFYHQ.hasNext();) {
					JSONObject joFFYHQ = (JSONObject) itFFYHQ.next();
					joFFYHQ.put("SYMS", joresults.getString("SYMS"));
					joFFYHQ.put("BJ", "ZDFQ");
					joFFYHQ.put("SFDY", 1);
				}
				PosDM.jaYHQ.addAll(jaFFYHQ);
			}
		}
	}
	
	//营业员
	private void getYYYXX() {
		
		// Opens the salesclerk dialog after the same user and payment-dialog checks as the other
		// keys; its choice fills YYYDM/YYYMC, which checkout reads.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}
		if (salesclerkDialog == null) {
			salesclerkDialog = new SalesclerkDialog(this);
		} else {
			if (!salesclerkDialog.isVisible()) {
				salesclerkDialog = null;
				salesclerkDialog = new SalesclerkDialog(this);
			}
		}
		salesclerkDialog.attachCashDesk(this);
		salesclerkDialog.setVisible(true);
	}
	
	
	// 营业员信息显示 
	public void setYYYXX() {
		
		// Refreshes the salesclerk label in the centre panel.
		if (centerPanel == null)
			return;
		centerPanel.setYYYXXLabel();
	}
	
	public void setSDTHXX(JSONObject jo) {
		// Hands the object straight to the header panel.
		headerPanel.setSDTHXX(jo);
	}

	// 修改成交单价
	public void changeCJDJ(Double price) {
		// Callback target of the F12 approval dialog; the price change itself is done by the
		// centre panel.
		centerPanel.changeCJDJ(price);
	}

	// 账目流水
	public void ledger() {

		// Cash ledger, allowed only on an empty table with the payment dialog closed.
		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 有商品明细,退出
		if (centerPanel.getXH() > 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}

		JSONObject jo = Json.JO();
		jo.put("GSXX01", PosDM.joUser.get("GSXX01").toString());
		jo.put("XSBM01", PosDM.joUser.get("XSBM01").toString());
		jo.put("RYXX01", PosDM.joUser.get("RYXX01").toString());
		jo.put("CZY01", PosDM.joUser.get("CZY01").toString());
		jo.put("SYJH", PosDM.joUser.getString("POSBH"));

		JSONArray ja = Json.JA();
		try {
			Action action = (Action) Api.getAction("LEDGER");
			ja = action.selectList(jo);
		} catch (Exception e) {
			// 连接失败时读取本地数据
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("connect")) {
				RmsLsdHandler lsdHandler = new RmsLsdHandler();
				List<Map<String, Object>> list = lsdHandler.selectCashLedger(jo.get("GSXX01").toString(),
						jo.get("XSBM01").toString(), jo.get("RYXX01").toString(), jo.getString("CZY01"));
				ja = Json.toJA(list);
			}
		}
		if (ja.isEmpty()) {
			return;
		}
		if (cashledgerDialog == null) {
			cashledgerDialog = new CashledgerDialog(this, ja);
		} else {
			if (!cashledgerDialog.isVisible()) {
				cashledgerDialog = null;
				cashledgerDialog = new CashledgerDialog(this, ja);
			}
		}
		cashledgerDialog.setVisible(true);
	}

	// 显示流水单号
	public void showLSDH() {
		centerPanel.showLSDH();
	}


	public void superFullScreen() {
		// setUndecorated works only before the frame becomes displayable, so this must run from
		// the constructor. The bounds are the screen minus its insets; a 1920x1080 screen with a
		// 40-pixel bottom inset gives 0,0,1920,1040.
		setUndecorated(true);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = new Rectangle(screenSize);
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= insets.left + insets.right;
        bounds.height -= insets.top + insets.bottom;
        setBounds(bounds);
	}

	/**
	 * 计算流水价格,不合理的单价分摊
	 * @param xsje 销售总额
	 * @param ws 位数
	 */
	public JSONObject poorCommodity(double xsje, int ws) {
		
		// Works on the decimal text of xsje. With ws 0 the whole fractional part becomes MCJE;
		// with ws 1 only the digits after the first fractional digit do. Any other ws gives 0. An
		// empty object is returned only when the item lookup fails.
		JSONObject result = Json.JO();
		
		// 计算金额差值
		String mcje = "0";
		String jexs = "";
		// 25.37 splits into "25" and "37". ws 0 gives "0.37"; ws 1 gives "0.0" + "7" = 0.07. A
		// whole amount such as 25.0 has fraction "0" and gives MCJE 0, and a one-digit fraction
		// with ws 1 gives "0.0", which is 0.
		String[] sxsje = String.valueOf(xsje).split("\\.");
		if(sxsje.length>1){
			jexs = sxsje[1];
			if(Double.valueOf(jexs)>0) {
				if (ws == 0) {
					mcje = "0." + jexs;
				} else if (ws == 1) {
					mcje = "0.0"+jexs.substring(1, jexs.length());
				}
				// 需要查询繁客商品
				if (Double.valueOf(mcje) > 0) {
					JSONObject jo = Json.JO();
					jo.put("BM01", Constants.SERVER_SCM_DEPTID);
					// The adjustment item is looked up for the configured department only when
					// MCJE is above zero. A reply with MSGID "E" makes the whole result empty.
					IAction action = Api.getAction("MCSPXX");
					JSONObject joMCSPXX = action.select(jo);
					if (!joMCSPXX.isEmpty()) {
						if(joMCSPXX.containsKey("MSGID") && "E".equals(joMCSPXX.getString("MSGID"))) {
							return Json.JO();
						}
						// MCJE is stored as a string, and callers read it back with getDouble. The
						// row has LSDJ MCJE, quantity -1 and amount -MCJE. MCSPBJ "1" lets
						// setCenterPanelSPMCXX skip it. XH is the row count plus one.
						result.put("MCJE", mcje);
						result.put("XH", PosDM.getSPMX().size() + 1);
						result.put("SPXX01", joMCSPXX.get("SPXX01"));
						result.put("SPXX02", joMCSPXX.get("SPXX02"));
						result.put("SPXX04", joMCSPXX.get("SPXX04"));
						result.put("SPBM01", joMCSPXX.get("SPBM01"));
						result.put("BM01", joMCSPXX.get("CG_BM01"));
						result.put("BM02", joMCSPXX.get("CGBMMC"));
						result.put("WLDW01", joMCSPXX.get("WLDW01"));
						result.put("WLDW02", joMCSPXX.get("WLDW02"));
						result.put("CK01", joMCSPXX.get("CK01"));
						result.put("CK02", joMCSPXX.get("CK02"));
						result.put("LSDJ", Double.valueOf(mcje));
						result.put("LSXJ",0);
						result.put("YDJ",Double.valueOf(mcje));
						result.put("XSSL", -1);
						result.put("XSJE", -1 * Double.valueOf(mcje));
						result.put("SPSX", joMCSPXX.get("SPSX"));
						result.put("SPSXMC", joMCSPXX.get("SPSXMC"));
						result.put("SPFL01", joMCSPXX.get("SPFL01"));
						result.put("PPB01", joMCSPXX.get("PPB01"));
						result.put("ZKJE", 0);
						result.put("CXDH", "");
						result.put("ZPBJ", 0);
						result.put("VIPJG", 0);
						result.put("HZFS", joMCSPXX.get("HZFS"));
						result.put("MCSPBJ", "1");
						result.put("HYFCZCXDH", "");
						result.put("HYFCZJE",0);
						result.put("SCBJ", "0");
						result.put("DPZKJE", 0);
						result.put("DPCXDH", "");
						result.put("XJQFTJE", 0);
						result.put("ZKQFTJE", 0);
						result.put("ZDZKJE", 0);
						result.put("ZDCXDH", "");
						result.put("ZHCXDH", "");
						result.put("FTJE", 0);
						result.put("FTBL", 0);
						result.put("LSFTJE", 0);
					}
				} else {
					// 金额差为0
					result.put("MCJE",0);
				}
			}else {
				result.put("MCJE", 0);
			}
		}else {
			result.put("MCJE", 0);
		}
		return result;
	}

	public void loadHYXX() {
		// Asks the centre panel to reload the member details; resetHYCZ calls this after its
		// dialog closes.
		centerPanel.loadHYXX();
	}
	
	//规则执行
	private JSONArray ruleExecute(String topic,String aggregateRule) {
		// Shared rule call for topics Z004, Z006 and Z014. Rows with SCBJ "1" or a non-blank
		// ZHCXDH are left out. Each fact carries the member flag, and the card type when a card is
		// loaded.
		JSONArray jaresult=Json.JA();
		JSONObject jorule = Json.JO();
		jorule.put("topic", topic);
		jorule.put("aggregateRule", aggregateRule);
		JSONArray ja = Json.JA();
		for (Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			
			JSONObject jospmx = (JSONObject) it.next();
			
			if ("1".equals(jospmx.getString("SCBJ"))) {
				continue;
			}
			
			//计算商品价格时，赠品不参与
			if(!Common.isBlank(jospmx.getString("ZHCXDH"))) {
				continue;
			}
			
			JSONObject data = Json.JO();
			data.put("XH", jospmx.get("XH"));
			data.put("SPXX01", jospmx.get("SPXX01"));
			data.put("XSSL", jospmx.get("XSSL"));
			data.put("XSDJ", jospmx.get("LSDJ"));
			data.put("XSJE", jospmx.get("XSJE"));
			data.put("SPFL01", jospmx.get("SPFL01"));
			data.put("PPB01", jospmx.get("PPB01"));
			data.put("WLDW01", jospmx.get("WLDW01"));
			data.put("BM01", jospmx.get("BM01"));
			data.put("SPSX", jospmx.get("SPSX"));//商品属性
			data.put("XSBM01", PosDM.joUser.get("XSBM01"));
			data.put("HSBL", jospmx.get("HSBL"));//含税比例
			// SPXXHSBL joins the item id and HSBL with a dash; item 1001 with HSBL 13 gives
			// "1001-13".
			data.put("SPXXHSBL", jospmx.get("SPXX01") + "-" + jospmx.get("HSBL"));//商品信息及其含税比例
			if (PosDM.joHYK.isEmpty()) {
				data.put("SFHY", 0);
			} else {
				data.put("SFHY", 1);
				data.put("HYKZL01", PosDM.joHYK.getString("HYKZL01"));
			}
			
			ja.add(data);
		}
		jorule.put("facts", ja);
		try {

			IAction ruleaction = Api.getAction("RULE");
			jaresult = ruleaction.selectList(jorule);

		} catch (Exception e) {
			// Failures are logged and an empty array is returned, so every caller treats a failed
			// call as "no rule matched".
			RtLogger.error(CashDesk.this, e);
		}
		return jaresult;
	}
	
	//清空优惠券表
	private void clearYHB(JSONArray ja) {

		// Sends the given coupon list to CLEARYHQ, but only when online; offline it does nothing.
		JSONObject jo = Json.JO();
		jo.put("FFYHQ", ja);
		if (Constants.SYS_POS_ONLINE) {
			IAction clearYhq = Api.getAction("CLEARYHQ");
			clearYhq.update(jo);
		}
	}
	
	// 获取商品摘要
	public void setCenterPanelSPMCXX() {

		if (centerPanel == null)
			return;
		// Writes each row's SPYHBJ text into table row XH - 1 and leaves out the adjustment row
		// marked MCSPBJ "1".
		String mcspbj="";
		for(Iterator<Object> it = PosDM.getSPMX().iterator();it.hasNext();) {
			
			JSONObject jo=(JSONObject)it.next();
			
			mcspbj = jo.containsKey("MCSPBJ") ? jo.getString("MCSPBJ") : "";
			
			if ("1".equals(mcspbj)) {
				continue;
			}
			centerPanel.setActiveRowSPMCXX(jo.getInteger("XH") - 1, jo.getString("SPYHBJ"));
		}
	}

	public void setpayment() {
		// Public entry into the checkout path; the MAIN_F1 token check inside doActionF1 still
		// applies.
		doActionF1();
	}

	public void generateRMS_LSD_WGCZJL() {
		// Uploads every local receipt in the WGCZJL tables in one request, headers under LSD and
		// details under LSDMX. The upload flags are set only when the reply's MSGID is "S"; any
		// other outcome leaves them unchanged, so the next call sends them again.
		RmsLsdWgczjlHandler lsdwgczjlHandler = new RmsLsdWgczjlHandler();
		List<Map<String, Object>> listLSD = lsdwgczjlHandler.selectLSDWGCZJLOrderByLSDH();
		JSONArray ja = Json.toJA(listLSD);
		if (ja.isEmpty()) {
			// 没有可以上传的数据
			return;
		}
		// 查询流水单未过充值记录并上传至服务器
		JSONObject lsdwgczjl = Json.JO();
		lsdwgczjl.put("LSD", ja);
		List<Map<String, Object>> listLSDMX = lsdwgczjlHandler.selectLSDMXWGCZJLByLSDHandGSXX();
		lsdwgczjl.put("LSDMX", listLSDMX);

		// 将流水单与流水单明细数据转至服务器,即正式系统
		JSONObject result = HttpApi.getScmJO("jl.tjgl.rms.lsdwgczjl.sc", lsdwgczjl);
		if (result == null || result.size() <= 0) {
			// 没有返回信息,上传失败
			return;
		} else if ("S".equals(result.getString("MSGID"))) {
			// 成功标记
			lsdwgczjlHandler.updateLSDWGCZJLSCBJ();
		} else {
			return;
		}

	}
	
	public int generateRMS_LSD() {
		// Uploads stored receipts one at a time and returns how many the server accepted with
		// MSGID "S". Each accepted receipt is flagged as uploaded.
		int success =0;
		int fail =0;
		try {
				RmsLsdHandler lsdHandler = new RmsLsdHandler();
				// 查询流水单数据
				List<Map<String, Object>> listLSD = lsdHandler.selectLSDOrderByLSDH();
				JSONArray ja = Json.toJA(listLSD);
				if (ja.isEmpty()) {
					// 没有可以上传的数据
					
				}else {
					// 查询流水单并上传至服务器
					for(Iterator<Map<String, Object>> it = listLSD.iterator();it.hasNext();) {
						
						// 实体流水单
						Map<String, Object> lsdMap = it.next(); 
						JSONObject lsdJson = Json.toJO(Json.toJson(lsdMap));
						
						// ZDS is the total number of receipts selected in this run and YSCDS is
						// always 1. The child lists are fetched by company and receipt number
						// before sending.
						lsdJson.put("ZDS", ja.size());
						lsdJson.put("YSCDS", 1);
						List<Map<String, Object>> listLSDMX = lsdHandler.selectLSDMXByLSDHandGSXX(lsdMap.get("GSXX01").toString(),lsdMap.get("LSDH").toString());
						lsdJson.put("LSDMX", listLSDMX);
						List<Map<String, Object>> listLSDSK = lsdHandler.selectLSDSKByLSDHandGSXX(lsdMap.get("GSXX01").toString(),lsdMap.get("LSDH").toString());
						lsdJson.put("LSDSK", listLSDSK);
						List<Map<String, Object>>listLSDSKJEMX = lsdHandler.selectLSDSKJEMXByLSDHandGSXX(lsdMap.get("GSXX01").toString(),lsdMap.get("LSDH").toString());
						lsdJson.put("LSDSKJEMX", listLSDSKJEMX);
						List<Map<String, Object>>listLSDYHQ = lsdHandler.selectLSDYHQByLSDHandGSXX(lsdMap.get("GSXX01").toString(),lsdMap.get("LSDH").toString());
						lsdJson.put("LSDYHQ", listLSDYHQ);
						
						List<Map<String, Object>> listLSDXSYQ = lsdHandler.selectLSDXSYQJLByLSDHandGSXX(lsdMap.get("GSXX01").toString(),lsdMap.get("LSDH").toString());
						lsdJson.put("LSDXSYQ", listLSDXSYQ);
						// A failure on one receipt is swallowed and the loop goes on with the
						// next. An empty reply does not count as success, so that receipt stays
						// unflagged.
						try {
							JSONObject result = HttpApi.getScmJO("jl.tjgl.rms.lsd.sc", lsdJson);
							if (result == null || result.size() <= 0) {
								// 没有返回信息,上传失败
								continue;
							} else if ("S".equals(result.getString("MSGID"))) {
								// 成功标记
								success++;
								lsdHandler.updateLSDSCBJByLSDH(lsdMap.get("GSXX01").toString(),lsdMap.get("LSDH").toString());
							} else {
								fail++;
								continue;
							}
						}catch(Exception e) {
							
						}
						
					}
			}
		}catch(Exception e) {
			
		}
		// The WGCZJL upload runs after the receipt loop, even when the receipt part failed or
		// found nothing.
		try {
			// 查询流水单未计算充值记录并上传至服务器
			generateRMS_LSD_WGCZJL();
		}catch(Exception e) {
			
		}
		
		return success;
	}

	// 打印小票头
	public void orderPrintHeader() {

		// In print mode 1, sends the receipt header with department name, operator, register
		// number and LSDH to the receipt printer; errors are only logged.
		if (Constants.SYS_PRINT_MODE == 1) {
			JSONObject printParam = Json.JO();
			printParam.put("HeaderPrint", true);
			printParam.put("XSBMMC", PosDM.joUser.getString("XSBMMC"));
			printParam.put("RYXX01", PosDM.joUser.getString("RYXX01"));
			printParam.put("SYJH", PosDM.joUser.getString("SYJH"));
			printParam.put("LSDH", PosDM.LSDH);
			try {
				new PortDeviceReceiptQuickPrint().select(printParam);
			} catch (Exception e) {
				RtLogger.error(e);
			}
		}
	}

	// 打印未打印过的商品明细
	public void orderPrintDetails() {

		// Prints only rows whose DYBJ is not true, since getBooleanValue reads a missing flag as
		// false. END true marks the end of the receipt. If printing throws, the rows stay
		// unflagged and are printed on the next call.
		if (Constants.SYS_PRINT_MODE == 1) {
			JSONObject detailParam = Json.JO();
			JSONArray spxxmx = Json.JA();
			detailParam.put("DetailPrint", true);
			for (Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
				JSONObject jo = (JSONObject) it.next();
				if (!jo.getBooleanValue("DYBJ")) {
					spxxmx.add(jo);
				}
			}
			detailParam.put("LIST", spxxmx);
			detailParam.put("END", true);
			try {
				new PortDeviceReceiptQuickPrint().select(detailParam);
				// 设置打印标记
				for (Object spxx : spxxmx) {
					JSONObject jo = (JSONObject) spxx;
					jo.put("DYBJ", true);
				}
			} catch (Exception e) {
				RtLogger.error(e);
			}
		}
	}

	// 打印单条商品明细
	public void orderPrintDetail(JSONObject jo) {

		// Prints a single row with END false and flags it DYBJ, so the closing orderPrintDetails
		// does not print it again.
		if (Constants.SYS_PRINT_MODE == 1) {
			try {
				JSONObject detailParam = Json.JO();
				JSONArray spxxmx = Json.JA();
				spxxmx.add(jo);
				detailParam.put("DetailPrint", true);
				detailParam.put("LIST", spxxmx);
				detailParam.put("END", false);
				new PortDeviceReceiptQuickPrint().select(detailParam);
				jo.put("DYBJ", true);
			} catch (Throwable e) {
				RtLogger.error(CashDesk.this, e);
			}
		}
	}

	// 打印附加小票(指定收款方式)
	public void orderPrintExtra(JSONObject jo) {

		// Picks from LIST2 the payment entries whose SKFS06 is one of four fixed codes and prints
		// an extra slip with them. Nothing is printed when none match. RYXX02 falls back to the
		// logged-in user's name.
		try {
			JSONObject extraParam = Json.JO();
			JSONArray jaSKD = Json.JA();
			for (Object o : jo.getJSONArray("LIST2")) {
				JSONObject skfs = (JSONObject) o;
				if ("2".equals(skfs.getString("SKFS06")) || "38".equals(skfs.getString("SKFS06"))
						|| "39".equals(skfs.getString("SKFS06")) || "11".equals(skfs.getString("SKFS06"))) {
					jaSKD.add(skfs);
				}
			}
			if (jaSKD.size() > 0) {
				extraParam.put("LSDH", jo.getString("LSDH"));
				extraParam.put("SYJH", jo.getString("SYJH"));
				extraParam.put("TIME", jo.getString("TIME"));
				extraParam.put("XSBM01", jo.getString("XSBM01"));
				extraParam.put("XSBMMC", jo.getString("XSBMMC"));
				extraParam.put("RYXX01", jo.getString("RYXX01"));
				extraParam.put("RYXX02",
						jo.containsKey("RYXX02") ? jo.getString("RYXX02") : PosDM.joUser.getString("RYXX02"));
				extraParam.put("LIST2", jaSKD);
				extraParam.put("LIST3", jo.getJSONArray("LIST3"));
				extraParam.put("ExtraPrint", true);
				extraParam.put("ExtraDelay", 1);
				new PortDeviceReceiptQuickPrint().select(extraParam);
			}
		} catch (Throwable e) {
			RtLogger.error(CashDesk.this, e);
		}
	}

	// 重置会员充值状态
	private void resetHYCZ() {

		// Opens the member top-up reset dialog. It requires online mode, a user, a closed payment
		// dialog and a loaded card whose SFHYCZ is non-zero. A fresh dialog is built on each call,
		// and member details are reloaded afterwards.
		if (!Constants.SYS_POS_ONLINE)
			return;

		if (PosDM.joUser.size() == 0) {
			return;
		}
		// 收款界面为激活状态,退出
		if (cashDialog != null) {
			if (cashDialog.isVisible()) {
				Dialog.showMessage(skQuitHint);
				return;
			}
		}
		if (PosDM.joHYK.isEmpty()) {
			return;
		}
		double sfhycz = PosDM.joHYK.containsKey("SFHYCZ") ? PosDM.joHYK.getDouble("SFHYCZ") : 0.00;
		if (sfhycz == 0) {
			return;
		}
		resetHyczDialog = null;
		resetHyczDialog = new ResetHyczDialog(this);
		resetHyczDialog.setVisible(true);
		loadHYXX();
	}

	// 切换联网/脱机模式
	public void resetONLINE() {

		// Going offline always succeeds. Going online first probes the server date endpoint and
		// stays offline if the probe throws. The result is saved as network_setting, which
		// doInBackground reads, and the sign icon is refreshed on the event thread.
		if (Constants.SYS_POS_ONLINE) {
			Constants.SYS_POS_ONLINE = false;
			Tip.error(tip0);
		} else {
			try {
				HttpApi.getScmJO(Constants.DOWN_SYSDATE_URL, null);
				Tip.info(tip1);
				Constants.SYS_POS_ONLINE = true;
			} catch (Exception e) {
				Constants.SYS_POS_ONLINE = false;
				Tip.error(tip2);
			}
		}
		Common.setProperty("network_setting", String.valueOf(Constants.SYS_POS_ONLINE));
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				setSYS_POS_ONLINE();
			}
		});
	}

	//会员金额参与折扣
	private void calcHYSRZK() {
		
		// Member day discount. It applies only when SRZK01 and YR are non-blank and ZKL and ZKXSR
		// are non-zero. The first two characters of YR must equal the current month
		// (Calendar.MONTH counts from 0, hence the +1), and ZKXSR must equal today's day of the
		// month.
		String SRZK01 = PosDM.joHYK.getString("SRZK01");
		double ZKL = PosDM.joHYK.getDoubleValue("ZKL");
		int ZKXSR = PosDM.joHYK.getIntValue("ZKXSR");
		String YR = PosDM.joHYK.getString("YR");
		if(Common.isBlank(SRZK01)) {
			return;
		}
		
		if(ZKL==0.00) {
			return;
		}
		
		if(ZKXSR==0) {
			return;
		}
		
		if(Common.isBlank(YR)) {
			return;
		}
		
		// 有效月份
		int month = Integer.parseInt(YR.substring(0, 2));
		// 当前月份    
		if(month!=Calendar.getInstance().get(Calendar.MONTH)+1) {
			return;
		}
		
		if(ZKXSR!=Calendar.getInstance().get(Calendar.DATE)) {
			return;
		}
		JSONObject jo;
		double zxsje = 0.00;
		// The total counts only rows whose SCBJ is not 1. After the discount ratio the total is
		// rounded: 100.00 × 0.9 gives 90.00, so cy, the amount to spread, is 10.00.
		for(Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			
			jo = Json.toJO(it.next());
			if(jo.getIntValue("SCBJ")==1) {
				continue;
			}
			
			zxsje = Arith.add(zxsje, jo.getDouble("XSJE"));
		}
		//应收折扣后金额
		double new_zxsje = Arith.round(Arith.mul(zxsje, ZKL), 2);
		//原销售金额折让
		double cy = Arith.sub(zxsje, new_zxsje);
		
		JSONArray spmx=PosDM.getSPMX();
		double xsje=0.00;
		double xssl=0.00;
		double zkje=0.00;
		double ftbl=0.00;
		double zkdj=0.00;
		double lsdj=0.00;
		double new_xsje=0.00;
		double new_zkje=0.00;
		double new_lsdj=0.00;
		
		for(int i=0;i<spmx.size();i++) {
			
			jo=spmx.getJSONObject(i);
			
			if(jo.getIntValue("SCBJ")==1) {
				continue;
			}
			
			xsje=jo.getDouble("XSJE");
			xssl=jo.getDouble("XSSL");
			zkje=jo.getDouble("ZKJE");
			lsdj=jo.getDouble("LSDJ");
			
			// 分摊比例
			ftbl = Arith.div(xsje, zxsje);
			
			new_zkje = Arith.mul(ftbl, cy);
			
			// The unit cut is rounded to two places before the new amount is rounded, and the row
			// discount is then taken as old amount minus new amount, so any rounding difference
			// stays in that row.
			zkdj = Arith.round(Arith.div(new_zkje, xssl),2); 
			
			new_lsdj = Arith.sub(lsdj, zkdj);
			
			new_xsje = Arith.round(Arith.mul(xssl, new_lsdj),2);
			
			new_zkje = Arith.sub(xsje, new_xsje);
			
			PosDM.putSPMX(i, "LSDJ", new_lsdj);
			PosDM.putSPMX(i, "XSJE", new_xsje);
			// ZKJE adds this step's discount to the row's earlier discount, while SRZKJE holds
			// only this step's part.
			PosDM.putSPMX(i, "ZKJE", Arith.add(zkje, new_zkje));
			PosDM.putSPMX(i, "SRZKJE", new_zkje);
		}
		// The closing loop recomputes the post-discount total into the local zxsje by the same
		// SCBJ filter.
		zxsje = 0.00;
		for (Iterator<?> it = PosDM.getSPMX().iterator(); it.hasNext();) {

			jo = Json.toJO(it.next());
			if (jo.getIntValue("SCBJ") == 1) {
				continue;
			}

			zxsje = Arith.add(zxsje, jo.getDouble("XSJE"));
		}
	}
}
