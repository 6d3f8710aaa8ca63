/*
 * Provides a full-screen dialog where a cashier builds a sales return, either from an existing
 * retail order ("DH") or from scanned goods ("SP"), and then opens a cash dialog for the refund.
 * Text in the input field is routed on Enter: blank text starts the refund, a leading "." or ".."
 * edits the selected line, exactly two characters pick a row, and anything else looks up an order
 * or a goods code. The shared state is the order header joLSD, the return lines jaSPMX and the
 * refund methods jaTKFS. Lookups fill them, F2, F4 and the edit handlers change them in place, and
 * the table rows are drawn from jaSPMX in order. Before the refund, addSPTHLSD fills in the header
 * and refund methods for goods returns and setCommodity appends a rounding line. The public
 * getters expose this state, and setSDTHXX passes a result to the owning CashDesk and closes both
 * dialogs.
 */
package com.quaroria.rms.forms.otherdialog;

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
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdesk.CashDeskSpxxTableModel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javafx.util.Callback;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumn;

/**
 * ESC：返回
 * F1：退款
 * F2：选择退货商品
 * F4：删除未选择商品
 * <p>
 * 可以通过单号或者商品退货；商品退货时输入..金额修改单价
 */
public class SalesReturnDesk extends RmsDialog {
    //region GUI variables
    @I18nRes("OrderNo")
    private String dh = "请输入单号:";

    @I18nRes("EnterGoods")
    private String sp = "请输入商品:";

    /**
     * Shown by executeSPCX when the price lookup finds nothing or answers with a MSGID, and by
     * getZHSP when a combination component has no current price record.
     */
    @I18nRes("GoodsCodeError")
    private String spbmNotExistsHint = "您输入的商品码不正确";

    /**
     * Shown by addSPTHLSD when the SKFS query returns no payment methods for the operator, which
     * leaves jaTKFS empty so the refund does not start.
     */
    @I18nRes("NoPermission")
    private String skfsNotNullHint = "该操作员没有收款方式，不能收款操作！";

    private RmsLabel input_text;
    /**
     * Takes every command the cashier types; the key listener in setKeyListener decides what the
     * text means.
     */
    private RmsTextField input;
    private RmsPanel inputPanel;
    private RmsPanel headerPanel;
    private RmsScrollPane centerPanel;
    private RmsPanel footerPanel;
    @I18nRes("Tip")
    private RmsLabel infoLabel;
    @I18nRes("Grid")
    private CashDeskSpxxTableModel model;
    /**
     * Every edit handler and F2 take the selected row as the index of a jaSPMX line.
     */
    private RmsTable table;
    //endregion

    private CashDesk cashDesk;
    /**
     * Replaced on each F1; setSDTHXX hides and disposes whichever instance is current.
     */
    private SalesReturnCashDialog salesReturnCashDialog;
    /**
     * 是否只能整单退货，是否已删除未选择商品
     */
    private boolean bSFZDTH = false, bSCBJ = false;

    /**
     * 单号退货(DH)或商品退货(SP)
     */
    private String type;

    //region 界面字体大小
    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;
    private int fontSize = Constants.GUI_DEFAULT_FONT_SIZE;
    private int fontSize04 = Constants.GUI_FONT_SIZE04;
    private int fontSize06 = Constants.GUI_FONT_SIZE06;
    //endregion

    private JSONArray jaTKFS = Json.JA();
    /**
     * All these containers start empty rather than null, so the isEmpty guards in F1, F2, F4 and
     * executeTH work before any lookup has run. joLSD is replaced by executeCX, built once by
     * addSPTHLSD in goods mode, and given MCJE by setCommodity.
     */
    private JSONObject joLSD = Json.JO();
    private JSONArray jaSKMX = Json.JA();
    /**
     * In DH mode the lines come from the order's LSSPMX with positive quantities; in SP mode
     * addSPXX builds them with negative quantities; setCommodity appends a rounding line marked
     * MCSPBJ "1".
     */
    private JSONArray jaSPMX = Json.JA();
    private JSONArray jaLSDYHQ = Json.JA();
    private JSONArray jaXSYQJL = Json.JA();
    private JSONArray jaSKJEMX = Json.JA();

    //region Tips
    @I18nRes("Tip0")
    private String tip0 = "是否退出销售退货?";

    @I18nRes("Tip1")
    private String tip1 = "确认退货销售?";

    @I18nRes("Tip2")
    private String tip2 = "不存在该零售单，不允许退货！";
    /**
     * tip3 and tip4 are filled by executeCX with the card number, the card's current balance and
     * the amount the return would take back.
     */
    @I18nRes("Tip3")
    private String tip3 = "会员卡[%s]积分[%s]小于应退积分[%s],请充值积分后退货！";

    @I18nRes("Tip4")
    private String tip4 = "会员卡[%s]储值余额[%s]小于应退返储值[%s],请充值会员储值后退货！";
    /**
     * Filled with the coupon number and, twice, the order that used the coupon.
     */
    @I18nRes("Tip5")
    private String tip5 = "该单发放的优惠券[%s]已被零售单[%s]使用，请将零售单[%s]退款后才能操作该零售单！";

    @I18nRes("Tip6")
    private String tip6 = "零售单没有对应的销售信息，不允许退货！";
    @I18nRes("Tip7")
    private String tip7 = "没有可退的商品";

    @I18nRes("Tip8")
    private String tip8 = "该零售单使用了折扣优惠券，不允许分次退货，只能整单退货！";

    @I18nRes("Tip9")
    private String tip9 = "该商品的数量不允许修改成小数！";

    @I18nRes("Tip10")
    private String tip10 = "退货数量不能小于0";
    @I18nRes("Tip11")
    private String tip11 = "退货数量不能大于商品数量";

    @I18nRes("Tip12")
    private String tip12 = "该商品存在组合商品，是否销退组合商品?";

    @I18nRes("Tip13")
    private String tip13 = "系统393参数不正确，请联系管理员！";

    @I18nRes("Tip14")
    private String tip14 = "没有定义抹差商品信息，请定义抹差商品相关信息后在退款";

    @I18nRes("Tip15")
    private String tip15 = "没有可退的商品选择";
    //endregion

    public SalesReturnDesk(Frame owner, String type) {
        super(owner, true);
        // The owner must be a CashDesk or this cast fails; setSDTHXX and the repaint calls go
        // through this reference.
        this.cashDesk = (CashDesk) owner;
        setSize(640, 480);//设置窗体大小
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setUndecorated(true);
        // These bounds replace the 640x480 size and centring above, so the undecorated dialog
        // covers the screen less its insets: a 1920x1080 screen with a 40-pixel taskbar at the
        // bottom gives 1920x1040 at (0,0).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = new Rectangle(screenSize);
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        bounds.x += insets.left;
        bounds.y += insets.top;
        bounds.width -= (insets.left + insets.right);
        bounds.height -= (insets.top + insets.bottom);
        this.setBounds(bounds);
        // type must be set before initComponents because getTypeString reads it for the label; the
        // action map and listeners are added after the components they use exist.
        this.type = type;
        initComponents(owner);
        layoutComponents();
        setActionMap();
        setKeyListener();
    }

    /**
     * 初始化GUI组件
     */
    private void initComponents(Frame owner) {
        input_text = new RmsLabel(getTypeString());
        input_text.setFont(new Font(fontName, Font.PLAIN, fontSize04));
        input = new RmsTextField(12);
        input.setFont(new Font(fontName, Font.PLAIN, fontSize04));
        inputPanel = new RmsPanel();

        infoLabel = new RmsLabel("【Esc】返回\t\t【F1】退款\t\t【F2】选择退货商品\t\t【F4】删除未选择商品");
        infoLabel.setFont(new Font(fontName, Font.BOLD, fontSize04));

        // Column positions used elsewhere: 1 holds the XZBJ selection mark, 5 the quantity, 6 the
        // price and 7 the amount, and the edit handlers patch these cells by position.
        String[] columnNames = new String[]{"快捷键", "选择", "单号", "商品条码", "商品名称", "数量", "单价", "金额"};
        model = new CashDeskSpxxTableModel(columnNames);
        table = new RmsTable(model);
        table.setRowHeight(20);
        table.setSelectionBackground(new Color(255, 211, 155));// 选中的行的颜色
        table.setFont(new Font(fontName, Font.PLAIN, fontSize04));
        // Single selection, because each edit and F2 act on exactly one jaSPMX line found through
        // getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnWidth(0, 50);
        table.setColumnWidth(1, 50);

        headerPanel = new RmsPanel();
        footerPanel = new RmsPanel();
        centerPanel = new RmsScrollPane(table);

    }

    /**
     * 窗体内的组件布局
     */
    private void layoutComponents() {
        inputPanel.setLayout(new FlowLayout());
        inputPanel.add(input_text);
        inputPanel.add(input);

        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(inputPanel, BorderLayout.WEST);

        footerPanel.add(infoLabel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * 给出ActionMap，Esc代表退出销售退货；F1代表退款；F2选择退货商品；F4删除未选择商品
     */
    private void setActionMap() {
        // Binding on the root pane with WHEN_IN_FOCUSED_WINDOW makes Esc, F1, F2 and F4 work
        // whether the input field or the table has focus.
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

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        im.put(ks, "F1");
        am.put("F1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doActionF1();
            }
        });

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        im.put(ks, "F2");
        am.put("F2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doActionF2();
            }
        });

        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
        im.put(ks, "F4");
        am.put("F4", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doActionF4();
            }
        });
    }

    /**
     * 设置键盘监听器
     */
    private void setKeyListener() {
        // Captured so the query dialog opened inside the anonymous listener can be parented to
        // this dialog.
        final SalesReturnDesk desk = this;
        input.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                String tmp;
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    //查订单直接查零售单号
                    String content = input.getText();
                    // A blank Enter goes through executeTH, which asks for confirmation and then
                    // takes the same path as F1.
                    if (Common.isBlank(content))//回车执行退款操作，输入单号退货或者商品退货
                    {
                        executeTH();
                    } else if (content.indexOf(".") == 0)//以.开始表示更改数量，以..开始表示更改单价
                    {
                        // The leading-dot test comes before the two-character test, so ".5" edits
                        // the selected line instead of choosing a row. In DH mode ".." has no
                        // special meaning: "..5" reaches changeSPXL, which parses ".5" as 0.5.
                        if ("DH".equals(type))//单号退货
                            changeSPXL(content);
                        else if ("SP".equals(type))//商品退货
                        {
                            // In SP mode a lone "." is ignored. ".." alone reaches changeSPTHLSDJ
                            // with empty text, which fails to parse and changes nothing.
                            if (content.length() >= 2) {
                                tmp = content.substring(0, 2);
                                if ("..".equals(tmp))
                                    changeSPTHLSDJ(content);//修改单价
                                else {
                                    tmp = content.substring(0, 1);
                                    if (".".equals(tmp))
                                        changeSPTHSL(content);//修改数量
                                }
                            }
                        }
                    } else if (content.length() == 2) {
                        // Exactly two characters, such as "03", are always treated as a row number
                        // and never as a code to look up.
                        selectSP(content);//选择商品进行退货
                    } else {
                        if ("DH".equals(type)) {

                            // In DH mode the typed text goes to SalesReturnQueryDialog, and
                            // executeCX runs on the string that dialog passes to the callback.
                            SalesReturnQueryDialog dialog = new SalesReturnQueryDialog(desk, content, new Callback<String, String>() {
                                @Override
                                public String call(String s) {
                                    executeCX(s);
                                    return s;
                                }
                            });
                            dialog.setVisible(true);

                        } else if ("SP".equals(type))//商品查询
                        {
                            executeSPCX(content);
                        }

                    }

                    // The field is cleared after every Enter, including failed lookups and
                    // rejected edits.
                    input.setText("");
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    table.requestFocus();
                }
                super.keyPressed(e);
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the table only returns focus to the input field, and with the "none"
                // binding below the selection stays on the chosen row.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    input.requestFocus();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    // Up leaves the table only from the first row; on other rows the table's own
                    // Up moves the selection.
                    if (table.getSelectedRow() == 0) {
                        input.requestFocus();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_F2) {
                    doActionF2();
                }
                super.keyPressed(e);
            }
        });

        // Enter in this table does not move to the next row, so Enter returns focus to the input
        // field on the same row; other tables keep their Enter.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
    }

    /**
     * 执行ESC操作
     */
    private void doActionESC() {
        // Only OK closes the desk; any other answer keeps it open with its data.
        if (Dialog.showOptionDialog(this, tip0, "") == JOptionPane.OK_OPTION) {
            this.dispose();
            cashDesk.repaint();
        }
    }

    /**
     * 输入框的标签为输入单据号，或者为输入商品码
     */
    private String getTypeString() {
        // Any type other than "DH" gets the goods-code prompt.
        if ("DH".equals(type))
            return I18nText.TEXT.enterOrderNo;
        else
            return I18nText.TEXT.enterGoodsCode;
    }

    /**
     * 轧账退款
     */
    private void executeTH() {
        //如果joLSD为空，添加退货时补齐信息
        addSPTHLSD();
        // addSPTHLSD fills data only in SP mode, so in DH mode an order must already be loaded by
        // executeCX. Without an order header, lines or refund methods, Enter does nothing and
        // shows no message.
        if (joLSD.isEmpty()) {
            return;
        }
        if (jaSPMX.isEmpty() || jaTKFS.isEmpty()) {
            return;
        }
        // After confirmation doActionF1 calls addSPTHLSD again, which then changes nothing,
        // because it fills the header and refund methods only when they are empty.
        if (Dialog.showOptionDialog(this, tip1, "") == JOptionPane.OK_OPTION) {
            doActionF1();
        }
    }

    /**
     * 输入框输入单号进行查询，然后显示详细商品信息、需要退货时选择商品或者输入商品码，然后选择商品
     *
     * @param str 单号
     */
    private void executeCX(String str) {
        // A new lookup clears the flags, the lines and the table first, so neither setMFXX, the
        // whole-order lock nor a refund acts on a previous order when this lookup fails.
        bSCBJ = false;
        bSFZDTH = false;
        jaSPMX = Json.JA();
        model.setRowCount(0);
        // Order numbers are sent with an LS prefix: "00123" becomes "LS00123", and "LS00123" is
        // sent as typed. The test looks for LS anywhere, so "12LS3" is also sent unchanged.
        if (str.indexOf("LS") < 0) {
            str = "LS" + str;
        }

        JSONObject param = Json.JO();
        param.put("LSDH", str);
        param.put("GSXX01", PosDM.joUser.getString("GSXX01"));
        IAction queryTH = Api.getAction("QueryLSDTH");
        // joLSD is replaced before any check. After a rejected order it still holds that order's
        // header while jaSPMX stays empty, so F1 stops on the empty lines.
        joLSD = queryTH.select(param);

        if (joLSD.isEmpty()) {
            Dialog.showWarning(tip2);
            return;
        }

        if (Common.isBlank(joLSD.getString("LSD01"))) {
            Dialog.showWarning(tip2);
            return;
        }

        // The member-card checks run only when the order has a card. The return is refused if it
        // would take back more points or stored value than the card now holds: LSDJF 50 against
        // HYZJF 30 stops here, and LSDJF 0 never does.
        if (!Common.isBlank(joLSD.getString("HYK01"))) {
            if (joLSD.getDouble("LSDJF") > 0 &&
                    joLSD.getDouble("LSDJF") > joLSD.getDouble("HYZJF")) {
                Dialog.showWarning(String.format(tip3, joLSD.getString("HYK01"), joLSD.getDouble("HYZJF"), joLSD.getDouble("LSDJF")));
                return;
            }
            if (joLSD.getDouble("LSDFCZ") > 0 &&
                    joLSD.getDouble("LSDFCZ") > joLSD.getDouble("HYZCZ")) {
                Dialog.showWarning(String.format(tip4, joLSD.getString("HYK01"), joLSD.getDouble("HYZCZ"), joLSD.getDouble("LSDFCZ"), 2));
                return;
            }
        }

        // A missing LSDYHQ becomes an empty array, and so do LSDXSYQ and LSDSKJEMX below, so these
        // three getters never return null.
        jaLSDYHQ = joLSD.getJSONArray("LSDYHQ");
        if (jaLSDYHQ == null)
            jaLSDYHQ = Json.JA();

        if (!jaLSDYHQ.isEmpty()) {
            // Each coupon without a JLWBDH gets QBH copied from QBH01. The first coupon with a
            // JLWBDH stops the lookup, and coupons before it keep the copy already made.
            for (Iterator itLSDYHQ = jaLSDYHQ.iterator(); itLSDYHQ.hasNext(); ) {
                JSONObject jo = (JSONObject) itLSDYHQ.next();
                if (!Common.isBlank(jo.getString("JLWBDH"))) {
                    Dialog.showWarning(String.format(tip5, jo.getString("QBH"), jo.getString("JLWBDH"), jo.getString("JLWBDH")));
                    return;
                }
                jo.put("QBH", jo.get("QBH01"));
            }
        }

        jaXSYQJL = joLSD.getJSONArray("LSDXSYQ");
        if (jaXSYQJL == null)
            jaXSYQJL = Json.JA();

        jaSPMX = joLSD.getJSONArray("LSSPMX");
        if (jaSPMX.isEmpty()) {
            Dialog.showWarning(tip6);
            return;
        }
        // showSPMX rebuilds the table from these lines; the last row ends up selected because
        // insertRow selects each row it adds.
        showSPMX();

        // In DH mode the refund methods are the order's own payment records; addSPTHLSD leaves
        // them alone in that mode.
        jaTKFS = joLSD.getJSONArray("LSSKD");
        jaSKJEMX = joLSD.getJSONArray("LSDSKJEMX");
        if (jaSKJEMX == null)
            jaSKJEMX = Json.JA();

        // Any payment record whose SKFS06 is 2, 40 or 41 turns on the whole-order lock. F2, F4 and
        // DH quantity edits then refuse with tip8, while F1 still refunds every line.
        for (Iterator it = jaTKFS.iterator(); it.hasNext(); ) {
            JSONObject jo = Json.toJO(it.next());
            if (jo.getInteger("SKFS06") == 2 || jo.getInteger("SKFS06") == 40
                    || jo.getInteger("SKFS06") == 41) {
                bSFZDTH = true;
                break;
            }
        }
        input.setText("");
    }

    /**
     * 添加商品行，并选中、滚动到新行
     */
    private void insertRow(Object[] rowData) {
        // Each added row becomes the selection and is scrolled into view, so after a rebuild the
        // last line is selected and edits apply to it until the cashier moves.
        model.addRow(rowData);
        int rowCount = table.getRowCount();
        table.getSelectionModel().setSelectionInterval(rowCount - 1, rowCount - 1);
        Rectangle rect = table.getCellRect(rowCount - 1, 0, true);
        table.scrollRectToVisible(rect);
    }

    /**
     * 执行退款操作
     */
    private void doActionF1() {
        // Uses the same guards as executeTH, without its confirmation.
        addSPTHLSD();
        if (joLSD.isEmpty()) {
            return;
        }
        if (jaSPMX.isEmpty() || jaTKFS.isEmpty()) {
            return;
        }

        //判断是否出现抹差商品，如果存在就添加抹差商品
        if (!setCommodity()) {
            // setCommodity returns false only when a rounding line is needed but no rounding goods
            // are defined, and the cash dialog is then not opened.
            return;
        }

        // A new cash dialog is created on each F1.
        salesReturnCashDialog = new SalesReturnCashDialog(this);
        salesReturnCashDialog.setVisible(true);
    }

    /**
     * 删除未选择的商品
     */
    private void doActionF4() {
        if (jaSPMX.isEmpty()) {
            Dialog.showMessage(tip7);
            return;
        }
        if (bSFZDTH) {
            Dialog.showWarning(tip8);
            return;
        }

        // Lines with no XZBJ or a blank one are removed in place through the iterator. Scanned SP
        // lines start marked "√", so they survive unless F2 cleared them.
        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jospmx = Json.toJO(it.next());
            String xzbj = jospmx.containsKey("XZBJ") ? jospmx.getString("XZBJ") : "";
            if (Common.isBlank(xzbj)) {
                it.remove();
            }
        }
        // The table is rebuilt rather than patched because rows disappear; DH mode also sets
        // bSCBJ, which setMFXX checks.
        if ("DH".equals(type)) {
            bSCBJ = true;
            showSPMX();
        } else if ("SP".equals(type)) {
            showSPTHMX();
        }

        cashDesk.repaint();
    }

    /**
     * Each getter returns the field itself, so a caller's changes to these arrays or to the header
     * are seen by this desk.
     */
    public JSONArray getJaTKFS() {
        return jaTKFS;
    }

    public JSONObject getJoLSD() {
        return joLSD;
    }

    public JSONArray getJaSKMX() {
        return jaSKMX;
    }

    public JSONArray getJaLSDYHQ() {
        return jaLSDYHQ;
    }

    public JSONArray getJaXSYQJL() {
        return jaXSYQJL;
    }

    public JSONArray getJaSPMX() {
        return jaSPMX;
    }

    public JSONArray getJaSKJEMX() {
        return jaSKJEMX;
    }

    /**
     * 应退金额=销售金额-抹差金额
     * 获取退款的可扣减的金额
     */
    public double getYTJE() {
        double dZXSJE = 0;
        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jo = Json.toJO(it.next());
            // A missing MCSPBJ counts as "0", so the only lines left out of the sum are those
            // marked "1", such as the rounding line from setCommodity.
            String mcspbj = jo.containsKey("MCSPBJ") ? jo.getString("MCSPBJ") : "0";
            if ("0".equals(mcspbj))
                dZXSJE = Arith.add(dZXSJE, jo.getDouble("XSJE"));
        }
        double MCJE = 0; //抹差金额
        if (joLSD.containsKey("MCJE"))
            MCJE = joLSD.getDouble("MCJE");
        // Absolute values make the result positive in both modes. DH lines of 10.50 and 5.25 with
        // MCJE 0.75 give 15.75 - 0.75 = 15.00, and SP lines summing to -15.75 give the same.
        dZXSJE = Arith.sub(Math.abs(dZXSJE), Math.abs(MCJE));
        return dZXSJE;
    }

    /**
     * Used in DH mode. Rebuilds every row from jaSPMX, takes the order number for column 2 from
     * joLSD, and labels rows "01", "02" and so on from the row count as they are added, so a tenth
     * row gets "010".
     */
    private void showSPMX() {
        model.setRowCount(0);
        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jo = Json.toJO(it.next());
            JSONArray ja = Json.JA();
            ja.add("0" + (table.getRowCount() + 1));
            ja.add(jo.containsKey("XZBJ") ? jo.getString("XZBJ") : "");
            ja.add(joLSD.getString("LSDH"));
            ja.add(jo.getString("SPBM01"));
            ja.add(jo.getString("SPXX04"));
            // Order lines hold the positive quantity and amount left to return, and are negated
            // here for display as a return. For example, an XSSL of 2 shows as -2.
            ja.add(jo.getDouble("XSSL") * -1);
            ja.add(jo.getDouble("LSDJ") * -1);
            ja.add(jo.getDouble("XSJE") * -1);
            insertRow(ja.toArray());
        }
    }

    //dispose this
    public void setSDTHXX(JSONObject jo) {
        // The result goes to the cash desk first; then the table is cleared and both dialogs are
        // closed. salesReturnCashDialog must already exist, so this works only after F1 has opened
        // it.
        cashDesk.setSDTHXX(jo);
        model.setRowCount(0);
        salesReturnCashDialog.setVisible(false);
        salesReturnCashDialog.dispose();
        this.setVisible(false);
        cashDesk.repaint();
        this.dispose();
    }

    public void changeSPXL(String str) {
        // Edits a DH line's quantity from text such as ".3", and is blocked by the whole-order
        // lock.
        if (bSFZDTH) {
            Dialog.showWarning(tip8);
            return;
        }
        str = str.substring(1);//从第一位读取数量
        double sl = 0;
        try {
            sl = Double.parseDouble(str);
        } catch (Exception e) {
            sl = 0;
        }
        // Zero and text that does not parse both leave the line unchanged without a message.
        if (sl == 0) {
            return;
        }
        // The selected row serves as the jaSPMX index, which matches because showSPMX draws the
        // lines in order.
        int index = table.getSelectedRow();
        JSONObject spxx = jaSPMX.getJSONObject(index);
        // LSSL, the quantity on the original order, is the upper limit.
        double spsl = spxx.getDouble("LSSL");
        //不允许出现非整数商品销售,这时候还是认为spsl不变
        if (spxx.getInteger("XSBJ") == 0 && str.contains(".")) {
            // The test looks at the typed text, not the value: for an item with XSBJ 0, ".2.0" is
            // refused even though it parses to 2.
            Dialog.showError(tip9);
            return;
        }
        // The value goes through keepPrecision with the user's CS12 before the range checks, so
        // the checks see the value that will be stored. With LSSL 5, ".3" is accepted, ".6" gives
        // tip11 and ".-1" gives tip10.
        sl = Common.keepPrecision(sl, PosDM.joUser.getIntValue("CS12"));
        if (sl < 0) {
            Dialog.showError(tip10);
            return;
        } else if (sl > spsl) {
            Dialog.showError(tip11);
            return;
        }

        double dLSDJ = spxx.getDouble("LSDJ");
        double dDPZKDJ = spxx.getDouble("DPZKDJ");
        double dZDZKDJ = spxx.getDouble("ZDZKDJ");
        double dHYFCZDJ = spxx.getDouble("HYFCZDJ");

        // Amounts are recomputed from the stored per-unit prices. The quantity stays positive,
        // like the loaded order lines; the return is signed when it is saved.
        spxx.put("XSSL", sl);
        // With LSDJ 12.5 and a new quantity of 2, XSJE becomes 25, and each discount amount
        // becomes its unit value times 2.
        spxx.put("XSJE", Arith.mul(dLSDJ, sl));
        spxx.put("DPZKJE", Arith.mul(dDPZKDJ, sl));
        spxx.put("ZDZKJE", Arith.mul(dZDZKDJ, sl));
        spxx.put("HYFCZJE", Arith.mul(dHYFCZDJ, sl));

        // The whole table is redrawn, which also moves the selection to the last row.
        showSPMX();
    }

    /**
     * Lets other code check whether only the whole order may be returned.
     */
    public boolean isbSFZDTH() {
        return bSFZDTH;
    }

    private void selectSP(String str) {
        if (table.getRowCount() == 0) {
            return;
        }
        // Only two-character input reaches this point. A non-numeric pair such as "ab" selects
        // nothing; numbers out of range are clamped to the first or last row.
        int index;
        try {
            index = Integer.parseInt(str) - 1;
        } catch (NumberFormatException e) {
            return;
        }
        // "03" selects the third row, "00" parses to -1 and selects the first, and "99" with five
        // rows selects the fifth.
        if (index < 0) {
            index = 0;
        } else if (index > table.getRowCount() - 1) {
            index = table.getRowCount() - 1;
        }
        table.setRowSelectionInterval(index, index);
    }

    /**
     * Pins a column to one width by setting its maximum, preferred, minimum and current width to
     * the same value, so it cannot be resized.
     */
    private void setColumnWidth(int index, int width) {
        TableColumn tc = table.getColumnModel().getColumn(index);
        tc.setMaxWidth(width);
        tc.setPreferredWidth(width);
        tc.setMinWidth(width);
        tc.setWidth(width);
    }

    /**
     * 商品明细查询
     *
     * @param str 商品码
     */
    private void executeSPCX(String str) {
        //添加商品后返回
        //商品码或者条码查找之前要判断该商品是否是组合商品
        JSONObject jo = Json.JO();
        // SPJG is asked for the goods' current price record by department and trimmed code; an
        // empty result, or one with a MSGID, means the code is unknown.
        JSONObject joparam = Json.JO();
        joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
        joparam.put("SPBM01", str.trim());
        IAction spjgAction = Api.getAction("SPJG");
        jo = spjgAction.select(joparam);

        if (jo.isEmpty()) {
            Dialog.showMessage(spbmNotExistsHint);
            return;
        } else if (jo.containsKey("MSGID")) {
            Dialog.showMessage(spbmNotExistsHint);
            return;
        }

        boolean bZHSP = false; //是否是组合商品
        // joparam is reused, so it still carries SPBM01 alongside SPXX01 and GSXX01 when it is
        // passed to getZHSP.
        joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
        joparam.put("SPXX01", jo.get("SPXX01"));
        joparam.put("GSXX01", PosDM.joUser.get("GSXX01"));

        //是否有组合商品
        bZHSP = getZHSP(joparam);

        //如果不是组合商品
        if (!bZHSP) {
            // Reached when getZHSP returns false: there is no combination, the cashier declines
            // it, or a component has no price record. The scanned goods are then added as a single
            // line with no ZHCXDH.
            jo.put("ZHCXDH", "");
            jo.put("SFJF", 1);
            addSPXX(jo);
        }
    }


    /**
     * 判断这个商品是否存在组合商品，确认销退时添加组合商品明细
     */
    private boolean getZHSP(JSONObject jo) {
        JSONArray jaZHSP = Json.JA();

        //查找该商品对应的组合商品
        IAction zhspAction = Api.getAction("ZHSP");
        // The first ZHSP query finds the combinations that contain the goods; only the first one's
        // ZHSP01 is used below.
        jaZHSP = zhspAction.selectList(jo);

        // bZHSP starts true, so a combination whose detail query returns no rows returns true and
        // adds nothing, and the scanned goods are not added either.
        boolean bZHSP = true;
        if (!jaZHSP.isEmpty()) {
            bZHSP = true;
            //是否销退组合商品
            if (Dialog.showRmsOptionDialog(null, tip12, "") == JOptionPane.OK_OPTION) {
                IAction spjgAction = Api.getAction("SPJG");
                JSONObject jotmp = Json.JO();
                jotmp.put("BM01", Constants.SERVER_SCM_DEPTID);
                jotmp.put("GSXX01", PosDM.joUser.get("GSXX01"));
                jotmp.put("ZHSP01", jaZHSP.getJSONObject(0).getString("ZHSP01"));
                JSONArray ZHSPMX = Json.JA();
                ZHSPMX = zhspAction.selectList(jotmp);      //组合商品明细

                // Every component is checked before any is added, so a combination goes in whole
                // or not at all; the price records are fetched again in the second loop.
                for (Iterator it = ZHSPMX.iterator(); it.hasNext(); ) {
                    JSONObject joZHSP = Json.toJO(it.next());
                    JSONObject param = Json.JO();
                    param.put("SPXX01", joZHSP.get("SPXX01"));
                    param.put("BM01", Constants.SERVER_SCM_DEPTID);
                    JSONObject ZHSP = spjgAction.select(param); //组合商品的当前信息

                    if (ZHSP.isEmpty()) {
                        Dialog.showMessage(spbmNotExistsHint);
                        bZHSP = false;
                        return bZHSP;
                    }
                    bZHSP = true;
                }


                //全部明细都存在时才添加
                if (bZHSP) {

                    for (Iterator itZHSP = ZHSPMX.iterator(); itZHSP.hasNext(); ) {
                        JSONObject joZHSP = Json.toJO(itZHSP.next());
                        JSONObject param = Json.JO();
                        param.put("SPXX01", joZHSP.get("SPXX01"));
                        param.put("BM01", Constants.SERVER_SCM_DEPTID);
                        JSONObject ZHSP = spjgAction.select(param); //组合商品的当前信息
                        // Components take their price from ZHSPI07 and their quantity from
                        // ZHSPI02, and share the combination's ZHSP01 as ZHCXDH. This keeps them
                        // apart from the same goods scanned singly and lets F2 toggle them
                        // together.
                        ZHSP.put("LSDJ", joZHSP.get("ZHSPI07"));
                        ZHSP.put("XSSL", joZHSP.get("ZHSPI02"));
                        ZHSP.put("HSBL", 1);
                        ZHSP.put("ZHCXDH", joZHSP.get("ZHSP01"));
                        ZHSP.put("SFJF", joZHSP.get("SFJF"));
                        ZHSP.put("DPZKJE", 0);
                        ZHSP.put("DPCXDH", "");
                        ZHSP.put("FTJE", joZHSP.containsKey("FTJE") ? joZHSP.getString("FTJE") : 0);
                        ZHSP.put("FTBL", joZHSP.containsKey("FTBL") ? joZHSP.getString("FTBL") : 0);
                        addSPXX(ZHSP);
                    }
                }
            } else {
                bZHSP = false;
            }
        } else {
            bZHSP = false;
        }
        return bZHSP;
    }


    /**
     * 查询结束后将商品明细添加进去，已存在的同一商品则累加数量
     *
     * @param jo 查询返回的值
     */
    public void addSPXX(JSONObject jo) {
        boolean bADD = true;
        double dSPSL = 0;
        // The incoming quantity is negated to make a return line: a plain scan without XSSL gives
        // -1, and a component with ZHSPI02 of 2 gives -2.
        if (jo.containsKey("XSSL")) {
            dSPSL = -1 * jo.getDouble("XSSL");
        } else {
            dSPSL = -1;
        }

        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jospmx = (JSONObject) it.next();
            // A line matches on the same code, the same ZHCXDH and an SCBJ of "0", and its amounts
            // are recomputed from the summed quantity: two scans at CJDJ 8 give XSSL -2 and XSJE
            // -16.
            if (jospmx.getString("SPBM01").equals(jo.getString("SPBM01"))
                    && jospmx.getString("ZHCXDH").equals(jo.getString("ZHCXDH"))
                    && "0".equals(jospmx.getString("SCBJ"))) {
                // The table rows are the lines of jaSPMX in the same order, also after F4.
                int row = jaSPMX.indexOf(jospmx);
                double dXSSL = jospmx.getDouble("XSSL");
                jospmx.put("XSSL", Arith.add(dSPSL, dXSSL));
                jospmx.put("XSJE", Arith.round(jospmx.getDouble("XSSL") * jospmx.getDouble("CJDJ"), 2));
                double dZKJE = Arith.round(Arith.mul(Arith.sub(jospmx.getDouble("YDJ"), jospmx.getDouble("CJDJ")), jospmx.getDouble("XSSL")), 2);
                jospmx.put("ZKJE", dZKJE);
                jospmx.put("LSFTJE", Arith.round(Arith.add(
                        Arith.mul(Arith.mul(jospmx.getDouble("YDJ"), jospmx.getDouble("XSSL")), jospmx.getDouble("FTBL")),
                        Arith.mul(jospmx.getDouble("XSSL"), jospmx.getDouble("FTJE"))), 2));
                jospmx.put("FTDJ", Arith.div(jospmx.getDouble("LSFTJE"), jospmx.getDouble("XSSL")));

                model.setValueAt(jospmx.getDouble("XSSL"), row, 5);
                model.setValueAt(jospmx.getDouble("XSJE"), row, 7);
                bADD = false;

            }
        }

        if (bADD) {
            //以99开头的8位商品码，价格置为0
            if ((jo.getString("SPBM01").startsWith("99") && jo.getString("SPBM01").length() == 8)) {

                jo.put("XSJE", 0);
                jo.put("LSDJ", 0);
                jo.put("YDJ", 0);
                jo.put("VIPJG", 0);
                jo.put("LSXJ", 0);
                jo.put("CJDJ", 0);
            }

            //优惠单价低于零售单价时按优惠单价
            double dLSDJ = jo.getDouble("LSDJ");
            double dVIPDJ = jo.getDouble("VIPJG");

            if (jo.getDouble("YHDJ") > 0 && jo.getDouble("YHDJ") < jo.getDouble("LSDJ")) {
                dLSDJ = jo.getDouble("YHDJ");
            }

            // ZKJE is the list price less the price used, times the negative quantity: LSDJ 10,
            // YHDJ 8 and one scan give a stored LSDJ of 8, YDJ 10, XSJE -8 and ZKJE -2.
            double dZKJE = Arith.round(Arith.mul(Arith.sub(jo.getDouble("LSDJ"), dLSDJ), dSPSL), 2);

            JSONObject rowSPMX = Json.JO();
            rowSPMX.put("XH", "0" + (table.getRowCount() + 1));//显示行数可以
            rowSPMX.put("SPXX01", jo.get("SPXX01")); //商品信息码
            rowSPMX.put("SPXX02", jo.get("SPXX02")); //商品名称
            rowSPMX.put("SPXX04", jo.get("SPXX04")); //商品简称
            rowSPMX.put("SPBM01", jo.get("SPBM01")); //商品条码
            rowSPMX.put("BM01", jo.get("CG_BM01")); //部门信息码
            rowSPMX.put("BM02", jo.get("CGBMMC")); //部门简称
            rowSPMX.put("WLDW01", jo.get("WLDW01")); //供应商信息码
            rowSPMX.put("WLDW02", jo.get("WLDW02")); //供应商名称
            rowSPMX.put("CK01", jo.get("CK01")); //仓库

            rowSPMX.put("CK02", jo.get("CK02")); //仓库
            rowSPMX.put("LSDJ", Arith.round(dLSDJ, 2)); //零售单价
            rowSPMX.put("LSXJ", jo.getDoubleValue("LSXJ"));
            rowSPMX.put("YDJ", Arith.round(jo.getDouble("LSDJ"), 2)); //原单价
            rowSPMX.put("XSSL", dSPSL); //销售数量
            rowSPMX.put("XSJE", Arith.round(dLSDJ * dSPSL, 2)); //销售金额
            rowSPMX.put("SPSX", jo.get("SPSX")); //商品属性
            rowSPMX.put("SPSXMC", jo.get("SPSXMC")); //商品属性名称
            rowSPMX.put("SPFL01", jo.get("SPFL01")); //商品分类代码
            rowSPMX.put("PPB01", jo.get("PPB01")); //品牌代码
            rowSPMX.put("CXDH", ""); //促销单号
            rowSPMX.put("ZPBJ", 0); //赠品标记（0：可以获得会员积分，1：赠品、无积分）
            rowSPMX.put("VIPJG", Arith.round(jo.getDouble("VIPJG"), 2)); //VIP会员价格
            rowSPMX.put("CJDJ", Arith.round(dLSDJ, 2)); //成交单价
            rowSPMX.put("ZHCXDH", jo.getString("ZHCXDH")); //组合促销单号
            rowSPMX.put("ZDCXDH", ""); //指定促销单号
            rowSPMX.put("ZDZKJE", 0); //指定折扣金额
            rowSPMX.put("HSBL", jo.getDouble("HSBL")); //HSBL
            rowSPMX.put("HZFS", jo.get("HZFS")); //回佣方式
            rowSPMX.put("XSBJ", jo.get("XSBJ")); //销售标记
            if (jo.containsKey("SFJF")) {
                rowSPMX.put("SFJF", jo.get("SFJF"));
            } else {
                rowSPMX.put("SFJF", 1); //是否积分
            }
            rowSPMX.put("ZKJE", dZKJE); //折扣金额
            rowSPMX.put("HYFCZCXDH", ""); //会员返储值促销单号
            rowSPMX.put("HYFCZJE", 0); //会员返储值金额
            rowSPMX.put("SCBJ", "0");//删除标记
            rowSPMX.put("DPZKJE", 0);//店铺折扣金额
            rowSPMX.put("DPCXDH", "");//店铺促销单号
            rowSPMX.put("XJQFTJE", 0);//小金券返投金额
            rowSPMX.put("ZKQFTJE", 0);//折扣券返投金额
            rowSPMX.put("DPZKDJ", 0);//店铺折扣单价
            rowSPMX.put("ZDZKDJ", 0);//指定折扣单价
            rowSPMX.put("HYFCZDJ", 0);//会员返储值单价

            //还有返投津贴和返投比例字段
            rowSPMX.put("FTJE", jo.containsKey("FTJE") ? jo.getString("FTJE") : 0);//返投津贴
            rowSPMX.put("FTBL", jo.containsKey("FTBL") ? jo.getString("FTBL") : 0);//返投比例
            // LSFTJE is the list price from jo times quantity times FTBL, plus quantity times
            // FTJE. FTJE and FTBL are stored as text when present and read back with getDouble.
            rowSPMX.put("LSFTJE", Arith.round(
                    Arith.add(
                            Arith.mul(Arith.mul(jo.getDouble("LSDJ"), dSPSL), rowSPMX.getDouble("FTBL")),
                            Arith.mul(dSPSL, rowSPMX.getDouble("FTJE"))), 2));//零售返投均值
            rowSPMX.put("FTDJ", Arith.div(rowSPMX.getDouble("LSFTJE"), dSPSL));//返投单价，不是返投均值价格

            rowSPMX.put("XZBJ", "√");//是否选择，显示的时候是用的字段，也是后续退货时用的标记
            // The line is added to jaSPMX before its row is inserted, so both take the same
            // position.
            jaSPMX.add(rowSPMX);

            JSONArray ja = Json.JA();
            ja.add("0" + (table.getRowCount() + 1));
            ja.add(rowSPMX.getString("XZBJ"));
            ja.add("");
            ja.add(jo.get("SPBM01"));
            ja.add(rowSPMX.get("SPXX04"));
            ja.add(dSPSL);
            ja.add(Arith.round(jo.getDouble("LSDJ"), 2));
            ja.add(rowSPMX.get("XSJE"));
            insertRow(ja.toArray());
        }
    }

    private void changeSPTHSL(String str) //同时修改折扣金额
    {
        // Edits an SP line's quantity from text such as ".3".
        str = str.substring(1);
        double sl = 0;
        try {
            sl = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            sl = 0;
        }

        int index = table.getSelectedRow();
        JSONObject spxx = jaSPMX.getJSONObject(index);
        //-1 折扣金额没有先ZDZKJE，HYFCZJE ,FTJE没有处理。这里是绝对金额和绝对数量修改的，没有影响。
        //如果这部分字段有了实际意义，那么这里需要相应的处理

        //不允许出现非整数商品销售,这时候还是认为spsl不变
        if (spxx.getInteger("XSBJ") == 0 && str.contains(".")) {
            Dialog.showError(tip9);
            return;
        }


        sl = Common.keepPrecision(sl, PosDM.joUser.getIntValue("CS12"));
        //输入0或非法输入时不修改
        if (sl != 0) {
            // The quantity is stored negative whatever sign is typed, so ".3" and ".-3" both give
            // -3. No upper limit is checked, because a scanned line has no LSSL to compare
            // against.
            sl = Math.abs(sl) * -1;
            spxx.put("XSSL", sl);
            // With CJDJ 8 and YDJ 10, ".3" gives XSJE -24 and ZKJE -6.
            spxx.put("XSJE", Arith.round(spxx.getDouble("XSSL") * spxx.getDouble("CJDJ"), 2));
            //这里折扣金额的计算有问题,应该把原来折扣单价按照数量修改了
            double dZKJE = Arith.round(Arith.mul(Arith.sub(spxx.getDouble("YDJ"), spxx.getDouble("CJDJ")), spxx.getDouble("XSSL")), 2);
            spxx.put("ZKJE", dZKJE);
            spxx.put("LSFTJE",
                    Arith.round(Arith.add(Arith.mul(Arith.mul(spxx.getDouble("LSDJ"), spxx.getDouble("XSSL")), spxx.getDouble("FTBL")),
                            Arith.mul(spxx.getDouble("XSSL"), spxx.getDouble("FTJE"))),2));
            spxx.put("FTDJ", Arith.div(spxx.getDouble("LSFTJE"), spxx.getDouble("XSSL")));

            model.setValueAt(spxx.getDouble("XSSL"), index, 5);
            model.setValueAt(spxx.getDouble("XSJE"), index, 7);
        }
    }

    /**
     * Used in SP mode. Shows values as stored, which are already negative, and leaves the
     * order-number column blank.
     */
    private void showSPTHMX() {
        model.setRowCount(0);
        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jo = (JSONObject) it.next();
            JSONArray ja = Json.JA();
            ja.add("0" + (table.getRowCount() + 1));
            ja.add(jo.containsKey("XZBJ") ? jo.getString("XZBJ") : "");
            ja.add("");
            ja.add(jo.getString("SPBM01"));
            ja.add(jo.getString("SPXX04"));
            ja.add(jo.getDouble("XSSL"));
            ja.add(jo.getDouble("LSDJ"));
            ja.add(jo.getDouble("XSJE"));
            insertRow(ja.toArray());
        }
    }

    /**
     * 商品退货时补齐零售单信息和退款方式
     */
    private void addSPTHLSD() {
        // Only goods returns are filled in; in DH mode the method does nothing.
        if ("SP".equals(type)) {
            if (joLSD.isEmpty()) {
                // The header is built once from the lines present at that moment; later calls find
                // joLSD non-empty and leave its XSJE as it was.
                double dXSJE = 0;
                for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
                    JSONObject jo = (JSONObject) it.next();
                    dXSJE = Arith.add(dXSJE, jo.getDouble("XSJE"));
                }

                joLSD.put("GSXX01", PosDM.joUser.get("GSXX01"));
                // The member card and contact come from PosDM.joHYK, and the point and
                // stored-value amounts are set to 0.
                joLSD.put("HYK01", PosDM.joHYK.get("HYK01"));
                joLSD.put("LXFS", PosDM.joHYK.get("LXFS"));
                joLSD.put("HYFCZL", 0);
                joLSD.put("LSD23", 0);
                joLSD.put("XSJE", dXSJE);
                joLSD.put("LSDJF", 0);
                joLSD.put("LSDFCZ", 0);
                joLSD.put("HYFCZL", 0);
                joLSD.put("HYZJF", 0);
            }

            if (jaTKFS.isEmpty()) {
                JSONObject jo = Json.JO();
                jo.put("BM01", Constants.SERVER_SCM_DEPTID);
                jo.put("CZY01", PosDM.joUser.get("CZY01").toString());
                IAction skfsAction = Api.getAction("SKFS");
                JSONArray ja = skfsAction.selectList(jo);
                // With no payment methods for this operator the refund stops here; the callers
                // stop too, as jaTKFS stays empty.
                if (ja.isEmpty()) {
                    Dialog.showMessage(skfsNotNullHint);
                    return;
                } else {
                    // Only payment methods whose SKFS06 is "0" or "1" are kept, each with KTKJE 0.
                    // If none qualify, jaTKFS stays empty with no message and the callers stop.
                    for (Iterator itSKFS = ja.iterator(); itSKFS.hasNext(); ) {
                        JSONObject joskfs = Json.toJO(itSKFS.next());
                        if ("0".equals(joskfs.getString("SKFS06"))) {
                            joskfs.put("KTKJE", 0);
                            jaTKFS.add(joskfs);
                        } else if ("1".equals(joskfs.getString("SKFS06"))) {
                            joskfs.put("KTKJE", 0);
                            jaTKFS.add(joskfs);
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成商品明细项中，并进行金额处理
     */
    private void setMFXX() {

        // Acts only after F4 has trimmed a DH order.
        if (!bSCBJ) return;

        // CS393 decides how much of each amount's fraction is cut off: 0 removes all of it, 1
        // keeps the first decimal digit, and any other value removes nothing.
        int ws = PosDM.joUser.getInteger("CS393");
        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jo = (JSONObject) it.next();
            // The fraction is read from the decimal text of the amount: 12.35 gives "35", and 12.0
            // gives "0", which is not cut.
            String[] sxsje = String.valueOf(jo.getDouble("XSJE")).split("\\.");

            if (sxsje.length > 1) {
                String jexs = sxsje[1];
                if (Double.valueOf(jexs) > 0) {
                    String mcje = "0";//默认为0，防止jexs取一位
                    if (ws == 0) {
                        mcje = "0." + jexs;
                    } else if (ws == 1) {
                        mcje = "0.0" + jexs.substring(1, jexs.length());
                    }
                    // With CS393 0, XSJE 12.35 becomes 12.0 with MCJE "0.35". With CS393 1 it
                    // becomes 12.3 with MCJE "0.05". LSDJ drops by MCJE divided by the quantity,
                    // rounded to two places.
                    if (Double.valueOf(mcje) > 0) {
                        jo.put("MCJE", mcje);
                        jo.put("XSJE", Arith.sub(jo.getDouble("XSJE"), Double.valueOf(mcje)));
                        jo.put("LSDJ", Arith.round(Arith.sub(jo.getDouble("LSDJ"), Arith.div(Double.valueOf(mcje), jo.getDouble("XSSL"))), 2));
                    }
                }
            }
        }
    }

    /**
     * 获取零售单总金额用于设置抹差金额
     */
    private boolean setCommodity() {
        // Uses the same fraction rule as setMFXX, applied once to the total of all lines instead
        // of line by line.
        int ws = PosDM.joUser.getInteger("CS393");
        double dZXSJE = 0;
        for (Iterator it = jaSPMX.iterator(); it.hasNext(); ) {
            JSONObject jo = Json.toJO(it.next());
            dZXSJE = Arith.add(dZXSJE, jo.getDouble("XSJE"));
        }

        JSONObject result = Json.JO();

        String[] sxsje = String.valueOf(dZXSJE).split("\\.");
        if (sxsje.length > 1) {
            String jexs = sxsje[1];
            if (Double.valueOf(jexs) > 0) {
                String mcje = "0";//默认为0，防止jexs取一位
                if (ws == 0) {
                    mcje = "0." + jexs;
                } else if (ws == 1) {
                    mcje = "0.0" + jexs.substring(1, jexs.length());
                }
                // When part of the total is to be cut off, a rounding goods record from MCSPXX is
                // required; without one, F1 stops with tip14.
                if (Double.valueOf(mcje) > 0) {

                    JSONObject jo = Json.JO();
                    jo.put("BM01", Constants.SERVER_SCM_DEPTID);
                    IAction action = Api.getAction("MCSPXX");
                    JSONObject joMCSPXX = action.select(jo);

                    if (joMCSPXX.isEmpty()) {
                        Dialog.showWarning(tip14);
                        return false;
                    } else if (joMCSPXX.containsKey("MSGID") && "E".equals(joMCSPXX.getString("MSGID"))) {
                        Dialog.showWarning(tip14);
                        return false;
                    }

                    // The rounding line is one unit at the cut-off amount, marked MCSPBJ "1" so
                    // that getYTJE leaves it out. A total of 25.47 with CS393 1 adds a 0.07 line
                    // and MCJE "0.07", and getYTJE then gives 25.40.
                    result.put("XH", jaSPMX.size() + 1);//显示行数可以
                    result.put("SPXX01", joMCSPXX.get("SPXX01")); //商品信息码
                    result.put("SPXX02", joMCSPXX.get("SPXX02")); //商品名称
                    result.put("SPXX04", joMCSPXX.get("SPXX04")); //商品简称
                    result.put("SPBM01", ""); //商品条码
                    result.put("BM01", joMCSPXX.get("CG_BM01")); //部门信息码
                    result.put("BM02", joMCSPXX.get("CGBMMC")); //部门简称
                    result.put("WLDW01", joMCSPXX.get("WLDW01")); //供应商信息码
                    result.put("WLDW02", joMCSPXX.get("WLDW02")); //供应商名称
                    result.put("CK01", joMCSPXX.get("CK01")); //仓库

                    result.put("CK02", joMCSPXX.get("CK02")); //仓库
                    result.put("LSDJ", Double.valueOf(mcje)); //零售单价
                    result.put("LSXJ", 0);
                    result.put("YDJ", Double.valueOf(mcje));
                    result.put("XSSL", 1); //销售数量
                    result.put("XSJE", 1 * Double.valueOf(mcje)); //销售金额
                    result.put("SPSX", joMCSPXX.get("SPSX")); //商品属性
                    result.put("SPSXMC", joMCSPXX.get("SPSXMC")); //商品属性名称
                    result.put("SPFL01", joMCSPXX.get("SPFL01")); //商品分类代码
                    result.put("PPB01", joMCSPXX.get("PPB01")); //品牌代码
                    result.put("ZKJE", 0); //折扣金额
                    result.put("CXDH", ""); //促销单号
                    result.put("ZPBJ", 0); //赠品标记（0：可以获得会员积分，1：赠品、无积分）
                    result.put("VIPJG", 0);//VIP会员价格
                    result.put("HZFS", joMCSPXX.get("HZFS"));//回佣方式
                    result.put("MCSPBJ", "1");
                    result.put("HYFCZCXDH", "");//会员返储值促销单号
                    result.put("HYFCZJE", 0);//会员返储值金额
                    result.put("SCBJ", "0");//删除标记
                    result.put("DPZKJE", 0);//店铺折扣金额
                    result.put("DPCXDH", "");//店铺促销单号
                    result.put("XJQFTJE", 0);//小金券返投金额
                    result.put("ZKQFTJE", 0);//折扣券返投金额
                    result.put("ZDZKJE", 0);//指定折扣金额
                    result.put("ZDCXDH", "");//指定促销单号
                    result.put("ZHCXDH", "");//组合促销单号
                    result.put("FTJE", 0);//返投津贴
                    result.put("FTBL", 0);//返投比例
                    result.put("LSFTJE", 0);//零售返投均值
                    result.put("LSSL", 1);
                    result.put("LSDI02", Double.valueOf(mcje));//零售单价
                    result.put("LSDI03", 0);
                    result.put("LSDI04", 1);
                    result.put("LSDI05", 1);
                    result.put("LSDI06", 1 * Double.valueOf(mcje));
                    result.put("LSDI09", 1);
                    result.put("LSDI82", 1 * Double.valueOf(mcje));
                    result.put("LSDI28", joMCSPXX.get("HZFS"));
                    result.put("ZHSP01", "");
                    result.put("LSDI26", 0);
                    // The line goes into jaSPMX but not into the table.
                    jaSPMX.add(result);

                    //记录抹差金额
                    joLSD.put("MCJE", mcje);

                }
            }
        }
        // Also returns true when nothing needed cutting off, for example a total of 25.0.
        return true;
    }

    /**
     * 商品退货时修改选中商品的单价
     *
     * @param str 以..开头的单价
     */
    private void changeSPTHLSDJ(String str) {
        str = str.substring(2);
        double lsdj = 0;
        try {
            lsdj = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            lsdj = 0;
        }
        int index = table.getSelectedRow();
        JSONObject spxx = jaSPMX.getJSONObject(index);
        //如果折扣金额和单价有修改，现在修改就只有原先的金额，比较麻烦

        //输入0或非法输入时不修改
        if (lsdj != 0) {
            // The price is stored positive whatever sign is typed and becomes both LSDJ and CJDJ,
            // while YDJ keeps the list price, so ZKJE measures the change from it: YDJ 10, "..7.5"
            // and XSSL -2 give XSJE -15 and ZKJE -5.
            lsdj = Math.abs(lsdj);//单价取正数
            spxx.put("LSDJ", lsdj);
            spxx.put("CJDJ", lsdj);
            spxx.put("XSJE", Arith.round(spxx.getDouble("XSSL") * spxx.getDouble("CJDJ"), 2));
            //这里折扣金额的计算有问题,应该把原来折扣单价按照数量修改了
            double dZKJE = Arith.round(Arith.mul(Arith.sub(spxx.getDouble("YDJ"), spxx.getDouble("CJDJ")), spxx.getDouble("XSSL")), 2);
            spxx.put("ZKJE", dZKJE);
            spxx.put("LSFTJE",
                    Arith.round(Arith.add(Arith.mul(Arith.mul(spxx.getDouble("LSDJ"), spxx.getDouble("XSSL")), spxx.getDouble("FTBL")),
                            Arith.mul(spxx.getDouble("XSSL"), spxx.getDouble("FTJE"))),2));
            spxx.put("FTDJ", Arith.div(spxx.getDouble("LSFTJE"), spxx.getDouble("XSSL")));
            model.setValueAt(spxx.getDouble("LSDJ"), index, 6);
            model.setValueAt(spxx.getDouble("XSJE"), index, 7);
        }
    }


    /**
     * Returns the mode given to the constructor.
     */
    public String getTHLX() {
        return type;
    }

    private void doActionF2() {
        if (jaSPMX.isEmpty()) {
            Dialog.showMessage(tip15);
            return;
        }
        if (bSFZDTH) {
            Dialog.showWarning(tip8);
            return;
        }

        // The selected row is the jaSPMX line to toggle.
        int index = table.getSelectedRow();
        String ZHCXDH = "";
        JSONObject jo = jaSPMX.getJSONObject(index);
        // A ZHCXDH that is blank or "0" means the line belongs to no combination, and only that
        // line is toggled.
        if (jo.containsKey("ZHCXDH") && !Common.isBlank(jo.getString("ZHCXDH")) && !"0".equals(jo.getString("ZHCXDH"))) {

            // 当前组合活动促销单号

            ZHCXDH = jo.getString("ZHCXDH");
        }

        //同一组合促销单号的商品一起选择或者取消选择
        for (int i = 0; i < jaSPMX.size(); i++) {
            JSONObject jospmx = jaSPMX.getJSONObject(i);
            // Each line of the same combination flips its own mark: "√" becomes blank, and blank
            // or missing becomes "√". If lines A and B were both marked, both end up cleared; if
            // only A was marked, A is cleared and B becomes marked.
            if (!Common.isBlank(ZHCXDH) && !"0".equals(jospmx.getString("ZHCXDH")) && ZHCXDH.equals(jospmx.getString("ZHCXDH"))) {
                if (jospmx.containsKey("XZBJ")) {
                    if (Common.isBlank(jospmx.getString("XZBJ"))) {
                        jospmx.put("XZBJ", "√");
                        model.setValueAt("√", i, 1);
                    } else {
                        jospmx.put("XZBJ", "");
                        model.setValueAt(jospmx.get("XZBJ"), i, 1);
                    }
                } else {
                    jospmx.put("XZBJ", "√");
                    model.setValueAt(jospmx.get("XZBJ"), i, 1);
                }
            }
        }

        //非组合商品只切换当前选中行
        if (Common.isBlank(ZHCXDH)) {
            //如果有XZBJ字段存在，那么当前选中项取反
            if (jaSPMX.getJSONObject(index).containsKey("XZBJ")) {
                //取反，可能是空也可能是√
                if (Common.isBlank(jaSPMX.getJSONObject(index).getString("XZBJ"))) {
                    jaSPMX.getJSONObject(index).put("XZBJ", "√");
                    model.setValueAt(jaSPMX.getJSONObject(index).get("XZBJ"), index, 1);
                } else {
                    jaSPMX.getJSONObject(index).put("XZBJ", "");
                    model.setValueAt(jaSPMX.getJSONObject(index).get("XZBJ"), index, 1);
                }

            } else {
                // A missing XZBJ counts as unselected, so the first F2 on such a line marks it.
                jaSPMX.getJSONObject(index).put("XZBJ", "√");
                model.setValueAt(jaSPMX.getJSONObject(index).get("XZBJ"), index, 1);
            }
        }
    }
}
