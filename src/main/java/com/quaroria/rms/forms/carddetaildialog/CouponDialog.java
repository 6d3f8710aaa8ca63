/*
 * Runs a modal dialog in which the cashier enters coupon numbers as payment for the current sale.
 * Each number goes through a fixed chain: a duplicate check against the payment entries in
 * PosDM.jaSKDMX, a lookup through the "YHQ" action, and a rule query through the "RULE" action
 * that getRULE builds from the sale lines. After that come a per-face-value count limit, then
 * calcSPFTJE, which spreads the face value over the eligible sale lines, and finally addKHXX,
 * which records the payment and adds to the order totals. All of this writes into the shared PosDM
 * state. Esc (doActionEsc) removes every coupon payment entry, subtracts this session's
 * allocations from the sale lines and closes the dialog.
 */
package com.quaroria.rms.forms.carddetaildialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * 券信息录入对话框
 * 
 * 录入票券号码后校验用券规则，并将券金额分摊到销售明细。
 * 按Esc取消时撤销已录入的券，并还原销售明细的分摊信息。
 */
public class CouponDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;
	private RmsPanel headerPanel;
	@I18nRes("inputLabel")
	private RmsLabel inputLabel;
	private RmsTextField inputText;
	private RmsScrollPane scrollPane;
	@I18nRes("Grid")
	private CashDeskSpxxTableModel model;
	private RmsTable table;
	private RmsScrollPane scrollPaneYQMS;
	@I18nRes("modelYQMS")
	private CashDeskSpxxTableModel modelYQMS;
	private RmsTable tableYQMS;
	private RmsPanel yqmsPanel;
	private RmsPanel footPanel;
	@I18nRes("footLabel")
	private RmsLabel footLabel;
	//系统提示
	/**
	 * "票券号码不允许为空！"
	 */
	@I18nRes("pqhmNotNullHint")
	private String pqhmNotNullHint = "票券号码不允许为空！";
	/**
	 * "您输入的票券号码面值余额为0！"
	 */
	@I18nRes("pqmzZerosHint")
	private String pqmzZerosHint = "您输入的票券号码面值余额为0！";
	/**
	 * "您输入的票券号码不正确！"
	 */
	@I18nRes("pqhmNotExistsHint")
	private String pqhmNotExistsHint = "您输入的票券号码不正确！";
	/**
	 * "您的卡券不允许使用！"
	 */
	@I18nRes("pqhmNotExistsHint")
	private String yhqNotDoing = "您的卡券不允许使用！";
	/**
	 * "此面值卡券使用达到上限！"
	 */
	@I18nRes("pqhmNotExistsNum")
	private String yhqNotDoing_num = "此面值卡券使用达到上限！";
	/**
	 * "是否收款？"
	 */
	@I18nRes("skYesOrNoHint")
	private String skYesOrNoHint = "是否收款？";
	/**
	 * "系统信息"
	 */
	@I18nRes("systemHint")
	private String systemHint = "系统信息";
	@I18nRes("yhqsyHint")
	/**
	 * "您输入的优惠券已存在,不允许重复使用!"
	 */
	private String yhqsyHint = "您输入的优惠券已存在,不允许重复使用!";
	
	@I18nRes("yhqnotruleHint")
	/**
	 * "您输入的优惠券不满足用券规则!"
	 */
	private String yhqnotruleHint = "您输入的优惠券不满足用券规则!";
	@I18nRes("Tip1")
	/**
	 * "收款金额不能大于票值面额!"
	 */
	private String tip1 = "收款金额不能大于票值面额!";
	
	
	
	/**
	 * Payment method code, copied into the SKFS01 field of each coupon payment entry this dialog
	 * creates.
	 */
	private String skfs01;
	
	/**
	 * Per-face-value records of {QMZBH, QMZSL}, where QMZSL is the highest usage count the rules
	 * allowed. The list is local to this dialog instance and starts empty each time the dialog
	 * opens. PosDM.jaYHQSYJL, by contrast, holds the shared per-item allocation records.
	 */
	private JSONArray jaYHQSYJL = Json.JA();

	/**
	 * @param parent
	 *            窗体父级容器
	 * @param skfs01
	 *            支付方式编号
	 */
	public CouponDialog(Frame parent, String skfs01) {
		// Modal, so the constructor's caller blocks until the dialog is hidden by Esc or by the
		// Enter confirmation.
		super(parent, true);
		this.skfs01 = skfs01;

		// 初始化
		initComponents(this);

		// 布局面板
		layoutComponents();

		//明细
		if (!PosDM.jaSKDMX.isEmpty()) {
			Iterator it = PosDM.jaSKDMX.iterator();
			while (it.hasNext()) {
				JSONObject joskdmx = (JSONObject) it.next();
				// Only entries with KLX "1" (coupons) are redisplayed. The three cells follow the
				// main table's columns, and the four cells follow the YQMS table's columns.
				if ("1".equals(joskdmx.getString("KLX"))) {
					JSONArray ja = Json.JA();
					ja.add(joskdmx.get("KH"));
					ja.add(joskdmx.get("KMZ"));
					ja.add(joskdmx.get("SKJE"));
					insertRow(ja.toArray());

					JSONArray rowData = Json.JA();
					rowData.add(joskdmx.get("QZMC"));
					rowData.add(joskdmx.get("CXZT"));
					rowData.add(joskdmx.get("YQMZJE"));
					rowData.add(joskdmx.get("KMZ"));
					insertModelYQMSRow(rowData.toArray());
				}
			}
		}
		// 按键侦听
		setKeyListener();

		// 动作绑定
		setActionMap();
	}
	
	//初始化UI
	private void initComponents(Component parent) {
		// 对话框属性设置
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setSize(600, 500);
		setResizable(false);
		setLocationRelativeTo(parent);

		// 标题面板
		headerPanel = new RmsPanel();

		inputLabel = new RmsLabel("票券号码");
		inputLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		inputText = new RmsTextField(20);
		inputText.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		// 表格面板
		String[] columnNames = {"票券号码", "面值", "收款金额"};
		model = new CashDeskSpxxTableModel(columnNames);

		table = new RmsTable(model);
		table.setRowHeight(24);
		// Must run after the table is built, because it looks up columns 0 to 2 of the table's
		// column model.
		setCellRenderer();

		table.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		scrollPane = new RmsScrollPane(table);

		// 营期面值信息
		String[] columnNamesYQMS = {"券种", "促销主题", "满足金额", "面值"};
		modelYQMS = new CashDeskSpxxTableModel(columnNamesYQMS);

		tableYQMS = new RmsTable(modelYQMS);
		tableYQMS.setRowHeight(24);

		// The four widths add up to 592, which fits inside the fixed 600-pixel width set above, so
		// the YQMS table needs no horizontal scrolling.
		tableYQMS.setColumnWidth(0, 80);
		tableYQMS.setColumnWidth(1, 300);
		tableYQMS.setColumnWidth(2, 112);
		tableYQMS.setColumnWidth(3, 100);

		tableYQMS.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		scrollPaneYQMS = new RmsScrollPane(tableYQMS);
		scrollPaneYQMS.setPreferredSize(new Dimension(600, 200));
		// 营期面值信息面板
		yqmsPanel = new RmsPanel();
		// 底部面板
		footPanel = new RmsPanel();
		footLabel = new RmsLabel("【Enter】确定 【Esc】取消");
		footLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD,
				14));

	}

	//布局
	private void layoutComponents() {
		// 主布局
		setLayout(new BorderLayout());

		// MigLayout with no constraints places the label and the text field side by side in one
		// row.
		LayoutManager layout = new MigLayout();
		headerPanel.setLayout(layout);
		headerPanel.add(inputLabel);
		headerPanel.add(inputText);

		add(headerPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(yqmsPanel, BorderLayout.SOUTH);

		yqmsPanel.setLayout(new BorderLayout());
		yqmsPanel.add(scrollPaneYQMS, BorderLayout.CENTER);
		footPanel.setLayout(new FlowLayout());
		footPanel.add(footLabel, BorderLayout.CENTER);
		yqmsPanel.add(footPanel, BorderLayout.SOUTH);
	}

	private void setCellRenderer() {
		// The header renderer is shared by every column, so one change centers all header titles.
		// Number cells are right-aligned below.
		DefaultTableCellRenderer hr = (DefaultTableCellRenderer) table
				.getTableHeader().getDefaultRenderer();
		hr.setHorizontalAlignment(SwingConstants.CENTER);

		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);

		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		table.getColumnModel().getColumn(1).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(2).setCellRenderer(rendererRight);

	}

	// 热键绑定初始化
	private void setActionMap() {
		// WHEN_IN_FOCUSED_WINDOW makes Esc work whichever component has focus, including the two
		// tables. Because closing the window does nothing, Esc and the Enter confirmation are the
		// ways out.
		InputMap im = getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "Esc");
		am.put("Esc", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}
		});
	}
	/**
	 * 撤券
	 */
	private void doActionEsc() {
		//销售小票明细
		Iterator skdmx = PosDM.jaSKDMX.iterator();
		// Removal goes through the iterator so the list is not changed under a running loop. Every
		// coupon entry goes, including any that were already present when the dialog opened.
		while(skdmx.hasNext()){
			JSONObject jo = (JSONObject) skdmx.next();
			if("1".equals(jo.getString("KLX"))){
				skdmx.remove();
			}
		}
		//使用记录
		PosDM.jaYHQSYJL = Json.JA();
		
		// Skips the same rows that calcSPFTJE skips: deleted rows, gift rows, and 8-digit codes
		// starting with "99". Each remaining line has this session's share subtracted from its
		// cumulative amount. Example: ZKQFTJE 15.00 with XSZKQFTJE 5.00 becomes 10.00.
		for(int i = 0;i<PosDM.getSPMX().size();i++){
			//根据情况（撤券）
			JSONObject joSPMX = PosDM.getSPMX().getJSONObject(i);
			//删除行、赠送行、特殊商品
			if("1".equals(joSPMX.getString("SCBJ")) || "1".equals(joSPMX.getString("MCSPBJ")) || 
					(joSPMX.getString("SPBM01").startsWith("99") && joSPMX.getString("SPBM01").length() == 8))
				continue;
			// Clears the "[Q]" coupon mark that calcSPFTJE sets on matched lines.
			if(joSPMX.containsKey("YQBJ")){
				PosDM.putSPMX(i, "YQBJ", "");
			}
			
			//赠券分摊金额
			PosDM.putSPMX(i,"ZKQFTJE",Arith.round(Arith.sub(joSPMX.containsKey("ZKQFTJE") ? joSPMX.getDouble("ZKQFTJE") : 0,joSPMX.containsKey("XSZKQFTJE") ? joSPMX.getDouble("XSZKQFTJE") : 0),2));
			// The session share is zeroed right after it is subtracted, so running the undo again
			// subtracts nothing further.
			PosDM.putSPMX(i,"XSZKQFTJE",0);
			//现金券分摊金额
			PosDM.putSPMX(i,"XJQFTJE",Arith.round(Arith.sub(joSPMX.containsKey("XJQFTJE") ? joSPMX.getDouble("XJQFTJE") : 0,joSPMX.containsKey("XSXJQFTJE") ? joSPMX.getDouble("XSXJQFTJE") : 0),2));
			PosDM.putSPMX(i,"XSXJQFTJE",0);
			
			
		}
		//券总
		PosDM.putLSD("XSXJQFTZJE",0);
		// The order-level session totals that addKHXX accumulates are reset together with the line
		// amounts.
		PosDM.putLSD("XSZKQFTZJE",0);
		//关闭对话框
		setVisible(false);
		dispose();
	}
	/**
	 * 事件监听
	 */
	private void setKeyListener() {
		inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on a blank field means "finish". With no rows it does nothing, and with
				// rows it asks for confirmation before closing. Enter on any other text is treated
				// as a coupon number.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String input = inputText.getText();
					if (Common.isBlank(input)) {
						if (table.getRowCount() > 0) {
							if (Dialog.showOptionDialog(null, skYesOrNoHint,
									systemHint) == JOptionPane.YES_OPTION) {
								setVisible(false);
								dispose();
							}
						}
					} else {
						insertTableRowWithKHXX(input);
						// On success the field was already cleared. On a rejection the text stays
						// selected, so the next typing replaces it.
						inputText.selectAll();
					}
				}
				super.keyPressed(e);
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Consuming Enter sends focus back to the input and stops the table's own Enter
				// binding from also moving the selection.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					inputText.requestFocus();
					e.consume();
				}
				super.keyPressed(e);
			}
		});
		tableYQMS.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					inputText.requestFocus();
					e.consume();
				}
				super.keyPressed(e);
			}
		});
	}

	/**
	 * Validates one coupon number and, only when every check passes, allocates and records it.
	 * Each failure shows a message and returns early, leaving PosDM untouched except for the count
	 * record kept in jaYHQSYJL.
	 */
	private void insertTableRowWithKHXX(String input) {
		if (Common.isBlank(input)) {
			Dialog.showMessage(pqhmNotNullHint);
			return;
		}
		if (!PosDM.jaSKDMX.isEmpty()) {
			Iterator skdmx = PosDM.jaSKDMX.iterator();
			while (skdmx.hasNext()) {
				JSONObject jo = (JSONObject) skdmx.next();
				// A coupon number already present as a coupon payment entry is rejected, so the
				// same coupon cannot be counted twice in one sale.
				if (input.equals(jo.getString("KH"))
						&& "1".equals(jo.getString("KLX"))) {
					Dialog.showWarning(yhqsyHint);
					return;
				}
			}
		}

		JSONObject param = Json.JO();
		param.put("QBH", input);//券编号
		param.put("QZT", 2);//券状态
		IAction yhqAction = Api.getAction("YHQ");
		JSONObject jo = yhqAction.select(param);
		// A response carrying MSGID, or an empty response, is treated as an unknown or invalid
		// coupon.
		if (jo.containsKey("MSGID") || jo.isEmpty()) {
			Dialog.showMessage(pqhmNotExistsHint);
			return;
		} else {
			if (jo.getDouble("QMZ") == 0) {
				Dialog.showMessage(pqmzZerosHint);
				return;
			}
			// CZLX 1 makes getRULE send this coupon's QBH and QMZBH with every fact, so the rules
			// are judged for this specific coupon.
			jo.put("CZLX", 1);//操作类型

			// 验证券使用规则
			JSONArray jaresult = Json.JA();
			jaresult = getRULE(jo);
			// An empty result also covers a failed rule call, because getRULE logs the exception
			// and returns its empty array.
			if (jaresult.isEmpty()) {
				Dialog.showMessage(yhqnotruleHint);
				return;
			}
			// Keeps the highest "calc" across all results and copies that rule's YQMZJE, CXZT and
			// QZMC onto the coupon. If every calc is 0 or below, QMZSL stays 0 and the limit check
			// below rejects the coupon, because count + 1 > 0.
			double QMZSL = 0;
			double YQMZJE = 0;
			Iterator iterator = jaresult.iterator();
			while(iterator.hasNext()){
				JSONObject joresult = (JSONObject)iterator.next();
				JSONArray ruleresult = joresult.getJSONArray("result");
				Iterator itresult = ruleresult.iterator();
				while(itresult.hasNext()){
					JSONObject jorule= (JSONObject)itresult.next();
					double calc = jorule.getDouble("calc");
					if(calc > QMZSL){
						QMZSL = calc;
						if(jorule.containsKey("YQMZJE"))
							YQMZJE = jorule.getDouble("YQMZJE");
						else
							YQMZJE = 0;
						jo.put("YQMZJE", YQMZJE);
						if(jorule.containsKey("CXZT"))
							jo.put("CXZT",jorule.getString("CXZT"));
						else
							jo.put("CXZT","");
						if(jorule.containsKey("QZMC"))
							jo.put("QZMC",jorule.get("QZMC"));
						else
							jo.put("QZMC","");
					}
				}
			}
			// The record for this face value is updated, or created, before the limit check. A
			// coupon rejected below therefore still leaves its QMZSL here.
			if(!jaYHQSYJL.isEmpty()){
				boolean bexist = false;
				ListIterator YHQSYJLMX = jaYHQSYJL.listIterator();
				while(YHQSYJLMX.hasNext()){
					JSONObject YHQSYJL = (JSONObject)YHQSYJLMX.next();
					if(jo.getString("QMZBH").equals(YHQSYJL.getString("QMZBH"))){
						YHQSYJL.put("QMZSL", QMZSL);
						bexist = true;
					}
				}
				if(!bexist){
					JSONObject yhqsl = Json.JO();
					yhqsl.put("QMZSL", QMZSL);
					yhqsl.put("QMZBH", jo.getString("QMZBH"));
					// ListIterator.add inserts at the cursor, which is the end of the list once
					// the loop has finished.
					YHQSYJLMX.add(yhqsl);
				}
			}else{
				JSONObject yhqsl = Json.JO();
				yhqsl.put("QMZSL", QMZSL);
				yhqsl.put("QMZBH", jo.getString("QMZBH"));
				jaYHQSYJL.add(yhqsl);
			}
			// calcSPFTJE reads the rule results from SPXX.
			jo.put("SPXX", jaresult);
			//判断使用的券张数上限
			int count = 0;
			// Counts the coupon entries already paid with the same face value. Example: with QMZSL
			// 2 and two such entries, 2 + 1 > 2, so a third coupon is refused.
			Iterator itSKJEMX = PosDM.jaSKDMX.iterator();
			while(itSKJEMX.hasNext()){
				JSONObject joSKJEMX = (JSONObject)itSKJEMX.next();
				if(joSKJEMX.getString("KLX").equals("1") && joSKJEMX.getString("QMZBH").equals(jo.getString("QMZBH"))){
					count++;
				}
			}
			Iterator yhqsyjls = jaYHQSYJL.iterator();
			while(yhqsyjls.hasNext()){
				JSONObject yhqsyjl = (JSONObject)yhqsyjls.next();
				if(yhqsyjl.getString("QMZBH").equals(jo.getString("QMZBH"))
						&& count + 1 > yhqsyjl.getIntValue("QMZSL")){
					//此面值卡券使用达到上限！
					Dialog.showMessage(yhqNotDoing_num);
					return;
				}
			}
			// Allocation runs before addKHXX, so the per-item records exist by the time the
			// payment entry is added.
			calcSPFTJE(jo);

			addKHXX(jo);
			inputText.setText("");
		}
	}

	/**
	 * Shows the coupon in both tables and appends its payment entry to PosDM.jaSKDMX. The
	 * collected amount SKJE defaults to the full face value QMZ, which is why QMZ fills both the
	 * "面值" and "收款金额" cells.
	 */
	private void addKHXX(JSONObject jo) {
		JSONArray ja = Json.JA();
		ja.add(jo.get("QBH"));
		ja.add(jo.get("QMZ"));
		ja.add(jo.get("QMZ"));
		
		JSONObject joKH = Json.JO();
		joKH.put("SKFS01",skfs01);
		joKH.put("KH",jo.get("QBH"));
		joKH.put("KLX","1");//卡券类型: 1券
		joKH.put("KMZ",jo.get("QMZ"));
		joKH.put("SKJE",jo.get("QMZ"));
		joKH.put("QMZBH",jo.get("QMZBH"));
		joKH.put("QLX",jo.getString("QLX"));
		joKH.put("YQMZJE",jo.containsKey("YQMZJE") ? jo.getDouble("YQMZJE") :0);
		joKH.put("QZMC",jo.get("QZMC"));
		joKH.put("CXZT",jo.get("CXZT"));
		joKH.put("YQMZJE",jo.get("YQMZJE"));
		
		// insertRow also selects the new last row.
		insertRow(ja.toArray());

		PosDM.jaSKDMX.add(joKH);
		
		JSONArray rowData = Json.JA();
		rowData.add(jo.get("QZMC"));
		rowData.add(jo.get("CXZT"));
		rowData.add(jo.get("YQMZJE"));
		rowData.add(jo.get("QMZ"));
		insertModelYQMSRow(rowData.toArray());
		double dZKFTZJE = 0; //赠券金额
		double dXJFTZJE = 0; //现金券类型商品金额
		
		// QLX "0" counts the amount as a gift coupon and QLX "1" as a cash coupon. Any other
		// value, or a missing QLX, adds 0 to both totals.
		if(jo.containsKey("QLX")){
			if("0".equals(jo.getString("QLX"))){
				dZKFTZJE = joKH.getDouble("SKJE");
			}else if("1".equals(jo.getString("QLX")))
				dXJFTZJE = joKH.getDouble("SKJE");
		}
		// Missing totals start from this coupon's amount. Otherwise they accumulate across coupons
		// until doActionEsc resets them.
		if(PosDM.getLSD().containsKey("XSXJQFTZJE")){
			PosDM.putLSD("XSXJQFTZJE",Arith.add(PosDM.getLSD().getDouble("XSXJQFTZJE"),dXJFTZJE));
		}else{
			PosDM.putLSD("XSXJQFTZJE",dXJFTZJE);
		}
		if(PosDM.getLSD().containsKey("XSZKQFTZJE")){
			PosDM.putLSD("XSZKQFTZJE",Arith.add(PosDM.getLSD().getDouble("XSZKQFTZJE"),dZKFTZJE));
		}else{
			PosDM.putLSD("XSZKQFTZJE",dZKFTZJE);
		}
		
	}

	private void modifyTableRowForSKJE(String input) {
		input = input.substring(1);
		double skje;
		try {
			skje = Double.parseDouble(input);
		} catch (NumberFormatException e) {
			skje = 0;
		}
		if (skje > 0) {
			int i = getActiveRowIndex();
			Iterator it = PosDM.jaSKDMX.iterator();
			while (it.hasNext()) {
				JSONObject jo = (JSONObject) (it.next());
				if (getActiveValue(i, 0).equals(jo.getString("KH"))
						&& "1".equals(jo.getString("KLX"))) {
					if (skje > jo.getDouble("KMZ")) {
						Dialog.showWarning(tip1);
						return;
					}
					jo.put("SKJE", skje);
				}
			}
			model.setValueAt(Common.currency(skje), i, 2);
			inputText.setText("");
		}

	}

	/**
	 * Selecting the appended row keeps the newest coupon highlighted, and getActiveRowIndex
	 * returns it when nothing else is selected.
	 */
	private void insertRow(Object[] rowData) {
		model.addRow(rowData);

		int i = table.getRowCount() - 1;
		table.setRowSelectionInterval(i, i);
	}

	/**
	 * Returns -1 for an empty table. With no selection it falls back to the last row.
	 */
	private int getActiveRowIndex() {
		// 找寻表格的活动行序号
		if (table.getRowCount() == 0)
			return -1;
		int i = table.getSelectedRow();
		if (i == -1)
			i = table.getRowCount() - 1;
		return i;
	}

	private Object getActiveValue(int row, int column) {
		return table.getValueAt(row, column);
	}

	/**
	 * 券金额分摊到销售明细
	 */
	private void calcSPFTJE(JSONObject jo) {
		//商品分摊金额总和
		double zFTJE = 0d;
		//优惠商品总额
		double YQ_XSJE = 0;
		//成功获取使用券中参加活动商品信息
		JSONObject rule = jo.getJSONArray("SPXX").getJSONObject(0);
		// Uses only the first element of the rule response and its "conditions" list, which holds
		// the items that qualified, each with the XSJE it was judged on.
		JSONArray spxxs = rule.getJSONArray("conditions");
		for(int i = 0; i < spxxs.size(); i++){
			JSONObject spxx = spxxs.getJSONObject(i);
			double xsje = spxx.getDouble("XSJE");
			YQ_XSJE += xsje;
		}
		//商品分摊金额
		for(int i = 0; i < spxxs.size(); i++){
			JSONObject spxx = spxxs.getJSONObject(i);
			double xsje = spxx.getDouble("XSJE");
			// Each item's share is XSJE / total × QMZ. Example: QMZ 10 over XSJE 30 and 70 gives
			// 3.00 and 7.00. A zero total divides by 1, so every share is 0 and the whole face
			// value falls to the residue step below.
			double ftbl = Arith.div(xsje, YQ_XSJE == 0 ? 1 : YQ_XSJE);
			double ftje = Arith.mul(ftbl, jo.getDouble("QMZ"));
			JSONObject ftjl = Json.JO();
			ftjl.put("SPXX01", spxx.getString("SPXX01"));
			ftjl.put("SPSX", spxx.get("SPSX"));
			ftjl.put("XSSL", spxx.getString("XSSL"));
			ftjl.put("BM01", spxx.getString("BM01"));
			ftjl.put("WLDW01", spxx.getString("WLDW01"));
			if(spxx.containsKey("HZFS"))
				ftjl.put("HZFS", spxx.get("HZFS"));
			else
				ftjl.put("HZFS", 0);
			ftjl.put("HSBL", spxx.get("HSBL"));
			ftjl.put("XSJE", spxx.getString("XSJE"));
			ftjl.put("QBH", jo.getString("QBH"));
			ftjl.put("GZBH", rule.getString("extRuleId"));
			// The share is rounded to 2 places before it is added into zFTJE, so the sum can
			// differ from QMZ by a few cents.
			ftjl.put("YQJE", Arith.round(ftje, 2));
			ftjl.put("QMZBH", jo.getString("QMZBH"));
			ftjl.put("XH", spxx.getString("XH"));
			zFTJE = Arith.add(zFTJE, ftjl.getDouble("YQJE"));
			PosDM.jaYHQSYJL.add(ftjl);
		}
		//分摊差额补到该券的第一条记录
		if(Arith.sub(jo.getDouble("QMZ"), zFTJE) != 0){
			// The rounding residue goes to this coupon's first record. Example: QMZ 10 over three
			// equal items gives 3.33 × 3 = 9.99, so the first item gets 3.34. Duplicate QBH values
			// were refused earlier, so the first match belongs to this coupon.
			double dCYJE = Arith.sub(jo.getDouble("QMZ"), zFTJE);
			for(int i = 0;i<PosDM.jaYHQSYJL.size();i++){
				JSONObject joYHQSYJL = PosDM.jaYHQSYJL.getJSONObject(i);
				if(joYHQSYJL.getString("QBH").equals(jo.getString("QBH"))){
					joYHQSYJL.put("YQJE", Arith.add(joYHQSYJL.getDouble("YQJE"), dCYJE));
					break;
				}
			}
			
		}
		// Applies each of this coupon's records to the sale line with the same XH and SPXX01,
		// using the same row filter as doActionEsc.
		Iterator itYHQSYJL = PosDM.jaYHQSYJL.iterator();
		while(itYHQSYJL.hasNext()){
			JSONObject joyhqsyjl = (JSONObject) itYHQSYJL.next();
			if(joyhqsyjl.getString("QBH").equals(jo.getString("QBH")))
				//判断是否优惠商品，并将分摊金额加进入
				for(int i = 0;i<PosDM.getSPMX().size();i++){
					JSONObject joSPMX = PosDM.getSPMX().getJSONObject(i);
					//删除行、赠送行、特殊商品
					if("1".equals(joSPMX.getString("SCBJ")) || "1".equals(joSPMX.getString("MCSPBJ")) || 
							(joSPMX.getString("SPBM01").startsWith("99") && joSPMX.getString("SPBM01").length() == 8))
						continue;
					//序号和商品内码都相同才表示是同一个商品
					if(Objects.equals(joyhqsyjl.getInteger("XH"), joSPMX.getInteger("XH")) && 
							joyhqsyjl.getString("SPXX01").equals(joSPMX.getString("SPXX01"))){
						// Marks the line as paid by coupon. doActionEsc clears this mark.
						PosDM.putSPMX(i, "YQBJ", "[Q]");
					    // The amount is added twice: once to the session field (XS...), which
					    // doActionEsc subtracts and zeroes, and once to the cumulative field.
					    // Undoing therefore restores the amounts the line had before this dialog.
					    PosDM.setSPYHBJ(joSPMX);
						//券使用金额
						if(jo.containsKey("QLX")){
							//如果是赠券
							if("0".equals(jo.getString("QLX"))){
								//赠券分摊金额 = 赠券分摊金额 + 商品分摊金额
								PosDM.putSPMX(i,"XSZKQFTJE",Arith.round(Arith.add(joSPMX.containsKey("XSZKQFTJE") ? joSPMX.getDouble("XSZKQFTJE") : 0,joyhqsyjl.getDouble("YQJE") ),2));
								//赠券金额 = 赠券金额 + 商品分摊金额
								PosDM.putSPMX(i,"ZKQFTJE",Arith.round(Arith.add(joSPMX.containsKey("ZKQFTJE") ? joSPMX.getDouble("ZKQFTJE") : 0,Arith.round(joyhqsyjl.getDouble("YQJE"),2)),2));
								//现金券
							}else if("1".equals(jo.getString("QLX"))){
								//现金券分摊金额
								PosDM.putSPMX(i,"XSXJQFTJE",Arith.round(Arith.add(joSPMX.containsKey("XSXJQFTJE") ? joSPMX.getDouble("XSXJQFTJE") : 0,joyhqsyjl.getDouble("YQJE")),2));
								//现金券金额
								PosDM.putSPMX(i,"XJQFTJE",Arith.round(Arith.add(joSPMX.containsKey("XJQFTJE") ? joSPMX.getDouble("XJQFTJE") : 0,Arith.round(joyhqsyjl.getDouble("YQJE"),2)),2));
							}
						}
					}
				}
		}
	}

	/**
	 * Builds one rule fact per eligible sale line and sends them under topic "Z008" with
	 * aggregation on. Returns the rule action's array, or an empty array if the call throws.
	 */
	private JSONArray getRULE(JSONObject jo) {
		//已用券的满足金额合计
		double YQZJE = 0;
		// YQZJE sums the qualifying amount YQMZJE of coupons already entered with QLX "0" or "1".
		// This amount is then taken off each item's XSJE so that it is not used again.
		Iterator itSKDMX = PosDM.jaSKDMX.iterator();
		while(itSKDMX.hasNext()){
			JSONObject joSKDMX = (JSONObject)itSKDMX.next();
			if("1".equals(joSKDMX.getString("KLX"))){
					if("1".equals(joSKDMX.getString("QLX"))){
						YQZJE = Arith.add(YQZJE, joSKDMX.getDouble("YQMZJE"));
					}else if("0".equals(joSKDMX.getString("QLX"))){
						YQZJE = Arith.add(YQZJE, joSKDMX.getDouble("YQMZJE"));
					}
			}
		}
		JSONArray jaresult = Json.JA();
		JSONObject jodpz = Json.JO();
		jodpz.put("topic", "Z008");// 规则主题
		jodpz.put("aggregateRule", "1");// 汇总计算标志

		JSONArray ja = Json.JA();
		// Unlike calcSPFTJE, this also skips lines with a whole-order promotion number (ZHCXDH).
		// Such lines never appear in the rule conditions and so never receive an allocation.
		for(int i = 0;i<PosDM.getSPMX().size();i++){
			JSONObject jospmx = PosDM.getSPMX().getJSONObject(i);
			//删除行、赠送行、特殊商品、参与整单促销的商品
			if("1".equals(jospmx.getString("SCBJ")) || "1".equals(jospmx.getString("MCSPBJ")) || (jospmx.getString("SPBM01").startsWith("99") && jospmx.getString("SPBM01").length()  == 8) ||
					!Common.isBlank(jospmx.getString("ZHCXDH")))
				continue;

			JSONObject data = Json.JO();
			data.put("XH", jospmx.get("XH"));// 商品序号
			data.put("SPXX01", jospmx.get("SPXX01"));// 商品内码
			data.put("XSSL", jospmx.get("XSSL"));// 销售数量
			data.put("XSDJ", jospmx.get("LSDJ"));// 销售单价
			// With earlier coupons, each item's amount shrinks in proportion to the order.
			// Example: XSJE 200, order XSJE 1000 and YQZJE 100 give 200 − 200 × 0.1 = 180.00.
			if(YQZJE == 0)
				data.put("XSJE", jospmx.getDouble("XSJE"));// 商品按享受的现金金额
			else
				data.put("XSJE", Arith.round(Arith.sub(jospmx.getDouble("XSJE"), 
					Arith.mul(jospmx.getDouble("XSJE"), Arith.div(YQZJE, PosDM.getLSD().getDouble("XSJE")))),2));// 商品按享受的现金金额
			data.put("SPFL01", jospmx.get("SPFL01"));// 商品分类编码
			data.put("PPB01", jospmx.get("PPB01"));// 品牌内码
			data.put("WLDW01", jospmx.get("WLDW01"));// 物流单位内码
			data.put("BM01", jospmx.get("BM01"));// 部门编码
			data.put("SPSX", jospmx.get("SPSX"));
			data.put("XSBM01", PosDM.joUser.get("XSBM01"));// 销售店仓内码

			// 券号参数
			if (jo.getInteger("CZLX") == 1) {
				// Only sent when CZLX is 1, meaning a specific coupon is being checked.
				data.put("QBH01", jo.getString("QBH"));
				data.put("QMZ01", jo.getString("QMZBH"));
			}
			// 操作类型
			data.put("YHQEMPTY", jo.get("CZLX"));
			data.put("HSBL", jospmx.getString("HSBL"));//商品含税比例
			data.put("SPXXHSBL", jospmx.get("SPXX01") + "-" + jospmx.get("HSBL"));// 商品内码-含税比例
			data.put("HZFS", jospmx.get("HZFS"));
			// An empty member-card object marks a walk-in customer (SFHY 0). Otherwise SFHY is 1
			// and the card type is sent as well.
			if (PosDM.joHYK.isEmpty())
				data.put("SFHY", 0);// 无会员卡，为零售客户
			else {
				data.put("SFHY", 1);// 有会员卡，为会员客户
				data.put("HYKZL01", PosDM.joHYK.getString("HYKZL01"));// 会员卡种编码
			}
			ja.add(data);
		}

		jodpz.put("facts", ja);
		try {
			IAction ruleAction = Api.getAction("RULE");
			jaresult = ruleAction.selectList(jodpz);
		} catch (Exception e) {
			// The error is logged and not rethrown, so the caller sees an empty result and shows
			// the "rule not met" message.
			RtLogger.error(this, e);
		}
		return jaresult;
	}

	//取可使用优惠券
	private void getKSYYHQ() {
		JSONObject jo = Json.JO();
		jo.put("CZLX", 0);
		JSONArray jaresult = Json.JA();
		jaresult = getRULE(jo);
		if (!jaresult.isEmpty()) {
			JSONArray jaKSYYHQ = Json.JA();
			Iterator iterator = jaresult.iterator();
			while(iterator.hasNext()){
				JSONObject joresult = (JSONObject)iterator.next();
				JSONArray ruleresult = joresult.getJSONArray("result");
				Iterator itresult = ruleresult.iterator();
				while(itresult.hasNext()){
					JSONObject jorule= (JSONObject)itresult.next();
					double calc = jorule.getDouble("calc");
					
					JSONObject joKSYYHQ = Json.JO();
					joKSYYHQ.put("QMZBH", jorule.get("QMZBH"));
					joKSYYHQ.put("QZMC", jorule.get("QZMC"));
					joKSYYHQ.put("QMZ", jorule.get("QMZ"));
					joKSYYHQ.put("KSYSL", calc);
					if(jaKSYYHQ.isEmpty()){
						jaKSYYHQ.add(joKSYYHQ);
					}else{
						boolean bADD = false;
						ListIterator it = jaKSYYHQ.listIterator();
						while(it.hasNext()){
							JSONObject KSYYHQ = (JSONObject)it.next();
							if(KSYYHQ.getString("QMZBH").equals(jorule.getString("QMZBH"))){
								if(calc > KSYYHQ.getDouble("KSYSL")){
									KSYYHQ.put("KSYYHQ", calc);
								}
								bADD = false;
							}else
								bADD = true;
						}
						if(bADD){
							jaKSYYHQ.add(joKSYYHQ);
						}
					}
				}
			}
			if(!jaKSYYHQ.isEmpty()){
				Iterator it = jaKSYYHQ.iterator();
				while(it.hasNext()){
					JSONObject joKSYYHQ = (JSONObject)it.next();
					JSONArray rowData = Json.JA();
					rowData.add(joKSYYHQ.get("QZMC"));
					rowData.add(joKSYYHQ.get("QMZ"));
					rowData.add(joKSYYHQ.get("KSYSL"));
					insertModelYQMSRow(rowData.toArray());
				}
			}
		}
	}

	private void insertModelYQMSRow(Object[] rowData) {
		modelYQMS.addRow(rowData);
	}

	private void setColumnWidth(int index, int width) {
		TableColumn tc = tableYQMS.getColumnModel().getColumn(index);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setMinWidth(width);
		tc.setWidth(width);
	}

}
