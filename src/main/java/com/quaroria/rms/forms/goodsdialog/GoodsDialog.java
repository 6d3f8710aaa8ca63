/*
 * Runs a product search typed into a text field and lets the cashier pick one result for the
 * attached cash desk. Enter in the field starts a background query through the SPJG action. Its
 * done step fills the table, keeps each full result record in jaSPXX tagged with its row index
 * under XH, and selects the first row. Enter on the table looks up the record whose XH equals the
 * active row, hands it to the cash desk, and then hides and disposes the dialog. attachCashDesk
 * must be called before Esc or a table Enter, since those branches call the cash desk.
 */
package com.quaroria.rms.forms.goodsdialog;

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
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * 商品查询对话框
 */
public class GoodsDialog extends RmsDialog {

	/**
	 * 序列ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 默认字体名称
	 */
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

	/**
	 * 标题字体大小
	 */
	private int fontSize = Constants.GUI_FONT_SIZE01;

	/**
	 * 表格数据的字体大小
	 */
	private int fontInputSize = Constants.GUI_FONT_SIZE03;

	/**
	 * 收银台
	 */
	private CashDesk cashDesk;

	/**
	 * 标题面板
	 */
	private RmsPanel titlePanel;

	/**
	 * 标题标签
	 */
	@I18nRes("GoodsCode")
	private RmsLabel titleLabel;

	/**
	 * 滚动面板
	 */
	private RmsScrollPane scrollPane;

	/**
	 * 表格数据模型
	 */
	@I18nRes("Grid")
	private CashDeskSpxxTableModel model;

	/**
	 * 表格
	 */
	private RmsTable table;

	/**
	 * 信息面板
	 */
	private RmsPanel infoPanel;

	/**
	 * 信息标签
	 */
	@I18nRes("Tip")
	private RmsLabel infoLabel;

	/**
	 * 输入框
	 */
	private RmsTextField inputText;

	/**
	 * 查询商品数据提示信息
	 */
	@I18nRes("drspxxDataHint")
	private String drspxxDataHint = "查询商品信息";

	/**
	 * SPXX数据
	 */
	private JSONArray jaSPXX = Json.JA();

	/**
	 * 构造函数
	 */
	public GoodsDialog(Frame parent) {
		// Modal. Rows come only from searches started in the input field, so the table starts
		// empty.
		super(parent, true);
		this.initComponents(this);
		this.setKeyListener();
	}

	/**
	 * 初始化部件
	 * @param owner 父窗体
	 */
	private void initComponents(Component owner) {
		//设置窗体基本属性
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setSize(750, 400);
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		this.setTitle(drspxxDataHint);

		//创建标题面板
		this.titlePanel = new RmsPanel(new MigLayout());
		this.add(titlePanel, BorderLayout.NORTH);

		//添加标题标签
		this.titleLabel = new RmsLabel("商品名称或条码");
		this.titleLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		this.titlePanel.add(titleLabel);

		// A width of 15 columns sets the field's preferred size, and MigLayout places it after the
		// label on the same row.
		this.inputText = new RmsTextField(15);
		this.inputText.setFont(new Font(fontName, Font.PLAIN, fontSize));
		this.titlePanel.add(inputText);

		//表头数据
		String[] columnNames = {"条形码", "商品名称", "规格型号", "单位", "单价", "优惠价", "会员价"};

		//先构建表格数据模型
		this.model = new CashDeskSpxxTableModel(columnNames);

		//创建表格
		this.table = new RmsTable(model);

		//设置行高
		this.table.setRowHeight(24);

		//设置列宽
		this.setColumnWidth();

		//设置对齐方式
		this.setCellRenderer();

		//设置字体
		this.table.getTableHeader().setFont(new Font(fontName, Font.PLAIN, fontSize));
		this.table.setFont(new Font(fontName, Font.BOLD, fontInputSize));

		//设置只允许单选
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//创建滚动面板
		this.scrollPane = new RmsScrollPane(table);

		//添加表格到窗体
		this.add(scrollPane, BorderLayout.CENTER);

		//创建信息面板
		this.infoPanel = new RmsPanel();

		//创建信息标签
		this.infoLabel = new RmsLabel("【Enter】确定 【ESC】取消");
		this.infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
		this.infoPanel.add(infoLabel, BorderLayout.CENTER);

		//添加部件到窗体
		this.add(infoPanel, BorderLayout.SOUTH);
	}

	/**
	 * 将商品数据插入到表格中
	 */
	private void insertTableRowWithSPXX() {
		//先清空原有数据
		this.model.setRowCount(0);

		// Reset before each search so that XH values restart at 0 together with the cleared table.
		this.jaSPXX = Json.JA();

		// The query sends BM01 with the configured department id and SPMC with the trimmed search
		// text.
		JSONObject jo = Json.JO();
		jo.put("BM01", Constants.SERVER_SCM_DEPTID);
		jo.put("SPMC", this.inputText.getText().trim());

		// A blank search leaves the table and jaSPXX empty and starts no query. The input handler
		// already refuses blank text before calling here.
		if (Common.isBlank(this.inputText.getText().trim())) {
			return;
		}

		// The query runs off the event thread in doInBackground, while done() runs back on the
		// event thread. Only done() touches the model, table and jaSPXX.
		SwingWorker<JSONArray, Void> worker = new SwingWorker<JSONArray, Void>() {
			@Override
			public JSONArray doInBackground() {
				JSONArray ja = null;
				try {
					IAction spjgAction = Api.getAction("SPJG");
					ja = spjgAction.selectList(jo);
				} catch (Exception e) {
					// Any failure is wrapped, so get() in done() reports it as an
					// ExecutionException.
					throw new RtException(e);
				}
				return ja;
			}

			@Override
			public void done() {
				JSONArray ja = null;
				try {
					// On interruption or failure ja stays null, and the empty check below ends the
					// method without changing the table.
					ja = get();
				} catch (InterruptedException e) {
					// Restores the interrupt flag, which is cleared when get() throws
					// InterruptedException.
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					RtLogger.error(e);
					Dialog.showError(I18nText.TEXT.tip11);
				}
				if (ja == null || ja.isEmpty()) {
					return;
				}

				Iterator<Object> it = ja.iterator();
				while(it.hasNext()) {
					JSONObject map = Json.toJO(it.next());
					JSONArray rowData = Json.JA();
					rowData.add(map.get("SPBM01"));
					rowData.add(map.get("SPXX04"));
					rowData.add(map.get("GGB01"));
					rowData.add(map.get("JLDW01"));
					// Prices go through Arith.round with 2 places for display only. The stored
					// record keeps its own values.
					rowData.add(Arith.round(map.getDouble("LSDJ"), 2));
					rowData.add(Arith.round(map.getDouble("YHDJ"), 2));
					rowData.add(Arith.round(map.getDouble("VIPJG"), 2));
					// XH is read before addRow, so it equals the index the row is about to get:
					// the first result gets 0, the second 1, and so on.
					map.put("XH", table.getRowCount());
					jaSPXX.add(map);
					model.addRow(rowData.toArray());
				}

				DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
				renderer.setHorizontalAlignment(SwingConstants.CENTER);
				table.setDefaultRenderer(Object.class, renderer);
				table.setRowSelectionAllowed(true);
				// This is reached only with at least one result, so row 0 exists. Selecting it
				// lets an immediate Enter pick the first result.
				table.setRowSelectionInterval(0, 0);
			}
		};

		worker.execute();
	}

	/**
	 * 设置键盘监听器
	 */
	private void setKeyListener() {
		// On the table, Enter picks, Esc closes, and Tab or Up from the first row return focus to
		// the search field.
		this.table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {    //回车键
					//如果表格没有数据，则光标移动到输入框
					int i = getActiveRowIndex();
					// An empty table sends the cashier back to the field instead of closing.
					if (i < 0) {
						inputText.requestFocus();
						return;
					}

					JSONObject joSPXX = Json.JO();
					Iterator<Object> it = jaSPXX.iterator();
					while(it.hasNext()) {
						JSONObject jo = Json.toJO(it.next());
						// A linear scan matches the row index against XH. Because i comes from
						// getActiveRowIndex, the last result is picked when nothing is selected.
						if (jo.getInteger("XH") == i) {
							joSPXX.putAll(jo);
							break;
						}
					}

					// Every picked record gets ZHCXDH set to an empty string before it goes to the
					// cash desk.
					joSPXX.put("ZHCXDH", "");
					cashDesk.insertSPXX(joSPXX);
					setVisible(false);
					cashDesk.repaint();
					dispose();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {    //ESC键
					// Esc on the table closes the dialog without passing anything to the cash
					// desk.
					setVisible(false);
					cashDesk.repaint();
					dispose();
				} else if (e.getKeyCode() == KeyEvent.VK_TAB) {    //tab键
					inputText.requestFocus();
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {    //向上键
					// Up on the first row leaves the table for the field. On other rows the table
					// moves the selection itself.
					if (table.getSelectedRow() == 0) {
						inputText.requestFocus();
					}
				}
			}
		});

		// In the field, Enter searches, Esc clears SPBM in PosDM.joUser and closes, and Down moves
		// to the table.
		this.inputText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {    //回车键
					if (Common.isBlank(inputText.getText().trim())) {
						Dialog.showMessage(I18nText.TEXT.tip10);
						inputText.requestFocus();
						return;
					}

					//插入数据
					insertTableRowWithSPXX();

					inputText.setText("");
					table.requestFocus();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {    //ESC键
					PosDM.joUser.put("SPBM", "");
					setVisible(false);
					cashDesk.repaint();
					dispose();
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {    //向下键
					table.requestFocus();
				}
			}
		});
	}

	/**
	 * 获取当前的行索引
	 * @return 当前的行索引
	 */
	private int getActiveRowIndex() {
		// Returns -1 when empty, else the selected row, else the last row. For example, 4 rows
		// with no selection gives 3.
		if (this.table.getRowCount() == 0) {
			return -1;
		}

		int i = this.table.getSelectedRow();
		if (i == -1) {
			i = this.table.getRowCount() - 1;
		}

		return i;
	}

	/**
	 * 设置列宽
	 */
	private void setColumnWidth() {
		// The widths total 705 pixels, which fits inside the 750-pixel-wide dialog.
		this.table.setColumnWidth(0, 150);
		this.table.setColumnWidth(1, 150);
		this.table.setColumnWidth(2, 80);
		this.table.setColumnWidth(3, 55);
		this.table.setColumnWidth(4, 90);
		this.table.setColumnWidth(5, 90);
		this.table.setColumnWidth(6, 90);
	}

	/**
	 * 设置表格列的对齐方式
	 */
	private void setCellRenderer() {
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		// The text columns align left and the three price columns align right. Each renderer
		// instance is shared across its columns.
		this.table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		this.table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		this.table.getColumnModel().getColumn(2).setCellRenderer(renderer);
		this.table.getColumnModel().getColumn(3).setCellRenderer(renderer);

		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		this.table.getColumnModel().getColumn(4).setCellRenderer(rendererRight);
		this.table.getColumnModel().getColumn(5).setCellRenderer(rendererRight);
		this.table.getColumnModel().getColumn(6).setCellRenderer(rendererRight);
	}

	/**
	 * 指定收银台
	 * @param cashDesk 收银台
	 */
	public void attachCashDesk(CashDesk cashDesk) {
		// Must be called before the dialog handles Enter or Esc, which call insertSPXX or repaint
		// on this desk.
		this.cashDesk = cashDesk;
	}
}
