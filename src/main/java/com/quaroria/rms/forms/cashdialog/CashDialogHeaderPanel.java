package com.quaroria.rms.forms.cashdialog;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.LineDisplay;
import com.quaroria.rms.forms.carddetaildialog.CardDetailDialog;
import com.quaroria.rms.forms.carddetaildialog.CouponDialog;
import com.quaroria.rms.forms.carddetaildialog.MembershipCardDialog;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.netpaydialog.NetPayDialog;
import com.quaroria.rms.forms.netpaydialog.V7PayDialog;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import net.miginfocom.swing.MigLayout;

/**
 * 收银对话框头信息面板
 *
 */
public class CashDialogHeaderPanel extends RmsPanel {

    private static final long serialVersionUID = 1L;

    private String fontName = Constants.GUI_DEFAULT_FONT_NAME;

    private int fontInputSize = Constants.GUI_FONT_SIZE03;    //输入框

    private int fontTitleSize = Constants.GUI_FONT_SIZE06;


    /**
     * Owner passed, cast to Frame, to every card, coupon and payment dialog opened from this
     * panel; it is captured once in initComponents.
     */
    private Container parent;

    //CashDialogCenterPanel弹出框中央面板
    private CashDialogCenterPanel centerPanel;

    //CashDialogFooterPanel 弹出框底部面板
    private CashDialogFooterPanel footerPanel;

    /**
     * Dialog instances kept between Enter presses: the card, coupon, member-card and ALIPAY paths
     * reuse the existing instance while it is still visible and build a new one once it has been
     * hidden, whereas the WEIXIN path always builds a new NetPayDialog into payDialog.
     */
    private NetPayDialog payDialog;
    private CardDetailDialog cardDialog;
    private CouponDialog couponDialog;
    private MembershipCardDialog membershipCardDialog;

    /**
     * Only used to refresh the desk's center panel after a coupon (code 2) payment; it must be
     * attached through attachCashDesk before that path runs.
     */
    private CashDesk cashDesk;

    /**
     * Replaced on every code-45 payment; a still-visible previous instance is disposed first.
     */
    private V7PayDialog v7PayDialog;

    /**
     * 应收金额面板、实收金额面板
     */
    private RmsPanel cashInfoPanel_left, cashInfoPanel_right;

    /**
     * 应收标签
     */
    @I18nRes("Payment")
    private RmsLabel ysLabel;

    /**
     * 应收金额标签
     */
    private RmsLabel ysjeLabel;

    /**
     * 待收标签
     */
    @I18nRes("SurplusPaymentAmt")
    private RmsLabel dsLabel;

    /**
     * 待收金额标签
     */
    private RmsLabel dsjeLabel;


    /**
     * 找零标签
     */
    @I18nRes("GiveChange")
    private RmsLabel zlLabel;

    /**
     * 找零金额标签
     */
    private RmsLabel zljeLabel;

    /**
     * 折扣标签
     */
    @I18nRes("Discount")
    private RmsLabel zkLabel;

    /**
     * 折扣金额标签
     */
    private RmsLabel zkjeLabel;

    /**
     * 已收标签
     */
    @I18nRes("AlreadyPaymentAmt")
    private RmsLabel yskLabel;

    /**
     * 已收金额标签
     */
    private RmsLabel yskjeLabel;

    /**
     * 现款抵扣标签
     */
    @I18nRes("Discount1")
    private RmsLabel xkdkLabel;

    /**
     * 现款抵扣金额
     */
    private RmsLabel xkdkjeLabel;

    /**
     * 收款金额标签
     */
    @I18nRes("PaymentAmt")
    private RmsLabel inputLabel;

    /**
     * 输入框
     */
    private RmsTextField inputText;

    /**
     * 返储值标签
     */
    @I18nRes("ReturnStoredValue")
    private RmsLabel fczLabel;

    /**
     * 返储值金额
     */
    private RmsLabel fczjeLabel;

    /**
     * 空白
     */
    private RmsLabel emptyLabel;

    /**
     * 自定义信息
     */
    private RmsLabel emptyxxLabel;

    @I18nRes("PaymentAmtTip")
    private String skjeNotNullHint = "请输入收款金额";

    @I18nRes("PaymentAmtError")
    private String skjeNotExistsHint = "您输入的收款金额不正确";

    /**
     * Shown by checkSYJE, and by modifyTableRowForSKJE when the change would exceed the cash
     * actually tendered.
     */
    @I18nRes("PaymentAmtError1")
    private String skjeNotLawHint = "实际收款金额和应收金额不符！";

    /**
     * Formatted in checkData with the summed SKJE of all rows first and the receivable label's
     * current text second.
     */
    @I18nRes("PaymentAmtErro2")
    private String zfjeNotLawHint = "支付金额:%s与应收金额:%s不符！";

    /**
     * Its single %s receives the payment method name from column 2 of the active row; it is used
     * whenever an amount exceeds the receivable or outstanding figure it is checked against.
     */
    @I18nRes("PaymentAmtError3")
    private String skfsjeNotLawHint = "%s支付金额不能大于应收金额！";

    /**
     * Used only for method code 14 rows, which reject any amount entry.
     */
    @I18nRes("PaymentAmtError4")
    private String xszkNotLawHint = "%s收款方式不允许修改收款金额！";


    /**
     * 显示的应收金额和临时记录的应收金额
     */
    private double _YSJE = 0.00;

    /**
     * 显示的待收金额
     */
    private double _DSJE = 0.00;


    /**
     * 显示的找零金额
     */
    private double _ZLJE = 0.00;


    /**
     * 显示的实收金额
     */
    private double _YSKJE = 0.00;

    /**
     * 现款抵扣之前的应收金额
     */
    private double _YSJE_old = 0.00;


    /**
     * 现款抵扣额度
     */
    private double _XKZKE = 0.00;

    /**
     * True while a cash deduction is subtracted from _YSJE. calcXKZKE_To_YSJE sets it, cleanXKZKJE
     * clears it, execCalcXKZKE reads it, and it is saved into the LSD object as XKZK_FLAG. Being
     * public, it can also be read or changed from outside.
     */
    public boolean flag = false;

    /**
     * Starts with nothing paid: _YSKJE is still 0, so outstanding equals the sale total XSJE,
     * floored at zero. These figures must be set before initComponents, which prints them into
     * labels, and calcXKZKE_To_YSJE must run afterwards because it rewrites those labels.
     */
    public CashDialogHeaderPanel() {
        _YSJE = PosDM.getLSD().getDouble("XSJE");
        _DSJE = PosDM.getLSD().getDouble("XSJE") - _YSKJE;

        if (_DSJE < 0) {
            _DSJE = 0;
        }

        initComponents(this);
        layoutComponents();
        setKeyListener();

        //计算现款抵扣金额
        calcXKZKE_To_YSJE();
        // A customer-display failure is logged and swallowed so the dialog still opens.
        try {
            //客显显示总计
            new LineDisplay().displayZJ(PosDM.getLSD().getString("XSJE"));
        } catch (Throwable e) {
            RtLogger.error(this, e);
        }
    }

    /**
     * Builds every caption, value label and the input box; values come from the fields and from
     * ZKJE and HYFCZ in the LSD object, while change and deduction start at zero.
     */
    private void initComponents(Component owner) {
        parent = getParent();

        cashInfoPanel_left = new RmsPanel();
        cashInfoPanel_right = new RmsPanel();

        ysLabel = new RmsLabel("应收");
        ysLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        dsLabel = new RmsLabel("待收");
        dsLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        zkLabel = new RmsLabel("折扣");
        zkLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        yskLabel = new RmsLabel("已收");
        yskLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        zlLabel = new RmsLabel("找零");
        zlLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        ysjeLabel = new RmsLabel(Common.currency(_YSJE));
        ysjeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        dsjeLabel = new RmsLabel(Common.currency(_DSJE));
        dsjeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        zkjeLabel = new RmsLabel(Common.currency(PosDM.getLSD().getDouble("ZKJE").doubleValue()));
        zkjeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        yskjeLabel = new RmsLabel(String.valueOf(_YSKJE));
        yskjeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        zljeLabel = new RmsLabel("0.00");
        zljeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
        zljeLabel.setForeground(Color.RED);

        inputLabel = new RmsLabel("收款金额");
        inputLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        inputText = new RmsTextField();
        inputText.setPreferredSize(new Dimension(170, 40));
        inputText.setFont(new Font(fontName, Font.BOLD, fontInputSize));

        fczLabel = new RmsLabel("返储值");
        fczLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        fczjeLabel = new RmsLabel(PosDM.getLSD().getString("HYFCZ"));
        fczjeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        xkdkLabel = new RmsLabel("现款抵扣");
        xkdkLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));

        xkdkjeLabel = new RmsLabel(String.valueOf(0.00));
        xkdkjeLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
        xkdkjeLabel.setForeground(Color.BLUE);

        emptyLabel = new RmsLabel("　");
        emptyLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));


        emptyxxLabel = new RmsLabel("");
        emptyxxLabel.setFont(new Font(fontName, Font.BOLD, fontTitleSize));
    }

    /**
     * Pairs each caption with its value in two-column MigLayouts, giving rows
     * receivable|outstanding, discount|paid, stored-value return|change and input|cash deduction,
     * with the left and right panels placed side by side.
     */
    private void layoutComponents() {
        this.setLayout(new BorderLayout());

        cashInfoPanel_left.setLayout(new MigLayout("wrap", "[]10[]"));

        cashInfoPanel_right.setLayout(new MigLayout("wrap", "[]10[]"));

        ysLabel.setLayout(new FlowLayout(FlowLayout.LEFT));

        ysjeLabel.setForeground(Color.BLACK);

        cashInfoPanel_left.add(ysLabel);
        cashInfoPanel_left.add(ysjeLabel, "wrap");

        cashInfoPanel_right.add(dsLabel);
        cashInfoPanel_right.add(dsjeLabel, "wrap");

        cashInfoPanel_left.add(zkLabel);
        cashInfoPanel_left.add(zkjeLabel, "wrap");

        cashInfoPanel_right.add(yskLabel);
        cashInfoPanel_right.add(yskjeLabel, "wrap");

        cashInfoPanel_left.add(fczLabel);
        cashInfoPanel_left.add(fczjeLabel, "wrap");

        cashInfoPanel_right.add(zlLabel);
        cashInfoPanel_right.add(zljeLabel, "wrap");

        cashInfoPanel_left.add(inputLabel);
        cashInfoPanel_left.add(inputText, "wrap");

        cashInfoPanel_right.add(xkdkLabel);
        cashInfoPanel_right.add(xkdkjeLabel, "wrap");

        // Supersedes the BorderLayout set above; "fillx" stretches the content horizontally with
        // 10-pixel gaps around the two columns.
        this.setLayout(new MigLayout("fillx", "10[]10[]10\t"));

        this.add(cashInfoPanel_left);
        this.add(cashInfoPanel_right, "wrap");
    }

    /**
     * 按键
     */
    private void setKeyListener() {
        inputText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only Enter is handled; other keys fall through to the default KeyAdapter
                // behaviour.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    String input = inputText.getText();
                    // Blank Enter means finish paying. It proceeds only when a footer is attached
                    // and checkSYJE confirms the change equals paid minus receivable. It then
                    // publishes change, the received amount (the current receivable, after any
                    // cash deduction) and the deduction state into the LSD object before
                    // footerPanel.saveLSD() persists them. Nothing further runs after a blank
                    // entry.
                    if (Common.isBlank(input)) {
                        if (footerPanel != null && checkSYJE()) {
                            try {
                                new LineDisplay().displayZL(Double.toString(_ZLJE));
                            } catch (Throwable e1) {
                                RtLogger.error(this, e1);
                            }

                            PosDM.putLSD("ZLJE", _ZLJE);//找零金额

                            PosDM.putLSD("SSJE", _YSJE);//实收金额

                            setInputTextFocus();

                            PosDM.putLSD("XKZK_FLAG", flag);

                            PosDM.putLSD("XKZK_SKJE", _XKZKE);

                            footerPanel.saveLSD();

                        }
                        return;
                    }

                    // The order of these tests matters: "0" on its own must be taken as a zero
                    // amount before the leading-zero rule below, which would otherwise read it as
                    // a row number.
                    if ("0".equals(input)) {
                        modifyTableRowForSKJE("0.0");
                        inputText.setText("");
                    } else if (input.indexOf(".") == -1) {
                        if (input.startsWith("0")) {
                            locateTableRow(input);
                        } else {
                            modifyTableRowForSKJE(input);
                            inputText.setText("");
                        }
                    } else {
                        modifyTableRowForSKJE(input);
                        inputText.setText("");
                    }
                    // After a row jump the box holds the prefilled outstanding amount; selecting
                    // it lets the next keystrokes overwrite it.
                    inputText.selectAll();
                }
                super.keyPressed(e);
            }
        });
    }


    /**
     * 定位表格行
     *
     */
    private void locateTableRow(String input) {
        // Without the center panel there is no table to select in.
        if (centerPanel == null) {
            return;
        }

        // Drops the leading 0 and turns the remaining 1-based number into a 0-based index. It
        // selects and scrolls to that row, then reads the now active row's method code (column 4)
        // and deduction mark (column 5).
        input = input.substring(1);
        centerPanel.setRowSelection(Integer.parseInt(input) - 1, Integer.parseInt(input) - 1);
        centerPanel.scrollRowToVisible(Integer.parseInt(input) - 1);
        int i = centerPanel.getActiveRowIndex();
        int jefs = Integer.valueOf(centerPanel.getActiveValue(i, 4).toString());
        int xkzkbj = Integer.parseInt(centerPanel.getActiveValue(i, 5).toString());
        // A row with deduction mark 0 undoes any applied cash deduction before it is paid.
        if (xkzkbj == 0) {
            cleanXKZKJE();
        }
        // Coupon (2) and member-card (10) rows are charged at once with the outstanding amount,
        // which opens their dialogs through modifyTableRowForSKJE.
        if (jefs == 2 || jefs == 10) {
            modifyTableRowForSKJE(String.valueOf(_DSJE));
        }
        // Prefills the box with the outstanding amount, as updated by any payment above, so Enter
        // accepts it. An empty box when nothing is outstanding sends a later Enter down the
        // finishing path.
        if (_DSJE != 0) {
            inputText.setText(String.valueOf(_DSJE));
        } else {
            inputText.setText("");
        }

    }


    //处理收款：存储选中的收款方式标识、已支付标识、已支付的金额、所有已经支付的金额
    public void modifyTableRowForSKJE(String input) {
        // Both attached panels are required; with either one missing, the entry is dropped
        // silently.
        if (centerPanel == null) {
            return;
        }

        if (footerPanel == null) {
            return;
        }
        // skje is the amount for the active row, dYSJE the receivable used in this pass, and
        // dYSKJE the running sum of every row's SKJE, built later from PosDM.jaSKD.
        double skje;
        double dYSJE = 0.00;
        double dYSKJE = 0.00;

        // Column 5 of the active row is its cash-deduction mark. A value of 0 undoes an applied
        // deduction before any amounts are compared, so _YSJE is back at its undeducted value.
        int xkzkbj = Integer.parseInt(centerPanel.getActiveValue(centerPanel.getActiveRowIndex(), 5).toString());
        if (xkzkbj == 0) {
            cleanXKZKJE();

        }

        // Text that does not parse gives a zero amount and also a zero receivable for this pass.
        // Otherwise the amount is rounded to two decimals by Arith.round, and the receivable is
        // taken from _YSJE, which already reflects any cash deduction.
        try {
            skje = Arith.round(Double.parseDouble(input), 2);//实收金额
            dYSJE = _YSJE;//当前应收额度，现款抵扣的话会变
        } catch (NumberFormatException e) {
            skje = 0.00;
            dYSJE = 0.00;
        }

        // Upper bound on a single entry; larger values are refused with a message and nothing
        // changes.
        if (skje > 999999999999.00) {
            Dialog.showMessage("收款金额不得大于：999,999,999,999.0000");
            return;
        }


        // Negative amounts skip all processing without any message.
        if (skje >= 0) {
            int i = centerPanel.getActiveRowIndex();
            //收款方式标志
            int skfs06 = Integer.parseInt(centerPanel.getActiveValue(i, 4).toString());
            //判断现款抵扣的，一旦收款就要清空之前的现款抵扣的信息
            if (skfs06 != 0 && skfs06 != 1 && skfs06 != 38 && skfs06 != 39) {
                cleanXKZKJE();
            }
            /*
             * 限时折扣 不能改金额
             */
            if (14 == Integer.parseInt(centerPanel.getActiveValue(i, 4).toString())) {//收款方式代表 限时折扣
                Dialog.showWarning(String.format(xszkNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                return;
            }

            /*
             * 金额录入 大于应收 断掉
             */
            String czlx = "";
            // Any method other than cash (code 0) may not take more than the whole receivable.
            // With _YSJE at 100, entering 120 on a card row is refused. Cash may exceed the
            // receivable, and the surplus becomes change.
            if (Integer.parseInt(centerPanel.getActiveValue(i, 4).toString()) != 0) { //不等于现金  收款额度 大于 应收金额

                if (skje > _YSJE) {

                    Dialog.showError(String.format(skfsjeNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                    return;
                }
            }


            if (!(skje >= 0)) {

                //清零（这时删除的是jaSKDMX中该条所有消费）

                String klx = "";
                if (11 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    klx = "0";
                } else if (10 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    klx = "2";
                } else if (2 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    klx = "1";
                    cleanDZQFTJE();
                }
                Iterator<Object> itskdmx = PosDM.jaSKDMX.iterator();//jaSKDMX数组清除
                while (itskdmx.hasNext()) {
                    JSONObject jo = (JSONObject) itskdmx.next();
                    if (jo.getString("KLX").equals(klx)) {
                        itskdmx.remove();
                    }
                }
            }
            // 11：储值   ，10：会员储值卡 ，2：电子券
            else {
                // Code 11 (stored value): the typed amount is only passed to CardDetailDialog.
                // Once setVisible returns, the row amount becomes the sum of SKJE over jaSKDMX
                // entries with KLX "0", or 0 when jaSKDMX is empty.
                if (11 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {//储值



                    /*
                     * 已支付会员金不允行修改额度
                     */
                    if (PosDM.getLSD().getIntValue("VIPZFBJ") == 1) {
                        Dialog.showMessage("已支付会员储值，不允许修改金额");
                        return;
                    }
                    if (cardDialog == null) {
                        cardDialog = new CardDetailDialog((Frame) parent, centerPanel.getActiveValue(i, 0).toString(), skje);
                    } else if (!cardDialog.isVisible()) {
                        cardDialog = null;
                        cardDialog = new CardDetailDialog((Frame) parent, centerPanel.getActiveValue(i, 0).toString(), skje);
                    }

                    /**
                     * 弹框:收款弹框-选中储值1
                     */
                    cardDialog.setVisible(true);
                    if (!PosDM.jaSKDMX.isEmpty()) {
                        double dskmxje = 0.00;//已支付金额
                        for (Iterator<Object> itskdmx = PosDM.jaSKDMX.iterator(); itskdmx.hasNext(); ) {
                            JSONObject jo = (JSONObject) itskdmx.next();
                            if ("0".equals(jo.getString("KLX"))) {
                                dskmxje = Arith.add(dskmxje, jo.getDouble("SKJE"));
                            }
                        }
                        skje = dskmxje;
                        // If those entries together exceed the receivable, every KLX "0" entry is
                        // removed and the entry is abandoned; for example, 60 plus 50 against 100
                        // drops both.
                        if (skje > dYSJE) {
                            Dialog.showError(String.format(skfsjeNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                            for (Iterator<Object> skdmx = PosDM.jaSKDMX.iterator(); skdmx.hasNext(); ) {
                                JSONObject jo = (JSONObject) skdmx.next();
                                if (jo.getString("KLX").equals("0")) {
                                    skdmx.remove();
                                }
                            }

                            return;

                        }

                    } else {
                        skje = 0.00;
                    }
                }
                // Code 10 (member stored-value card) follows the same pattern with
                // MembershipCardDialog and KLX "2" entries; the typed amount is not passed to this
                // dialog.
                if (10 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {


                    if (membershipCardDialog == null) {
                        membershipCardDialog = new MembershipCardDialog((Frame) parent, centerPanel.getActiveValue(i, 0).toString());
                    } else if (!membershipCardDialog.isVisible()) {
                        membershipCardDialog = null;
                        membershipCardDialog = new MembershipCardDialog((Frame) parent, centerPanel.getActiveValue(i, 0).toString());
                    }

                    /**
                     * 弹框:收款弹框-选中储值2
                     */
                    membershipCardDialog.setVisible(true);

                    if (!PosDM.jaSKDMX.isEmpty()) { //判断订单明细是否为空
                        double dskmxje = 0.00;
                        for (Iterator<Object> itskdmx = PosDM.jaSKDMX.iterator(); itskdmx.hasNext(); ) {

                            /**
                             * 数组转换对象jo：收款明细jaSKDMX
                             */
                            JSONObject jo = (JSONObject) itskdmx.next();

                            if ("2".equals(jo.getString("KLX"))) {
                                dskmxje = Arith.add(dskmxje, jo.getDouble("SKJE"));
                            }
                        }
                        skje = dskmxje;
                        if (skje > dYSJE) {  //skje：实收金额
                            Dialog.showError(String.format(skfsjeNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                            for (Iterator<Object> skdmx = PosDM.jaSKDMX.iterator(); skdmx.hasNext(); ) {
                                JSONObject jo = (JSONObject) skdmx.next();
                                if (jo.getString("KLX").equals("2")) {
                                    skdmx.remove();  //remove：删除
                                }
                            }

                            return;

                        }

                    } else {
                        skje = 0.00;
                    }
                }
                // Code 2 (e-coupon) uses CouponDialog and KLX "1" entries, but an excess is capped
                // rather than refused. dYSKJE is still 0 at this point, so the amount is cut to
                // dYSJE: 120 of coupons against 100 due gives 100.
                if (2 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    if (couponDialog == null) {
                        couponDialog = new CouponDialog((Frame) parent, centerPanel.getActiveValue(i, 0).toString());
                    } else if (!couponDialog.isVisible()) {
                        couponDialog = null;
                        couponDialog = new CouponDialog((Frame) parent, centerPanel.getActiveValue(i, 0).toString());
                    }

                    /**
                     * 弹框:收款弹框-选中储值3(打开电子券)
                     */
                    couponDialog.setVisible(true);

                    if (!PosDM.jaSKDMX.isEmpty()) {
                        double dskmxje = 0.00;
                        for (Iterator<Object> itskdmx = PosDM.jaSKDMX.iterator(); itskdmx.hasNext(); ) {
                            JSONObject jo = (JSONObject) itskdmx.next();
                            if ("1".equals(jo.getString("KLX"))) {
                                dskmxje = Arith.add(dskmxje, jo.getDouble("SKJE"));
                            }
                        }
                        skje = dskmxje;
                        if (skje > (dYSJE - dYSKJE)) {//实收金额>待收金额
                            skje = (dYSJE - dYSKJE);
                        }
                        // Needs attachCashDesk to have been called; it refreshes the desk's center
                        // panel item info once coupons are taken.
                        cashDesk.setCenterPanelSPMCXX();

                    } else {
                        skje = 0.00;
                    }
                }
            }


            //收款金额不为0
            if (skje > 0) {//实收金额
                if (38 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    if (skje > _DSJE) {
                        Dialog.showError(String.format(skfsjeNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                        return;
                    }
                    if (!Common.isBlank(centerPanel.getActiveValue(i, 3).toString()) && Double.valueOf(centerPanel.getActiveValue(i, 3).toString()) > 0) {
                        Dialog.showWarning("微信支付已成功，不允许修改金额！");
                        return;
                    }
                    czlx = "WEIXIN";

                    // Opens the WEIXIN payment dialog. The entry is abandoned unless a non-blank
                    // weixin_authCode is left in PosDM.joUser afterwards.
                    payDialog = new NetPayDialog((Frame) parent, czlx, skje);
                    payDialog.setVisible(true);
                    String authCode = PosDM.joUser.containsKey("weixin_authCode") ? PosDM.joUser.getString("weixin_authCode") : "";
                    if (Common.isBlank(authCode)) {
                        return;
                    }
                } else if (39 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    if (skje > _DSJE) {
                        Dialog.showError(String.format(skfsjeNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                        return;
                    }
                    if (!Common.isBlank(centerPanel.getActiveValue(i, 3).toString()) && Double.valueOf(centerPanel.getActiveValue(i, 3).toString()) > 0) {
                        Dialog.showWarning("支付宝支付已成功，不允许修改金额！");
                        return;
                    }
                    czlx = "ALIPAY";
                    // ALIPAY follows the same steps, reusing payDialog while it is still visible,
                    // and needs an alipay_authCode afterwards.
                    if (payDialog == null) {
                        payDialog = new NetPayDialog((Frame) parent, czlx, skje);
                    } else if (!payDialog.isVisible()) {
                        payDialog = null;
                        payDialog = new NetPayDialog((Frame) parent, czlx, skje);
                    }
                    payDialog.setVisible(true);
                    String authCode = PosDM.joUser.containsKey("alipay_authCode") ? PosDM.joUser.getString("alipay_authCode") : "";
                    if (Common.isBlank(authCode)) {
                        return;
                    }
                }
            } else {
                // A zero amount clears both stored auth codes, so the write-back below attaches
                // none.
                PosDM.joUser.put("weixin_authCode", "");
                PosDM.joUser.put("alipay_authCode", "");
            }

            // Code 45 is checked separately with the same rules. It proceeds only when V7PayDialog
            // leaves a v7vip_authCode in joUser, and a non-positive amount clears that code.
            if (skje > 0) {//实收金额>0 && 支付方式=45
                if (45 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                    if (skje > _DSJE) {
                        Dialog.showError(String.format(skfsjeNotLawHint, centerPanel.getActiveValue(i, 2).toString()));
                        return;
                    }
                    if (!Common.isBlank(centerPanel.getActiveValue(i, 3).toString()) && Double.valueOf(centerPanel.getActiveValue(i, 3).toString()) > 0) {
                        Dialog.showWarning("V7家电储值支付成功，不允许修改金额！");
                        return;
                    }

                    if (v7PayDialog != null && v7PayDialog.isVisible()) {
                        v7PayDialog.dispose();
                    }
                    v7PayDialog = new V7PayDialog((Frame) parent, skje);
                    v7PayDialog.setVisible(true);
                    String authCode = PosDM.joUser.containsKey("v7vip_authCode") ? PosDM.joUser.getString("v7vip_authCode") : "";
                    if (Common.isBlank(authCode)) {
                        return;
                    }
                }
            } else {
                PosDM.joUser.put("v7vip_authCode", "");
            }

            //写入当前收款方式的收款金额，并累加已收金额
            for (Iterator<Object> it = PosDM.jaSKD.iterator(); it.hasNext(); ) {
                JSONObject jo = (JSONObject) it.next();
                if (jo.getIntValue("XH") == i) {
                    jo.put("SKJE", skje);//收款金额

                    // 微信支付处理
                    if (38 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                        jo.put("authCode", PosDM.joUser.containsKey("weixin_authCode") ? PosDM.joUser.getString("weixin_authCode") : "");

                        // 支付宝支付处理
                    } else if (39 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                        jo.put("authCode", PosDM.joUser.containsKey("alipay_authCode") ? PosDM.joUser.getString("alipay_authCode") : "");

                        // V7家电电子储值卡支付处理
                    } else if (45 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                        jo.put("authCode", PosDM.joUser.containsKey("v7vip_authCode") ? PosDM.joUser.getString("v7vip_authCode") : "");//授权码

                        // For code 45, the jaSKDMX entry with KLX "4" whose KH equals this auth
                        // code is updated, or created and appended when absent. It mirrors the row
                        // amount as both SKJE and KMZ, and is removed again for a non-positive
                        // amount.
                        JSONObject skmx = null;
                        for (Object o2 : PosDM.jaSKDMX) {
                            JSONObject skjemx = Json.toJO(o2);
                            if ("4".equals(skjemx.getString("KLX")) && skjemx.getString("KH").equals(jo.getString("authCode"))) {//KLX="4",V7家电付款

                                skmx = skjemx;
                            }
                        }

                        if (skmx == null) {
                            skmx = Json.JO();
                            PosDM.jaSKDMX.add(skmx);
                        }
                        skmx.put("SKFS01", jo.getString("SKFS01"));
                        skmx.put("KLX", "4");
                        skmx.put("KH", jo.getString("authCode"));
                        skmx.put("SKJE", skje);
                        skmx.put("KMZ", skje);

                        // 收款金额不大于零，则删除该对象
                        if (skje <= 0) {
                            PosDM.jaSKDMX.remove(skmx);
                        }
                    }
                }

                dYSKJE = Arith.add(dYSKJE, jo.getDouble("SKJE"));//对已收金额进行累加
            }


            // Cash row: the change is how far all rows together exceed the receivable, and it may
            // not exceed the cash typed. With receivable 100, other rows 30 and cash 80, the total
            // is 110 and the change 10, which is accepted. With cash 5 and other rows 120, the
            // change is 25, which exceeds 5, so the entry is refused and nothing is committed.
            if (Integer.valueOf(centerPanel.getActiveValue(i, 4).toString()) == 0) {

                if (dYSKJE > dYSJE) {
                    _ZLJE = Arith.sub(dYSKJE, dYSJE);
                    if (_ZLJE > skje) {
                        Dialog.showError(skjeNotLawHint);
                        setInputTextFocus();
                        return;
                    }
                } else {
                    _ZLJE = 0;
                }

            }
            /*
            非现金收款方式的金额修改
             */
            else {
                if (dYSKJE > dYSJE) {
                    boolean bFlag = false;
                    JSONObject jo = null;
                    for (Iterator<Object> itSKFS = PosDM.jaSKD.iterator(); itSKFS.hasNext(); ) {
                        jo = (JSONObject) itSKFS.next();
                        if (jo.getIntValue("SKFS06") == 0) {
                            _ZLJE = Arith.sub(dYSKJE, dYSJE);
                            if (_ZLJE > jo.getDouble("SKJE") && jo.getDouble("SKJE") > 0) {
                                bFlag = true;
                            }
                        }
                        if (bFlag) {
                            break;
                        }

                    }

                    // 找零超出现金收款时不允许
                    if (bFlag) {
                        // The scan stops on the offending cash row, so its SKJE is reset only when
                        // that row is itself the selected one.
                        if (jo.getIntValue("XH") == i) {
                            jo.put("SKJE", 0);
                        }

                        Dialog.showError(skjeNotLawHint);//应收金额
                        setInputTextFocus();
                        return;
                    }
                }//大于
                else {
                    _ZLJE = 0;
                }
            }

            // Commit point, reached only when every check has passed. It updates the table row and
            // the receivable, paid and outstanding figures, floors outstanding at 0 and redraws
            // the three labels. Receivable 100 with 110 paid gives outstanding 0 and change 10.
            centerPanel.setActiveRowSKJE(i, skje);
            _YSJE = dYSJE;
            _YSKJE = dYSKJE;
            _DSJE = Arith.sub(_YSJE, _YSKJE);

            if (_DSJE < 0.0) {
                _DSJE = 0.0;
            }
            dsjeLabel.setText(Common.currency(_DSJE));

            zljeLabel.setText(Common.currency(_ZLJE));

            yskjeLabel.setText(Common.currency(_YSKJE));

            // Customer-display errors are only logged.
            try {
                new LineDisplay().displaySK(String.valueOf(dYSKJE));
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }

            inputText.setText("");

            setInputTextFocus();

            // 微信支付处理
            if (38 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                lsdSK();

                // 支付宝支付处理
            } else if (39 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                lsdSK();

                // V7家电储值
            } else if (45 == Integer.valueOf(centerPanel.getActiveValue(i, 4).toString())) {
                lsdSK();
            }
        }
    }


    /**
     * Must be called before any input is handled; without it, every entry is ignored.
     */
    public void attachCenterPanel(CashDialogCenterPanel centerPanel) {
        this.centerPanel = centerPanel;
    }

    /**
     * Needed for both finishing and amount entry, since both return early without a footer.
     */
    public void attachFooterPanel(CashDialogFooterPanel footerPanel) {
        this.footerPanel = footerPanel;
    }


    /**
     * Used after every error and commit so the cashier can type again straight away.
     */
    public void setInputTextFocus() {
        inputText.requestFocus();
    }


    /**
     * Passes only when _ZLJE equals paid minus receivable exactly, which requires the sale to be
     * fully covered. Paid 110, receivable 100 and change 10 passes. Paid 90 gives -10 against a
     * change of 0, so it fails with an error and refocuses the input. The comparison is on
     * unrounded doubles.
     */
    public boolean checkSYJE() {
        if (_ZLJE != Arith.sub(_YSKJE, _YSJE)) {
            Dialog.showError(skjeNotLawHint);
            setInputTextFocus();
            return false;

        }
        return true;
    }


    /**
     * Moves the change out of the tendered cash. Each row's ZLJE is reset to 0, then every cash
     * row (SKFS06 0) with a positive amount has the change subtracted and recorded as its ZLJE:
     * cash 80 with change 10 becomes SKJE 70 and ZLJE 10. restoreData reverses this.
     */
    public void processData() {
        for (Iterator<Object> itSKFS = PosDM.jaSKD.iterator(); itSKFS.hasNext(); ) {
            JSONObject jo = (JSONObject) itSKFS.next();
            jo.put("ZLJE", 0);
            if (jo.getIntValue("SKFS06") == 0 && jo.getDouble("SKJE") > 0) {

                jo.put("SKJE", Arith.sub(jo.getDouble("SKJE").doubleValue(), _ZLJE));
                jo.put("ZLJE", _ZLJE);
            }
        }
    }


    /**
     * Requires the SKJE total over all rows to equal _YSJE exactly, which holds once processData
     * has taken the change out of cash. Otherwise it shows both figures and refocuses the input.
     */
    public boolean checkData() {
        double dZFJE = 0.00;

        for (Iterator<Object> itSKFS = PosDM.jaSKD.iterator(); itSKFS.hasNext(); ) {
            JSONObject jo = (JSONObject) itSKFS.next();


            dZFJE = Arith.add(dZFJE, jo.getDouble("SKJE"));
        }

        if (dZFJE != _YSJE) {

            Dialog.showError(String.format(zfjeNotLawHint, Double.toString(dZFJE), ysjeLabel.getText()));
            setInputTextFocus();
            return false;
        }

        return true;
    }

    public RmsTextField getInputText() {
        return inputText;
    }


    /**
     * Adds the change back onto every cash row, reversing processData. It then returns the rows
     * parked in PosDM.jaSKDBAK to jaSKD and replaces the backup with an empty array.
     */
    public void restoreData() {
        for (Iterator<Object> itSKFS = PosDM.jaSKD.iterator(); itSKFS.hasNext(); ) {
            JSONObject jo = (JSONObject) itSKFS.next();
            if (jo.getIntValue("SKFS06") == 0) {

                jo.put("SKJE", Arith.add(jo.getDouble("SKJE").doubleValue(), _ZLJE));
            }
        }
        if (!PosDM.jaSKDBAK.isEmpty()) {
            for (Iterator<Object> skdbak = PosDM.jaSKDBAK.iterator(); skdbak.hasNext(); ) {
                JSONObject jo = (JSONObject) skdbak.next();
                PosDM.jaSKD.add(jo);
            }
            PosDM.jaSKDBAK = Json.JA();

        }
    }

    public void attachCashDesk(CashDesk cashDesk) {
        this.cashDesk = cashDesk;
    }


    /**
     * Resets e-coupon allocations. It empties PosDM.jaYHQSYJL, blanks YQBJ where present, and
     * subtracts each item's XSZKQFTJE and XSXJQFTJE shares from ZKQFTJE and XJQFTJE, counting
     * missing keys as 0. It then zeroes the XS* fields and both LSD totals; ZKQFTJE 12.50 with
     * XSZKQFTJE 2.50 leaves 10.00.
     */
    private void cleanDZQFTJE() {
        PosDM.jaYHQSYJL = Json.JA();
        for (Iterator it = PosDM.getSPMX().iterator(); it.hasNext(); ) {
            JSONObject joSPMX = (JSONObject) it.next();
            if (joSPMX.containsKey("YQBJ")) {
                joSPMX.put("YQBJ", "");
            }

            joSPMX.put("ZKQFTJE",
                    Arith.round(
                            Arith.sub(joSPMX.containsKey("ZKQFTJE") ? joSPMX.getDouble("ZKQFTJE").doubleValue() : 0.0d, joSPMX
                                    .containsKey("XSZKQFTJE") ? joSPMX.getDouble("XSZKQFTJE").doubleValue() : 0.0d),
                            2));

            joSPMX.put("XSZKQFTJE", Integer.valueOf(0));

            joSPMX.put("XJQFTJE",
                    Arith.round(
                            Arith.sub(joSPMX.containsKey("XJQFTJE") ? joSPMX.getDouble("XJQFTJE").doubleValue() : 0.0d, joSPMX
                                    .containsKey("XSXJQFTJE") ? joSPMX.getDouble("XSXJQFTJE").doubleValue() : 0.0d),
                            2));

            joSPMX.put("XSXJQFTJE", Integer.valueOf(0));
        }

        PosDM.putLSD("XSXJQFTZJE", 0);
        PosDM.putLSD("XSZKQFTZJE", 0);
    }


    /**
     * 增加临时的收款金额
     */
    private void lsdSK() {

        /*
         * 应收金额
         */
        if (_ZLJE == Arith.sub(_YSKJE, _YSJE)) {
            // Saves only when the change matches paid minus receivable, the same test checkSYJE
            // makes; otherwise nothing is stored and no message is shown. It relies on
            // footerPanel, which modifyTableRowForSKJE has already checked.
            PosDM.putLSD("ZLJE", _ZLJE);
            PosDM.putLSD("SSJE", _YSJE);
            PosDM.putLSD("XKZK_FLAG", flag);
            PosDM.putLSD("XKZK_SKJE", _XKZKE);
            footerPanel.saveLSD();
        }
    }

    /**
     * 刷新应收
     */
    public void refresh() {
        // Re-reads the sale total XSJE into _YSJE, so a previously subtracted cash deduction is no
        // longer reflected there, while flag and _YSJE_old keep their values. Outstanding is
        // recomputed against the paid sum and rounded to two places, and the discount label shows
        // ZKJE plus SQZZKJE. These labels use plain number text rather than Common.currency.
        this._YSJE = PosDM.getLSD().getDouble("XSJE");
        this._DSJE = Arith.round(PosDM.getLSD().getDouble("XSJE") - _YSKJE, 2);
        this.ysjeLabel.setText(String.valueOf(Arith.round(PosDM.getLSD().getDouble("XSJE").doubleValue(), 2)));
        this.dsjeLabel.setText(String.valueOf(_DSJE));
        this.zkjeLabel.setText(String.valueOf(Arith.round(PosDM.getLSD().getDouble("ZKJE").doubleValue() + PosDM.getLSD().getDouble("SQZZKJE").doubleValue(), 2)));
    }


    /**
     * 现款抵扣
     */
    private double execCalcXKZKE(double skje, int index) {// （skje：实收金额,index：索引）

        // Returns skje unchanged unless all of these hold: a deduction is active, PosDM.joHYK
        // carries XKZKE (deduction limit) and XKZKSYBL (allocation ratio) with a positive limit
        // and non-zero ratio, and the row's method code is 0, 1, 38 or 39.
        if (flag == false) {
            return skje;
        }

        //会员信息
        if (PosDM.joHYK == null || PosDM.joHYK.isEmpty()) {
            return skje;
        }

        if (PosDM.joHYK.containsKey("XKZKE") && PosDM.joHYK.containsKey("XKZKSYBL")) {
            if (flag == false) {
                return skje;
            }
            double XKZKE = PosDM.joHYK.getDouble("XKZKE");
            double XKZKESYBL = PosDM.joHYK.getDouble("XKZKSYBL");//分摊系数
            int skfs06 = Integer.parseInt(centerPanel.getActiveValue(index, 4).toString());
            if (XKZKE <= 0.00 || XKZKESYBL == 0.00) {
                return skje;
            }
            // Sums the XKZKJE already recorded on every row, to be reduced below by this row's own
            // share.
            double sy_XKZKJE = 0.00;//已使用的现款抵扣金额

            for (Iterator it = PosDM.jaSKD.iterator(); it.hasNext(); ) {
                JSONObject joSKFS = Json.toJO(it.next());

                sy_XKZKJE = Arith.add(sy_XKZKJE,
                        joSKFS.containsKey("XKZKJE") ? joSKFS.getDouble("XKZKJE").doubleValue() : 0.0d);

            }
            if (skfs06 == 0 || skfs06 == 1 || skfs06 == 38 || skfs06 == 39) {

                for (Iterator iterator = PosDM.jaSKD.iterator(); iterator.hasNext(); ) {
                    Object o = iterator.next();
                    JSONObject joSKFS = Json.toJO(o);
                    if (joSKFS.getIntValue("XH") == index) {

                        double s_XKZKE = 0.00;
                        double YSKJE = 0.00;

                        // YSKJE is what the other rows have paid: total paid minus this row's
                        // amount and its recorded deduction.
                        YSKJE = Arith.sub(_YSKJE,
                                Arith.add(joSKFS.getDouble("SKJE"),
                                        joSKFS.containsKey("XKZKJE") ? joSKFS.getDouble("XKZKJE").doubleValue() : 0.0d));

                        // For a cash row the deduction applies only to the part that does not
                        // overpay. With receivable 70, others 30, cash 50 and ratio 0.1, the
                        // overpayment is 10, so the share is round((50-10)*0.1, 2) = 4.00. A
                        // non-cash row that would overpay gets no deduction; otherwise its share
                        // is amount times ratio.
                        if (joSKFS.getInteger("SKFS06").intValue() == 0) {
                            if (Arith.add(YSKJE, skje) > _YSJE) {
                                s_XKZKE = Arith.round(
                                        Arith.mul(Arith.sub(skje, Arith.sub(Arith.add(YSKJE, skje), _YSJE)), XKZKESYBL), 2);
                            } else {
                                s_XKZKE = Arith.round(Arith.mul(skje, XKZKESYBL), 2);
                            }
                        } else {
                            if (Arith.add(YSKJE, skje) > _YSJE) {
                                s_XKZKE = 0.00;
                            } else {
                                s_XKZKE = Arith.round(Arith.mul(skje, XKZKESYBL), 2);
                            }
                        }

                        // Caps the share so this row plus the other rows never exceed XKZKE. With
                        // XKZKE 5 and 3 used elsewhere, a computed 4 becomes 2.
                        sy_XKZKJE = Arith.sub(sy_XKZKJE,
                                joSKFS.containsKey("XKZKJE") ? joSKFS.getDouble("XKZKJE").doubleValue() : 0.0d);
                        if (Arith.add(s_XKZKE, sy_XKZKJE) > XKZKE) {
                            s_XKZKE = Arith.sub(XKZKE, sy_XKZKJE);
                        }
                        // Records the share on the row. Cash returns its full amount, while other
                        // methods return the amount less the share.
                        joSKFS.put("XKZKJE", s_XKZKE);
                        if (skfs06 == 0) {
                            return skje;
                        }
                        return Arith.sub(skje, s_XKZKE);
                    }
                }
            }
        }
        return skje;
    }

    /**
     * 计算所有现款抵扣
     */
    private void calcXKZKJE() {

        // Totals XKZKJE over the rows whose XKZKBJ is 1 and books that total on the row whose
        // SKFS06 string is "43", both as its SKJE and in the deduction label.
        if (PosDM.joHYK == null || PosDM.joHYK.isEmpty()) {
            return;
        }
        if (PosDM.joHYK.containsKey("XKZKE") && PosDM.joHYK.containsKey("XKZKSYBL")) {
            double SKJE = 0.00;
            for (Iterator iterator = PosDM.jaSKD.iterator(); iterator.hasNext(); ) {
                Object o = iterator.next();
                JSONObject joSKFS = Json.toJO(o);
                int xkzkbj = joSKFS.getInteger("XKZKBJ");
                if (xkzkbj == 1) {
                    SKJE = Arith.add(SKJE, (joSKFS.containsKey("XKZKJE") ? joSKFS.getDouble("XKZKJE").doubleValue() : 0.0d));
                }

            }


            for (Iterator iterator = PosDM.jaSKD.iterator(); iterator.hasNext(); ) {
                Object o = iterator.next();
                JSONObject joSKFS = Json.toJO(o);
                if ("43".equals(joSKFS.getString("SKFS06"))) {

                    joSKFS.put("SKJE", SKJE);
                    this.xkdkjeLabel.setText(String.valueOf(SKJE));

                    // Finds the jaSKDMX entry with KLX "3" for card number HYK01, or appends a new
                    // empty one, and fills it with the total as SKJE and the card's XKZKE as KMZ.
                    // Only the first code-43 row is updated.
                    JSONObject joSKJEMX = Json.JO();
                    for (Iterator ii = PosDM.jaSKDMX.iterator(); ii.hasNext(); ) {

                        Object oo = ii.next();
                        JSONObject jomx = Json.toJO(oo);
                        if ("3".equals(jomx.getString("KLX")) && PosDM.joHYK.getString("HYK01").equals(jomx.getString("KH"))) {
                            joSKJEMX = jomx;
                            break;
                        }
                    }

                    if (joSKJEMX.isEmpty()) {
                        PosDM.jaSKDMX.add(joSKJEMX);
                    }
                    joSKJEMX.put("SKFS01", joSKFS.getString("SKFS01"));
                    joSKJEMX.put("SKJE", SKJE);
                    joSKJEMX.put("KLX", "3");
                    joSKJEMX.put("KH", PosDM.joHYK.getString("HYK01"));
                    joSKJEMX.put("KMZ", PosDM.joHYK.getDouble("XKZKE"));

                    break;
                }

            }
        }
    }


    /**
     * 将现款抵扣的金额计算到应收金额中
     */
    public void calcXKZKE_To_YSJE() {

        // Looks for the first jaSKD row with SKFS06 43. If there is no such row, or PosDM.joHYK
        // gives a zero ratio or a non-positive limit, nothing changes.
        for (Iterator iterator = PosDM.jaSKD.iterator(); iterator.hasNext(); ) {
            Object o = iterator.next();
            JSONObject skfs = Json.toJO(o);

            if (skfs.getInteger("SKFS06").intValue() == 43) {
                double XKZKSYBL = 0; //现款抵扣使用比例
                if (PosDM.joHYK != null && (!PosDM.joHYK.isEmpty()) && PosDM.joHYK.containsKey("XKZKSYBL")) {
                    XKZKSYBL = PosDM.joHYK.getDouble("XKZKSYBL");
                }
                if (XKZKSYBL == 0) {
                    return;
                }

                // The deduction is the receivable times the ratio, rounded to one decimal and
                // capped by the limit: receivable 100 with ratio 0.05 gives 5.0, and a limit of 3
                // cuts it to 3.0.
                _XKZKE = Arith.round(Arith.mul(_YSJE, XKZKSYBL), 1);

                double XKZKE = PosDM.joHYK.getDouble("XKZKE");
                if (XKZKE <= 0.00) {
                    return;
                }
                if (XKZKE < _XKZKE) {
                    _XKZKE = Common.keepPrecision(XKZKE, 1);//额度不足时取额度
                }
                // Saves the receivable for cleanXKZKJE before lowering it; with 3.0 deducted from
                // 100, _YSJE_old is 100 and _YSJE becomes 97.
                _YSJE_old = _YSJE; //只要调用此方法。_YSJE永远都是未抵扣过的
                _YSJE = Arith.sub(_YSJE, _XKZKE);

                // Outstanding here is receivable minus paid, with no floor at zero.
                _DSJE = _YSJE - _YSKJE;
                try {
                    this.ysjeLabel.setText(String.valueOf(_YSJE));
                    this.dsjeLabel.setText(String.valueOf(_DSJE));
                    this.xkdkjeLabel.setText(String.valueOf(_XKZKE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marks the deduction active, which execCalcXKZKE requires and cleanXKZKJE undoes;
                // only the first matching row is used.
                flag = true;
                break;
            } else {
                continue;
            }

        }
    }

    /**
     * 现款抵扣清空
     */
    private void cleanXKZKJE() {
        // Acts only while a deduction is active, so repeated calls have no further effect. It
        // restores _YSJE from _YSJE_old, adds the deducted amount back to outstanding (97 with 3.0
        // deducted becomes 100) and zeroes the deduction label, while _XKZKE keeps its value.
        if (flag == true) {
            flag = false;
            this._YSJE = _YSJE_old;
            this._DSJE = Arith.add(_DSJE, _XKZKE);
            this.ysjeLabel.setText(String.valueOf(_YSJE));
            this.dsjeLabel.setText(String.valueOf(_DSJE));
            this.xkdkjeLabel.setText("0.00");
        }
    }

}
