/*
 * Modal dialog listing promotion gifts for the cashier to choose from. The constructor builds the
 * table, lays it out and fills it from the given array. Each element of that array holds an
 * extRuleId and a "result" JSON string, and each entry in that string becomes one row. Enter keeps
 * only the elements whose extRuleId matches the selected row and hands them to the attached
 * CashDesk. Escape closes without handing anything over. attachCashDesk must be called before any
 * key is pressed, since both keys use cashDesk.
 */
package com.quaroria.rms.promotion.forms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PromotionDialog extends RmsDialog {

    private static final long serialVersionUID = 1L;

    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    private int fontInputSize = Constants.GUI_FONT_SIZE03;

    private RmsScrollPane scrollPane;
    @I18nRes("Grid")
    private CashDeskSpxxTableModel model;
    private RmsTable table;

    private RmsPanel infoPanel;
    @I18nRes("infoLabel")
    private RmsLabel infoLabel;

    private CashDesk cashDesk;
    /**
     * This is the same array the constructor received, and Enter removes elements from it in
     * place, so the caller's array changes as well.
     */
    private JSONArray jaZKXX;


    /**
     * Create the dialog.
     * 
     * @param owner
     */
    public PromotionDialog(Frame owner, JSONArray ja) {
        super(owner, true);

        // The table must exist before rows are inserted and before the key listener is attached to
        // it.
        initComponents(this);
        layoutComponents();
        insertTableRowWithZKXX(ja);
        setKeyListener();
    }

    private void initComponents(Component owner) {
        // With the window close button disabled, the dialog closes only through Enter or Escape in
        // the table.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // 禁用右上角的关闭按钮
        this.setSize(900, 400);
        this.setResizable(false);
        this.setLocationRelativeTo(owner);
        this.setTitle("促销折扣信息");

        // Column 0 holds the extRuleId that Enter reads back, and column 2 is hidden after the
        // rows are filled.
        String[] columnNames = {"促销编号", "促销类型", "商品内码", "商品名称", "数量"};
        model = new CashDeskSpxxTableModel(columnNames);
        table = new RmsTable(model);
        table.setRowHeight(24);
        // setCellRenderer needs the table and all five columns to exist.
        setCellRenderer();
        table.setFont(new Font(fontName, Font.BOLD, fontInputSize));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        scrollPane = new RmsScrollPane(table);

        infoPanel = new RmsPanel();
        infoLabel = new RmsLabel("【Enter】确定 【ESC】取消");
        infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
    }

    private void layoutComponents() {
        this.setLayout(new BorderLayout());

        this.add(scrollPane, BorderLayout.CENTER);

        infoPanel.add(infoLabel, BorderLayout.CENTER);
        this.add(infoPanel, BorderLayout.SOUTH);
    }

    private void setKeyListener() {
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {    //确认
                    // With no selected row, the last row is used.
                    int i = getActiveRowIndex();
                    String extRuleId = getActiveValue(i, 0).toString();

                    // Removes each element whose extRuleId differs from the selected one,
                    // including elements with no extRuleId. For example, with A, B, A and row A
                    // selected, two elements remain.
                    for (Iterator<Object> it = jaZKXX.iterator(); it.hasNext();) {
                        JSONObject jo = (JSONObject)it.next();
                        if (!(extRuleId.equals(jo.getString("extRuleId")))) {
                            it.remove();
                        }
                    }

                    cashDesk.setCashDeskCenterPanelZPXX(jaZKXX);
                    setVisible(false);
                    cashDesk.repaint();
                    dispose();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {    //取消
                    setVisible(false);
                    cashDesk.repaint();
                    dispose();
                }
            }
        });
    }

    private void setCellRenderer() {
        /* 字段样式 */
        DefaultTableCellRenderer hr = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
        hr.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        table.getColumnModel().getColumn(0).setCellRenderer(renderer);
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.getColumnModel().getColumn(2).setCellRenderer(renderer);
        table.getColumnModel().getColumn(3).setCellRenderer(renderer);

        DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
        rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
        // The quantity column is right-aligned, and the other four columns are left-aligned.
        table.getColumnModel().getColumn(4).setCellRenderer(rendererRight);
    }

    private void insertTableRowWithZKXX(JSONArray ja) {

        for (Iterator<Object> itresult = ja.iterator(); itresult.hasNext(); ) {
            JSONObject jo = (JSONObject)itresult.next();
            // The "result" field is a JSON string, parsed here into an array.
            JSONArray jaresult = Json.toJA(jo.getString("result"));


            for (Iterator<Object> it = jaresult.iterator(); it.hasNext(); ) {
                JSONObject jozkxx = (JSONObject) it.next();

                JSONArray rowData = Json.JA();

                // Every row starts with the outer element's extRuleId, so several rows can share
                // one id.
                rowData.add(jo.getString("extRuleId"));

                // Z001 == 单品赠品
                if ("Z001".equals(jozkxx.getString("TOPIC"))) {
                    jo.put("topic", jozkxx.getString("TOPIC"));
                    rowData.add("单品赠品");
                    rowData.add(jozkxx.get("SPXX01"));
                    rowData.add(jozkxx.get("SPXX04"));
                    rowData.add(jozkxx.get("calc"));
                } // Z002 == 满额赠品
                else if ("Z002".equals(jozkxx.getString("TOPIC"))) {
                    jo.put("topic", jozkxx.getString("TOPIC"));
                    rowData.add("满额赠品");
                    rowData.add(jozkxx.get("SPXX01"));
                    rowData.add(jozkxx.get("SPXX04"));
                    rowData.add(jozkxx.get("calc"));
                }

                model.addRow(rowData.toArray());
            }
        }

        jaZKXX = ja;

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        table.setDefaultRenderer(Object.class, renderer);

        // 促销商品内码列隐藏
        hideColumn(2);

        // Set default select.
        table.setRowSelectionInterval(0, 0);
    }

    public void attachCashDesk(CashDesk cashDesk) {
        this.cashDesk = cashDesk;
    }

    /**
     * 隐藏table列.
     * @param index
     */
    private void hideColumn(int index) {
        TableColumn tc = table.getColumnModel().getColumn(index);
        // Setting the maximum, preferred, minimum and current widths to zero collapses the column.
        tc.setMaxWidth(0);
        tc.setPreferredWidth(0);
        tc.setMinWidth(0);
        tc.setWidth(0);

        table.getTableHeader().getColumnModel().getColumn(index).setMaxWidth(0);
        table.getTableHeader().getColumnModel().getColumn(index).setMinWidth(0);

        table.setRowSelectionInterval(0, 0);
    }

    /**
     * 获取当前选中的行号, 未选中时取最后一行.
     * 如果行为空,则返回 -1;
     *
     * @return Row index of table.
     */
    private int getActiveRowIndex() {
        // With no rows, this returns -1.
        if (table.getRowCount() == 0) {
            return -1;
        }

        int i = table.getSelectedRow();
        if (i == -1) {
            i = table.getRowCount() - 1;
        }

        return i;
    }

    private Object getActiveValue(int row, int column) {
        return table.getValueAt(row, column);
    }
}
