/*
 * Runs a modal dialog that builds the list of cards with KLX "2" used in a payment, showing each
 * card's number, the points to use and the points balance. Each table row is mirrored by a record
 * appended to the shared PosDM.jaSKDMX. The constructor rebuilds the rows from the KLX "2" records
 * already present, then offers the current PosDM.joHYK card when it is not yet counted and its
 * HYJF/HYYFL figure is positive. Input without "." is looked up through the "VIP" action and added
 * as a card; input containing "." sets the points on the active row. Enter on an empty field
 * confirms and closes while keeping the records, and Escape anywhere removes every KLX "2" record
 * and closes.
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
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class MembershipCardDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;

	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;
	// 头部
	private RmsPanel headerPanel;
	@I18nRes("inputLabel")
	private RmsLabel inputLabel;
	private RmsTextField inputText;

	private RmsScrollPane scrollPane;

	@I18nRes("Grid")
	private CashDeskSpxxTableModel model;
	private RmsTable table;

	private RmsPanel footPanel;
	@I18nRes("footLabel")
	private RmsLabel footLabel;

	@I18nRes("khNotNullHint")
	private String khNotNullHint = "会员卡号不允许为空！";
	@I18nRes("czyeZerosHint")
	private String czyeZerosHint = "您输入的会员卡号积分余额为0！";
	@I18nRes("khNotExistsHint")
	private String khNotExistsHint = "您输入的会员卡号不正确！";
	@I18nRes("skYesOrNoHint")
	private String skYesOrNoHint = "是否收款？";
	@I18nRes("systemHint")
	private String systemHint = "系统信息";
	@I18nRes("memberInfo_1")
	private String memberInfo_1 = "会员卡：%s 不允许使用积分。";
	@I18nRes("memberInfo_2")
	private String memberInfo_2 = "使用积分不能大于积分余额";
	@I18nRes("memberInfo_3")
	private String memberInfo_3 = "请先输入会员卡号!";

	private String skfs01;

	public MembershipCardDialog(Frame owner, String skfs01) {
		super(owner, true);
		this.skfs01 = skfs01;
		initComponents(this);
		layoutComponents();

		if (!PosDM.jaSKDMX.isEmpty()) {
			int count = 0;
			for (Object jask : PosDM.jaSKDMX) {
				JSONObject joskdmx = (JSONObject) jask;
				// Only KLX "2" records become rows. A record for joHYK's own card is skipped when
				// KYJFBJ is not "1", and is counted when it is "1".
				if ("2".equals(joskdmx.getString("KLX"))) {
					if (PosDM.joHYK.size() > 0) {
						if (PosDM.joHYK.getString("HYK01").equals(joskdmx.get("KH"))) {
							if (!"1".equals(PosDM.joHYK.getString("KYJFBJ"))) {// 存在会员卡不允许使用积分
								continue;
							} else {
								count++;
							}
						}
					}
					JSONArray ja = Json.JA();
					ja.add(joskdmx.get("KH"));
					ja.add(joskdmx.get("SYJF"));
					ja.add(joskdmx.get("HYJF"));
					insertRow(ja.toArray());
				}
			}
			// count stays 0 when joHYK has no shown record. In that case addKHXX may add joHYK, or
			// show memberInfo_1 if joHYK does not allow points.
			if (count == 0 && PosDM.joHYK.size() > 0) {
				if (Arith.round(Arith.mul(PosDM.joHYK.getDouble("HYJF"), PosDM.joHYK.getDouble("HYYFL")), 2) > 0) {
					addKHXX(PosDM.joHYK);
				}
			}
		} else {
			if (PosDM.joHYK.size() > 0) {
				double hyjf = Arith.round(Arith.mul(PosDM.joHYK.getDouble("HYJF"), PosDM.joHYK.getDouble("HYYFL")), 2);
				if (hyjf > 0) {
					addKHXX(PosDM.joHYK);
				}
			}
		}
		setKeyListener();
		setActionMap();
	}

	private void initComponents(Component owner) {
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setSize(600, 500);
		this.setResizable(false);
		this.setLocationRelativeTo(owner);

		headerPanel = new RmsPanel();
		inputLabel = new RmsLabel("卡号或积分");
		inputLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		inputText = new RmsTextField(20);
		inputText.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		String[] columnNames = { "会员卡号", "使用积分", "积分余额" };
		model = new CashDeskSpxxTableModel(columnNames);

		table = new RmsTable(model);
		table.setRowHeight(24);
		setCellRenderer();
		table.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane = new RmsScrollPane(table);

		footPanel = new RmsPanel();
		footLabel = new RmsLabel("【Enter】确定 【Esc】取消");
		footLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
	}

	private void layoutComponents() {
		this.setLayout(new BorderLayout());
		LayoutManager layout = new MigLayout();
		headerPanel.setLayout(layout);
		headerPanel.add(inputLabel);
		headerPanel.add(inputText);
		add(headerPanel, BorderLayout.NORTH);

		add(scrollPane, BorderLayout.CENTER);

		add(footPanel, BorderLayout.SOUTH);
		footPanel.setLayout(new FlowLayout());
		footPanel.add(footLabel, BorderLayout.CENTER);
	}

	private void setCellRenderer() {
		DefaultTableCellRenderer hr = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
		hr.setHorizontalAlignment(SwingConstants.CENTER);
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		table.getColumnModel().getColumn(1).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(2).setCellRenderer(rendererRight);
	}

	private void setActionMap() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whether the field or the table has focus.
		InputMap im = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = this.getRootPane().getActionMap();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "Esc");
		am.put("Esc", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}
		});
	}

	private void doActionEsc() {
		// 1.清空已输入的会员支付方式
		Iterator<Object> it = PosDM.jaSKDMX.iterator();
		// Removes every KLX "2" record, including those that were loaded in the constructor and
		// existed before the dialog opened.
		while (it.hasNext()) { // 根据会员卡KLX=2
			JSONObject jo = (JSONObject) it.next();
			if ("2".equals(jo.getString("KLX"))) {
				it.remove();
			}
		}

		// 2.退出页面
		this.setVisible(false);
		// Both exit paths hide and dispose the dialog. The Enter path differs only in leaving the
		// records in place.
		this.dispose();
	}

	private void setKeyListener() {
		inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String input = inputText.getText();
					// With no rows nothing happens. A non-OK answer keeps the dialog open.
					if (Common.isBlank(input)) {
						if (table.getRowCount() > 0) {
							if (Dialog.showOptionDialog(null, skYesOrNoHint,
									systemHint) == JOptionPane.OK_OPTION) {
								setVisible(false);
								dispose();
							}
						}
					} else {
						// The presence of "." picks the path: "12345" is looked up as a card
						// number, while ".300" is treated as a points entry.
						if (input.indexOf(".") == -1) {
							insertTableRowWithKHXX(input);
						} else {
							modifyTableRowForSKJE(input);
						}
						// Leaves any text that was not cleared selected, so the next keystroke
						// replaces it.
						inputText.selectAll();
					}
				}
				super.keyPressed(e);
			}
		});
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Consuming the key here stops JTable's own Enter binding, which would move
					// the selection to the next row, and sends focus back to the field.
					inputText.requestFocus();
					e.consume();
				}
				super.keyPressed(e);
			}
		});
	}

	/**
	 * 插入表格行
	 */
	private void insertTableRowWithKHXX(String input) {
		if (Common.isBlank(input)) {
			Dialog.showMessage(khNotNullHint);
			return;
		}

		JSONObject joparam = Json.JO();
		joparam.put("HYK01", input);
		// The lookup also carries the department constant, so the result depends on the configured
		// server department.
		joparam.put("BM01", Constants.SERVER_SCM_DEPTID);

		IAction vipAction = Api.getAction("VIP");
		JSONObject jo = vipAction.select(joparam);
		// isEmpty is checked first, so an empty reply and MSGID "E" both produce khNotExistsHint.
		if (jo.isEmpty() || "E".equals(jo.getString("MSGID"))) {
			Dialog.showMessage(khNotExistsHint);
			return;
		}
		double skry = Arith.round(Arith.mul(jo.getDouble("HYJF"), jo.getDouble("HYYFL")), 2);
		// Only an exact zero from the HYJF/HYYFL computation is rejected here.
		if (skry == 0) {
			Dialog.showMessage(czyeZerosHint);
			return;
		}
		addKHXX(jo);
		inputText.setText("");
	}

	private void addKHXX(JSONObject jo) {
		// 是否允许使用积分
		if (!"1".equals(jo.getString("KYJFBJ"))) {
			// 存在会员卡不允许使用积分
			Dialog.showMessage(String.format(memberInfo_1, jo.get("HYK01")));
			return;
		}
		// 查找表格中是否已经存在该会员卡，如果存在就不再添加
		int rowcount = table.getRowCount();
		// Matching on column 0 means a card already listed is only reselected. Neither a row nor a
		// record is added again.
		boolean bexist = false;

		for (int i = 0; i < rowcount; i++) {
			if (getActiveValue(i, 0).toString().equals(jo.getString("HYK01"))) {
				bexist = true;
				table.setRowSelectionInterval(i, i);
				break;
			}
		}
		if (!bexist) {
			// A new row shows HYJF in both columns, so the points to use start at the full
			// balance.
			JSONArray ja = Json.JA();
			ja.add(jo.get("HYK01"));
			ja.add(jo.get("HYJF"));
			ja.add(jo.get("HYJF"));

			JSONObject joKH = Json.JO();
			// XH is the row count before insertRow appends, so it equals the new row's zero-based
			// index.
			joKH.put("XH", table.getRowCount());
			joKH.put("SKFS01", skfs01);
			joKH.put("KH", jo.get("HYK01"));
			joKH.put("KLX", "2");

			joKH.put("KMZ", jo.get("HYJF"));
			joKH.put("SYJF", jo.get("HYJF"));
			joKH.put("HYYFL", jo.get("HYYFL"));
			// SKJE uses the same computation as the zero check and the constructor's threshold.
			joKH.put("SKJE", Arith.round(Arith.mul(jo.getDouble("HYJF"), jo.getDouble("HYYFL")), 2));

			joKH.put("HYJF", jo.get("HYJF"));
			insertRow(ja.toArray());
			// The row and its record are added together, which keeps the table and the KLX "2"
			// records in step for lookups by card number.
			PosDM.jaSKDMX.add(joKH);
		}
	}

	private void modifyTableRowForSKJE(String input) {
		if (table.getRowCount() == 0) {
			Dialog.showWarning(memberInfo_3);
			return;
		}
		// Drops the first character before parsing: ".300" becomes "300", giving 300.0, and "1.5"
		// becomes ".5", giving 0.5. Unparseable text becomes 0, and nothing changes.
		input = input.substring(1);
		double skje;
		try {
			skje = Double.parseDouble(input);
		} catch (NumberFormatException e) {
			skje = 0d;
		}
		if (skje > 0) {
			// The target row is the selected row, or the last row if none is selected. The
			// row-count check above ensures this is never -1.
			int i = getActiveRowIndex();
			for (Iterator<Object> it = PosDM.jaSKDMX.iterator(); it.hasNext();) {
				JSONObject jo = (JSONObject) it.next();
				// Every record with the row's card number and KLX "2" is updated. A larger value
				// warns and returns, leaving the field text and the table unchanged, while a value
				// equal to HYJF is accepted.
				if (getActiveValue(i, 0).equals(jo.getString("KH"))) {
					if ("2".equals(jo.getString("KLX"))) {
						if (skje > jo.getDouble("HYJF")) {
							Dialog.showWarning(memberInfo_2);
							return;
						} else {
							jo.put("SKJE", Arith.round(Arith
									.mul(jo.getDouble("HYYFL"), skje), 2));
							jo.put("SYJF", skje);
							jo.put("KMZ", skje);
						}
					}
				}
			}
			// Only the points-to-use column is rewritten, formatted by Common.currency. The
			// balance column keeps HYJF.
			model.setValueAt(Common.currency(skje), i, 1);
			inputText.setText("");
		}
	}

	private void insertRow(Object[] rowData) {
		model.addRow(rowData);
		int i = table.getRowCount() - 1;
		// Selecting the appended row makes it the default target of getActiveRowIndex.
		table.setRowSelectionInterval(i, i);
	}

	/**
	 * 获取当前选中行,未选中返回最后一行,表格为空返回-1
	 */
	private int getActiveRowIndex() {
		if (table.getRowCount() == 0) {
			// -1 signals an empty table. Otherwise the selection falls back to the last row.
			return -1;
		}
		int i = table.getSelectedRow();
		if (i == -1)
			i = table.getRowCount() - 1;
		return i;
	}

	/**
	 * 获取Grid中指定行列字段值
	 * 
	 * @param row
	 * @param column
	 * @return the Object
	 */
	private Object getActiveValue(int row, int column) {
		return table.getValueAt(row, column);
	}
}
