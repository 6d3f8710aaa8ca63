/*
 * Builds the payment-method grid of the cash dialog. On construction it asks the SKFS action for
 * the methods open to the current department and operator, and filters them by the type code
 * SKFS06 and the online flag. It shows each kept method as a row and appends its record, with XH
 * set to its row index, to PosDM.jaSKD. Columns 0, 4 and 5 hold the code, type and flag; they are
 * shrunk to zero width but still read through getActiveValue. Once attachHeaderPanel has been
 * called, Enter on the table moves focus to the header panel.
 */
package com.quaroria.rms.forms.cashdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class CashDialogCenterPanel extends RmsPanel {
	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;

	private CashDialogHeaderPanel headerPanel;

	private RmsScrollPane scrollPane;
	@I18nRes("PaymentList")
    private CashDialogSkxxTableModel model;
	private RmsTable table;
	@I18nRes("NoPermission")
    private String skfsNotNullHint = "该操作员没有收款方式，不能收款操作！";

	public CashDialogCenterPanel() {

		setLayout(new BorderLayout());

		//表格
		String[] columnNames = { "收款方式代码", "快捷键", "收款方式", "收款金额", "金额方式", "现款标记"};
        // Column order must match the rowData built per method: code, shortcut, name, amount, type
        // code, flag.
        model = new CashDialogSkxxTableModel(columnNames);
		table = new RmsTable(model);
		table.getTableHeader().setFont(new Font(fontName, Font.BOLD,
				fontInputSize));
		table.setRowHeight(24);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		scrollPane = new RmsScrollPane(table);
		this.add(scrollPane, BorderLayout.CENTER);

		// Rows are loaded only after the table exists, because the shortcut label and XH are both
		// taken from table.getRowCount().
		insertTableRowWithSKFS();
		setKeyListener();
	}

	/** 获取收款方式信息 */
	private void insertTableRowWithSKFS() {
		// 获取收款方式底层数据
		JSONObject jo = Json.JO();
		jo.put("BM01", Constants.SERVER_SCM_DEPTID);
		// Requires PosDM.joUser to hold CZY01; a missing value makes toString throw.
		jo.put("CZY01", PosDM.joUser.get("CZY01").toString());
		IAction skfsAction = Api.getAction("SKFS");
		JSONArray ja = skfsAction.selectList(jo);
		for (Iterator<Object> it = ja.iterator(); it.hasNext();) {
			JSONObject map = Json.toJO(it.next());
			JSONArray rowData = Json.JA();
			rowData.add(map.get("SKFS01"));
			// Numbered from the row count before adding, so the first kept row gets 【01】 and the
			// third 【03】; skipped methods use up no number.
			rowData.add(
				"【0" + String.valueOf(table.getRowCount() + 1) + "】");
			rowData.add(map.get("SKFSMC"));
			/** 获取整单折扣收款方式信息 */
			if ("14".equals(map.get("SKFS06").toString())) {
				// 如果折扣金额为0则不加载
				if (PosDM.getLSD().getDouble("ZKJE") == 0) {
					// Type 14 is dropped when the sale's ZKJE is 0; otherwise both its amount cell
					// and SKJE carry ZKJE.
					continue;
				} else {
					rowData.add(PosDM.getLSD().getDouble("ZKJE"));
					map.put("SKJE", PosDM.getLSD().getDouble("ZKJE"));
				}
				/** 在线收款方式，仅联机时加载 */
			} else if ("11".equals(map.get("SKFS06").toString()) ||
				"10".equals(map.get("SKFS06").toString()) ||
				"38".equals(map.get("SKFS06").toString()) ||
				"39".equals(map.get("SKFS06").toString()) ||
				"2".equals(map.get("SKFS06").toString())) {
				// 脱机时不加载
				if (!Constants.SYS_POS_ONLINE) {
					// These online types are skipped while offline; online they start with a blank
					// amount cell and SKJE 0.
					continue;
				} else {
					rowData.add("");
					map.put("SKJE", 0);
				}
			} else if ("43".equals(map.getString("SKFS06"))) {
				// 联机时只加入收款单，不在表格中显示
				if (Constants.SYS_POS_ONLINE) {
					map.put("XH", -1);
					map.put("SKJE", 0);
					PosDM.jaSKD.add(map);
				}
				// Type 43 never gets a row; online it still enters jaSKD, with XH -1 because it
				// has no table index.
				continue;
			} else {
				rowData.add("");
				map.put("SKJE", 0);
			}
			rowData.add(map.get("SKFS06"));
			rowData.add(map.get("XKZKBJ"));
			// XH is the index this row is about to take, which links the jaSKD record to its table
			// row.
			map.put("XH", table.getRowCount());
			model.addRow(rowData.toArray());
			// Once any row is added, the height of 25 replaces the 24 set in the constructor.
			table.setRowHeight(25);
			PosDM.jaSKD.add(map);
		}
		if (table.getRowCount() == 0) {
			Dialog.showWarning(skfsNotNullHint);
		}
		// Hiding a column also selects row 0 when a row was loaded.
		setCellRenderer();
		// Hidden columns stay in the column model with zero width, so getValueAt still reaches
		// them.
		hideColumn(0);
		hideColumn(4);
		hideColumn(5);
		table.setColumnWidth(1, 100);
	}

	/** 设置键盘事件 */
	private void setKeyListener() {
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Before attachHeaderPanel is called, Enter falls through to the table's default
				// handling.
				if (e.getKeyCode() == KeyEvent.VK_ENTER &&
					headerPanel != null) {
					int i = getActiveRowIndex();
					// Column 4 holds SKFS06, so this parses the type code; a non-numeric code
					// throws NumberFormatException.
					int jefs = Integer.valueOf(
						getActiveValue(i, 4).toString());
					if (jefs == 2) { // 金额方式为2时先将收款金额置为0
						// For type 2, the header panel is told to set the amount to "0" before it
						// takes focus.
						headerPanel.modifyTableRowForSKJE("0");
					}
					headerPanel.setInputTextFocus();
					// Consuming the event stops the table's own Enter binding, which would
					// otherwise move the selection down a row.
					e.consume();
				}
				super.keyPressed(e);
			}
		});
	}

	public void attachHeaderPanel(CashDialogHeaderPanel headerPanel) {
		this.headerPanel = headerPanel;
	}

	/**
	 * Example: three rows with none selected gives 2; an empty table gives -1.
	 */
	public int getActiveRowIndex() {
		if (table.getRowCount() == 0) // 无下拉输入支付方式 判定
            return -1;

		int i = table.getSelectedRow();
        if (i == -1) {
            i = table.getRowCount() - 1;
        }

		return i;
	}

	/**
	 * Only the shown amount in column 3 changes; the SKJE of the matching jaSKD record is left as
	 * it is.
	 */
	public void setActiveRowSKJE(int row, double value) {
		model.setValueAt(value, row, 3);
	}

	public Object getActiveValue(int row, int column) {
		return table.getValueAt(row, column);
	}

	private void hideColumn(int index) {
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(0);
		tc.setPreferredWidth(0);
		tc.setMinWidth(0);
		tc.setWidth(0);
		table.getTableHeader().getColumnModel().getColumn(index).setMaxWidth(0);
		table.getTableHeader().getColumnModel().getColumn(index).setMinWidth(0);
		setRowSelection(0, 0);
	}

	private void setColumnWidth(int index, int width) {
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setMinWidth(width);
		tc.setWidth(width);
	}

	/**
	 * Only index0 is checked, so with no rows setRowSelection(0, 0) returns without selecting
	 * anything.
	 */
	public void setRowSelection(int index0, int index1) {
		/*-- 防越界 --*/
		if (index0 >= table.getRowCount()) {
			return;
		}
		table.setRowSelectionInterval(index0, index1);
	}

	/**
	 * Header text and columns 0 to 2 are centred; the amount column 3 is right-aligned.
	 */
	private void setCellRenderer() {
		/* 设置table header的渲染器 */
		DefaultTableCellRenderer hr = (DefaultTableCellRenderer) table
				.getTableHeader().getDefaultRenderer();
		// 设置table header内容居中显示
		hr.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		/* 设置table内容的渲染器 */
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.getColumnModel().getColumn(2).setCellRenderer(renderer);
		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		table.getColumnModel().getColumn(3).setCellRenderer(rendererRight);
	}

	public RmsTable getTable() {
		return table;
	}
	
	public void scrollRowToVisible(int row) {
        // Scrolls the viewport until the row's first cell, including its spacing, is visible.
        Rectangle rect = table.getCellRect(row, 0, true);
        table.scrollRectToVisible(rect);
    }

}
