/*
 * Shows a modal, fixed-size table of suspended orders built from the caller's list of maps, and
 * lets the cashier pick one with the keyboard. The constructor builds the widgets, fills one row
 * per map from the keys LSDH, HYK01, HYMC, ZJE and ZSL, preselects the first row and then attaches
 * the key listener to the table. Enter writes the chosen row's order number to PosDM under GQDH
 * and Esc writes 0 there. Both keys then hide and dispose the dialog, so the result reaches the
 * caller only through PosDM, not through a return value.
 */
package com.quaroria.rms.forms.draftdialog;

import com.alibaba.fastjson.JSONArray;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * 挂起单调入对话框
 */
public class DraftDialog extends RmsDialog {

    /**
     * 序列ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 默认字体名称
     */
    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

    /**
     * 表格数据的字体大小
     */
    private int fontInputSize = Constants.GUI_FONT_SIZE03;

    /**
     * 标题字体大小
     */
    private int fontTitleSize = Constants.GUI_FONT_SIZE06;

    /**
     * 标题面板
     */
    private RmsPanel titlePanel;

    /**
     * 标题标签
     */
    @I18nRes("OrderInfo")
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
     * 挂起数据提示信息
     */
    @I18nRes("OrderInfo")
    private String drspxxDataHint = "调入挂起信息";

    /**
     * Kept so the key handlers can repaint the owner window once the dialog is hidden.
     */
    private Frame parent;

    /**
     * 构造函数
     */
    public DraftDialog(Frame parent, List<Map<String, Object>> lstProductDetail) {
        // Modal, so a caller's setVisible(true) blocks until Enter or Esc hides the dialog, and
        // the caller can then read GQDH from PosDM.
        super(parent, true);
        this.parent = parent;
        // Order matters: the table and model must exist before rows are inserted and before the
        // listener is attached to the table.
        this.initComponents(this);
        this.insertTableRowWithSPXX(lstProductDetail);
        this.setKeyListener();
    }

    /**
     * 初始化部件
     * @param owner 父窗体
     */
    private void initComponents(Component owner) {
        //设置窗体基本属性
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE above, the window's close button does nothing, so Enter and Esc
        // on the table are the only ways out. The fixed 900-pixel width holds the 691 pixels of
        // fixed column width.
        this.setSize(900, 400);
        this.setResizable(false);
        this.setLocationRelativeTo(owner);

        //创建标题面板
        this.titlePanel = new RmsPanel();
        this.add(titlePanel, BorderLayout.NORTH);

        //添加标题标签
        this.titleLabel = new RmsLabel(drspxxDataHint);
        this.titleLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
        this.titlePanel.add(titleLabel, BorderLayout.CENTER);

        //表头数据
        String[] columnNames = {"单号", "会员卡号", "会员名称", "总金额", "总数量"};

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
        this.table.getTableHeader().setFont(new Font(fontName, Font.BOLD, fontInputSize));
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
     * 将挂起单数据插入到表格中
     * @param lstProductDetail 挂起单数据
     */
    private void insertTableRowWithSPXX(List<Map<String, Object>> lstProductDetail) {
		// The list is converted only to test for emptiness. With no rows the method returns before
		// the first-row selection below, so the table is left with no selection.
		JSONArray ja = Json.toJA(lstProductDetail);
		if (ja.isEmpty()) {
			return;
		}
		// Each map becomes one row in the order of columnNames, and a missing key yields a null
		// cell.
		Iterator<Map<String, Object>> it = lstProductDetail.iterator();
		while (it.hasNext()) {
			Map<String, Object> map = it.next();
			JSONArray rowData = Json.JA();
			rowData.add(map.get("LSDH"));
			rowData.add(map.get("HYK01"));
			rowData.add(map.get("HYMC"));
			rowData.add(map.get("ZJE"));
			rowData.add(map.get("ZSL"));
			this.model.addRow(rowData.toArray());
		}
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		// This applies only to columns without their own renderer, because Swing gives the
		// per-column renderers set in setCellRenderer precedence.
		this.table.setDefaultRenderer(Object.class, renderer);
		// This is reached only with at least one row, because of the empty check above.
		// Preselecting row 0 lets an immediate Enter pick it.
		this.table.setRowSelectionInterval(0, 0);
	}

    /**
     * 设置键盘监听器
     */
    private void setKeyListener() {
        // The listener sits on the table, so these keys act only while the table has focus.
        this.table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
            	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            		// With no rows this yields -1; the constructor's empty-list path reaches this state.
            		int i = getActiveRowIndex();
            		// Stores the order number from column 0 as GQDH for the caller to pick up; with no
            		// rows, 0 as ESC does.
            		PosDM.putLSD("GQDH", i == -1 ? 0 : table.getValueAt(i, 0));
            		setVisible(false);
            		parent.repaint();
            		dispose();
            	} 
            	else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {    //ESC键
            		// 0 marks a cancelled pick, the same value Enter stores when the table is
            		// empty.
            		PosDM.putLSD("GQDH", 0);
            		setVisible(false);
            		parent.repaint();
            		dispose();
                } 
            }
        });
    }

    /**
     * 获取当前的行索引
     * @return 当前的行索引
     */
    private int getActiveRowIndex() {
        // Returns -1 for an empty table, otherwise the selected row, or the last row when nothing
        // is selected. For example, 3 rows with no selection gives 2.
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
        // Each column gets one fixed width because max, preferred and min are set to the same
        // value, so the user cannot resize it. Any index past 4 would keep the 300 default.
        for (int i = 0; i < this.table.getColumnModel().getColumnCount(); i++) {
            int width = 300;

            TableColumn column = this.table.getColumnModel().getColumn(i);
            switch (i) {
                case 0:     //单号
                    width = 200;
                    break;
                case 1:     //会员卡号
                    width = 100;
                    break;
                case 2:     //会员名称
                    width = 231;
                    break;
                case 3:     //总金额
                    width = 80;
                    break;
                case 4:     //总数量
                    width = 80;
                    break;
                default:
                    break;
            }

            column.setMaxWidth(width);
            column.setPreferredWidth(width);
            column.setMinWidth(width);
            column.setWidth(width);
        }
    }

    /**
     * 设置表格列的对齐方式
     */
    private void setCellRenderer() {
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        // One renderer instance is shared by several columns because it only paints. Card numbers
        // and names align left, while order numbers and totals align right.
        this.table.getColumnModel().getColumn(1).setCellRenderer(renderer);     //会员卡号
        this.table.getColumnModel().getColumn(2).setCellRenderer(renderer);     //会员名称

        DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
        rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
        this.table.getColumnModel().getColumn(0).setCellRenderer(rendererRight);     //单号
        this.table.getColumnModel().getColumn(3).setCellRenderer(rendererRight);     //总金额
        this.table.getColumnModel().getColumn(4).setCellRenderer(rendererRight);     //总数量
    }
}
