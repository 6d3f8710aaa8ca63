/*
 * Lets the cashier look up past receipts by order number or member card number and reprint one of
 * them. Pressing Enter in the text field fills the table through queryPrintData, which asks
 * RmsLsdHandler for matching records. Down moves focus into the table, and Up on its first row
 * moves focus back to the field. Enter in the table calls executePrint, which asks for
 * confirmation, takes the hidden DATA JSON of the selected row, adds a reprint marker and the
 * print time, and sends it to Api.print. After a successful print it passes the same parameters to
 * the owning CashDesk and closes.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

/**
 * 重打
 */

public class RePrintDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

	private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;

	/**
	 * fontSize04 sets only the table font; fontSize is used for the bold footer hint.
	 */
	private int fontSize04 = Constants.GUI_FONT_SIZE04;

	/* header 面板 */
	private RmsPanel header;
	@I18nRes("EnterOderNo")
	private RmsLabel input_text;
	private RmsTextField input;
	private RmsPanel inputPanel;

	/* center 面板 */
	private RmsScrollPane center;
	@I18nRes("Grid")
	private CashDeskSpxxTableModel model;
	private RmsTable table;

	/* footer 面板 */
	private RmsPanel footer;
	@I18nRes("Tip")
	private RmsLabel info_text;
	/**
	 * tip0 is the confirmation prompt before printing, tip1 is appended to the order number in the
	 * INFO field, and tip2 is shown when Api.print throws.
	 */
	@I18nRes("Tip0")
	private String tip0 = "是否打印小票";
	@I18nRes("Tip1")
	private String tip1 = "(重印小票)";
	@I18nRes("Tip2")
	private String tip2 = "打印失败";

	/**
	 * Owning cash desk, which receives the print parameters through orderPrintExtra after a
	 * successful print.
	 */
	private CashDesk cashDesk;

	public RePrintDialog(Frame frame) {
		super(frame, true);
		// Any other Frame type makes this cast throw ClassCastException; null casts to null, as
		// the test main does.
		cashDesk = (CashDesk) frame;
		// initComponents must run first, because the layout and both key setups use the fields it
		// creates.
		initComponents();
		layoutComponents(frame);
		setActionMap();
		setKeyListener();
	}

	/**
	 * 初始化组件
	 */
	private void initComponents() {
		input = new RmsTextField(14);
		input_text = new RmsLabel("请输入单号或会员卡号");
		inputPanel = new RmsPanel();

		// Column 3 (DATA) keeps the raw JSON of the receipt so that executePrint can rebuild the
		// print parameters from it; it is hidden from view but must stay at index 3.
		String[] columnNames = new String[] { "零售单号", "会员卡号", "销售金额", "DATA", };
		model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);
		table.setRowHeight(20);
		table.setSelectionBackground(new Color(255, 211, 155));
		table.setFont(new Font(fontName, Font.PLAIN, fontSize04));
		// Single selection matches executePrint, which reads only getSelectedRow.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnWidth(0, 300);
		table.setColumnWidth(2, 100);
		hideColumn(3);

		info_text = new RmsLabel("【Esc】返回\t\t【Enter】确定\t\t【↑↓】选择");
		info_text.setFont(new Font(fontName, Font.BOLD, fontSize));

		header = new RmsPanel();
		center = new RmsScrollPane(table);
		footer = new RmsPanel();
	}

	/**
	 * 布局组件
	 * 
	 * @param frame
	 */
	private void layoutComponents(Component frame) {
		setSize(new Dimension(650, 450));
		setResizable(false);
		setLocationRelativeTo(frame);
		setTitle("小票重打");

		inputPanel.add(input_text);
		inputPanel.add(input);
		header.setLayout(new BorderLayout());
		header.add(inputPanel, BorderLayout.WEST);
		footer.add(info_text, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(footer, BorderLayout.SOUTH);
	}

	private void setActionMap() {
		// 按键ActionMap
		InputMap im = getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = getRootPane().getActionMap();

		// 设置Esc键
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Bound at window level so Esc closes the dialog whether focus is in the field or in the
		// table.
		im.put(ks, "ESC");
		am.put("ESC", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doActionESC();
			}
		});
	}

	private void setKeyListener() {
		input.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Runs a fresh lookup with the raw field text on every Enter.
					queryPrintData(input.getText());
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// With no rows there is nothing to select, so focus stays in the field.
					if (table.getRowCount() > 0)
						table.requestFocus();
				}
				super.keyPressed(e);
			}
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// 执行打印
					executePrint();
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {
					// Only the first row hands focus back to the field; on other rows Up keeps its
					// default table behaviour of moving the selection up.
					if (table.getSelectedRow() == 0)
						input.requestFocus();
				}
			}
		});
		// Enter prints the selected slip and, when the print is declined or fails, leaves it
		// selected for the next Enter rather than moving to the next row.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
	}

	/**
	 * 查询打印数据
	 * 
	 * @param key
	 *            关键字（单号，会员卡号）
	 */
	private void queryPrintData(String key) {
		// Clears previous results so that repeated searches do not pile up rows.
		model.setRowCount(0);
		RmsLsdHandler rlh = new RmsLsdHandler();
		JSONArray printDatas = Json.JA();
		// Any failure, whether from the query or from JSON parsing, falls back to an empty array,
		// so the table stays empty and no message is shown.
		try {
			printDatas = Json.toJA(rlh.selectRePrintData(key));
		} catch (Exception e1) {
			printDatas = Json.JA();
		}
		for (Iterator<Object> it = printDatas.iterator(); it.hasNext();) {
			JSONObject printLsd = Json.toJO(it.next());
			JSONArray rowData = Json.JA();
			rowData.add(printLsd.getString("LSDH"));
			rowData.add(printLsd.getString("HYK01"));
			// Sale amount is rounded to two decimal places for display.
			rowData.add(Arith.round(printLsd.getDouble("SSJE"), 2));
			rowData.add(printLsd.getString("DATA"));
			// insertRow selects and scrolls to each appended row, so after the loop the last row
			// is selected.
			insertRow(rowData.toArray());
		}

		if (!printDatas.isEmpty()) {
			// Moves the selection back to the first row and focuses the table, so the next Enter
			// prints the top result.
			table.setRowSelectionInterval(0, 0);
			table.requestFocus();
		}
	}

	/**
	 * for test
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		RePrintDialog rePrintDialog = new RePrintDialog(null);
		rePrintDialog.setVisible(true);
	}

	/**
	 * 表格插入行数据
	 * 
	 * @param rowData
	 */
	private void insertRow(Object[] rowData) {
		model.addRow(rowData);
		// addRow appends, so rowCount - 1 is the index of the row just added.
		int rowCount = table.getRowCount();
		table.getSelectionModel().setSelectionInterval(rowCount - 1,
				rowCount - 1);
		Rectangle rect = table.getCellRect(rowCount - 1, 0, true);
		table.scrollRectToVisible(rect);
	}

	/**
	 * 执行打印
	 */
	private void executePrint() {
		// 提示
		if (table.getRowCount() > 0
				&& Dialog.showOptionDialog(this, tip0, "") == JOptionPane.OK_OPTION) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			// Print time has minute precision, with no seconds.
			String time = dateFormatter.format(new Date());

			int row = table.getSelectedRow();
			Object data = table.getValueAt(row, 3);
			JSONObject param = Json.toJO(data);
			param.put("LSDH", param.getString("LSDH"));
			// INFO is the order number followed by the tip1 marker, e.g. order A1 gives
			// "A1(重印小票)".
			param.put("INFO", param.getString("LSDH") + tip1);
			param.put("DYTIEM", time);

			// 打印小票
			try {
				Api.print(param);
			} catch (Throwable e) {
				// The dialog stays open, so the slip can be printed again once the printer is back.
				RtLogger.error(this, e);
				Dialog.showError(this, tip2);
				return;
			}

			// Reached only when Api.print returned without throwing.
			cashDesk.orderPrintExtra(param);

			doActionESC();
		}
	}

	private void doActionESC() {
		this.dispose();
	}

	/**
	 * 隐藏表格列
	 * 
	 * @param index
	 */
	private void hideColumn(int index) {
		// The maximum goes to zero first, because TableColumn clamps the preferred width and the
		// width to the min–max range.
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(0);
		tc.setPreferredWidth(0);
		tc.setMinWidth(0);
		tc.setWidth(0);
		table.getTableHeader().getColumnModel().getColumn(index)
				.setMaxWidth(0);
		table.getTableHeader().getColumnModel().getColumn(index)
				.setMinWidth(0);
	}

	/**
	 * 设定表格列宽度
	 * 
	 * @param index
	 * @param width
	 */
	private void setColumnWidth(int index, int width) {
		// Equal minimum, maximum and preferred widths fix the column at exactly the given width.
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setMinWidth(width);
		tc.setWidth(width);
	}
}
