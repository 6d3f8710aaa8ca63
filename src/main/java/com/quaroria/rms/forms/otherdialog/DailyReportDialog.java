/*
 * Shows the offline daily sales summary as caption and value rows in a modal dialog, and prints
 * the same figures on the POS device when the dialog opens. The constructor builds the labels and
 * lays them out in pairs. It then binds ESC and runs initData, which fetches the report, converts
 * each figure to a double and keeps the object in the data field. The windowOpened listener later
 * passes that same object to printDailyReport, so the slip and the screen show one fetch.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.other.OfflineDailyReport;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.Pos;
import com.quaroria.rms.devices.interfaces.IPos;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class DailyReportDialog extends RmsDialog{

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all eighteen labels, so the whole grid uses one bold face and size.
	 */
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontSize = Constants.GUI_FONT_SIZE03;
	/**
	 * Filled once by initData and read by printDailyReport; by then each of the nine known figures
	 * has been converted to a double.
	 */
	private  JSONObject data;
	private java.awt.Frame parent;
	/**
	 * Each annotated label is the caption for the unannotated value label declared right after it;
	 * initData sets text only on the value labels.
	 */
	@I18nRes("SUM_CLASS_LABEL")	private RmsLabel sum_class_label;
			private RmsLabel sum_class;
	@I18nRes("SUM_ORDER_LABEL")	private RmsLabel sum_order_label;
			private RmsLabel sum_order;
	@I18nRes("ORDER_AVERAGE_PRICE_LABEL")	private RmsLabel order_average_price_label;
			private RmsLabel order_average_price;
	@I18nRes("SUM_RETURN_NUM_LABEL")	private RmsLabel sum_return_num_label;
			private RmsLabel sum_return_num;
	@I18nRes("SUM_RETURN_AMT_LABEL")	private RmsLabel sum_return_amt_label;
			private RmsLabel sum_return_amt;
	@I18nRes("SUM_AMT_LABEL")	private RmsLabel sum_amt_label;
			private RmsLabel sum_amt;
	@I18nRes("PAY_SALES_CASH_LABEL")	private RmsLabel pay_sales_cash_label;
			private RmsLabel pay_sales_cash;
	@I18nRes("PAY_SALES_POS_LABEL")	private RmsLabel pay_sales_pos_label;
			private RmsLabel pay_sales_pos;
	@I18nRes("SUM_007301_NUM_LABEL")	private RmsLabel sum_007301_num_label;
			private RmsLabel sum_007301_num;

	
	/**
	 * Step order matters: initData fills this.data, and the windowOpened handler prints from it,
	 * so the report is fetched before the dialog can be shown.
	 */
	public DailyReportDialog(Frame owner) {
		super(owner, true);
		this.parent = owner;
		initComponents();
		layoutComponents();
		setActionMap();
		initData();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// A print failure is logged and swallowed, so the dialog still opens and shows the
				// figures on screen.
				try {
					printDailyReport();								
				} catch (Exception e1) {
					Log.error(e1);
				}
				super.windowOpened(e);
			}
		});

	}

	private void initComponents() {
		
		this.pay_sales_cash_label = new RmsLabel("现金收款金额");
		this.pay_sales_cash_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.pay_sales_pos_label = new RmsLabel("总刷卡金额");
		this.pay_sales_pos_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_amt_label = new RmsLabel("总销售金额");
		this.sum_amt_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_class_label = new RmsLabel("SKU动销数量");
		this.sum_class_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_order_label = new RmsLabel("客单量");
		this.sum_order_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.order_average_price_label = new RmsLabel("客单价");
		this.order_average_price_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_007301_num_label = new RmsLabel("贴膜销量");
		this.sum_007301_num_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_return_num_label = new RmsLabel("退货数量");
		this.sum_return_num_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_return_amt_label = new RmsLabel("退货金额");
		this.sum_return_amt_label.setFont(new Font(fontName,Font.BOLD,fontSize));
		
		this.pay_sales_cash = new RmsLabel();
		this.pay_sales_cash.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.pay_sales_pos = new RmsLabel();
		this.pay_sales_pos.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_amt = new RmsLabel();
		this.sum_amt.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_class = new RmsLabel();
		this.sum_class.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_order = new RmsLabel();
		this.sum_order.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.order_average_price = new RmsLabel();
		this.order_average_price.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_007301_num = new RmsLabel();
		this.sum_007301_num.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_return_num = new RmsLabel();
		this.sum_return_num.setFont(new Font(fontName,Font.BOLD,fontSize));
		this.sum_return_amt = new RmsLabel();
		this.sum_return_amt.setFont(new Font(fontName,Font.BOLD,fontSize));
		
		

	}

	private void layoutComponents() {
		setTitle(I18nText.TEXT.dailyReport);
		setSize(new Dimension(500, 300));
		setResizable(false);
		setLocationRelativeTo(parent);
		
		// The title-bar close does nothing, which leaves the ESC action in setActionMap as the way
		// this dialog is hidden and disposed.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		RmsPanel panel = new RmsPanel();
		// With wrap 2, every two successive adds form one row: the caption goes in the growing
		// left column and the value is right aligned. New figures must therefore be added as a
		// caption then value pair, in that order.
		panel.setLayout(new MigLayout("wrap 2", "20[grow][right]20", "20"));
		
		panel.add(pay_sales_cash_label);
		panel.add(pay_sales_cash);
		panel.add(pay_sales_pos_label);
		panel.add(pay_sales_pos);
		panel.add(sum_amt_label);
		panel.add(sum_amt);
		
		panel.add(sum_class_label);
		panel.add(sum_class);
		panel.add(sum_order_label);
		panel.add(sum_order);
		panel.add(order_average_price_label);
		panel.add(order_average_price);
		
		panel.add(sum_007301_num_label);
		panel.add(sum_007301_num);
		panel.add(sum_return_num_label);
		panel.add(sum_return_num);
		panel.add(sum_return_amt_label);
		panel.add(sum_return_amt);
		
		add(panel, BorderLayout.CENTER);
	}

	private void setActionMap() {
		// A local copy for the anonymous action; the owner may be null, as in main, and is then
		// not repainted.
		final java.awt.Frame parent = this.parent;

		InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog, repaints the owner when there is one, then disposes the
				// window, so the dialog is not reused after ESC.
				setVisible(false);
				if (parent != null)
					parent.repaint();
				dispose();
			}
		});

	}

	private void initData() {
		OfflineDailyReport report = new OfflineDailyReport();
		// The report action is called with a null argument and its result is used at once, so it
		// must return a non-null object.
		JSONObject jo = report.doit(null);
		// getDoubleValue turns a number into a double and a missing key into 0. A SUM_ORDER of 12
		// becomes 12.0 and an absent SUM_RETURN_AMT becomes 0.0, so the labels and the template
		// see numbers for all nine keys.
		jo.put("SUM_CLASS", jo.getDoubleValue("SUM_CLASS"));
		jo.put("SUM_ORDER", jo.getDoubleValue("SUM_ORDER"));
		jo.put("SUM_RETURN_NUM", jo.getDoubleValue("SUM_RETURN_NUM"));
		jo.put("SUM_AMT", jo.getDoubleValue("SUM_AMT"));
		jo.put("PAY_SALES_CASH", jo.getDoubleValue("PAY_SALES_CASH"));
		jo.put("PAY_SALES_POS", jo.getDoubleValue("PAY_SALES_POS"));
		jo.put("SUM_007301_NUM", jo.getDoubleValue("SUM_007301_NUM"));
		jo.put("SUM_RETURN_AMT", jo.getDoubleValue("SUM_RETURN_AMT"));
		jo.put("ORDER_AVERAGE_PRICE", jo.getDoubleValue("ORDER_AVERAGE_PRICE"));
		// Stored for printDailyReport, which renders the template from this object.
		this.data = jo;
		// getString gives the Java text of the stored Double, so the label shows 12.0 rather than
		// 12. A value of 10000000 shows as 1.0E7.
		this.sum_class.setText(jo.getString("SUM_CLASS"));
		this.sum_order.setText(jo.getString("SUM_ORDER"));
		this.sum_return_num.setText(jo.getString("SUM_RETURN_NUM"));
		this.sum_amt.setText(jo.getString("SUM_AMT"));
		this.pay_sales_cash.setText(jo.getString("PAY_SALES_CASH"));
		this.pay_sales_pos.setText(jo.getString("PAY_SALES_POS"));
		this.sum_007301_num.setText(jo.getString("SUM_007301_NUM"));
		this.sum_return_amt.setText(jo.getString("SUM_RETURN_AMT"));
		this.order_average_price.setText(jo.getString("ORDER_AVERAGE_PRICE"));
		
	}

	private void printDailyReport() {

		// The template is addressed by a relative path and filled from data, so initData must
		// already have run; the constructor order guarantees this.
		String filePath = String.format("print/3chub/3chub_daily_report.ftl");

		String text = Render.TXT.process(filePath, data);
		// The report text is sent between an empty call and a trailing " \n" call, each with its
		// own numeric arguments as defined by IPos.
		IPos iPos = Pos.builder();

		iPos.printText("", 3, 0);
		iPos.printText(text, 0, 0);
		iPos.printText(" \n", 0, 3);

	}
	
	/**
	 * Opens the dialog with no owner; the null reaches setLocationRelativeTo and the ESC action,
	 * which guards against it.
	 */
	public static void main(String[] args) {
		
		DailyReportDialog dialog = new DailyReportDialog(null);
		dialog.setVisible(true);
	}
}
