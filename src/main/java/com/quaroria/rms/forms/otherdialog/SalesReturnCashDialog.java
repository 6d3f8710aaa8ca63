/*
 * Lets the cashier spread a sale's refund across its refund methods, then builds the return
 * document, stores it, opens the cash drawer, stores and prints a receipt and hands a summary back
 * to the parent desk. The constructor copies the parent's sale data, builds the widgets and binds
 * the keys, then fills the table from the refund methods. Enter in the input field drives the
 * work: an amount goes to inputJE, a shortcut such as 02 goes to selectedSKFS, and blank input
 * goes to executeTK. executeTK runs checkData, paymentData, the local insert, the drawer, printing
 * and clearData in that order. Escape instead undoes the marker-line adjustments on the parent's
 * own item list and closes.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.dao.lsd.RmsLsdthHandler;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Cny;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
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

import net.miginfocom.swing.MigLayout;

public class SalesReturnCashDialog extends RmsDialog {

    private static final long serialVersionUID = 1L;

    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

    private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;

    private int fontSize04 = Constants.GUI_FONT_SIZE04;

    private int fontSize06 = Constants.GUI_FONT_SIZE06;

    /**
     * The desk that supplies all input data and receives the finished summary through setSDTHXX;
     * doActionESC edits its item list and header directly, not the copies.
     */
    private SalesReturnDesk parent;

    private RmsPanel headerPanel;

    private RmsScrollPane centerPanel;

    private RmsPanel footerPanel;

    @I18nRes(value = "ShouldReturnAmt")
    private RmsLabel ytjeLabel;

    private RmsLabel ytjexxLabel;

    @I18nRes(value = "ActualReturnAmt")
    private RmsLabel stjeLabel;

    private RmsLabel stjexxLabel;

    @I18nRes(value = "MayReturnAmt")
    private RmsLabel ktjeLabel;

    private RmsLabel ktjexxLabel;

    @I18nRes(value = "ReturnAmt")
    private RmsLabel input_text;

    private RmsTextField input;

    @I18nRes(value = "Tip")
    private RmsLabel infoLabel;

    @I18nRes(value = "Grid")
    private CashDeskSpxxTableModel model;

    private RmsTable table;

    /**
     * Refund methods, one per table row in the same order, so a selected row index is also an
     * index into this array; inputJE stores TKJE here and paymentData drops entries left at zero
     * before saving.
     */
    private JSONArray jaTKFS = Json.JA();

    /**
     * Item lines, rewritten in place by paymentData into return lines and later trimmed of marker
     * lines by printLSDTHData.
     */
    private JSONArray jaSPMX = Json.JA();

    /**
     * Header of the original sale; paymentData only reads source values such as its number, member
     * card and points from it.
     */
    private JSONObject joLSD = Json.JO();

    /**
     * The return document, empty until paymentData fills it; the insert, printing and clearData
     * all read from it, so they must run after paymentData.
     */
    private JSONObject paramLSD = Json.JO();

    private JSONArray jaLSDYHQ = Json.JA();

    private JSONArray jaXSYQJL = Json.JA();

    /**
     * Per-method detail rows; paymentData spreads each method's refund across the rows with the
     * same SKFS01 and removes rows that receive nothing.
     */
    private JSONArray jaSKJEMX = Json.JA();

    /**
     * Return type taken from the parent; the value "SP" makes paymentData convert quantities and
     * prices by HSBL before building the lines.
     */
    private String thlx;

    /**
     * tip0 is the confirmation question asked by executeTK; tip4 and tip5 are shown by inputJE and
     * tip6 by checkData.
     */
    @I18nRes(value = "Tip0")
    private String tip0 = "\u662f\u5426\u9000\u6b3e";

    @I18nRes(value = "Tip1")
    private String tip1 = "\u73b0\u5728\u5904\u4e8e\u65ad\u7f51\u6a21\u5f0f\uff0c\u4e0d\u5141\u8bb8\u9000\u6b3e\u64cd\u4f5c\uff01\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff01";

    @I18nRes(value = "Tip2")
    private String tip2 = "\u9000\u6b3e\u5931\u8d25";

    @I18nRes(value = "Tip3")
    private String tip3 = "\u7f51\u7edc\u5f02\u5e38\uff0c\u9000\u6b3e\u5931\u8d25\uff01";

    @I18nRes(value = "Tip4")
    private String tip4 = "\u9000\u6b3e\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u53ef\u9000\u91d1\u989d";

    @I18nRes(value = "Tip5")
    private String tip5 = "\u9000\u6b3e\u603b\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u5e94\u9000\u91d1\u989d";

    @I18nRes(value = "Tip6")
    private String tip6 = "\u9000\u6b3e\u91d1\u989d\u4e0e\u5e94\u9000\u91d1\u989d\u4e0d\u7b26";

    public SalesReturnCashDialog(SalesReturnDesk parent) {
        super(parent, true);
        this.parent = parent;
        // Each array and object is copied through a JSON round trip, so edits made while building
        // the return leave the parent's data untouched until the return is saved. The lines keep
        // their null columns, which the insert binds.
        this.jaTKFS = Json.toJA(parent.getJaTKFS().toJSONString());
        this.joLSD = Json.toJO(parent.getJoLSD().toJSONString());
        this.jaSPMX = Json.toJA(JSON.toJSONString(parent.getJaSPMX(), SerializerFeature.WriteMapNullValue));
        this.jaLSDYHQ = Json.toJA(parent.getJaLSDYHQ().toJSONString());
        this.jaXSYQJL = Json.toJA(parent.getJaXSYQJL().toJSONString());
        this.jaSKJEMX = Json.toJA(parent.getJaSKJEMX().toJSONString());
        this.thlx = parent.getTHLX();
        // The size is set before setLocationRelativeTo so that the centering uses the final dialog
        // size.
        setSize(600, 500);
        setResizable(false);
        setLocationRelativeTo(parent);
        initComponents();
        layoutComponents();
        setActionMap();
        setKeyListener();
        // initData comes last because it writes to the labels and table created by initComponents.
        initData();
    }

    private void initComponents() {
        infoLabel = new RmsLabel("\u3010Esc\u3011\u8fd4\u56de\t\t\u3010Enter\u3011\u786e\u5b9a");

        // Column order is fixed: inputJE writes amounts to column 3, selectedSKFS reads column 4,
        // and insertTableRowWithSKFS hides column 4.
        String[] columnNames = new String[] {
                // 0
                "\u5feb\u6377\u952e",
                // 1
                "\u9000\u6b3e\u65b9\u5f0f",
                // 2
                "\u53ef\u9000\u91d1\u989d",
                // 3
                "\u9000\u6b3e\u91d1\u989d",
                // 4
                "\u91d1\u989d\u65b9\u5f0f" };

        model = new CashDeskSpxxTableModel(columnNames);
        table = new RmsTable(model);
        table.setRowHeight(20);
        table.setSelectionBackground(new Color(255, 211, 155));
        table.setFont(new Font(fontName, Font.PLAIN, fontSize04));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        headerPanel = new RmsPanel();
        footerPanel = new RmsPanel();

        centerPanel = new RmsScrollPane(table);

        ytjeLabel = new RmsLabel("\u5e94\u9000\u91d1\u989d");
        ytjeLabel.setFont(new Font(fontName, Font.BOLD, fontSize06));
        ytjexxLabel = new RmsLabel("0.00");
        ytjexxLabel.setFont(new Font(fontName, Font.BOLD, fontSize06));
        ytjexxLabel.setForeground(Color.red);

        stjeLabel = new RmsLabel("\u5b9e\u9000\u91d1\u989d");
        stjeLabel.setFont(new Font(fontName, Font.BOLD, fontSize06));
        stjexxLabel = new RmsLabel("0.00");
        stjexxLabel.setFont(new Font(fontName, Font.BOLD, fontSize06));
        stjexxLabel.setForeground(Color.red);

        ktjeLabel = new RmsLabel("\u53ef\u9000\u91d1\u989d");
        ktjeLabel.setFont(new Font(fontName, Font.BOLD, fontSize06));

        ktjexxLabel = new RmsLabel("0.00");
        ktjexxLabel.setFont(new Font(fontName, Font.BOLD, fontSize06));
        ktjexxLabel.setForeground(Color.red);

        input_text = new RmsLabel("\u9000\u6b3e\u91d1\u989d");
        input_text.setFont(new Font(fontName, Font.BOLD, fontSize06));

        input = new RmsTextField(6);
        input.setFont(new Font(fontName, Font.BOLD, fontSize06));
        input.setForeground(Color.red);
    }

    private void layoutComponents() {
        // Four columns per row; the "wrap" below ends the first row, so the input field and the
        // refundable amount form the second row.
        headerPanel.setLayout(new MigLayout("fillx", "[][][][]"));
        headerPanel.add(ytjeLabel);
        headerPanel.add(ytjexxLabel);
        headerPanel.add(stjeLabel);
        headerPanel.add(stjexxLabel);
        headerPanel.add(stjexxLabel, "wrap");
        headerPanel.add(input_text);
        headerPanel.add(input);
        headerPanel.add(ktjeLabel);
        headerPanel.add(ktjexxLabel);

        footerPanel.add(infoLabel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }

    private void setActionMap() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is inside the dialog, whether in
        // the text field or the table.
        InputMap im = this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = this.getRootPane().getActionMap();

        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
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

                // Examples: empty text confirms; "0" clears the selected row's amount; "03"
                // selects the third row; "25" and "0.5" are both amounts, since any text with a
                // dot bypasses the shortcut check.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Blank input confirms the refund, a whole number with a leading 0 selects a row,
                    // anything else is taken as an amount
                    String str = input.getText();
                    if (Common.isBlank(str)) {
                        executeTK();
                    } else if ("0".equals(str)) {
                        inputJE("0");
                    } else if (str.indexOf(".") == -1) {
                        if (str.startsWith("0")) {
                            selectedSKFS(str);
                        } else {
                            inputJE(str);
                        }
                    } else {
                        inputJE(str);
                    }

                    // The field is cleared after every Enter so the next shortcut or amount starts
                    // from empty text.
                    input.setText("");

                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {

                    // Down hands focus to the table so the arrow keys can move the row selection.
                    table.requestFocus();
                }

                super.keyPressed(e);
            }

        });

        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {

                    // Enter in the table returns focus to the input field, leaving the chosen row
                    // selected for the next amount.
                    input.requestFocus();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    // Up on the first row leaves the table, since there is no row above to move
                    // to.
                    if (table.getSelectedRow() == 0) {

                        input.requestFocus();
                    }
                }
                super.keyPressed(e);
            }

        });

        // Keep Enter in this table from moving to the next row; other tables keep their Enter
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
    }

    private void doActionESC() {
        // Drop the marker items and restore the amounts before closing
        Iterator<Object> it = parent.getJaSPMX().iterator();
        JSONObject jo;
        String mcspbj = "";
        double MCJE = 0;
        while (it.hasNext()) {
            jo = Json.toJO(it.next());

            mcspbj = jo.containsKey("MCSPBJ") ? jo.getString("MCSPBJ") : "0";
            if ("1".equals(mcspbj)) {
                it.remove();
            }
            // MCJE is added back to the line amount and spread over the quantity for the unit
            // price; lines without MCJE add 0. Example: XSJE 90, MCJE 10, XSSL 2, LSDJ 45 gives
            // XSJE 100 and LSDJ 50.0.
            MCJE = (jo.containsKey("MCJE") ? jo.getDouble("MCJE") : 0);
            jo.put("XSJE", Arith.add(jo.getDouble("XSJE"), MCJE));
            jo.put("LSDJ",
                    Arith.round(Arith.add(jo.getDouble("LSDJ"), Arith.div(MCJE,
                            jo.getDouble("XSSL"))), 2));
        }

        // The header total of MCJE is zeroed to match the restored lines.
        parent.getJoLSD().put("MCJE", 0);

        dispose();
    }

    // Fills the table with the refund methods
    private void insertTableRowWithSKFS(JSONArray ja) {
        JSONObject jo = null;
        JSONArray rowData;
        for (Iterator<Object> it = ja.iterator(); it.hasNext();) {
            jo = Json.toJO(it.next());
            rowData = Json.JA();
            // The shortcut text holds 0 plus the one-based row number, so the third row shows 03,
            // the same text selectedSKFS parses back to row index 2.
            rowData.add("\u30100" + String.valueOf(table.getRowCount() + 1) + "\u3011");
            rowData.add(jo.get("SKFSMC"));
            // Refundable amounts are shown negative, like every refund amount in this dialog.
            rowData.add(-1.0 * jo.getDouble("KTKJE"));
            // When the parent's isbSFZDTH flag is set, each row starts with its whole refundable
            // amount both in the table and in TKJE; otherwise the row starts at 0 and the cashier
            // enters the amount.
            if (parent.isbSFZDTH()) {
                rowData.add(Math.abs(jo.getDouble("KTKJE")) * -1.0);
                jo.put("TKJE", jo.get("KTKJE"));
            } else {
                rowData.add(0);
            }
            // SKFS06 is carried in the hidden column 4.
            rowData.add(jo.get("SKFS06"));

            model.addRow(rowData.toArray());
        }
        hideColumn(4);
        // Selecting the first row gives inputJE a target at once; with no rows nothing is selected
        // and inputJE returns without change.
        if (table.getRowCount() > 0) table.setRowSelectionInterval(0, 0);
    }

    // Hides a table column
    private void hideColumn(int index) {
        TableColumn tc = table.getColumnModel().getColumn(index);

        // The maximum is set to 0 first, so the preferred width and width are clamped to 0 rather
        // than kept at the minimum.
        tc.setMaxWidth(0);
        tc.setPreferredWidth(0);
        tc.setMinWidth(0);
        tc.setWidth(0);

        table.getTableHeader().getColumnModel().getColumn(index).setMaxWidth(0);
        table.getTableHeader().getColumnModel().getColumn(index).setMinWidth(0);
    }

    private void initData() {
        // Both labels start at the negated absolute amount due, e.g. 120 shows -120.0; the
        // remaining amount equals the amount due until something is entered.
        ytjexxLabel.setText(String.valueOf(Math.abs(parent.getYTJE()) * -1.0));
        ktjexxLabel.setText(String.valueOf(Math.abs(parent.getYTJE()) * -1.0));
        insertTableRowWithSKFS(jaTKFS);

    }

    private void executeTK() {
        // Nothing happens unless the cashier answers yes; a failed checkData returns before
        // paymentData changes any of the copied arrays.
        if (Dialog.showOptionDialog(parent, tip0, "") == JOptionPane.YES_OPTION) {

            if (!checkData()) return;
            paymentData();
            Api.getAction("LSDTH");

            // Save the return to the local database
            RmsLsdthHandler rmsLsdthHandler = new RmsLsdthHandler();
            // The return is stored before the drawer and printing, whose failures are only logged,
            // so a printer or drawer error never stops the stored return.
            rmsLsdthHandler.insert(paramLSD);

            try {
                Api.openCashDrawer();
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }

            try {
                printLSDTHData();
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }

            // clearData runs after printing, which has already removed marker lines from jaSPMX,
            // so its quantity total covers only the remaining lines.
            clearData();
        }
    }

    // Sets the refund amount of the selected row
    private void inputJE(String input) {

        // refund amount
        double dTKJE = 0, dKTKJE; // refundable amount
        double dSTJE; // actual refund amount
        double dYTJE; // amount due for refund
        try {
            // The sign of the input is ignored, and text that is not a number becomes 0, which
            // clears the row's amount.
            dTKJE = Math.abs(Double.parseDouble(input));
        } catch (NumberFormatException e) {
            dTKJE = 0;
        }

        int index = table.getSelectedRow();
        if (index == -1) return;
        // The refundable amount comes from jaTKFS at the table's row index, which relies on rows
        // keeping the array's order.
        dKTKJE = jaTKFS.getJSONObject(index).getDouble("KTKJE");

        // The limit applies only to rows with a nonzero refundable amount. Example: refundable 50
        // and input 60 shows tip4 and changes nothing; a row with refundable 0 accepts any amount
        // up to the total check below.
        if (Math.abs(dKTKJE) != 0 && dTKJE > dKTKJE) {
            Dialog.showMessage(tip4);
            return;
        }

        jaTKFS.getJSONObject(index).put("TKJE", dTKJE);
        table.setValueAt(dTKJE * -1, index, 3);

        dSTJE = 0;
        // The total is recomputed over all rows, including the amount just stored.
        dYTJE = parent.getYTJE();
        Iterator<Object> it = jaTKFS.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            double tkje = jo.containsKey("TKJE") ? jo.getDouble("TKJE") : 0;
            dSTJE = Arith.add(dSTJE, tkje);
        }

        // If the total exceeds the amount due, only this row is reset to 0; the other rows keep
        // their values, and the labels below show their total.
        if (Math.abs(dSTJE) > Math.abs(dYTJE)) {
            Dialog.showMessage(tip5);
            jaTKFS.getJSONObject(index).put("TKJE", 0);
            table.setValueAt(0, index, 3);
            // Subtracting this row's input removes its share from the total. Example: due 100, row
            // A holds 60, entering 50 on row B gives 110, so B is reset and the total is back to
            // 60.
            dSTJE = Arith.sub(dSTJE, dTKJE);
        }

        // Both labels are rounded to two places and shown negative; in the example above, actual
        // shows -60.0 and remaining shows -40.0.
        stjexxLabel.setText(String.valueOf(Arith.round(Math.abs(dSTJE) * -1.0, 2)));
        ktjexxLabel.setText(String.valueOf(Arith.round((Math.abs(dYTJE) - Math.abs(dSTJE)) * -1.0, 2)));
    }

    // Selects a refund method by its shortcut number
    private void selectedSKFS(String input) {

        // "03" parses to 3 and selects row index 2. "00", numbers above the row count and input
        // that is not a number, such as "0a", are ignored.
        int rowIndex;
        try {
            rowIndex = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return;
        }
        if (rowIndex < 1 || rowIndex > table.getRowCount()) return;

        // The row is selected and scrolled into view so the next amount lands on the visible row.
        table.setRowSelectionInterval(rowIndex - 1, rowIndex - 1);
        Rectangle rect = table.getCellRect(rowIndex - 1, 0, true);
        table.scrollRectToVisible(rect);

        int i = table.getSelectedRow();
        Integer.valueOf(table.getValueAt(i, 4).toString());
    }

    // Builds the return document from the sale and the chosen refund amounts
    private void paymentData() {
        // The number is "LT", the POS number and twelve digits of the user date, e.g. POSBH 001
        // gives LT001 followed by those digits; the same number is stamped on every line, method
        // and detail row below.
        String lsdh = "LT" + PosDM.joUser.getString("POSBH") +
                Common.getUserDate("yyMMddHHmmss");
        paramLSD.put("LSDH", lsdh);

        // YDH links the return to the original sale's number.
        paramLSD.put("YDH", joLSD.getString("LSDH"));

        if (joLSD.containsKey("HYK01")) paramLSD.put("HYXX01", joLSD.getString("HYK01"));

        // Points per unit of sales amount on the original sale, e.g. LSDJF 12 over XSJE 240 is
        // 0.05; with a refund total of 100, HYJF becomes -5.0.
        double hyjfl = Arith.div(joLSD.getDouble("LSDJF"), joLSD.getDouble("XSJE"));
        paramLSD.put("HYJF", Math.abs(Arith.round(Arith.mul(getSTJE(), hyjfl),
                                2))
                * -1.0);

        double dHYFCZJE = 0;

        JSONObject jo;
        String mcspbj = "";
        int i, j;
        // For an "SP" return each line is converted by HSBL before the second loop uses it: HSBL
        // 6, XSSL 2, LSDJ 30 gives XSSL 12 and LSDJ 5. A missing or zero HSBL is set to 1 so the
        // divisions keep their values.
        for (j = 0; j < jaSPMX.size(); j++) {
            jo = jaSPMX.getJSONObject(j);
            boolean bTH = "SP".equals(thlx);
            if (bTH) {
                if (jo.containsKey("HSBL")) {
                    if (jo.getDouble("HSBL") == 0) {
                        jo.put("HSBL", 1);
                    }
                } else {
                    jo.put("HSBL", 1);
                }

                jo.put("LSDJ", Arith.div(jo.getDouble("LSDJ"),
                                jo.getDouble("HSBL")));
                jo.put("XSSL", Arith.round(Arith.mul(jo.getDouble("XSSL"),
                                jo.getDouble("HSBL")), 3));
                jo.put("YDJ", Arith.round(Arith.div(jo.getDouble("YDJ"),
                                jo.getDouble("HSBL")), 2));
            }

        }
        // Lines are numbered from 1 in LSTDH and WBTDH, and LSDI01 takes the line number when
        // blank, so every line, marker or not, has a number.
        for (i = 0; i < jaSPMX.size(); i++) {
            jo = jaSPMX.getJSONObject(i);

            mcspbj = jo.containsKey("MCSPBJ") ? jo.getString("MCSPBJ") : "0";

            jo.put("GSXX01", joLSD.getString("GSXX01"));
            jo.put("LSDH", lsdh);
            jo.put("LSTDH", i + 1);

            if (Common.isBlank(jo.getString("LSDI01"))) jo.put("LSDI01",
                    jo.get("LSTDH"));

            // Only ordinary lines, with MCSPBJ absent or "0", get the return fields. Marker lines
            // keep only the numbering and company fields, and a null YDH, which the THSL update
            // binds and which matches no line.
            jo.put("YDH", null);
            if ("0".equals(mcspbj)) {
                jo.put("YDH", joLSD.getString("LSDH"));
                jo.put("CGBM01", jo.get("BM01"));
                // Quantities and amounts are made negative whatever sign they had in the sale.
                jo.put("LSSL", Math.abs(jo.getDouble("XSSL")) * -1.0);
                jo.put("XSSL", Math.abs(jo.getDouble("XSSL")) * -1.0);
                jo.put("XSJE", Math.abs(jo.getDouble("XSJE")) * -1.0);
                // Discount amounts are per-unit discount times quantity, made negative. Example:
                // DPZKDJ 1.5 and XSSL -4 give DPZKJE -6.0; the quantity's sign is already negative
                // but abs removes it.
                jo.put("DPZKJE", Math.abs(Arith.mul(jo.getDouble("DPZKDJ"),
                                jo.getDouble("XSSL"))) *
                        -1.0);
                jo.put("ZDZKJE", Math.abs(Arith.mul(jo.getDouble("ZDZKDJ"),
                                jo.getDouble("XSSL"))) *
                        -1.0);

                jo.put("HYFCZJE",
                        Math.abs(Arith.mul(jo.getDouble("HYFCZDJ"),
                                jo.getDouble("XSSL"))) *
                                -1.0);
                // The member amounts are summed over ordinary lines only and become the header's
                // HYFCZ.
                dHYFCZJE = Arith.add(dHYFCZJE, jo.getDouble("HYFCZJE"));

                jo.put("LSDI02", jo.get("LSDJ"));
                jo.put("LSDI03", jo.get("LSXJ"));
                jo.put("LSDI04", 1);
                jo.put("LSDI05", Math.abs(jo.getDouble("XSSL")) * -1.0);
                jo.put("LSDI06", Math.abs(jo.getDouble("XSJE")) * -1.0);
                jo.put("LSDI09", Math.abs(jo.getDouble("XSSL")));
                jo.put("LSDI43", hyjfl);
                jo.put("LSDI82", Math.abs(jo.getDouble("XSJE")) * -1.0);
                if (jo.containsKey("HZFS"))
                    jo.put("LSDI28", jo.get("HZFS"));
                else
                    jo.put("LSDI28", 0);

                if (jo.containsKey("HYJF"))
                    jo.put("LSDI13", Math.abs(jo.getDouble("HYJF")) * -1.0);
                else
                    jo.put("LSDI13", 0.0);

                // ZHSP01 copies ZHCXDH before the defaults below, so a missing ZHCXDH leaves
                // ZHSP01 without a value while ZHCXDH itself becomes 0.
                jo.put("ZHSP01", jo.get("ZHCXDH"));
                jo.put("CXDH", jo.containsKey("CXDH") ? jo.get("CXDH") : 0);
                jo.put("ZPBJ", jo.containsKey("ZPBJ") ? jo.get("ZPBJ") : 0);
                jo.put("ZHCXDH", jo.containsKey("ZHCXDH") ? jo.get("ZHCXDH") : 0);
                jo.put("DPCXDH", jo.containsKey("DPCXDH") ? jo.get("DPCXDH") : 0);
                jo.put("ZDCXDH", jo.containsKey("ZDCXDH") ? jo.get("ZDCXDH") : 0);
                jo.put("HYFCZCXDH", jo.containsKey("HYFCZCXDH") ? jo.get("HYFCZCXDH") : 0);
                jo.put("XJQFTJE", Math
                        .abs(jo.containsKey("XJQFTJE") ? jo.getDouble("XJQFTJE") : 0) *
                        -1.0);
                jo.put("ZKQFTJE", Math
                        .abs(jo.containsKey("ZKQFTJE") ? jo.getDouble("ZKQFTJE") : 0) *
                        -1.0);
                jo.put("SCBJ", 0);

                // LSDI26 is quantity times FTDJ, rounded to two places and made negative; a
                // missing FTDJ gives 0.
                jo.put("LSDI26", Math.abs(Arith
                        .round(Arith.mul(jo.getDouble("XSSL"), jo.containsKey("FTDJ") ? jo.getDouble("FTDJ") : 0), 2)) * -1.0);

            }

            jo.put("WBTDH", i + 1);
        }

        paramLSD.put("HYFCZ", Math.abs(dHYFCZJE) * -1.0);

        // Every method gets the return number and company, and amounts in XJQJE and ZKQJE are made
        // negative, before zero-amount methods are dropped.
        Iterator<Object> it = jaTKFS.iterator();
        while (it.hasNext()) {
            jo = (JSONObject) it.next();
            jo.put("LSDH", lsdh);
            jo.put("GSXX01", joLSD.getString("GSXX01"));
            jo.put("LSDS10", 0);
            jo.put("ZLJE", 0);

            if (jo.containsKey("XJQJE")) {
                jo.put("XJQJE", Math.abs(jo.getDouble("XJQJE")) * -1.0);
            }
            if (jo.containsKey("ZKQJE")) {
                jo.put("ZKQJE", Math.abs(jo.getDouble("ZKQJE")) * -1.0);
            }

            // Refund methods without an amount are dropped
            if (!jo.containsKey("TKJE") || jo.getDouble("TKJE") == 0) {
                it.remove();
                continue;
            }

            jo.put("SKJE", Math.abs(jo.getDouble("TKJE")) * -1.0);

            // tkje is what remains of this method's refund to place on its detail rows, which are
            // filled in array order.
            double tkje = jo.getDouble("TKJE");
            int skfs06 = jo.getIntValue("SKFS06");
            String skfs01 = jo.getString("SKFS01");

            // Every detail row visited gets the return number and company, whether or not its
            // SKFS01 matches.
            Iterator<Object> skjemx = jaSKJEMX.iterator();
            JSONObject joSKJEMX;
            while (skjemx.hasNext()) {
                joSKJEMX = (JSONObject) skjemx.next();
                joSKJEMX.put("LSDH", lsdh);
                joSKJEMX.put("GSXX01", joLSD.getString("GSXX01"));
                double ktkje = joSKJEMX.getDouble("KTKJE");
                double bl = joSKJEMX.getDouble("BL");
                double kmz = joSKJEMX.getDouble("KMZ");

                if (joSKJEMX.getString("SKFS01").equals(skfs01)) {
                    // Type 10 fills each matching row up to its KTKJE and carries the rest on.
                    // Example: TKJE 80 over rows with KTKJE 50 and 40 gives SKJE -50, then 30
                    // left, so the second row gets SKJE -30 and KMZ -|30/BL|, and the loop stops.
                    if (skfs06 == 10) {
                        if (ktkje < tkje) {

                            joSKJEMX.put("SKJE", Math.abs(ktkje) * -1.0);
                            joSKJEMX.put("KMZ", Math.abs(kmz) * -1.0);

                            tkje = tkje - ktkje;
                        } else {

                            joSKJEMX.put("SKJE", Math.abs(tkje) * -1.0);

                            joSKJEMX.put("KMZ",
                                    Math.abs(Arith.div(tkje, bl)) * -1.0);

                            break;
                        }
                    } else if (skfs06 == 11) {
                        if (ktkje < tkje) {

                            joSKJEMX.put("SKJE", Math.abs(ktkje) * -1.0);

                            tkje = tkje - ktkje;
                        } else {

                            joSKJEMX.put("SKJE", Math.abs(tkje) * -1.0);
                            break;
                        }
                    } else if (skfs06 == 2) {
                        joSKJEMX.put("SKJE", Math.abs(ktkje) * -1.0);
                    } else {
                        joSKJEMX.put("SKJE", Math.abs(ktkje) * -1.0);
                    }
                }

            }
        }
        // Remove detail rows that received no amount
        Iterator itskjemx = jaSKJEMX.iterator();
        JSONObject joskjemx;
        while (itskjemx.hasNext()) {
            joskjemx = (JSONObject) itskjemx.next();
            if (!joskjemx.containsKey("SKJE")) {
                itskjemx.remove();
            }
        }

        // The remaining header fields come from the logged-in user in PosDM.joUser and from the
        // original sale header.
        paramLSD.put("JLWBDH", paramLSD.get("LSDH"));
        paramLSD.put("YYYDM", PosDM.joUser.get("RYXX01"));
        paramLSD.put("YYYMC", PosDM.joUser.get("RYXX02"));

        paramLSD.put("SKYDM", PosDM.joUser.get("RYXX01"));
        paramLSD.put("SKYMC", PosDM.joUser.get("RYXX02"));

        paramLSD.put("SKRMC", PosDM.joUser.get("RYXX02"));
        paramLSD.put("LSD17", PosDM.joUser.get("RYXX02"));
        paramLSD.put("GSXX01", PosDM.joUser.get("GSXX01"));
        paramLSD.put("XSBM01", PosDM.joUser.get("XSBM01"));

        paramLSD.put("SYJH", PosDM.joUser.getString("POSBH"));
        // Sales and received amounts both equal the negated refund total rounded to two places;
        // the discount is 0.
        paramLSD.put("XSJE", Arith.round(Math.abs(getSTJE()) * -1.0, 2));
        paramLSD.put("SSJE", Arith.round(Math.abs(getSTJE()) * -1.0, 2));
        paramLSD.put("ZKJE", 0);
        paramLSD.put("HYK01", joLSD.getString("HYK01"));
        paramLSD.put("HYMC", "");
        paramLSD.put("LXFS", joLSD.getString("LXFS"));
        paramLSD.put("HYFCZL", joLSD.getString("HYFCZL"));
        paramLSD.put("LSD23", joLSD.getString("LSD23"));

        paramLSD.put("LSD02", PosDM.joUser.getString("POSBH"));

        paramLSD.put("XS_BM01", PosDM.joUser.get("XSBM01"));
        paramLSD.put("YWY_RYXX01", PosDM.joUser.get("RYXX01"));
        paramLSD.put("SKR_RYXX01", PosDM.joUser.get("RYXX01"));
        paramLSD.put("ZDR_RYXX01", PosDM.joUser.get("RYXX01"));

        paramLSD.put("ZDRMC", PosDM.joUser.get("RYXX02"));
        paramLSD.put("YWYMC", PosDM.joUser.get("RYXX02"));
        paramLSD.put("SKRMC", PosDM.joUser.get("RYXX02"));
        paramLSD.put("SCBJ", 0);
        paramLSD.put("HYZJF", joLSD.get("HYZJF"));

        // The arrays are stored by reference, so later changes to them, such as printLSDTHData
        // removing marker lines, also show in paramLSD.
        paramLSD.put("SPLB", jaSPMX);
        paramLSD.put("SKLB", jaTKFS);
        paramLSD.put("LSDSKJEMX", jaSKJEMX);
        paramLSD.put("LSDYHQ", jaLSDYHQ);
        paramLSD.put("LSDXSYQ", jaXSYQJL);

    }

    // The entered refund total has to match the amount due
    private boolean checkData() {
        double dSTJE = 0;
        double dYTJE = parent.getYTJE();
        Iterator<Object> it = jaTKFS.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            double tkje = jo.containsKey("TKJE") ? jo.getDouble("TKJE") : 0;
            // Rounding after each addition keeps cent sums exact for the equality test, e.g. 0.1
            // plus 0.2 becomes 0.3; only absolute values are compared, so signs do not matter.
            dSTJE = Arith.round(Arith.add(dSTJE, tkje), 2);
        }
        if (Math.abs(dSTJE) != Math.abs(dYTJE)) {
            Dialog.showError(tip6);
            return false;
        }
        return true;
    }

    private double getSTJE() {
        // Same sum as checkData but unrounded; paymentData calls it before and after zero-amount
        // methods are removed, which gives the same total since they add nothing.
        double dSTJE = 0;
        Iterator<Object> it = jaTKFS.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            double tkje = jo.containsKey("TKJE") ? jo.getDouble("TKJE") : 0;
            dSTJE = Arith.add(dSTJE, tkje);
        }
        return dSTJE;
    }

    /**
     * Passes the summary of the finished return to the parent desk.
     */
    public void clearData() {

        // Reads values written by paymentData, so it must run after it.
        JSONObject jo = Json.JO();
        jo.put("SSJE", paramLSD.getDouble("SSJE"));
        jo.put("YSJE", paramLSD.getDouble("XSJE"));
        jo.put("DHXX", paramLSD.getString("LSDH"));
        jo.put("JSXX", calcSPSL());

        parent.setSDTHXX(jo);
    }

    /**
     * Sums the quantities of all returned items.
     */
    public double calcSPSL() {

        // After paymentData the quantities are negative, so two lines of 1 and 2 give -3.0; marker
        // lines are counted unless printLSDTHData has removed them.
        double count = 0;
        JSONObject sp;
        for (Iterator<Object> it = jaSPMX.iterator(); it.hasNext();) {
            sp = (JSONObject) it.next();
            count = Arith.add(count, sp.getDouble("XSSL"));
        }
        return count;
    }

    /**
     * Stores and prints the return receipt.
     */
    private void printLSDTHData() {
        // One minute-precision timestamp fills both TIME and DYTIEM.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        double dXSSL = 0;
        JSONObject joprint = Json.JO();
        joprint.put("XSBMMC", PosDM.joUser.get("XSBMMC"));
        joprint.put("XSBM01", PosDM.joUser.get("XSBM01"));
        joprint.put("RYXX01", PosDM.joUser.get("RYXX01"));
        joprint.put("RYXX02", PosDM.joUser.get("RYXX02"));
        joprint.put("SYJH", PosDM.joUser.getString("POSBH"));
        joprint.put("GSXX01", PosDM.joUser.getString("GSXX01"));
        joprint.put("GSXX02", PosDM.joUser.getString("GSXX02"));
        joprint.put("LSDH", paramLSD.getString("LSDH"));
        joprint.put("DJLX", "\u96f6\u552e\u9000\u8d27\u5355");
        joprint.put("TIME", time);
        joprint.put("DYTIEM", time);

        JSONObject joSPMX;
        Iterator<Object> itSPMX = jaSPMX.iterator();
        int count = 0;
        String mcspbj = "";
        while (itSPMX.hasNext()) {
            joSPMX = (JSONObject) itSPMX.next();

            // Lines are numbered before marker lines are removed, so the printed numbers can skip,
            // e.g. ordinary, marker, ordinary prints as 1 and 3, and the marker line's quantity
            // stays in the total.
            count++;
            joSPMX.put("XH", count);

            dXSSL = Arith.add(dXSSL, joSPMX.getDouble("XSSL"));

            mcspbj = joSPMX.containsKey("MCSPBJ") ? joSPMX.getString("MCSPBJ") : "0";
            if ("1".equals(mcspbj)) {
                // Removal changes jaSPMX itself, which paramLSD and calcSPSL also see.
                itSPMX.remove();
            }

        }

        joprint.put("XSSL", dXSSL);
        joprint.put("LIST", jaSPMX);

        joprint.put("XSJE", Common.currency(paramLSD.getDouble("XSJE")));

        joprint.put("SSJE", Common.currency(paramLSD.getDouble("SSJE")));
        joprint.put("ZKJE", 0);
        joprint.put("ZLJE", 0);

        // The amount in words is built from the received amount.
        joprint.put("ZJEDX", Cny.toCny(new BigDecimal(paramLSD.getDouble("SSJE"))));
        // With a member card, LJJF is HYZJF plus HYJF minus the KMZ of detail rows with KLX "2".
        // Example: 500, -5 and KMZ -20 give 515.0.
        if (!Common.isBlank(paramLSD.getString("HYK01"))) {

            JSONObject joHYMX;
            Iterator<Object> itHYMX = jaSKJEMX.iterator();
            double dHYYF = 0;
            while (itHYMX.hasNext()) {
                joHYMX = (JSONObject) itHYMX.next();
                if ("2".equals(joHYMX.getString("KLX"))) dHYYF = Arith.add(dHYYF,
                        joHYMX.getDouble("KMZ"));
            }

            joprint.put("HYK01", paramLSD.get("HYK01"));

            joprint.put("HYJF", paramLSD.get("HYJF"));

            joprint.put("LJJF", Arith.round(
                    Arith.sub(Arith.add(paramLSD.getDouble("HYZJF"),
                            paramLSD.getDouble("HYJF")), dHYYF),
                    2));

        } else {
            joprint.put("HYK01", "");
            joprint.put("HYJF", 0);
            joprint.put("LJJF", 0);
        }

        joprint.put("LIST2", jaTKFS);

        JSONObject joSKDMX;
        Iterator<Object> itSKDMX = jaSKJEMX.iterator();
        while (itSKDMX.hasNext()) {
            joSKDMX = (JSONObject) itSKDMX.next();
            // Rows with KLX "0" get KYE as KMZ plus SKJE in currency format, e.g. KMZ 200 and SKJE
            // -30 give 170.
            if ("0".equals(joSKDMX.getString("KLX"))) {
                joSKDMX.put("KYE", Common.currency(Arith.add(joSKDMX.getDouble("KMZ"),
                        joSKDMX.getDouble("SKJE"))));
            }
        }

        joprint.put("LIST3", jaSKJEMX);

        // LIST4 is always printed as an empty list.
        JSONArray jayhq = Json.JA();
        joprint.put("LIST4", jayhq);

        // The receipt is stored as a JSON string in DATA together with the return number and
        // totals, before printing, so a failed print still leaves the stored record.
        JSONObject joprintdata = Json.JO();
        joprintdata.put("LSDH", paramLSD.getString("LSDH"));
        joprintdata.put("XSBM01", PosDM.joUser.getString("XSBM01"));
        joprintdata.put("XSBMMC", PosDM.joUser.get("XSBMMC"));
        joprintdata.put("RYXX01", PosDM.joUser.get("RYXX01"));
        joprintdata.put("XSJE", paramLSD.getDouble("XSJE"));
        joprintdata.put("SSJE", paramLSD.getDouble("SSJE"));

        joprintdata.put("HYK01", paramLSD.get("HYK01"));
        joprintdata.put("LXFS", paramLSD.get("LXFS"));
        joprintdata.put("DATA", joprint.toJSONString());

        RmsLsdHandler lsdaction = new RmsLsdHandler();
        lsdaction.insert_Printdata(joprintdata);
        try {
            Api.print(joprint);
        } catch (Throwable e) {
            RtLogger.error(this, e);
        }
    }
}
