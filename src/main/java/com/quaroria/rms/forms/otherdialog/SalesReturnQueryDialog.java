/*
 * Shows a table of orders fetched by RmsLsdthHandler for a condition string and hands the chosen
 * order's LSDH to a callback. When the window opens, it sets the widths of the first two columns
 * and loads the first batch with the date flag on. F1 flips the flag, reloads the table and
 * updates the on/off label. Enter on a selected table row passes that row's LSDH to the callback
 * and disposes the dialog, and Esc disposes it without a call. orderList is replaced on every
 * load, and table row i is built from orderList entry i, so a selected row index maps straight to
 * its JSON entry.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTableModel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdthHandler;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Callback;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class SalesReturnQueryDialog extends RmsDialog {

    /**
     * Used for the table header, the table cells and both head labels.
     */
    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;//字体名称
    private int fontInputSize = Constants.GUI_FONT_SIZE03;//字体大小

    private RmsTable table;
    //table card
    @I18nRes("Grid")
    private RmsTableModel model;//表格数据模型对象
    private RmsScrollPane scrollPane;//表格滚动条对象

    private String condition;
    /**
     * Holds the result of the latest load; the Enter handler indexes into it by selected row, so
     * it must be replaced whenever the table rows are rebuilt.
     */
    private JSONArray orderList;

    private Callback<String,String> callback;

    /**
     * Must match the text of dateEnableLabel; it starts true, matching the first load in
     * windowOpened, which passes true directly.
     */
    private boolean dateEnable = true;
    @I18nRes("DateTipLabel")
    private RmsLabel dateTipLabel;
    private RmsLabel dateEnableLabel;

    /**
     *
     * @param callback        It is called back when the user selects an item
     */
    public SalesReturnQueryDialog(String condition, Callback<String,String> callback) {

        init(condition, callback);

    }

    /**
     *
     * @param owner           parent window
     * @param callback        It is called back when the user selects an item
     */
    public SalesReturnQueryDialog(Dialog owner, String condition, Callback<String,String> callback) {

        super(owner, true);

        init(condition, callback);

        setResizable(false);
        setLocationRelativeTo(owner);

    }

    /**
     * The fields must be set before setKeyListener runs, because it copies this.condition into the
     * window listener and the Enter handler reads callback.
     */
    private void init(String condition, Callback<String,String> callback) {

        this.callback = callback;
        this.condition = condition;

        this.initComponents();
        this.layoutComponents();

        this.setActionMap();
        this.setKeyListener();

    }

    private void initComponents() {

        // Four columns, filled in showOrderGrid from LSDH, HYMC, XSJE and JZRQ in this order; both
        // lists must change together.
        String[] columnNames = {"单号", "会员名称", "销售金额", "时间"};
        model = new CashDeskSpxxTableModel(columnNames);
        table = new RmsTable(model);
        table.setRowHeight(24);
        table.getTableHeader().setFont(new Font(fontName, Font.BOLD, fontInputSize));
        table.setFont(new Font(fontName, Font.BOLD, fontInputSize));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new RmsScrollPane(table);

        dateTipLabel = new RmsLabel("只查询当天数据（按F1切换）：");
        dateTipLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));
        dateEnableLabel = new RmsLabel("on");
        dateEnableLabel.setFont(new Font(fontName, Font.BOLD, fontInputSize));

    }

    private void layoutComponents() {

        setSize(800,500);
        add(scrollPane, BorderLayout.CENTER);
        RmsPanel headPanel = new RmsPanel();
        headPanel.add(dateTipLabel);
        headPanel.add(dateEnableLabel);
        add(headPanel, BorderLayout.NORTH);

    }

    private void setActionMap() {


        // WHEN_IN_FOCUSED_WINDOW makes F1 and Esc work whichever component has focus, while Enter
        // is bound on the table only.
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getRootPane().getActionMap();

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F1,0);
        im.put(ks, "F1");
        am.put("F1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doActionF1();
            }
        });

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
        im.put(ks, "ESC");
        am.put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doActionESC();
            }
        });

    }

    private void setKeyListener() {

        final String condition = this.condition;

        //set the column widths and load the orders when the dialog opens
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Only the first two columns get fixed widths of 120 and 140; the other two keep
                // the table's own sizing.
                table.setColumnWidth(0, 120);
                table.setColumnWidth(1, 140);
                showOrderGrid(condition, true);
            }
        });

        //listen to the enter key
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                    int index = table.getSelectedRow();
                    // With no row selected, getSelectedRow returns -1, so nothing is sent and the
                    // dialog stays open.
                    if ( index  < 0 ) return;
                    // The callback's return value is ignored; only the LSDH string it receives
                    // matters.
                    callback.call(orderList.getJSONObject(index).getString("LSDH"));
                    dispose();
                }
            }
        });

    }

    private void showOrderGrid(String condition, boolean dateEnable) {

        // Clearing first keeps an F1 reload from appending a second copy of the rows.
        model.setRowCount(0);
        JSONArray ja = getOrderList(condition, dateEnable);
        // Set before the rows are added, so the table and orderList hold the same entries in the
        // same order.
        orderList = ja;
        for (Object o : ja) {
            JSONObject row = Json.toJO(o);
            List<String> list = new ArrayList<>();
            list.add(row.getString("LSDH"));
            list.add(row.getString("HYMC"));
            list.add(row.getString("XSJE"));
            list.add(row.getString("JZRQ"));
            model.addRow(list.toArray());
        }

    }

    /**
     * A new handler is created for each load; the flag is passed through as given.
     */
    private JSONArray getOrderList(String condition, boolean dateEnable) {
        RmsLsdthHandler handler = new RmsLsdthHandler();
        return handler.queryLsthForList(condition, dateEnable);
    }


    //按F1键触发事件
    private void doActionF1() {
        // The flag is flipped before reloading, so the new query already uses the new value, and
        // the label is updated only after the reload.
        dateEnable = !dateEnable;
        showOrderGrid(condition, dateEnable);
        dateEnableLabel.setText(dateEnable ? "on":"off");
    }

    //按ESC键触发事件
    private void doActionESC() {
        dispose();
    }

    //just for test
    public static void main(String[] args) {
        SalesReturnQueryDialog dialog = new SalesReturnQueryDialog("", new Callback<String,String>() {
            @Override
            public String call(String param) {
                System.out.println(param);
                return param;
            }
        });
        dialog.setVisible(true);
    }

}
