/*
 * Lets the cashier cover an amount with one or more stored-value cards and then charge them on the
 * server. The caller passes a payment method code and the amount to cover, and the field skje
 * holds whatever is still uncovered. The constructor fills the table from type "0" entries already
 * in PosDM.jaSKDMX and may add the member card PosDM.joHYK. Typing a card number adds a table row
 * and a matching PosDM.jaSKDMX entry, typing an amount with a decimal point re-sets the selected
 * card's share, and F4 drops the selected card; rows and entries are matched by card number. Enter
 * on an empty field charges every entry, while Esc removes the entries that were not charged.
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
import com.quaroria.rms.utils.HttpApi;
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
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * 储值卡明细详情对话框
 */
public class CardDetailDialog extends RmsDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * 定义字体
	 */
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;

	/**
	 * 页面组件
	 */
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
	private String khNotNullHint = "储值卡号不允许为空！";
	@I18nRes("czyeZerosHint")
	private String czyeZerosHint = "您输入的储值卡号储值余额为0！";
	@I18nRes("khNotExistsHint")
	private String khNotExistsHint = "您输入的储值卡号不正确！";
	@I18nRes("skYesOrNoHint")
	private String skYesOrNoHint = "点击收款后储值将时时扣减，如需使用多张会员卡请返回继续刷卡。\n确认后将无法修改";
	@I18nRes("systemHint")
	private String systemHint = "系统信息";
	@I18nRes("czkskjeHint")
	private String czkskjeHint = "储值卡收款金额已满足收款金额，无需再次输入储值卡！";

	/**
	 * 收款方式代码
	 */
	private String skfs01;

	/**
	 * 收款金额
	 */
	private double skje;

	/**
	 * Entries whose card the server has charged.
	 */
	private JSONArray charged = Json.JA();

	@I18nRes("Tip1")
	private String tip1 = "请先输入会员储值卡号！";
	@I18nRes("Tip2")
	private String tip2 = "收款金额不能大于储值余额";

	/**
	 * 构造方法
	 */
	public CardDetailDialog(Frame owner, String skfs01, double skje) {
		super(owner, true);

		this.skfs01 = skfs01;
		this.skje = skje;

		// Components must exist and be laid out before the rows below are inserted into the table
		// model.
		initComponents(this);
		layoutComponents();

		if (!PosDM.jaSKDMX.isEmpty()) {
			// count records whether the member card already has a usable entry, so that it is not
			// added a second time below; an entry for the member card whose KCZBJ is not "1" is
			// skipped and not shown.
			int count = 0;
			JSONObject joskdmx;
			for (Iterator<?> it = PosDM.jaSKDMX.iterator(); it.hasNext();) {
				joskdmx = (JSONObject) it.next();
				if ("0".equals(joskdmx.getString("KLX"))) {
					if (PosDM.joHYK.size() > 0) {
						// 会员卡处理
						if (PosDM.joHYK.getString("HYK01").equals(joskdmx.get("KH"))) {
							if ("1".equals(PosDM.joHYK.getString("KCZBJ"))) {
								count++;
							} else {
								continue;
							}
						}
					}
					JSONArray ja = Json.JA();
					ja.add(joskdmx.get("KH"));
					ja.add(joskdmx.get("SKJE"));
					ja.add(joskdmx.get("KMZ"));
					insertRow(ja.toArray());
				}
			}
			// The member card is added only when no shown entry belongs to it and its stored
			// balance HYCZ is positive; addKHXX then applies its own checks and takes its share
			// from skje.
			if (count == 0 && PosDM.joHYK.size() > 0) {
				if (PosDM.joHYK.getDouble("HYCZ") > 0.00) {
					addKHXX(PosDM.joHYK);
				}
			}
		} else {
			if (PosDM.joHYK.size() > 0) {
				if (PosDM.joHYK.getDouble("HYCZ") > 0.00) {
					addKHXX(PosDM.joHYK);
				}
			}
		}

		setKeyListener();

		setActionMap();
	}

	/**
	 * 初始化组件内容
	 */
	private void initComponents(Component owner) {
		// Closing the window does nothing, so the dialog is left only through Esc or a completed
		// charge, both of which settle PosDM.jaSKDMX first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(600, 500);
		setResizable(false);
		setLocationRelativeTo(owner);

		headerPanel = new RmsPanel();

		// 输入框
		inputLabel = new RmsLabel("卡号或收款金额");
		inputLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		inputText = new RmsTextField(20);
		inputText.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		// 储值明细列表
		String[] columnNames = { "储值卡号", "收款金额", "储值余额" };
		// Column order is relied on elsewhere: 0 is the card number that rows are matched on, 1 is
		// the share charged to the card and 2 is the card balance.
		model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);
		table.setRowHeight(24);
		// Needs the table's columns, so it runs only after the table has been built from the
		// model.
		setCellRenderer();
		table.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		scrollPane = new RmsScrollPane(table);

		// 提示信息
		footPanel = new RmsPanel();
		footLabel = new RmsLabel("【Enter】确定 【Esc】取消 【F4】删除储值卡");
		footLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
	}

	/**
	 * 页面布局
	 */
	private void layoutComponents() {
		setLayout(new BorderLayout());

		// 输入区设置
		LayoutManager layout = new MigLayout();
		headerPanel.setLayout(layout);
		headerPanel.add(inputLabel);
		headerPanel.add(inputText);

		// 合并页面组件
		add(headerPanel, "North");
		add(scrollPane, "Center");
		add(footPanel, "South");

		footPanel.setLayout(new FlowLayout());
		footPanel.add(footLabel, "Center");
	}

	/**
	 * 设置单元格样式
	 */
	private void setCellRenderer() {
		// 列头
		DefaultTableCellRenderer hr = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
		hr.setHorizontalAlignment(SwingConstants.CENTER);

		// 储值卡号
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);

		// 收款金额｜储值余额
		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		table.getColumnModel().getColumn(1).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(2).setCellRenderer(rendererRight);
	}

	private void setActionMap() {
		// 消息映射
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// 动作映射
		ActionMap am = getRootPane().getActionMap();

		// Esc
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		im.put(ks, "Esc");
		am.put("Esc", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionEsc();
			}
		});

		// F4
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
		im.put(ks, "F4");
		am.put("F4", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doActionF4();
			}
		});
	}

	private void doActionEsc() {
		JSONObject jo;
		// Cancelling removes every type "0" entry, including ones that existed before this dialog
		// opened, but those of cards already charged on the server: they stay in the payment and
		// mark the order as paid by stored value.
		for (Iterator<?> it = PosDM.jaSKDMX.iterator(); it.hasNext();) {
			jo = (JSONObject) it.next();
			if ("0".equals(jo.getString("KLX"))) {
				if (charged.contains(jo)) {
					PosDM.putLSD("VIPZFBJ", 1);
				} else {
					it.remove();
				}
			}
		}

		setVisible(false);
		dispose();
	}

	/**
	 * 设置键盘监听事件
	 */
	private void setKeyListener() {
		inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String input = inputText.getText();

					if (Common.isBlank(input)) {
						// 点击收款
						if (table.getRowCount() > 0) {
							// A return value of 0 is taken as confirmation; any other answer
							// leaves everything unchanged.
							if (Dialog.showOptionDialog(null, skYesOrNoHint, systemHint) == 0) {
								int count = 0;
								int sum = 0;
								// sum counts the type "0" entries and count counts those handled
								// without error. A query result with STATUS 0 leads to the pay
								// call, and a pay result with STATUS 0 is treated as a failure.
								// Any other query status counts as charged without a pay call.
								for (Iterator<?> it = PosDM.jaSKDMX.iterator(); it.hasNext();) {
									JSONObject skd = Json.toJO(it.next());
									if ("0".equals(skd.get("KLX"))) {
										sum++;
										JSONObject paramData = Json.JO();
										paramData.put("JLWBDH", PosDM.LSDH);
										paramData.put("SKJE", skd.getDouble("SKJE"));
										paramData.put("HYK01", skd.get("KH"));
										paramData.put("GSXX01", PosDM.joUser.get("GSXX01"));
										paramData.put("XSBM01", Constants.SERVER_SCM_DEPTID);
										paramData.put("SKRDM", PosDM.joUser.get("RYXX01"));
										paramData.put("SKRMC", PosDM.joUser.get("RYXX02"));
										paramData.put("XSJE", PosDM.getLSD().get("XSJE"));

										try {
											JSONObject resultData = HttpApi.getScmJO("rms.order.vipcz.query", paramData);
											if ("E".equals(resultData.get("MSGID"))) {
												throw new RuntimeException(resultData.getString("MESSAGE"));
											}

											if (resultData.getIntValue("STATUS") == 0) {
												resultData = HttpApi.getScmJO("rms.order.vipcz.pay", paramData);
												if ("E".equals(resultData.get("MSGID"))) {
													throw new RuntimeException(resultData.getString("MESSAGE"));
												}

												if (resultData.getIntValue("STATUS") == 0) {
													throw new RuntimeException("支付失败，请重试");
												}
											}
											count++;
											charged.add(skd);
										} catch (Exception e1) {
											Dialog.showError(e1.getMessage());
										}
									}
								}

								// Example: with three entries and one failure, count is 2 and sum
								// is 3, so the dialog stays open. The two successes are kept in
								// charged so that Esc leaves them in the payment.
								if (count == sum) {
									PosDM.putLSD("VIPZFBJ", 1);
									setVisible(false);
									dispose();
								}
							}
						}
						return;
					}

					// 不含小数点按卡号处理，否则按收款金额处理
					if (input.indexOf(".") == -1) {
						insertTableRowWithKHXX(input);
					} else {
						modifyTableRowForSKJE(input);
					}

					// Selecting the text lets the next input replace a rejected entry; after a
					// success the field is already empty.
					inputText.selectAll();
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					table.requestFocus();
				}

				super.keyPressed(e);
			}
		});

		// Enter in the table sends focus back to the input field and is consumed, so the table
		// does not also move its selection to the next row.
		table.addKeyListener(new KeyAdapter() {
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
	 * Looks the card up through the "VIP" action; an empty or "E" result and a zero balance are
	 * rejected with a message. The field is cleared only when the lookup passes, even though
	 * addKHXX may still refuse the card.
	 */
	private void insertTableRowWithKHXX(String input) {
		if (Common.isBlank(input)) {
			Dialog.showMessage(khNotNullHint);
			return;
		}

		JSONObject joparam = Json.JO();
		joparam.put("HYK01", input);
		joparam.put("XSBM01", Constants.SERVER_SCM_DEPTID);

		IAction vipAction = Api.getAction("VIP");
		JSONObject jo = vipAction.select(joparam);

		if (jo.isEmpty() || "E".equals(jo.getString("MSGID"))) {
			Dialog.showMessage(khNotExistsHint);
			return;
		}

		if (jo.getDouble("HYCZ") == 0.00) {
			Dialog.showMessage(czyeZerosHint);
			return;
		}

		addKHXX(jo);

		inputText.setText("");
	}

	/**
	 * Checks that the card allows stored value and that some amount is still uncovered, then adds
	 * the card as a table row and as a type "0" payment entry, charging it as much of skje as its
	 * balance allows.
	 */
	private void addKHXX(JSONObject jo) {
		if (!"1".equals(jo.getString("KCZBJ"))) {
			Dialog.showMessage("会员卡：" + jo.getString("HYK01") + "不允许使用储值。");
			return;
		}

		if (skje == 0.00) {
			Dialog.showWarning(czkskjeHint);
			return;
		}

		int rowcount = table.getRowCount();
		boolean bexist = false;
		// A card that is already listed only gets its row selected; it receives no second row and
		// no second entry.
		for (int i = 0; i < rowcount; i++) {
			if (getActiveValue(i, 0).toString().equals(jo.getString("HYK01"))) {
				bexist = true;
				table.setRowSelectionInterval(i, i);
				break;
			}
		}

		if (!bexist) {
			double czkskje = 0.00;
			// Example: with skje at 150 and a balance of 100, the card takes 100 and skje drops to
			// 50. A second card with a balance of 80 then takes 50, skje becomes 0, and any
			// further card is refused with czkskjeHint.
			if (skje > jo.getDouble("HYCZ")) {
				czkskje = jo.getDouble("HYCZ");
				skje = Arith.sub(skje, jo.getDouble("HYCZ"));
			} else {
				czkskje = skje;
				skje = 0.00;
			}

			JSONArray ja = Json.JA();
			ja.add(jo.get("HYK01"));
			ja.add(czkskje);
			ja.add(jo.get("HYCZ"));

			JSONObject joKH = Json.JO();
			joKH.put("SKFS01", skfs01);
			joKH.put("KH", jo.get("HYK01"));
			joKH.put("KLX", "0");
			joKH.put("KMZ", jo.get("HYCZ"));
			joKH.put("SKJE", czkskje);

			// The row and the entry are added together, so every listed card has exactly one entry
			// created here.
			insertRow(ja.toArray());
			PosDM.jaSKDMX.add(joKH);
		}
	}

	/**
	 * Replaces the selected card's share with the typed amount, capped by what the card may take
	 * without exceeding the amount to cover.
	 */
	private void modifyTableRowForSKJE(String input) {
		if (table.getRowCount() == 0) {
			Dialog.showWarning(tip1);
			return;
		}

		// The first character is discarded before parsing, so "x80.00" gives 80.00; text that does
		// not parse becomes 0, and amounts of 0 or less change nothing.
		input = input.substring(1);
		double skje;
		try {
			skje = Double.parseDouble(input);
		} catch (NumberFormatException e) {
			skje = 0.00;
		}

		if (skje > 0.00) {
			// Uses the selected row, or the last row when none is selected.
			int i = getActiveRowIndex();
			JSONObject jo;
			for (Iterator<?> it = PosDM.jaSKDMX.iterator(); it.hasNext();) {
				jo = (JSONObject) it.next();
				if (getActiveValue(i, 0).equals(jo.getString("KH")) && "0".equals(jo.getString("KLX"))) {
					// An amount above the card balance KMZ is refused and leaves both skje and the
					// entry unchanged.
					if (skje > jo.getDouble("KMZ")) {
						Dialog.showWarning(tip2);
						return;
					}

					// The old share is first given back to skje and the new one is capped there.
					// Example: skje is 0, the old share is 100 and the balance is 200. Typing 80
					// makes skje 100, stores 80 and leaves skje at 20, while typing 150 is capped
					// to 100 and leaves skje at 0.
					this.skje = Arith.add(this.skje, jo.getDouble("SKJE"));
					if (skje > this.skje) {
						skje = this.skje;
					}
					jo.put("SKJE", skje);
				}
			}

			// The table shows the share as a formatted currency string, while the entry keeps the
			// number.
			model.setValueAt(Common.currency(skje), i, 1);

			inputText.setText("");
			this.skje = Arith.sub(this.skje, skje);
		}
	}

	/**
	 * 增加行
	 */
	private void insertRow(Object[] rowData) {
		model.addRow(rowData);

		// Selecting the new row makes it the target of later amount input and of F4.
		int i = table.getRowCount() - 1;
		table.setRowSelectionInterval(i, i);
	}

	/**
	 * 取选中行
	 */
	private int getActiveRowIndex() {
		// Returns -1 on an empty table, so callers check the row count first.
		if (table.getRowCount() == 0) {
			return -1;
		}

		int i = table.getSelectedRow();
		if (i == -1) {
			i = table.getRowCount() - 1;
		}
		return i;
	}

	/**
	 * 取指定单元格的值
	 */
	private Object getActiveValue(int row, int column) {
		return table.getValueAt(row, column);
	}

	/**
	 * Removes the selected card and gives its share back to skje. Example: a share of 50 with skje
	 * at 0 leaves skje at 50 for the next card.
	 */
	private void doActionF4() {
		if (table.getRowCount() == 0) {
			return;
		}

		int i = getActiveRowIndex();
		JSONObject jo;
		for (Iterator<?> it = PosDM.jaSKDMX.iterator(); it.hasNext();) {
			jo = (JSONObject) it.next();
			if (getActiveValue(i, 0).equals(jo.getString("KH")) && "0".equals(jo.getString("KLX"))) {
				skje = Arith.add(skje, jo.getDouble("SKJE"));
				it.remove();
			}
		}
		model.removeRow(i);
		model.fireTableDataChanged();

		// Focus returns to the input field so that the next card number can be typed straight
		// away.
		inputText.requestFocus();
	}
}
