/*
 * Reports sales totals per product category for a chosen date range and prints them on the POS
 * printer. Search formats both picker dates as yyyy-MM-dd and passes them to
 * `RmsLsdHandler.searchProductSaleReportByCategory`. It then stores the returned array in `data`
 * and rebuilds the table from it. Print reads the same `data` and adds up quantity, amount and
 * tax. It renders a FreeMarker template path through `Render.TXT` and sends the text to the device
 * from `Pos.builder()`. `data` is the only state shared by search and print. Print formats the
 * dates currently in the pickers, which may differ from the dates of the last search.
 */
package com.quaroria.rms.forms.otherdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsDialog;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsScrollPane;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTableModel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.devices.Pos;
import com.quaroria.rms.devices.interfaces.IPos;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class ProductSaleReportDialog extends RmsDialog {

    /**
     * May be null when the no-argument constructor is used, so the Escape handler checks for null
     * before repainting.
     */
    private Frame parent;

    @I18nRes("TaxTextLabel")
    private RmsLabel taxLabel;
    /**
     * Shows fixed text; nothing in this class computes the rate from report data.
     */
    private RmsLabel taxTextLabel;

    @I18nRes("DateLabel")
    private RmsLabel dateLabel;
    private JXDatePicker startDate;
    private JXDatePicker endDate;
    @I18nRes("SreachButton")
    private RmsButton searchButton;

    private RmsTable table;
    @I18nRes("Model")
    private RmsTableModel model;
    private RmsScrollPane scrollPane;

    @I18nRes("PrintButton")
    private RmsButton printButton;

	/**
	 * Starts as an empty array, so printing before any search reaches the empty-data warning in
	 * `print`.
	 */
	private JSONArray data = Json.JA();
	@I18nRes("Tip")
    private String tip = "没有可以打印的数据";

    /**
     * Passes a null owner; `main` uses this constructor.
     */
    public ProductSaleReportDialog() {
        this(null);
    }

    public ProductSaleReportDialog(final Frame owner) {
        super(owner, true);
        this.parent = owner;
        initComponents();
        layoutComponents();
        setActionMap();

        // `layoutComponents` sets the 700x500 size first, so the dialog is centred using its final
        // size.
        this.setResizable(false);
        this.setLocationRelativeTo(parent);
        // The title-bar close does nothing; Escape is the keyboard way to close the dialog.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    private void initComponents() {
        taxLabel = new RmsLabel("税率");
        taxLabel.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, Constants.GUI_FONT_SIZE03));
        taxTextLabel = new RmsLabel("3%");
        taxTextLabel.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, Constants.GUI_FONT_SIZE03));

        dateLabel = new RmsLabel("日期");
        dateLabel.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, Constants.GUI_FONT_SIZE03));

        startDate = new JXDatePicker(Locale.getDefault());
        startDate.setFormats(new String[]{"yyyy-MM-dd",});
        // Both pickers start at the current date.
        startDate.setDate(Date.from(Instant.now()));
        // The replacement editor is disabled, so a date cannot be typed in.
        JFormattedTextField startText = new JFormattedTextField();
        startDate.setEditor(startText);
        startText.setEnabled(false);

        endDate = new JXDatePicker(Locale.getDefault());
        endDate.setFormats(new String[]{"yyyy-MM-dd",});
        endDate.setDate(Date.from(Instant.now()));
        JFormattedTextField endText = new JFormattedTextField();
        endDate.setEditor(endText);
        endText.setEnabled(false);

        searchButton = new RmsButton("查询");
        searchButton.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, Constants.GUI_FONT_SIZE03));

        // Column order must match the `fluentAdd` order in `viewTableOfData` and the column
        // indexes 1 to 3 in `setCellRenderer`.
        String[] columnNames = new String[]{"商品分类" , "总数量", "总金额", "总税"};
        model = new CashDeskSpxxTableModel(columnNames);
        table = new RmsTable(model);
        table.setRowHeight(20);
        table.setSelectionBackground(new java.awt.Color(255, 211, 155));
        table.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, java.awt.Font.PLAIN, Constants.GUI_FONT_SIZE04));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setColumnWidth(0, 200);

        scrollPane = new RmsScrollPane(table);

        printButton = new RmsButton("打印");
        printButton.setFont(new java.awt.Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, Constants.GUI_FONT_SIZE03));

    }

    private void layoutComponents() {
        setSize(700, 500);

        RmsPanel headerPanel = new RmsPanel();
        // Four columns: a fixed 100-pixel label column, a growing column and two sized to their
        // content, with 20, 30 and 20 pixel gaps. Row one is the tax label plus its value spanning
        // the other three columns. Row two is the date label, both pickers (fixed at 200 pixels
        // each) and the search button.
        headerPanel.setLayout(
                new MigLayout(""
                        , "20[100!][grow][]30[]20"
                ));
        headerPanel.add(taxLabel);
        headerPanel.add(taxTextLabel, "wrap, span 3");
        headerPanel.add(dateLabel, "");
        headerPanel.add(startDate, "w 200!");
        headerPanel.add(endDate, "w 200!");
        headerPanel.add(searchButton);

        RmsPanel footerPanel = new RmsPanel();
        footerPanel.setLayout(new MigLayout("", "[grow]"));
        footerPanel.add(printButton, "center");

        add(headerPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }

    private void setActionMap() {
        // `AbstractAction` is used here only as an `ActionListener`.
        searchButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchProductSaleReport();
            }
        });

        printButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                print();
            }
        });

        // Local copy captured by the Escape action below.
        final Frame parent = this.parent;
        // On the root pane, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires when focus is on any
        // component inside the dialog.
        final InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap am = getRootPane().getActionMap();
        KeyStroke ks = null;

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        im.put(ks, "ESC");
        am.put("ESC", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                if (parent != null) {
                    parent.repaint();
                }
                dispose();
            }
        });
    }

    /**
     * Replaces `data` with the handler's result on every call, then redraws the table from it.
     */
    public void searchProductSaleReport() {
        String startDate = new SimpleDateFormat("yyyy-MM-dd").format(this.startDate.getDate());
        String endDate = new SimpleDateFormat("yyyy-MM-dd").format(this.endDate.getDate());
        RmsLsdHandler handler = new RmsLsdHandler();
        data = handler.searchProductSaleReportByCategory(startDate, endDate);
        viewTableOfData();
    }

    private void viewTableOfData() {
        // Clears the old rows first, so repeated searches do not stack results.
        model.setRowCount(0);
        for (Object o : data) {
            JSONObject jo = Json.toJO(o);
            // Each record fills one row as category name SPFL02, quantity XSSL, amount XSJE and
            // tax SJ.
            model.addRow(Json.JA()
                    .fluentAdd(jo.getString("SPFL02"))
                    .fluentAdd(jo.getString("XSSL"))
                    .fluentAdd(jo.getString("XSJE"))
                    .fluentAdd(jo.getString("SJ"))
                    .toArray()
            );
        }
        // Renderers are set again on each refresh: quantity centred, amount and tax right-aligned.
        setCellRenderer();
        table.repaint();
    }

    private void setCellRenderer() {
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);

        DefaultTableCellRenderer rendererRight = new DefaultTableCellRenderer();
        rendererRight.setHorizontalAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(2).setCellRenderer(rendererRight);
        table.getColumnModel().getColumn(3).setCellRenderer(rendererRight);
    }

    /**
     * Warns and returns when the last search found nothing or no search has run yet.
     */
    private void print() {
    	if(data.isEmpty()) {
    		Dialog.showWarning(tip);
    		return;
    	}
        String startDate = new SimpleDateFormat("yyyy-MM-dd").format(this.startDate.getDate());
        String endDate = new SimpleDateFormat("yyyy-MM-dd").format(this.endDate.getDate());
        // `String.format` gets no arguments here, so the path is used unchanged.
        String filePath = String.format("print/3chub/3chub_product_sale_report.ftl");

        // Running totals, added through `Arith.add`. For example, two rows with XSSL 2 and 3 give
        // QTY 5.
        Double qty = new Double(0);
        Double amount = new Double(0);
        Double vat = new Double(0);
        
        for (Object o : data) {
			JSONObject item = Json.toJO(o);

			qty = Arith.add(qty, item.getDouble("XSSL"));
			amount = Arith.add(amount, item.getDouble("XSJE"));
			vat = Arith.add(vat, item.getDouble("SJ"));
		}
        
        // The template receives the raw rows, the date range, the sales department name from the
        // logged-in user and the three totals.
        String text = Render.TXT.process(filePath, Json.JO().fluentPut("data", data)
                .fluentPut("startDate", startDate)
                .fluentPut("endDate", endDate)
        		.fluentPut("XSBMMC", PosDM.joUser.get("XSBMMC"))
                .fluentPut("QTY", qty)
                .fluentPut("AMOUNT", amount)
                .fluentPut("VAT", vat)
        );

        // Sends three `printText` calls in this order: an empty string, the rendered report, then
        // a single-space line. Each call passes different numeric arguments, which are handled by
        // the `IPos` implementation.
        IPos iPos = Pos.builder();
        iPos.printText("", 3, 0);
        iPos.printText(text, 0, 0);
        iPos.printText(" \n", 0, 3);
    }

    /**
     * Starts the dialog with no owner and shows it modally.
     */
    public static void main(String[] args) {
        ProductSaleReportDialog dialog = new ProductSaleReportDialog();
        dialog.setVisible(true);
    }
}
