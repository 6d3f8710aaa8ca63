/*
 * Shows a given JSONArray of sales lines in a six-column read-only table, with their XSJE total in
 * the title bar. The constructor builds and lays out the components, then fills the table and
 * total from the array, and finally wires Esc on the table. The window close button is set to do
 * nothing, so Esc while the table has focus is how this dialog hides, repaints its parent and
 * disposes itself.
 */
package com.quaroria.rms.forms.salesquerydialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 会员当日销售信息显示窗口
 *
 */
public class SalesQueryDialog extends RmsDialog {

	private static final long serialVersionUID = 1L;
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;// 字体名称
	private int fontInputSize = Constants.GUI_FONT_SIZE03;// 字体大小
	private int fontTitleSize = Constants.GUI_FONT_SIZE06;// 字体大小
	// 标题栏面板
	private RmsPanel titlePanel;

	// 标题
	@I18nRes("Title")
	private RmsLabel titleLabel;

	// table card
	private RmsScrollPane scrollPane;// 表格滚动条对象
	@I18nRes("Grid")
	private CashDeskSpxxTableModel model;// 表格数据模型对象
	private RmsTable table;

	// 底部提示面板
	private RmsPanel infoPanel;
	// esc提示
	@I18nRes("ReturnButton")
	private RmsLabel infoLabel;

	// 标题文字
	@I18nRes("SalesInquiry")
	private String drspxxDataHint = "销售查询";

	private Frame parent;

	@I18nRes("TotalAmtInfo")
	private RmsLabel totalLabel; // 合计金额标签
	private RmsLabel totalAmtLabel; // 交易总金额
	private double totalAmt = 0; // 交易总金额

	public SalesQueryDialog(final Frame owner, final JSONArray ja) {

		super(owner, true);

		this.parent = owner;// 接收父窗体对象

		this.initComponents(this);// 交易信息初始化
		this.insertTableRowWithSPXX(ja);// 商品信息存入表

		this.setKeyListener();// 设置按键监听事件
	}

	private void initComponents(final Component owner) {

		// The title-bar close button does nothing; only the Esc handler on the table closes the
		// dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setSize(780, 450);// 设置窗体初始大小
		setResizable(false);
		setLocationRelativeTo(owner);// 设置窗体显示位置

		// 标题
		titlePanel = new RmsPanel();
		titlePanel.setLayout(new BorderLayout());

		titleLabel = new RmsLabel(drspxxDataHint);
		titleLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

		totalLabel = new RmsLabel("合计金额：");
		// A double joined to "" shows as "0.0", and the label keeps this text when the array is
		// empty.
		totalAmtLabel = new RmsLabel(totalAmt + "");
		totalLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
		totalAmtLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
		RmsPanel tmp_panel = new RmsPanel();
		tmp_panel.add(totalLabel);
		tmp_panel.add(totalAmtLabel);
		titlePanel.add(titleLabel, BorderLayout.CENTER);
		titlePanel.add(tmp_panel, BorderLayout.EAST);
		add(titlePanel, BorderLayout.NORTH);

		// table informations
		String[] columnNames = { "单号", "商品名称", "数量", "单价", "金额", "销售日期" };
		model = new CashDeskSpxxTableModel(columnNames);
		table = new RmsTable(model);// jtable生成
		table.setRowHeight(24);// jtable显示行高
		// The widths and renderers need the table and its column model, so these calls must come
		// after the table is created.
		setColumnWidth();// 表格列宽
		setCellRenderer();// 表格cell渲染
		table.getTableHeader().setFont(new Font(fontName, Font.BOLD, fontInputSize));
		table.setFont(new Font(fontName, Font.BOLD, fontInputSize));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);// 表格设置为单行选择

		scrollPane = new RmsScrollPane(table);
		add(scrollPane, BorderLayout.CENTER);

		// 底部返回提示
		infoPanel = new RmsPanel();

		infoLabel = new RmsLabel("【ESC】返回");
		infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));

		infoPanel.add(infoLabel, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.SOUTH);

	}

	/**
	 * 接收销售信息数组 然后拆分显示在表格
	 *
	 * @param ja 销售信息数组
	 */
	private void insertTableRowWithSPXX(final JSONArray ja) {

		// An empty array returns before the row selection below, which would fail with no rows,
		// and leaves the total label at its initial value.
		if (ja.isEmpty()) {
			return;
		}

		// This local total is separate from the field and is copied to it only after every row has
		// been added.
		double totalAmt = 0;
		for(Object obj : ja) {
			final JSONObject map = Json.toJO(obj);
			final JSONArray rowData = Json.JA();
			rowData.add(map.get("LSDH"));
			rowData.add(map.get("SPXX04"));
			rowData.add(map.get("XSSL"));
			rowData.add(map.get("LSDJ"));
			rowData.add(map.get("XSJE"));
			rowData.add(map.get("KPSJ"));

			// Adds each line's XSJE to the total with Arith.add; for example lines of 12.5 and 3.2
			// give 15.7, shown as "15.7".
			totalAmt = Arith.add(totalAmt, map.getDouble("XSJE"));
			model.addRow(rowData.toArray());
		}

		// 总金额
		this.totalAmt = totalAmt;
		totalAmtLabel.setText(this.totalAmt + "");

		// 表格单元内容默认居中显示
		final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		table.setDefaultRenderer(Object.class, renderer);

		// 表格选中第一行
		table.setRowSelectionInterval(0, 0);
	}

	/**
	 * 事件监听
	 */
	private void setKeyListener() {
		// The listener is on the table, so Esc works only while the table has keyboard focus.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					setVisible(false);
					// The parent is repainted after the dialog is hidden so the area it covered is
					// redrawn before disposal.
					parent.repaint();
					dispose();
				}
			}
		});
	}

	private void setColumnWidth() {
		// Indexes follow the column order in initComponents: 0 number, 1 name, 2 quantity, 3 unit
		// price, 4 amount, 5 date.
		table.setColumnWidth(0, 200);//"单号","商品名称", "数量","单价","金额", "销售日期" };
		table.setColumnWidth(1, 180);// 商品名称
		table.setColumnWidth(2, 50);// 数量
		table.setColumnWidth(3, 70);// 单价
		table.setColumnWidth(4, 90);// 金额
		table.setColumnWidth(5, 200);// 日期
	}

	/**
	 * Gives each of the six columns its own renderer: name and date columns align left, and
	 * number, quantity, price and amount columns align right.
	 */
	private void setCellRenderer() {
		// 商品名称单元居左显示
		final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.getColumnModel().getColumn(5).setCellRenderer(renderer);//销售日期左显示

		// 单号、数量、单价、金额单元居右显示
		final DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		table.getColumnModel().getColumn(0).setCellRenderer(rendererRight);//单号右显示
		table.getColumnModel().getColumn(2).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(3).setCellRenderer(rendererRight);//单价右显示
		table.getColumnModel().getColumn(4).setCellRenderer(rendererRight);//金额右显示
	}
}
