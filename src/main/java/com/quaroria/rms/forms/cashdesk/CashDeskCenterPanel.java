/*
 * Shows the cash-desk sale as a table of goods lines, plus member, order-total and login panels,
 * all read from the shared sale state held by PosDM. The goods list PosDM.getSPMX() is the source
 * of truth: methods change its JSON entries first, then either edit single table cells or clear
 * the table and rebuild it with loadRowData. Any change to the table model recomputes the amount
 * and quantity totals from that list, not from the table cells. Row index i is assumed to hold the
 * entry whose XH is i + 1. headerPanel and cashDesk must be attached before the methods that call
 * them.
 */
package com.quaroria.rms.forms.cashdesk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.action.print.PortDeviceReceiptQuickPrint;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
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
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * The panel is built in three steps in the constructor: components, then layout, then listeners.
 * Those steps must run in that order because each one uses the objects created by the step before
 * it.
 */
public class CashDeskCenterPanel extends RmsPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Font settings are read from Constants once, when the panel is constructed, and then used by
	 * every label and border built in initComponents.
	 */
	private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
	private int fontInputSize = Constants.GUI_FONT_SIZE03;
	private int fontLabelSize = Constants.GUI_FONT_SIZE02;
	private int fontAmountSize = Constants.GUI_FONT_SIZE08;
	private int fontSize = Constants.GUI_FONT_SIZE01;
	private int fontSize_default = Constants.GUI_DEFAULT_FONT_SIZE;
	private int fontJE = Constants.GUI_FONT_SIZE12;

	/**
	 * setKeyListener has to come last because it registers listeners on table and model, which
	 * initComponents creates.
	 */
	public CashDeskCenterPanel() {
		initComponents(this);
		layoutComponents();
		setKeyListener();
	}

	// 销售面板
	private CashDeskHeaderPanel headerPanel;
	/**
	 * Stays null until setCashDesk is called. The Up-arrow handler dereferences it without a null
	 * check, whereas headerPanel above is set through attachHeaderPanel.
	 */
	private CashDesk cashDesk;
	private RmsScrollPane scrollPane;
	/**
	 * The column headers passed to this model decide the index of every column that the setter
	 * methods write to: 3 for quantity, 5 for discount, 6 for amount, 2 for the name column and 7
	 * for the hidden one.
	 */
	@I18nRes("GoodsGrid")
	private CashDeskSpxxTableModel model;
	private RmsTable table;

	// 销售信息面板
	private RmsPanel infoPanel;

	// 会员信息
	@I18nRes("MemberInfo")
	private RmsPanel showPanel;
	@I18nRes("ShopName")
	private RmsLabel mdLabel;
	@I18nRes("ShopName_Tip")
	private RmsLabel mdxxLabel;
	@I18nRes("DeviceNo")
	private RmsLabel syjhLabel;
	@I18nRes("DeviceNo_Tip")
	private RmsLabel syjhxxLabel;
	@I18nRes("LoginTime")
	private RmsLabel dlsjLabel;
	@I18nRes("LoginTime_Tip")
	private RmsLabel dlsjxxLabel;
	@I18nRes("SalesClerk")
	private RmsLabel yyyLabel;
	@I18nRes("SalesClerk_Tip")
	private RmsLabel yyyxxLabel;
	@I18nRes("Cashier")
	private RmsLabel syyLabel;
	@I18nRes("Cashier_Tip")
	private RmsLabel syyxxLabel;
	@I18nRes("MemberCardNumber")
	private RmsLabel hykhLabel;
	private RmsLabel hykhxxLabel;
	@I18nRes("MemberName")
	private RmsLabel hymcLabel;
	private RmsLabel hymcxxLabel;
	@I18nRes("MembershipCardType")
	private RmsLabel hyklxLabel;
	private RmsLabel hyklxxxLabel;
	@I18nRes("MemberPoints")
	private RmsLabel hyjfLabel;
	private RmsLabel hyjfxxLabel;
	@I18nRes("MemberStoredValue")
	private RmsLabel hyczLabel;
	private RmsLabel hyczxxLabel;
	@I18nRes("ValidDate")
	private RmsLabel yxrqlabel;
	private RmsLabel yxrqxxlabel;

	/**
	 * Titled border of the order-information panel, rebuilt by showLSDH to add the order number to
	 * its title.
	 */
	private RmsPanel bdxxPanel;
	private RmsPanel zjInfoPanel;
	@I18nRes("SystemVersion")
	private RmsLabel version;
	private RmsLabel versionText;
	@I18nRes("TotalAmount")
	private RmsLabel zjeLabel;
	/**
	 * v_zjeLabel and v_zslLabel show the totals written by setZJELabel and setZSLLabel.
	 */
	private RmsLabel v_zjeLabel;

	@I18nRes("NumberOfProducts")
	private RmsLabel zslLabel;
	private RmsLabel v_zslLabel;
	@I18nRes("OrderInformation")
	private String sdxxHint = "本单信息";
	@I18nRes("EnterGoodsCode")
	private String spbmNotNullHint = "请扫描或输入商品码";
	@I18nRes("GoodsCodeError")
	private String spbmNotExistsHint = "您输入的商品码不正确";
	/**
	 * zpspNotLawHint, zhspNotLawHint and scspNotLawHint are the error texts that changeCJDJ shows
	 * when it refuses a price change.
	 */
	@I18nRes("GiftsModifyPrice")
	private String zpspNotLawHint = "赠品商品不允许修改价格!";
	@I18nRes("CombinationGoodsModifyPrice")
	private String zhspNotLawHint = "组合商品不允许修改价格!";
	@I18nRes("InvalidCommodities")
	private String scspNotLawHint = "该商品已删除,不允许修改价格!";

	// 在构造函数中初始化控件
	private void initComponents(Component owner) {
		// Eight columns, index 0 to 7. Index 7 is hidden below, but it still holds the ZHCXDH
		// value that loadRowData puts in each row.
		String[] columnNames = { "序号", "条形码", "商品名称", "数量", "单价", "折扣金额", "金额", "促销单号"};
		// 定制的表格模型
		model = new CashDeskSpxxTableModel(columnNames);
		// 滚动面板中的表格
		table = new RmsTable(model);
		// 设置表格行高
		table.setRowHeight(20);
		table.setSelectionBackground(new Color(0xFF,0xD3,0x9B));
		
		// 设置列宽度
		table.setColumnWidth(0, 50);
		table.setColumnWidth(1, 150);
		table.setColumnWidth(2, 250);
		table.setColumnWidth(3, 100);
		// Column 7 stays in the model so that its values can still be read from row data. It only
		// has zero width on screen.
		hideColumn(7);

		// 设置表格渲染器
		setCellRenderer();

		// 设置表格字体
		table.setFont(new Font(fontName, Font.PLAIN, fontLabelSize));
		// 设置表格只能单选
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// 滚动面板
		scrollPane = new RmsScrollPane(table);

		// 下侧信息面板
		infoPanel = new RmsPanel();

		// 会员卡号
		hykhLabel = new RmsLabel("会员卡号:");
		hykhLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		hykhxxLabel = new RmsLabel();
		hykhxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		// 会员名称
		hymcLabel = new RmsLabel("会员名称:");
		hymcLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		hymcxxLabel = new RmsLabel();
		hymcxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		// 会员卡类型
		hyklxLabel = new RmsLabel("会员类型:");
		hyklxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		hyklxxxLabel = new RmsLabel();
		hyklxxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		// 会员积分
		hyjfLabel = new RmsLabel("会员积分:");
		hyjfLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		hyjfxxLabel = new RmsLabel();
		hyjfxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		// 会员储值
		hyczLabel = new RmsLabel("会员储值:");
		hyczLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		hyczxxLabel = new RmsLabel();
		hyczxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		// 有效日期
		yxrqlabel = new RmsLabel("有效日期:");
		yxrqlabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		yxrqxxlabel = new RmsLabel();
		yxrqxxlabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		// 左下角面板布局
		showPanel = new RmsPanel();
		// The border title comes from I18nText, while the labels use the literal texts given here.
		showPanel.setBorder(BorderFactory.createTitledBorder(null, I18nText.TEXT.memberInfo, TitledBorder.LEFT, TitledBorder.TOP, new Font(fontName, Font.BOLD, fontSize)));
		// 版本号
		version = new RmsLabel("版本:");
		version.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		// The version label is set once, from Constants, and nothing in this class changes it
		// afterwards.
		versionText = new RmsLabel(Constants.SYS_CLIENT_VERSION);
		versionText.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		// 店名
		mdLabel = new RmsLabel("店名:");
		mdLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		mdxxLabel = new RmsLabel("此处显示购自商场");
		mdxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		// 营业员
		yyyLabel = new RmsLabel("营业员:");
		yyyLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		yyyxxLabel = new RmsLabel("此处显示营业员");
		yyyxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		// 收银员
		syyLabel = new RmsLabel("收银员:");
		syyLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		syyxxLabel = new RmsLabel("此处显示收银员");
		syyxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		// 收银机号
		syjhLabel = new RmsLabel("收银机号:");
		syjhLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		syjhxxLabel = new RmsLabel("此处显示收银机号");
		syjhxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		// 登录时间
		dlsjLabel = new RmsLabel("登录时间:");
		dlsjLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));
		dlsjxxLabel = new RmsLabel("此处显示登录时间");
		dlsjxxLabel.setFont(new Font(fontName, Font.PLAIN, fontSize_default));

		// 本单信息
		bdxxPanel = new RmsPanel();
		bdxxPanel.setBorder(BorderFactory.createTitledBorder(null, I18nText.TEXT.orderInformation, TitledBorder.LEFT, TitledBorder.TOP, new Font(fontName, Font.BOLD, fontSize)));
		zjInfoPanel = new RmsPanel();
		// 本单总金额
		zjeLabel = new RmsLabel("本单金额合计");
		zjeLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		v_zjeLabel = new RmsLabel("0.00");
		// The two total values use a font 20 points larger than fontJE so they stand out from
		// their captions.
		v_zjeLabel.setFont(new Font(fontName, Font.BOLD, fontJE+20));
		// 本单数量合计
		zslLabel = new RmsLabel("本单数量合计");
		zslLabel.setFont(new Font(fontName, Font.PLAIN, fontSize));
		v_zslLabel = new RmsLabel("0");
		v_zslLabel.setFont(new Font(fontName, Font.BOLD, fontJE+20));

	}

	/**
	 * The table fills the centre. Below it, infoPanel holds member info on the west side, order
	 * totals in the centre and the version, shop, clerk, device and login row along the south
	 * edge.
	 */
	private void layoutComponents() {
		this.setLayout(new BorderLayout());

		// 单据面板布局
		this.add(scrollPane, BorderLayout.CENTER);

		// 下侧信息面板布局
		infoPanel.setLayout(new BorderLayout());

		// "wrap" ends a row in the MigLayout grid. The member panel therefore puts two label/value
		// pairs on each of its first two rows and one pair on each of the last two.
		showPanel.setLayout(new MigLayout("fillx", "10[][]20[][]"));
		showPanel.add(hykhLabel);
		showPanel.add(hykhxxLabel);
		showPanel.add(hyjfLabel);
		showPanel.add(hyjfxxLabel, "wrap");
		showPanel.add(hyklxLabel);
		showPanel.add(hyklxxxLabel);
		showPanel.add(hyczLabel);
		showPanel.add(hyczxxLabel, "wrap");
		showPanel.add(yxrqlabel);
		showPanel.add(yxrqxxlabel, "wrap");
		showPanel.add(hymcLabel);
		showPanel.add(hymcxxLabel, "wrap, span");
		infoPanel.add(showPanel, BorderLayout.WEST);

		// 总计信息
		bdxxPanel.setLayout(new MigLayout("fillx","[center][center]"));
		bdxxPanel.add(zjeLabel);
		bdxxPanel.add(zslLabel,"wrap");
		bdxxPanel.add(v_zjeLabel);
		bdxxPanel.add(v_zslLabel);
		infoPanel.add(bdxxPanel, BorderLayout.CENTER);

		// Ten columns that alternate between right and left alignment, so that each caption sits
		// right-aligned next to its left-aligned value.
		zjInfoPanel.setLayout(new MigLayout("fillx","[right][left][right][left][right][left][right][left][right][left]"));
		// 版本号
		zjInfoPanel.add(version);
		zjInfoPanel.add(versionText);
		// 店名
		zjInfoPanel.add(mdLabel);
		zjInfoPanel.add(mdxxLabel);
		// 营业员
		zjInfoPanel.add(yyyLabel);
		zjInfoPanel.add(yyyxxLabel);
		// 收银机号
		zjInfoPanel.add(syjhLabel);
		zjInfoPanel.add(syjhxxLabel);
		// 登录时间
		zjInfoPanel.add(dlsjLabel);
		zjInfoPanel.add(dlsjxxLabel);

		infoPanel.add(zjInfoPanel, BorderLayout.SOUTH);

		// 布局下侧面板
		this.add(infoPanel, BorderLayout.SOUTH);
	}

	/**
	 * Two listeners are registered here: a key listener that passes focus from the table to the
	 * input fields, and a model listener that keeps the totals up to date.
	 */
	private void setKeyListener() {
		table.addKeyListener(new KeyAdapter() {

			// On Enter, focus goes back to the header input, but only once a header panel is
			// attached. Consuming the event stops the table's own Enter binding from also moving
			// the selection down a row.
			@Override
			public void keyPressed(KeyEvent e) {
				// 按下回车并且已附加头面板
				if (e.getKeyCode() == KeyEvent.VK_ENTER && CashDeskCenterPanel.this.headerPanel != null) {
					// 设置头面板重新获取焦点
					CashDeskCenterPanel.this.headerPanel.setInputTextFocus();
					// 消费事件
					e.consume();
				}

				// 当前按键为向上，并且当前焦点的行索引为0
				if (e.getKeyCode() == KeyEvent.VK_UP && CashDeskCenterPanel.this.table.getSelectedRow() == 0) {

					// Pressing Up on the first row moves focus to the cash desk input. The event
					// is not consumed, so the table still processes the key.
					CashDeskCenterPanel.this.cashDesk.inputFocus();
				}

				super.keyPressed(e);
			}

		});

		// 表格增加模型改变的监听
		model.addTableModelListener(new TableModelListener() {

			// Fires on every model change, including addRow, setValueAt and setRowCount(0). Both
			// totals are recomputed from PosDM.getSPMX(), so they follow the goods list even while
			// the table is being rebuilt.
			@Override
			public void tableChanged(TableModelEvent e) {
				// The order matters here: the amount total is refreshed first, then the quantity
				// total.
				CashDeskCenterPanel.this.setZJELabel(); // 总计金额变更
				CashDeskCenterPanel.this.setZSLLabel();
			}
		});
	}

	// 附加头面板
	public void attachHeaderPanel(CashDeskHeaderPanel headerPanel) {
		// Needed before loadRowData, setHYKLabel or changeCJDJ run, because those call headerPanel
		// without a null check.
		this.headerPanel = headerPanel;
	}

	/**
	 * 插入一行
	 * 
	 * @param rowData
	 */
	public void insertRow(Object[] rowData) {
		// Appends at the end, so the new row's index is always getRowCount() - 1.
		model.addRow(rowData);

		// 选中插入的行
		int i = table.getRowCount() - 1;
		// Selecting the new row makes it the active row, so getActiveRowIndex returns it
		// afterwards.
		table.setRowSelectionInterval(i, i);
		table.getSelectionModel().setSelectionInterval(i, i);

		// 滚动表格至把选中的行显示到表格可视区域
		Rectangle rect = table.getCellRect(i, 0, true);
		// Scrolls so the newly added row is visible, even when the table is longer than its
		// viewport.
		table.scrollRectToVisible(rect);
	}

	/**
	 * 清除所有选择
	 */
	public void clearRowSelection() {
		table.clearSelection();
	}

	/**
	 * 获取选中的行的行数据向量
	 * 
	 * @return
	 */
	public Vector<Object> getSelectedRowData() {
		// getSelectedRow returns -1 when nothing is selected. In that case the method returns null
		// rather than a row.
		int i = table.getSelectedRow();
		if (i > -1) {
			// Returns the row vector held by the model, not a copy built here.
			Vector<Vector<Object>> rows = (Vector) model.getDataVector();
			return rows.get(i);
		}
		return null;
	}

	/**
	 * 获取最后一条记录
	 * 
	 * @return
	 */
	public Vector<Object> getLastRowData() {
		// On an empty table, lastElement throws NoSuchElementException instead of returning null.
		Vector<Vector<Object>> rows = (Vector) model.getDataVector();
		return rows.lastElement();
	}

	/**
	 * 获取激活行索引，如果没有选定，则取得最后一行
	 * 
	 * @return
	 */
	public int getActiveRowIndex() {
		// Returns -1 only when the table is empty. Callers such as changeCJDJ pass the result
		// straight on as a row index.
		if (table.getRowCount() == 0) {
			return -1;
		}
		// When nothing is selected, the last row is used. For example, with 5 rows and no
		// selection the result is 4.
		int i = table.getSelectedRow();
		if (i == -1) {
			i = table.getRowCount() - 1;
		}
		return i;
	}

	/**
	 * 设置激活行数量
	 * 
	 * @param row
	 * @param value
	 */
	public void setActiveRowSPSL(int row, double value) {
		// setActiveRowSPSL and setActiveRowSPJE change only the table cell. The matching
		// goods-list entry keeps its old value unless the caller updates it too.
		model.setValueAt(value, row, 3);
	}

	/**
	 * 设置激活行金额
	 * 
	 * @param row
	 * @param value
	 */
	public void setActiveRowSPJE(int row, double value) {
		// Column 6 is the line amount. A model change here also refreshes the totals through the
		// model listener.
		model.setValueAt(value, row, 6);
	}

	/**
	 * 获取激活行列数据
	 * 
	 * @param row
	 * @param column
	 * @return
	 */
	public Object getActiveValue(int row, int column) {
		// Reads through the table view, so the column index counts the visible column order.
		return table.getValueAt(row, column);
	}

	/**
	 * Returns the number of rows shown, which includes deleted entries and their reversing entries
	 * because loadRowData lists all of them.
	 */
	public int getXH() {
		return table.getRowCount();
	}

	/**
	 * 删除商品
	 */
	public void deleteRowSelection() {
		// Deletion never removes entries. The matched entry is marked SCBJ "1", and a new entry
		// with negated values is added at the end of the goods list.
		int i = getActiveRowIndex();
		String ZHCXDH = "";
		// Reversing entries are numbered from the current list size upward. With 3 entries, the
		// first reversal gets XH 4 and the next one XH 5.
		int xh = PosDM.getSPMX().size();
		JSONArray jaSPXX = Json.JA();
		// New entries are collected in jaSPXX and only added after this loop finishes, because
		// adding to the list while iterating over it would break the iterator.
		for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject map = (JSONObject) it.next();
			JSONObject joSPXX;
			// An entry already marked SCBJ "1" is skipped, so deleting the same line twice never
			// reverses it twice.
			if ("1".equals(map.getString("SCBJ"))) {
				continue;
			}
			// The active row index i is matched to XH i + 1, which relies on the table rows being
			// in goods-list order.
			if (map.getInteger("XH") == i + 1) {
				// For a line that belongs to a combination promotion, the whole group is reversed
				// in the second loop below instead of this one line.
				if (!Common.isBlank(map.getString("ZHCXDH"))) {
					ZHCXDH = map.getString("ZHCXDH");
					continue;
				} else {
					// 平台优惠券处理
					JSONArray ja = Json.JA();
					// Finds coupon entries with BJ "DPFQ" on the same goods code, copies them into
					// ja, and removes them from PosDM.jaYHQ through the iterator.
					for (Iterator spyhq = PosDM.jaYHQ.iterator(); spyhq.hasNext();) {
						JSONObject o = (JSONObject) spyhq.next();
						if ("DPFQ".equals(o.getString("BJ")) && map.getString("SPBM01").equals(o.getString("SPBM01"))) {
							ja.add(Json.toJO(o.toJSONString()));
							spyhq.remove();
						}
					}
					JSONObject jo = Json.JO();
					jo.put("FFYHQ", ja);
					// The removed coupons are reported through the CLEARYHQ action only when the
					// POS is online. They are dropped from jaYHQ either way.
					if (Constants.SYS_POS_ONLINE) {
						IAction clearyhqAction = Api.getAction("CLEARYHQ");
						clearyhqAction.update(jo);
					}
					// Only an entry whose SCBJ is exactly "0" is marked and reversed. Any other
					// value is left as it is.
					if ("0".equals(map.getString("SCBJ"))) {
						map.put("SCBJ", "1");
						xh++;
						joSPXX = Json.toJO(map.toString());
						// The reversing copy negates XSSL, XSJE, ZKJE and DPZKJE. Because the
						// original stays in the list, the totals summed over the list cancel out
						// to zero for that line.
						joSPXX.put("XSSL", -1.0 * joSPXX.getDouble("XSSL"));
						joSPXX.put("XSJE", -1.0 * joSPXX.getDouble("XSJE"));
						joSPXX.put("ZKJE", -1.0 * joSPXX.getDouble("ZKJE"));
						joSPXX.put("DPZKJE", -1.0 * joSPXX.getDouble("DPZKJE"));
						joSPXX.put("XH", xh);
						jaSPXX.add(joSPXX);
					}

				}
			}
		}

		// Reverses every live entry that shares the combination promotion number. These copies
		// negate only XSSL and XSJE.
		if (!Common.isBlank(ZHCXDH)) {
			for (Iterator<Object> itspmx = PosDM.getSPMX().iterator(); itspmx.hasNext();) {
				JSONObject jo = (JSONObject) itspmx.next();
				// The check on SCBJ "0" ensures each member of the group is reversed once, even if
				// other members were reversed earlier.
				if (ZHCXDH.equals(jo.getString("ZHCXDH")) && "0".equals(jo.getString("SCBJ"))) {
					jo.put("SCBJ", "1");
					xh++;
					JSONObject joSPXX = Json.toJO(jo.toString());
					joSPXX.put("XSSL", -1.0 * joSPXX.getDouble("XSSL"));
					joSPXX.put("XSJE", -1.0 * joSPXX.getDouble("XSJE"));
					joSPXX.put("XH", xh);
					jaSPXX.add(joSPXX);
				}
			}
		}

		// In print mode 1 the reversal lines are printed at once as a detail slip that is not the
		// final one.
		if (Constants.SYS_PRINT_MODE == 1) {
			try {
				JSONObject detailParam = Json.JO();
				detailParam.put("DetailPrint", true);
				detailParam.put("LIST", jaSPXX);
				detailParam.put("END", false);
				// DYBJ is set on the reversal entries only when select returns normally.
				new PortDeviceReceiptQuickPrint().select(detailParam);
				for (Object spxx : jaSPXX) {
					JSONObject jo = (JSONObject) spxx;
					jo.put("DYBJ", true);
				}
			} catch (Throwable e) {
				// A print failure is logged and swallowed, so the reversal entries are still added
				// to the goods list and the table.
				RtLogger.error(CashDeskCenterPanel.this, e);
			}
		}

		// This step runs after the loops above, so the new entries are never visited by those
		// iterators.
		for (Iterator itSPXX = jaSPXX.iterator(); itSPXX.hasNext();) {
			JSONObject jo = (JSONObject) itSPXX.next();
			PosDM.getSPMX().add(jo);
		}

		// Tells other listeners that the goods list has changed.
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));

		// The table is rebuilt from the goods list, so it shows the marked original and its
		// reversing line as separate rows.
		clearRowData();
		loadRowData();
	}

	/**
	 * 清空表格数据
	 */
	public void clearRowData() {
		// Empties only the table. PosDM.getSPMX() is left untouched, and the model listener
		// recomputes the totals from it.
		model.setRowCount(0);
	}

	// 设置指定列的固定宽度
	private void setColumnWidth(int index, int width) {
		// Setting the max, preferred, min and current width to the same value fixes the column at
		// that width, so the user cannot resize it.
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(width);
		tc.setPreferredWidth(width);
		tc.setMinWidth(width);
		tc.setWidth(width);
	}

	// 设置单元格渲染
	private void setCellRenderer() {
		// Centres the header text by changing the table header's shared default renderer.
		DefaultTableCellRenderer hr = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
		hr.setHorizontalAlignment(SwingConstants.CENTER);

		// 通过该对象，可以设置单元格的渲染形式
		// 设置表格中各列的文本排列方式
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		// Columns 0 to 2 (number, code and name) are left-aligned.
		renderer.setHorizontalAlignment(SwingConstants.LEFT);
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.getColumnModel().getColumn(2).setCellRenderer(renderer);
		DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
		rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
		// Columns 3 to 6 (quantity, price, discount and amount) are right-aligned. Column 7 keeps
		// the default renderer.
		table.getColumnModel().getColumn(3).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(4).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(5).setCellRenderer(rendererRight);
		table.getColumnModel().getColumn(6).setCellRenderer(rendererRight);
	}

	/**
	 * Fills the shop, clerk, cashier and device labels from PosDM.joUser.
	 */
	public void setShowPanelData() {
		mdxxLabel.setText(PosDM.joUser.getString("XSBMMC"));
		yyyxxLabel.setText(PosDM.joUser.getString("RYXX01"));
		// The clerk and cashier labels both get RYXX01 here. setYYYXXLabel can later replace the
		// clerk label.
		syyxxLabel.setText(PosDM.joUser.getString("RYXX01"));
		syjhxxLabel.setText(PosDM.joUser.getString("POSBH"));
		// The login-time label shows the time when this method is called.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		String datetime = dateFormatter.format(Calendar.getInstance().getTime());
		dlsjxxLabel.setText(datetime);
	}

	/**
	 * 设置会员标签并按会员重新计算商品
	 */
	public void setHYKLabel() {
		// 刷新会员信息
		loadHYXX();
		// Copies the member fields into the sale record before checking whether there is a member.
		PosDM.putLSD("HYK01", PosDM.joHYK.getString("HYK01"));
		PosDM.putLSD("HYMC", PosDM.joHYK.getString("HYMC"));
		PosDM.putLSD("LXFS", PosDM.joHYK.getString("LXFS"));
		// With no member card loaded, the method returns here. The table, coupons and totals are
		// not recalculated.
		if (PosDM.joHYK.isEmpty()) {
			return;
		} else {
			// 清空数据
			clearRowData();

			// 清空优惠券
			if (Constants.SYS_POS_ONLINE) {
				// The whole coupon list is released online, then replaced with an empty array, so
				// the coupons are worked out again per line by getSPYHQ below.
				JSONObject joFFYHQ = Json.JO();
				joFFYHQ.put("FFYHQ", PosDM.jaYHQ);
				IAction clearyhqAction = Api.getAction("CLEARYHQ");
				clearyhqAction.update(joFFYHQ);

			}
			// Assigns a new array, so any other reference to the old jaYHQ no longer matches
			// PosDM.
			PosDM.jaYHQ = Json.JA();

			// Deleted entries are skipped. All other entries, including reversing ones, are
			// repriced.
			for (Iterator it = PosDM.getSPMX().iterator(); it.hasNext();) {
				JSONObject jo = (JSONObject) it.next();
				if ("1".equals(jo.getString("SCBJ"))) {
					continue;
				}

				// 商品有更低的会员价时按会员价计算
				jo.put("XSJE", Arith.mul(jo.getDouble("XSSL"), jo.getDouble("CJDJ")));
				// The amount is first reset to XSSL × CJDJ. The member price replaces it only when
				// VIPJG is above zero and below LSDJ. For example, XSSL 2, VIPJG 8.5 and LSDJ 10
				// give XSJE 17.00, with LSDJ and CJDJ both set to 8.5.
				if (jo.getDouble("VIPJG") > 0 && jo.getDouble("VIPJG") < jo.getDouble("LSDJ")) {
					// A line with a non-blank ZHCXDH keeps its promotion price. A line with no
					// ZHCXDH key, or a blank one, gets the member price.
					if (jo.containsKey("ZHCXDH")) {
						if (Common.isBlank(jo.getString("ZHCXDH"))) {
							jo.put("XSJE", Arith.round(jo.getDouble("XSSL") * jo.getDouble("VIPJG"), 2));
							jo.put("LSDJ", Arith.round(jo.getDouble("VIPJG"), 2));
							jo.put("CJDJ", Arith.round(jo.getDouble("VIPJG"), 2));
							jo.put("HYJBJ", "[H]");
						}
					} else {
						jo.put("XSJE", Arith.round(jo.getDouble("XSSL") * jo.getDouble("VIPJG"), 2));
						jo.put("LSDJ", Arith.round(jo.getDouble("VIPJG"), 2));
						jo.put("CJDJ", Arith.round(jo.getDouble("VIPJG"), 2));
						jo.put("HYJBJ", "[H]");
					}

				}

				// Line discounts and coupons are recomputed by the header panel only for lines
				// that are not part of a combination promotion.
				if (jo.containsKey("ZHCXDH")) {
					if (Common.isBlank(jo.getString("ZHCXDH"))) {
						headerPanel.getSPZKJE(jo);
						headerPanel.getSPYHQ(jo);
					}
				} else {
					headerPanel.getSPZKJE(jo);
					headerPanel.getSPYHQ(jo);
				}
				// Sets SPYHBJ, which loadRowData shows in the name column.
				PosDM.setSPYHBJ(jo);

			}
		}
		// 重新插入数据
		loadRowData();
		// loadRowData already triggered these updates through the model listener. They are called
		// again directly here.
		setZJELabel();
		setZSLLabel();
	}

	/**
	 * Only stamps promotion numbers onto goods-list entries. The table is not changed.
	 */
	public void setActiveRowZPXX(JSONArray ja) {
		for (Iterator itresult = ja.iterator(); itresult.hasNext();) {
			JSONObject joresult = (JSONObject) itresult.next();
			// Topic "Z001" tags only the entries whose XH appears in the result's conditions.
			if ("Z001".equals(joresult.getString("topic"))) {
				JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
				for (Iterator itconditions = jaconditions.iterator(); itconditions.hasNext();) {
					JSONObject joconditions = (JSONObject) itconditions.next();
					for (Iterator it = PosDM.getSPMX().iterator(); it.hasNext();) {
						JSONObject jo = (JSONObject) it.next();
						// Objects.equals compares the Integer XH values, so a condition without an
						// XH matches only an entry that also has none.
						if (Objects.equals(joconditions.getInteger("XH"), jo.getInteger("XH"))) {
							jo.put("CXDH", joresult.getString("extRuleId"));
						}
					}
				}
			} else if ("Z002".equals(joresult.getString("topic"))) {
				// Topic "Z002" sets CXDH on every entry that has none yet, including deleted ones.
				// Entries already tagged by an earlier result keep their number.
				for (Iterator it = PosDM.getSPMX().iterator(); it.hasNext();) {
					JSONObject jo = (JSONObject) it.next();
					// Results with any other topic are ignored.
					if (Common.isBlank(jo.getString("CXDH"))) {
						jo.put("CXDH", joresult.getString("extRuleId"));
					}
				}
			}
		}
	}

	/**
	 * 满N折自动折扣处理
	 * @param ja
	 */
	public void setActiveRowZKXX(JSONArray ja) {
		// Only results with topic "Z004" are applied. Each result's discount is shared across its
		// condition lines in proportion to their XSJE.
		for (Iterator itresult = ja.iterator(); itresult.hasNext();) {
			JSONObject joresult = (JSONObject) itresult.next();

			// The order discount is rounded to cents before it is shared out. When it is zero or
			// less, no line is changed.
			double ZZKJE = Arith.round(joresult.getDouble("ZKJE"), 2);
			// SFJF is 1 unless the result supplies a value, and it is copied onto every line the
			// discount touches.
			int SFJF = 1;
			// 如果不参与积分 该值为0
			if (joresult.containsKey("SFJF")) {
				SFJF = joresult.getInteger("SFJF");
			}
			if ("Z004".equals(joresult.getString("topic"))) {
				// ZFTJE adds up the rounded shares, so the rounding leftover can be worked out
				// afterwards.
				double ZFTJE = 0;// 总分摊金额
				double ZXSJE = 0;// 总参加活动销售金额
				// The conditions arrive as a JSON string and are parsed twice in effect: once to
				// total the XSJE, then again to apply each share.
				JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
				for (Iterator itconditions = jaconditions.iterator(); itconditions.hasNext();) {
					JSONObject joconditions = (JSONObject) itconditions.next();
					ZXSJE = Arith.add(ZXSJE, joconditions.getDouble("XSJE"));
				}

				for (Iterator itconditions = jaconditions.iterator(); itconditions.hasNext();) {
					JSONObject joconditions = (JSONObject) itconditions.next();
					for (Iterator it = PosDM.getSPMX().iterator(); it.hasNext();) {
						JSONObject jo = (JSONObject) it.next();
						if (ZZKJE > 0 && Objects.equals(joconditions.getInteger("XH"), jo.getInteger("XH"))) {
							double dLSDJ = jo.getDouble("LSDJ");
							double dXSSL = jo.getDouble("XSSL");
							// Unit discount = (line XSJE / total XSJE × order discount) / XSSL.
							// For example, with a discount of 10 and lines of 30 and 70, the 30
							// line with XSSL 3 gets a share of 3, that is 1 per unit.
							double dZKDJ = Arith.div(Arith.mul(Arith.div(joconditions.getDouble("XSJE"), ZXSJE), ZZKJE), dXSSL);
							double dDPZKJE = Arith.round(Arith.mul(dZKDJ, dXSSL), 2);
							// In that example, LSDJ 10 becomes 9 and XSJE becomes 27.00. LSDJ is
							// stored rounded to 4 places.
							dLSDJ = Arith.sub(dLSDJ, dZKDJ);
							double dSPJE = Arith.round(Arith.mul(dLSDJ, dXSSL), 2);
							jo.put("LSDJ", Arith.round(dLSDJ, 4));
							jo.put("XSJE", dSPJE);
							jo.put("ZDCXDH", joresult.getString("extRuleId"));
							jo.put("MEZBJ", "[M]");
							jo.put("ZDZKJE", dDPZKJE);
							// A line that already has a discount gets this share added to it.
							// Otherwise the share becomes its discount. Column 5 of row XH - 1 is
							// updated either way.
							if (!jo.containsKey("ZKJE")) {
								jo.put("ZKJE", Arith.round(dDPZKJE, 2));
								// Relies on row XH - 1 of the table showing this entry.
								model.setValueAt(dDPZKJE, jo.getInteger("XH") - 1, 5);
							} else {
								double dZKJE = jo.getDouble("ZKJE");
								dZKJE = Arith.round(Arith.add(dZKJE, dDPZKJE), 2);
								jo.put("ZKJE", dZKJE);
								model.setValueAt(dZKJE, jo.getInteger("XH") - 1, 5);
							}
							// Updates the table's amount cell to match the new XSJE of the entry.
							setActiveRowSPJE(jo.getInteger("XH") - 1, dSPJE);
							jo.put("SFJF", SFJF);
							// SPYHBJ is refreshed so the name column shows the new promotion
							// marker.
							PosDM.setSPYHBJ(jo);
							setActiveRowSPMCXX(jo.getInteger("XH") - 1, jo.getString("SPYHBJ"));
							ZFTJE = Arith.add(ZFTJE, dDPZKJE);
						}
					}

				}
				// Rounding can leave cents unassigned. For example, 10 shared over three equal
				// lines gives 3.33 each, a total of 9.99, and 0.01 left over.
				if (ZZKJE > 0 && Arith.sub(ZZKJE, ZFTJE) != 0) {
					double dCYJE = Arith.sub(ZZKJE, ZFTJE);
					// The leftover goes to the goods-list entry with the first condition's XH.
					// Only the first such entry is changed, because of the break below.
					int xh = jaconditions.getJSONObject(0).getInteger("XH");
					for (int i = 0; i < PosDM.getSPMX().size(); i++) {
						JSONObject jospmx = PosDM.getSPMX().getJSONObject(i);
						if (xh == jospmx.getInteger("XH")) {
							jospmx.put("ZDZKJE", Arith.add(jospmx.getDouble("ZDZKJE"), dCYJE));
							jospmx.put("ZKJE", Arith.add(jospmx.getDouble("ZKJE"), dCYJE));
							// The amount is rebuilt as YDJ × XSSL − ZKJE, and LSDJ is then set
							// back from it as XSJE / XSSL, so price and amount stay consistent.
							jospmx.put("XSJE", Arith.round(Arith.sub(Arith.mul(jospmx.getDouble("YDJ"), jospmx.getDouble("XSSL")), jospmx.getDouble("ZKJE")), 2));
							// This LSDJ is not rounded, unlike the 4-place value stored in the
							// sharing loop.
							jospmx.put("LSDJ", Arith.div(jospmx.getDouble("XSJE"), jospmx.getDouble("XSSL")));
							model.setValueAt(jospmx.getDouble("ZKJE"), jospmx.getInteger("XH") - 1, 5);
							model.setValueAt(jospmx.getDouble("XSJE"), jospmx.getInteger("XH") - 1, 6);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 使表格获取焦点
	 */
	public void tableFocus() {
		// Moves keyboard focus into the goods table.
		table.requestFocus();
	}

	/**
	 * Needed before the Up-arrow handler runs on the first row, because that handler uses cashDesk
	 * without a null check.
	 */
	public void setCashDesk(CashDesk cashDesk) {
		this.cashDesk = cashDesk;
	}

	/**
	 * setActiveRowZKJE and setActiveRowSPMCXX change only table cells, in columns 5 and 2.
	 */
	public void setActiveRowZKJE(int row, double value) {
		model.setValueAt(value, row, 5);
	}

	/**
	 * Column 2 shows the SPYHBJ value rather than a stored name.
	 */
	public void setActiveRowSPMCXX(int row, String value) {
		model.setValueAt(value, row, 2);
	}

	/**
	 * Setting every width bound to zero keeps the column in the model but shows nothing of it.
	 */
	private void hideColumn(int index) {
		TableColumn tc = table.getColumnModel().getColumn(index);
		tc.setMaxWidth(0);
		tc.setPreferredWidth(0);
		tc.setMinWidth(0);
		tc.setWidth(0);
		// The header's column bounds are also pinned to zero so the header cell does not show.
		table.getTableHeader().getColumnModel().getColumn(index).setMaxWidth(0);
		table.getTableHeader().getColumnModel().getColumn(index).setMinWidth(0);
	}

	/**
	 * Shares HYFCZJE over the condition lines in proportion to their XSJE. Only the goods-list
	 * entries are changed; the table is not.
	 */
	public void setActiveRowFCZJEFT(JSONArray ja) {
		for (Iterator itresult = ja.iterator(); itresult.hasNext();) {
			JSONObject joresult = (JSONObject) itresult.next();
			// When this amount is zero or less, no line is changed.
			double HYFCZJE = joresult.getDouble("HYFCZJE");
			double ZXSJE = 0;// 总参加活动销售金额
			JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
			for (Iterator it = jaconditions.iterator(); it.hasNext();) {
				JSONObject joconditions = (JSONObject) it.next();
				ZXSJE = Arith.add(ZXSJE, joconditions.getDouble("XSJE"));
			}
			for (Iterator itconditions = jaconditions.iterator(); itconditions.hasNext();) {
				JSONObject joconditions = (JSONObject) itconditions.next();

				for (Iterator itSPMX = PosDM.getSPMX().iterator(); itSPMX.hasNext();) {
					JSONObject jo = (JSONObject) itSPMX.next();
					if (HYFCZJE > 0 && Objects.equals(joconditions.getInteger("XH"), jo.getInteger("XH"))) {
						// For example, 5 shared over lines of 40 and 60 gives 2.00 and 3.00. No
						// rounding leftover is corrected here, so the shares can differ from the
						// total by cents.
						double dDPHYFCZJE = Arith.round(Arith.mul(Arith.div(joconditions.getDouble("XSJE"), ZXSJE), HYFCZJE), 2);
						jo.put("HYFCZCXDH", joresult.getString("extRuleId"));
						jo.put("HYFCZJE", dDPHYFCZJE);
					}
				}
			}

		}
	}

	/**
	 * Sums XSSL over every entry, deleted and reversing ones included. Because a reversal negates
	 * the quantity, each deleted line adds zero overall.
	 */
	public void setZSLLabel() {
		double zsl = 0;
		// An empty goods list shows 0.
		if (PosDM.getSPMX().size() != 0) {
			for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
				JSONObject jo = (JSONObject) it.next();
				zsl = Arith.add(zsl, jo.getDouble("XSSL"));
			}
		} else {
			zsl = 0;
		}

		// The total is rounded to 3 decimal places before it is shown.
		v_zslLabel.setText(String.valueOf(Arith.round(zsl, 3)));
	}

	/**
	 * 设置总金额提示
	 */
	public void setZJELabel() {
		// Sums XSJE the same way, so deleted lines also cancel out against their reversals here.
		Double zje = 0.0;
		if (PosDM.getSPMX().size() != 0) {
			for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
				JSONObject jo = (JSONObject) it.next();
				zje = Arith.add(zje, jo.getDouble("XSJE"));
			}
		} else {
			zje = 0.0;
		}

		// Formatted through Common.currency, so the label follows that helper's format rather than
		// String.valueOf.
		v_zjeLabel.setText(Common.currency(zje));
	}

	/**
	 * Appends one row per goods-list entry without clearing the table first. Callers clear it
	 * beforehand, as refreshTable and deleteRowSelection do.
	 */
	public void loadRowData() {
		for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject jo = (JSONObject) it.next();
			JSONArray ja = Json.JA();
			// The values are added in column order: XH, code, SPYHBJ in the name column, quantity,
			// YDJ as the unit price, discount, amount, and ZHCXDH for the hidden column.
			ja.add(jo.get("XH"));
			ja.add(jo.get("SPBM01"));
			ja.add(jo.get("SPYHBJ"));
			ja.add(jo.get("XSSL"));
			// The unit-price column shows YDJ rounded to cents, not LSDJ.
			ja.add(Arith.round(jo.getDouble("YDJ"), 2));
			ja.add(jo.get("ZKJE"));
			ja.add(jo.get("XSJE"));
			// ZHCXDH goes into the hidden column 7.
			ja.add(jo.get("ZHCXDH"));
			insertRow(ja.toArray());
			// Called for each entry, so the header ends up showing the last entry's SPXX04 and
			// LSDJ. Each insertRow also selects its new row, leaving the last row selected.
			headerPanel.setSPXXLabel(jo.getString("SPXX04"), Common.currency(Arith.round(jo.getDouble("LSDJ") * 1, 2)));
		}
		// Posted once after all rows are inserted, not once per row.
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));
	}

	/**
	 * Needs a non-empty table, because getActiveRowIndex returns -1 when there are no rows.
	 */
	public void changeCJDJ(Double price) {
		int i = getActiveRowIndex();
		// The line is found by the XH shown in column 0 of the active row.
		int xh = Integer.valueOf(getActiveValue(i, 0).toString());
		for (Iterator<Object> it = PosDM.getSPMX().iterator(); it.hasNext();) {
			JSONObject jo = (JSONObject) it.next();
			if (jo.getIntValue("XH") == xh) {
				// Gifts, combination-promotion lines and deleted lines are refused: an error is
				// shown and the method returns before the totals are refreshed.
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
				// For example, with LSDJ 10, a new price of 8 and XSSL 3, XSJE becomes 24.00 and
				// SGXGJE becomes (10 − 8) × 3 = 6.00.
				Double spsl = jo.getDouble("XSSL");
				jo.put("CJDJ", price);
				// SGXGJE records the manual markdown against LSDJ. It comes out negative when the
				// new price is above LSDJ.
				jo.put("XSJE", Arith.round(Arith.mul(price, spsl), 2));

				// 手工改价金额
				jo.put("SGXGJE", Arith.round(Arith.mul(Arith.sub(jo.getDoubleValue("LSDJ"), price), spsl), 2));
				// The line discount and coupons are recomputed from the new CJDJ before the cells
				// are refreshed.
				headerPanel.getSPZKJE(jo);
				headerPanel.getSPYHQ(jo);
				PosDM.setSPYHBJ(jo);
				// The cells are written to row i, the active row, which matches this entry through
				// its XH.
				setActiveRowZKJE(i, Arith.round(jo.getDouble("ZKJE"), 2)); // 折扣
				setActiveRowSPJE(i, Arith.round(jo.getDouble("XSJE"), 2)); // 金额
				setActiveRowSPMCXX(i, jo.getString("SPYHBJ"));
			}
		}
		// Only the amount total is refreshed directly here.
		setZJELabel();
	}

	/**
	 * 显示流水单号
	 */
	public void showLSDH() {
		// Rebuilds the whole border, because the order number is part of its title text.
		bdxxPanel.setBorder(BorderFactory.createTitledBorder(null, I18nText.TEXT.orderInformation+"      "+I18nText.TEXT.bddh_text + PosDM.LSDH, TitledBorder.LEFT, TitledBorder.TOP, new Font(fontName, Font.BOLD, fontSize)));
	}

	// 设置营业员信息
	public void setYYYXXLabel() {
		// Shows YYYDM when it is present and not blank, and falls back to RYXX01 otherwise.
		String yyydm = "";
		// A missing key and a blank value both lead to RYXX01.
		if (PosDM.joUser.containsKey("YYYDM")) {
			if (!Common.isBlank(PosDM.joUser.getString("YYYDM"))) {
				yyydm = PosDM.joUser.getString("YYYDM");
			} else {
				yyydm = PosDM.joUser.getString("RYXX01");
			}
		} else {
			yyydm = PosDM.joUser.getString("RYXX01");
		}
		yyyxxLabel.setText(yyydm);
	}

	/**
	 * Same as clearRowData followed by loadRowData: the table is rebuilt from the goods list.
	 */
	public void refreshTable() {
		model.setRowCount(0);
		loadRowData();
	}

	/*
	 * 加载会员卡信息
	 */
	public void loadHYXX() {
		// Copies the member card fields from PosDM.joHYK into the value labels.
		hykhxxLabel.setText(PosDM.joHYK.getString("HYK01"));
		hymcxxLabel.setText(PosDM.joHYK.getString("HYMC"));
		hyklxxxLabel.setText(PosDM.joHYK.getString("ZLMC"));
		hyjfxxLabel.setText(PosDM.joHYK.getString("HYJF"));
		hyczxxLabel.setText(PosDM.joHYK.getString("HYCZ"));
		yxrqxxlabel.setText(PosDM.joHYK.getString("YXRQ"));
	}

	/**
	 * Shares each result's discount over the goods listed in each condition's SPMX array. No topic
	 * is checked, and the markers used are DP* instead of ZD*.
	 */
	public void setActiveRowMYSYCX(JSONArray ja) {
		for (Iterator itresult = ja.iterator(); itresult.hasNext();) {
			JSONObject joresult = (JSONObject) itresult.next();
			// SFJF works as in setActiveRowZKXX: it defaults to 1 and is copied onto each line
			// that is touched.
			double ZZKJE = Arith.round(joresult.getDouble("ZKJE"), 2);
			int SFJF = 1;// 如果不参与积分 该值为0
			if (joresult.containsKey("SFJF")) {
				SFJF = joresult.getInteger("SFJF");
			}
			double ZFTJE = 0;// 总分摊金额
			double ZXSJE = 0;// 总参加活动销售金额
			JSONArray jaconditions = Json.toJA(joresult.getString("conditions"));
			for (Iterator itconditions = jaconditions.iterator(); itconditions.hasNext();) {
				JSONObject joconditions = (JSONObject) itconditions.next();
				ZXSJE = Arith.add(ZXSJE, joconditions.getDouble("XSJE"));
			}

			for (Iterator itconditions = jaconditions.iterator(); itconditions.hasNext();) {
				JSONObject joconditions = (JSONObject) itconditions.next();
				// Each condition lists the goods that take part in the rule. They are matched to
				// goods-list entries by XH.
				JSONArray ruleSPMX = joconditions.getJSONArray("SPMX");// 规则参与商品
				for (Iterator itrulespmx = ruleSPMX.iterator(); itrulespmx.hasNext();) {
					JSONObject jorulespxx = (JSONObject) itrulespmx.next();

					for (Iterator it = PosDM.getSPMX().iterator(); it.hasNext();) {
						JSONObject jo = (JSONObject) it.next();
						// When the discount is zero or less, this method changes nothing.
						if (ZZKJE > 0 && Objects.equals(jorulespxx.getInteger("XH"), jo.getInteger("XH"))) {
							double dLSDJ = jo.getDouble("LSDJ");
							double dXSSL = jo.getDouble("XSSL");
							// The share here uses the entry's own current XSJE over the total of
							// the conditions' XSJE. For example, a discount of 6, a total of 60,
							// XSJE 20 and XSSL 4 give 0.5 per unit, turning LSDJ 5 into 4.5 and
							// XSJE into 18.00.
							double dZKDJ = Arith.div(Arith.mul(Arith.div(jo.getDouble("XSJE"), ZXSJE), ZZKJE), dXSSL);
							double dDPZKJE = Arith.round(Arith.mul(dZKDJ, dXSSL), 2);
							dLSDJ = Arith.sub(dLSDJ, dZKDJ);
							double dSPJE = Arith.round(Arith.mul(dLSDJ, dXSSL), 2);
							jo.put("LSDJ", Arith.round(dLSDJ, 4));
							jo.put("XSJE", dSPJE);
							jo.put("DPCXDH", joresult.getString("extRuleId"));
							jo.put("DPZBJ", "[D]");
							jo.put("DPZKJE", dDPZKJE);
							if (!jo.containsKey("ZKJE")) {
								jo.put("ZKJE", Arith.round(dDPZKJE, 2));
								model.setValueAt(dDPZKJE, jo.getInteger("XH") - 1, 5);
							} else {
								double dZKJE = jo.getDouble("ZKJE");
								dZKJE = Arith.round(Arith.add(dZKJE, dDPZKJE), 2);
								jo.put("ZKJE", dZKJE);
								model.setValueAt(dZKJE, jo.getInteger("XH") - 1, 5);
							}
							setActiveRowSPJE(jo.getInteger("XH") - 1, dSPJE);
							jo.put("SFJF", SFJF);
							PosDM.setSPYHBJ(jo);
							setActiveRowSPMCXX(jo.getInteger("XH") - 1, jo.getString("SPYHBJ"));
							ZFTJE = Arith.add(ZFTJE, dDPZKJE);
						}
					}
				}

			}
			// Any leftover cents from rounding go to the first goods entry of the first condition,
			// the same way as in setActiveRowZKXX.
			if (ZZKJE > 0 && Arith.sub(ZZKJE, ZFTJE) != 0) {
				double dCYJE = Arith.sub(ZZKJE, ZFTJE);
				// Needs at least one condition with at least one SPMX entry, since element 0 of
				// each array is read directly.
				int xh = jaconditions.getJSONObject(0).getJSONArray("SPMX").getJSONObject(0).getInteger("XH");
				for (int i = 0; i < PosDM.getSPMX().size(); i++) {
					JSONObject jospmx = PosDM.getSPMX().getJSONObject(i);
					if (xh == jospmx.getInteger("XH")) {
						jospmx.put("DPZKJE", Arith.add(jospmx.getDouble("DPZKJE"), dCYJE));
						jospmx.put("ZKJE", Arith.add(jospmx.getDouble("ZKJE"), dCYJE));
						// The amount is rebuilt from YDJ × XSSL − ZKJE, and LSDJ is set from it,
						// unrounded.
						jospmx.put("XSJE", Arith.round(Arith.sub(Arith.mul(jospmx.getDouble("YDJ"), jospmx.getDouble("XSSL")), jospmx.getDouble("ZKJE")), 2));
						jospmx.put("LSDJ", Arith.div(jospmx.getDouble("XSJE"), jospmx.getDouble("XSSL")));
						model.setValueAt(jospmx.getDouble("ZKJE"), jospmx.getInteger("XH") - 1, 5);
						model.setValueAt(jospmx.getDouble("XSJE"), jospmx.getInteger("XH") - 1, 6);
						break;
					}
				}
			}
		}

	}
}
