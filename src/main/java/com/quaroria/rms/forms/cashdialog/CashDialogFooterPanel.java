/*
 * Checkout step of a retail sale: the panel shows a shortcut hint, and saveLSD turns the order
 * held in PosDM's static fields into saved, uploaded and printed records. saveLSD runs in a fixed
 * order: confirm, check the header, verify wallet payments, fill the card-discount amount, reshape
 * the data in paymentData, compute member points, store print data, upload to SCM unless offline,
 * insert locally, then open the drawer, print and record prices. clearData then resets PosDM and
 * closes the dialog. attachHeaderPanel, attachCashDialog and attachCashDesk must run before
 * saveLSD, because it and clearData use those fields without null checks. paymentData must come
 * before any print method, since only it sets jaDYSPMX.
 */
package com.quaroria.rms.forms.cashdialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.ScmAction;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.action.print.PortDeviceReceiptQuickPrint;
import com.quaroria.rms.components.RmsLabel;
import com.quaroria.rms.components.RmsPanel;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.dao.lsd.RmsLsdWgczjlHandler;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.event.EventBusHolder;
import com.quaroria.rms.event.RmsEvent;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Arith;
import com.quaroria.rms.utils.Cny;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 *
 * @description: 底部支付方式+快捷键
 */
public class CashDialogFooterPanel extends RmsPanel {
    private static final long serialVersionUID = 1L;

    private RmsPanel paymentsPanel; // 支付组件
    @I18nRes("Tip")
    private RmsLabel infoLabel; // 信息标签
    @I18nRes("CollectMoney")
    private String skYesOrNoHint = "是否收款？";
    @I18nRes("SystemInfo")
    private String systemHint = "系统信息";
    @I18nRes("Tip0")
    private String tip0 = "该单已生成，请【整单废除】后继续收款！";
    /**
     * Format string whose %s gets the LSDH of the order that failed to upload; tip3 and tip4 take
     * the same value, tip2 takes the department name XSBMMC.
     */
    @I18nRes("Tip1")
    private String tip1 = "零售单[%s]收款失败！";
    @I18nRes("Tip2")
    private String tip2 = "部门:%s没有维护平台三方支付ID";
    @I18nRes("Tip3")
    private String tip3 = "零售单[%s]支付宝未支付成功！请检查后再收款！";
    @I18nRes("Tip4")
    private String tip4 = "零售单[%s]微信未支付成功！请检查后再收款！";

    private CashDialogHeaderPanel headerPanel; // 头部组件
    private CashDialog cashDialog; // 本界面子面板
    private CashDesk cashDesk; // 零售主界面
    /**
     * Set in the constructor before this panel is placed in any container, so getParent() gives
     * null there; saveLSD passes this value as the owner of its confirm dialog.
     */
    private Container parent;
    /**
     * Receipt goods list, built with Json.cloneJA from PosDM.jaSPMX before the HSBL loop rewrites
     * prices and quantities; getPrintData removes MCSPBJ rows from it and prints it as LIST.
     */
    private JSONArray jaDYSPMX;
    /**
     * Goods rows flagged SCBJ "1", moved out of the goods list by paymentData and saved on their
     * own through RmsLsdWgczjlHandler.
     */
    private JSONArray jaSCSPMX; // 生产商品明细

    /**
     * 构造
     */
    public CashDialogFooterPanel() {
        setLayout(new BorderLayout());
        parent = getParent();

        // step1. 上面
        paymentsPanel = new RmsPanel();

        // step2. 信息提醒
        infoLabel = new RmsLabel("【Enter】确定 【Esc】取消 【F12】整单改价");
        infoLabel.setFont(new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.BOLD, 14));
        paymentsPanel.add(infoLabel, BorderLayout.CENTER);
        // Added without a constraint, so BorderLayout puts paymentsPanel in the CENTER area of
        // this panel.
        add(paymentsPanel);
    }

    /**
     * 添加头部
     * 
     * @param headerPanel 头部
     */
    public void attachHeaderPanel(CashDialogHeaderPanel headerPanel) {
        // saveLSD calls checkSYJE, processData and checkData on this panel, so it must be attached
        // before any save.
        this.headerPanel = headerPanel;
    }

    /**
     * 收银主界面
     * 
     * @param cashDialog 收银主界面
     */
    public void attachCashDialog(CashDialog cashDialog) {
        // clearData hides and disposes this dialog after each finished or empty order.
        this.cashDialog = cashDialog;
    }

    /**
     * 收银界面
     * 
     * @param cashDesk 主面板
     */
    public void attachCashDesk(CashDesk cashDesk) {
        // clearData and printData call this desk to refresh the main screen and send extra print
        // output.
        this.cashDesk = cashDesk;
    }

    /**
     * 组织数据
     */
    public void paymentData() {
        // The same LSDH is written into the header, every goods, payment and coupon row, so that
        // all detail rows point to one order.
        String lsdh = PosDM.LSDH;
        PosDM.putLSD("LSDH", lsdh);//零售单号
        // SQRDM and SQZZKJE get "" and 0.00 when missing, so later readers always find both keys.
        PosDM.putLSD("SQRDM", (PosDM.getLSD().containsKey("SQRDM")) ? PosDM.getLSD().getString("SQRDM") : "");
        PosDM.putLSD("SQZZKJE",
                (PosDM.getLSD().containsKey("SQZZKJE")) ? PosDM.getLSD().getDouble("SQZZKJE") : 0.00);
        // 打印
        jaDYSPMX = Json.cloneJA(PosDM.jaSPMX);
        // 处理数量
        Iterator spmx = PosDM.getSPMX().iterator();
        // Converts each row by its ratio HSBL; a missing or zero HSBL becomes 1 so the divisions
        // below cannot divide by zero. Example: HSBL 12, LSDJ 24, XSSL 2, YDJ 60 gives LSDJ 2,
        // XSSL 24 (rounded to 3 places) and YDJ 5.00 (rounded to 2). LSDJ is not rounded.
        while (spmx.hasNext()) {
            JSONObject jo = (JSONObject) spmx.next();
            if (jo.containsKey("HSBL")) {
                if (jo.getDouble("HSBL") == 0) {
                    jo.put("HSBL", 1);
                }
            } else {
                jo.put("HSBL", 1);
            }
            jo.put("LSDJ", Arith.div(jo.getDouble("LSDJ"), jo.getDouble("HSBL")));
            jo.put("XSSL", Arith.round(Arith.mul(jo.getDouble("XSSL"), jo.getDouble("HSBL")), 3));// 销售数量
            jo.put("YDJ", Arith.round(Arith.div(jo.getDouble("YDJ"), jo.getDouble("HSBL")), 2)); // 原单价
        }
        // LSTDH comes from list position and is set before production rows are removed. So rows A,
        // B (SCBJ "1") and C get 1, 2 and 3, and the goods list keeps A and C with 1 and 3.
        for (int i = 0; i < PosDM.getSPMX().size(); i++) {
            JSONObject jo = PosDM.getSPMX().getJSONObject(i);
            jo.put("GSXX01", PosDM.getLSD().getString("GSXX01"));
            jo.put("LSDH", lsdh);
            jo.put("LSTDH", i + 1); // 流水条单号
            jo.put("SQZKJE", (jo.containsKey("SQZKJE")) ? jo.getDouble("SQZKJE") : 0.00);
            jo.put("SGXGJE", (jo.containsKey("SGXGJE")) ? jo.getDouble("SGXGJE") : 0.00);
            // The online upload names copy values that were already converted, so LSSL equals the
            // converted XSSL and LSDI02 the divided LSDJ.
            if (Constants.SYS_POS_ONLINE) {
                jo.put("CGBM01", jo.get("BM01")); // 采购编码
                jo.put("LSSL", jo.get("XSSL")); // 零售数量
                jo.put("LSDI02", jo.get("LSDJ")); // 零售单价
                jo.put("LSDI03", jo.get("LSXJ")); // 零售现价
                jo.put("LSDI04", 1); // 商品份数
                jo.put("LSDI06", jo.get("XSJE")); // 销售金额
                jo.put("WBTDH", i + 1); // 唯一条单号
                // LSDI28 falls back to 0 when a row has no HZFS.
                if (jo.containsKey("HZFS"))
                    jo.put("LSDI28", jo.get("HZFS")); // 店内返点方式
                else
                    jo.put("LSDI28", 0);

                jo.put("ZHSP01", jo.get("ZHCXDH")); // 账户返利方式
                jo.put("LSDI26", jo.get("LSFTJE")); // 零售返点金额
            }
        }

        // The goodsList event is posted after the rows are rewritten but before production rows
        // leave the goods list.
        EventBusHolder.POOL.post(new RmsEvent("goodsList"));
        // 生产商品信息
        jaSCSPMX = Json.JA();
        // Rows are removed through the iterator, which avoids ConcurrentModificationException
        // while scanning; a row with no SCBJ counts as "0" and stays.
        Iterator itspmx = PosDM.getSPMX().iterator();
        while (itspmx.hasNext()) {
            JSONObject jospmx = (JSONObject) itspmx.next();
            String scbj = jospmx.containsKey("SCBJ")
                    ? jospmx.getString("SCBJ")
                    : "0";
            if ("1".equals(scbj)) {// 是否生产商品
                jaSCSPMX.add(jospmx);
                itspmx.remove();
            }
        }


        // Payment rows get the order keys, copy authCode to KHZH01 and ZLJE to LSDS10. Rows with
        // SKFS06 "2" also take the header's coupon totals XSXJQFTZJE and XSZKQFTZJE when present.
        Iterator<Object> it = PosDM.jaSKD.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            jo.put("LSDH", lsdh);
            jo.put("GSXX01", PosDM.getLSD().getString("GSXX01"));

            if (jo.containsKey("authCode")) {// 交易号
                jo.put("KHZH01", jo.get("authCode"));
            }
            jo.put("LSDS10", jo.get("ZLJE"));// 找零金额
            // 添加券金额
            if ("2".equals(jo.get("SKFS06").toString())) {
                if (PosDM.getLSD().containsKey("XSXJQFTZJE"))// 小程券提照
                    jo.put("XJQJE", PosDM.getLSD().getDouble("XSXJQFTZJE"));
                if (PosDM.getLSD().containsKey("XSZKQFTZJE"))// 让价券提照
                    jo.put("ZKQJE", PosDM.getLSD().getDouble("XSZKQFTZJE"));
            }
            // getIntValue turns XJQJE and ZKQJE into whole numbers, and a missing key becomes 0,
            // so every payment row carries both fields.
            jo.put("XJQJE", Integer.valueOf(jo.getIntValue("XJQJE")));// 小程券
            jo.put("ZKQJE", Integer.valueOf(jo.getIntValue("ZKQJE")));// 让价券

            // Payment rows with zero SKJE go to jaSKDBAK and leave jaSKD, so they are not
            // uploaded, printed or counted in the later checks.
            if (jo.getDouble("SKJE") == 0.00) {
                PosDM.jaSKDBAK.add(jo);
                it.remove();
            }
        }
        // Detail rows get the order keys; a row with no SKJE counts as 0 and is dropped along with
        // rows of zero amount.
        Iterator<Object> itMX = PosDM.jaSKDMX.iterator();
        while (itMX.hasNext()) {
            JSONObject jo = (JSONObject) itMX.next();
            jo.put("LSDH", lsdh);
            jo.put("GSXX01", PosDM.getLSD().getString("GSXX01"));
            double skje = (jo.containsKey("SKJE")) ? jo.getDouble("SKJE") : 0.00;
            if (skje == 0.00) {
                itMX.remove();
            }
        }

        // Coupon rows get the order keys, and QBH is copied to QBH01.
        if (!PosDM.jaYHQ.isEmpty()) {
            Iterator yhqs = PosDM.jaYHQ.iterator();
            while (yhqs.hasNext()) {
                JSONObject yhq = (JSONObject) yhqs.next();
                yhq.put("GSXX01", PosDM.getLSD().getString("GSXX01"));
                yhq.put("LSDH", lsdh);
                yhq.put("QBH01", yhq.get("QBH"));
            }
        }
        if (!PosDM.jaYHQSYJL.isEmpty()) {
            Iterator yhqsyjl = PosDM.jaYHQSYJL.iterator();
            while (yhqsyjl.hasNext()) {
                JSONObject joyhqsyjl = (JSONObject) yhqsyjl.next();
                joyhqsyjl.put("GSXX01", PosDM.getLSD().getString("GSXX01"));
                joyhqsyjl.put("LSDH", lsdh);
            }
        }
        // In online mode the header also gets the names the upload reads, plus the goods, payment,
        // detail and coupon lists. The member card fields are added only when a card is loaded,
        // and each coupon list only when it is non-empty.
        if (Constants.SYS_POS_ONLINE) {
            PosDM.putLSD("JLWBDH", PosDM.getLSD().get("LSDH"));//唯一编号
            PosDM.putLSD("LSD02", PosDM.getLSD().get("SYJH"));//收银机号
            PosDM.putLSD("XS_BM01", PosDM.getLSD().get("XSBM01"));//销售部门编码
            PosDM.putLSD("YWY_RYXX01", PosDM.getLSD().get("YYYDM"));//营业员代码
            PosDM.putLSD("SKR_RYXX01", PosDM.getLSD().get("SKYDM"));//收款人代码
            PosDM.putLSD("ZDR_RYXX01", PosDM.getLSD().get("SKYDM"));//制单人代码
            PosDM.putLSD("ZDRMC", PosDM.getLSD().get("SKYMC"));//制单人名称
            PosDM.putLSD("YWYMC", PosDM.getLSD().get("YYYMC"));//业务员名称
            PosDM.putLSD("SKRMC", PosDM.getLSD().get("SKYMC"));//收款人名称
            if (!PosDM.joHYK.isEmpty()) {//会员信息存在
                PosDM.putLSD("HYXX01", PosDM.joHYK.get("HYK01"));//会员卡号
                PosDM.putLSD("LXFS01", PosDM.joHYK.get("LXFS"));//联系方式
            }
            PosDM.putLSD("SPLB", PosDM.jaSPMX);//商品列表
            PosDM.putLSD("SKLB", PosDM.jaSKD);//收款列表
            PosDM.putLSD("LSDSKJEMX", PosDM.jaSKDMX);
            if (!PosDM.jaYHQ.isEmpty()) PosDM.putLSD("LSDYHQ", PosDM.jaYHQ);
            if (!PosDM.jaYHQSYJL.isEmpty()) PosDM.putLSD("LSDXSYQ", PosDM.jaYHQSYJL);
        }

        // Runs last, so coupon shares are spread only over the goods rows left after production
        // rows were moved out.
        ftje_forXJqOrZKq();
    }

    /**
     * 清空数据
     */
    public void clearData() {
        // getLSDH is called for its effect only, since its return value is not used, and showLSDH
        // then redisplays the order number.
        PosDM.getLSDH();
        cashDesk.showLSDH();
        // 清空数据
        cashDesk.clearCenterPanelRowData();
        cashDesk.setCenterPanelSDXX();
        cashDesk.setHeaderPanelSPXXLabel("", "0.00");
        // Every shared PosDM order field is replaced with a new empty object. Nothing from this
        // order can leak into the next one, including the zero-amount payments kept in jaSKDBAK.
        PosDM.setLSD(Json.JO());
        PosDM.cleanGoods();
        PosDM.jaSKD = Json.JA();
        PosDM.jaSKDMX = Json.JA();
        PosDM.joHYK = Json.JO();
        PosDM.jaYHQ = Json.JA();
        PosDM.jaYHQSYJL = Json.JA();
        PosDM.jaSKDBAK = Json.JA();
        cashDesk.setHeaderPanelZJELabel();
        cashDesk.setCenterPanelHYKLabel();
        // The salesperson resets to the logged-in user's RYXX01 and RYXX02, or "" when those keys
        // are missing.
        PosDM.joUser.put("YYYDM", PosDM.joUser.containsKey("RYXX01") ? PosDM.joUser.getString("RYXX01") : "");
        PosDM.joUser.put("YYYMC", PosDM.joUser.containsKey("RYXX02") ? PosDM.joUser.getString("RYXX02") : "");
        cashDesk.setYYYXX();
        // The dialog is hidden and disposed before the desk repaints and reloads the member card.
        cashDialog.setVisible(false);
        cashDialog.dispose();

        cashDesk.repaint();
        cashDesk.loadHYK();

    }

    public void saveLSD() {
        // 开窗是否收款
        if (Dialog.showOptionDialog(parent, skYesOrNoHint, systemHint) != 0) {
            return;
        }

        // This handler is used only for the duplicate-order lookup below; the local insert uses
        // lsdActionHandler.
        RmsLsdHandler lsdHandler = new RmsLsdHandler();
        // 判断实际金额
        if (!headerPanel.checkSYJE()) {
            return;
        }
        // step2. 处理输入数据
        headerPanel.processData();
        // step3. 校验数据
        if (!headerPanel.checkData()) {
            return;
        }

        // Blocks the save when an Alipay or WeChat payment cannot be confirmed by the SCM query.
        if (!checkSFZF()) {
            return;
        }
        // 处理券的的金额
        addXKZKJE();

        // 组织数据
        paymentData();

        // 计算会员积分
        if (PosDM.joHYK != null && !PosDM.joHYK.isEmpty()) {
            if ("1".equals(PosDM.joHYK.getString("KJFBJ"))) {
                calcHYJF();
            }
        }

        // 保存小票的打印信息
        try {
            // The print record is stored before the upload; an error here is only logged and the
            // save goes on.
            savePrintData();
        } catch (Exception e) {
            RtLogger.error(e);
        }

        // The quantity sum stops at the first MCSPBJ "1" row and does not skip it: quantities 2,
        // then a flagged row, then 3 add up to 2.
        double dXSSL = 0.00;
        Iterator it = PosDM.getSPMX().iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            if ("1".equals(jo.getString("MCSPBJ")))
                break;
            dXSSL += jo.getDouble("XSSL");
        }
        // 没有销售金额和销售数量
        if (PosDM.getLSD().getDouble("XSJE") == 0.00 && dXSSL == 0.00) {
            PosDM.putLSD("SCBJ", 0);
            try {
                RmsLsdWgczjlHandler lsdwgczjlHandler = new RmsLsdWgczjlHandler();
                lsdwgczjlHandler.insert_scspmx(PosDM.getLSD(), jaSCSPMX);
            } catch (Exception e) {
                RtLogger.error(e);
            }
            clearData();
            return;
        }

        if (dXSSL == 0 || PosDM.jaSKD.isEmpty()) {
            // Thrown without clearing, so the dialog and PosDM keep their data when nothing is
            // counted or no payment row remains.
            throw new RtException("error.");
        }
        // A local order with the same GSXX01 and LSDH blocks the save with tip0.
        JSONObject lsdJson = Json.toJO(
                lsdHandler.selectLSDByLSDHandGSXX(PosDM.getLSD().getString("GSXX01"), PosDM.LSDH));
        if (!lsdJson.isEmpty()) {
            Dialog.showWarning(tip0);
            return;
        }

        RmsLsdHandler lsdActionHandler = new RmsLsdHandler();
        // 录入订单提交scm
        JSONObject jo = null;
        int scbj = 0; // 上传标记(1-上传,0-未上传)
        // When the "offline sales" setting under the department section is true, no upload is
        // tried and the order is saved with SCBJ 0.
        boolean offline_sales = WiniConfig.builder().get(Constants.SERVER_SCM_DEPTID)
                .getBooleanValue("offline sales");
        if (!offline_sales) {
            try {
                ScmAction lsdAction = (ScmAction) Api.getAction("LSD");
                jo = lsdAction.insert(PosDM.getLSD());
                if (jo.isEmpty()) {
                    // Thrown inside the try, so an empty reply is only logged by the catch below;
                    // the order is still saved locally with SCBJ 0.
                    throw new RtException(String.format(tip1, PosDM.getLSD().getString("LSDH")));
                }
                if ("E".equals(jo.getString("MSGID"))) {// 上传数据失败
                    // The regex keeps only CJK characters. If none remain, or the text lacks the
                    // unique-constraint phrase, the error is shown and the save stops before the
                    // local insert. A unique-constraint error counts as already uploaded and falls
                    // through to SCBJ 1.
                    String zhStr = jo.getString("MESSAGE").replaceAll("[^\\u4e00-\\u9fa5]", "");// 获取返回数据中的中文内容
                    if (Common.isBlank(zhStr)) {
                        Dialog.showError(Common.filterOracleMessage(jo.getString("MESSAGE")));
                        return;
                    }
                    if (!zhStr.contains("违反唯一约束条件")) { // 获取返回提示中的中文内容判断
                        Dialog.showError(Common.filterOracleMessage(jo.getString("MESSAGE")));
                        return;
                    }
                }
                // Reached only with no exception and no early return.
                scbj = 1;
            } catch (Exception e) {
                // Any upload exception is logged and the code goes on to the local save, leaving
                // scbj at 0.
                RtLogger.error(this, e);
            }
        }
        // 零售单单据保存到本地
        PosDM.putLSD("SCBJ", scbj);
        // insert takes no arguments and runs after SCBJ is put into the shared header.
        lsdActionHandler.insert();

        // 保存生产商品信息
        if (!jaSCSPMX.isEmpty()) {
            // The header row is already inserted, so setting SCBJ to 0 here changes only what the
            // production record and later readers of PosDM.getLSD see.
            RmsLsdWgczjlHandler lsdscspHandler = new RmsLsdWgczjlHandler();
            PosDM.putLSD("SCBJ", 0); // the record is uploaded on its own, see CashDesk.generateRMS_LSD_WGCZJL
            try {
                lsdscspHandler.insert_scspmx(PosDM.getLSD(), jaSCSPMX);
            } catch (Exception e) {
                RtLogger.error(e);
            }
        }
        // 有销售金额的开钱箱

        if (PosDM.getLSD().getDouble("XSJE") != 0)
            try {
                // The drawer opens only when XSJE is non-zero; Throwable is caught so a device
                // error cannot stop the save.
                Api.openCashDrawer(); // 开钱箱
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }
        // 开始打印
        PosDM.printOrderStatus = true;
        // A receipt prints only for a non-zero XSJE, although printOrderStatus is set in all
        // cases.
        if (PosDM.getLSD().getDouble("XSJE") != 0) {
            try {
                printData();
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }
        }

        // 加入商品价格信息
        try {
            JSONArray jaSPJGMX = Json.JA();
            // Parsing the goods list's JSON text gives insertspjg new row objects, so its edits
            // cannot touch PosDM's rows.
            jaSPJGMX = Json.toJA(PosDM.getSPMX().toJSONString());
            insertspjg(jaSPJGMX);
        } catch (Exception e) {
            RtLogger.error(this, e);
        }

        // 清空数据
        clearData();
    }

    /**
     * Looks only at payment rows with non-zero SKJE. SKFS06 "38" marks WeChat and "39" marks
     * Alipay; their orders are checked with the jl.wxpay and jl.alipay queries.
     */
    private boolean checkSFZF() {
        boolean bweixin = false;
        boolean bzhifubao = false;
        Iterator<Object> it = PosDM.jaSKD.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            if (jo.getDouble("SKJE") != 0) {
                if ("38".equals(jo.getString("SKFS06"))) {
                    bweixin = true;
                } else if ("39".equals(jo.getString("SKFS06"))) {
                    bzhifubao = true;
                }
            }
        }
        // The Alipay branch returns either way, so when both kinds are present only the Alipay
        // query runs.
        if (bzhifubao) {
            try {
                JSONObject joparam = Json.JO();
                joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
                // An empty reply, MSGID "E" or a blank SFZFCODE each show tip2 with the user's
                // department name and fail the check.
                JSONObject josfzf = HttpApi.getScmJO("jl.tjgl.select.sfzfcode", joparam);
                if (josfzf.isEmpty()) {//判空
                    Dialog.showWarning(String.format(tip2, PosDM.joUser.getString("XSBMMC")));
                    return false;
                }
                if ("E".equals(josfzf.getString("MSGID"))) {
                    Dialog.showWarning(String.format(tip2, PosDM.joUser.getString("XSBMMC")));
                    return false;
                }
                String sSFZFCODE =
                        (josfzf.containsKey("SFZFCODE")) ? josfzf.getString("SFZFCODE") : "";
                if (Common.isBlank(sSFZFCODE)) {
                    Dialog.showWarning(String.format(tip2, PosDM.joUser.getString("XSBMMC")));
                    return false;
                }
                JSONObject joquery = Json.JO();
                JSONObject param = Json.JO();
                param.put("JLWBDH", PosDM.LSDH);
                param.put("SFZFCODE", josfzf.get("SFZFCODE"));
                // The order is queried by LSDH passed as JLWBDH. Any JL_State other than "10000"
                // shows JL_ERR and fails the check; a missing JL_State throws on equals and ends
                // in the tip3 catch.
                joquery = HttpApi.getScmJO("jl.alipay.queryorder.V10", param);
                if (!joquery.getString("JL_State").equals("10000")) {
                    Dialog.showWarning(joquery.getString("JL_ERR"));
                    return false;
                }
                if (joquery.getString("JL_State").equals("10000")) {
                    return true;
                }
            } catch (Exception e) {
                // Any exception during the lookup or query shows tip3 and fails the check.
                Dialog.showWarning(String.format(tip3, PosDM.LSDH));
                return false;
            }
        }
        if (bweixin) {
            try {
                JSONObject joparam = Json.JO();
                joparam.put("BM01", Constants.SERVER_SCM_DEPTID);
                JSONObject josfzf = HttpApi.getScmJO("jl.tjgl.select.sfzfcode", joparam);
                if (josfzf.isEmpty()) {//判空
                    Dialog.showWarning(String.format(tip2, PosDM.joUser.getString("XSBMMC")));
                    return false;
                }
                if ("E".equals(josfzf.getString("MSGID"))) {
                    Dialog.showWarning(String.format(tip2, PosDM.joUser.getString("XSBMMC")));
                    return false;
                }
                String sSFZFCODE =
                        (josfzf.containsKey("SFZFCODE")) ? josfzf.getString("SFZFCODE") : "";
                if (Common.isBlank(sSFZFCODE)) {
                    Dialog.showWarning(String.format(tip2, PosDM.joUser.getString("XSBMMC")));
                    return false;
                }
                JSONObject joquery = Json.JO();
                JSONObject param = Json.JO();
                param.put("JLWBDH", PosDM.LSDH);
                param.put("SFZFCODE", josfzf.get("SFZFCODE"));
                // Same flow as the Alipay branch, but with the WeChat query, and any exception
                // shows tip4.
                joquery = HttpApi.getScmJO("jl.wxpay.scanpayquery.V10", param);
                if (!joquery.getString("JL_State").equals("10000")) {
                    Dialog.showWarning(joquery.getString("JL_ERR"));
                    return false;
                }
                if (joquery.getString("JL_State").equals("10000")) {
                    return true;
                }
            } catch (Exception e) {
                Dialog.showWarning(String.format(tip4, PosDM.LSDH));
                return false;
            }
        }
        // Reached only when no WeChat or Alipay payment with a non-zero amount is present.
        return true;
    }

    private void printData() {
        JSONObject joprint = Json.JO();
        // getPrintData runs again here after savePrintData; the changes it makes to jaDYSPMX give
        // the same result when repeated.
        joprint = getPrintData();
        // Mode 0 prints through Api and mode 1 through the port device; any other mode prints
        // nothing, but orderPrintExtra still runs.
        if (Constants.SYS_PRINT_MODE == 0) {
            try {
                Api.print(joprint);
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }
        } else if (Constants.SYS_PRINT_MODE == 1) {
            try {
                // The FooterPrint flag goes on a clone, so the joprint passed to orderPrintExtra
                // does not carry it.
                JSONObject newjo = joprint.clone();
                newjo.put("FooterPrint", true);
                new PortDeviceReceiptQuickPrint().select(newjo);
            } catch (Throwable e) {
                RtLogger.error(this, e);
            }
        }
        // This call is outside the try blocks, so its exceptions reach saveLSD, which logs them.
        cashDesk.orderPrintExtra(joprint);
    }

    public void calcHYJF() {
        // 会员积分
        String HYK01 = PosDM.joHYK.getString("HYK01");
        // 判断是否存在
        if (!Common.isBlank(HYK01)) {
            // 第一步 排除 不同类别消费
            double dBCYJFJE = 0.00;
            // Positive payments with SKFS06 "10" or "2" are summed, rounded to 2 places, and later
            // subtracted from the amount that earns points.
            Iterator it = PosDM.jaSKD.iterator();
            while (it.hasNext()) {
                JSONObject jo = (JSONObject) it.next();
                if ("10".equals(jo.getString("SKFS06")) || "2".equals(jo.getString("SKFS06"))) {
                    if (jo.getDouble("SKJE") > 0) {
                        dBCYJFJE = Arith.round(Arith.add(dBCYJFJE, jo.getDouble("SKJE")), 2);
                    }
                }
            }
            // 第二步 判断本次积分的金额
            double dXSJFJE = 0.00;
            // A goods row earns points when it has no SFJF key or SFJF is 1.
            Iterator spmx = PosDM.getSPMX().iterator();
            while (spmx.hasNext()) {
                JSONObject jo = (JSONObject) spmx.next();
                if (jo.containsKey("SFJF")) {
                    if (jo.getInteger("SFJF") == 1) {
                        dXSJFJE = Arith.add(dXSJFJE, jo.getDouble("XSJE"));
                    }
                } else {
                    dXSJFJE = Arith.add(dXSJFJE, jo.getDouble("XSJE"));
                }
            }
            // 剔除不同类别消费
            double JFJE = Arith.sub(dXSJFJE, dBCYJFJE);
            // 积分比例
            double HYJFL = PosDM.joHYK.getDouble("HYJFL");
            // 本次积分
            double HYJF = Arith.round(Arith.mul(JFJE, HYJFL), 2);

            // 生日积分倍数
            if (!Common.isBlank(PosDM.joHYK.getString("CSRQ"))) {
                // Only month and day are compared, so the year of CSRQ does not matter.
                SimpleDateFormat sd = new SimpleDateFormat("MM-dd");
                // 生日当天
                if (sd.format(PosDM.joHYK.getDate("CSRQ")).equals(sd.format(new Date()))) {
                    if (PosDM.joHYK.getDouble("SRJFBS") > 0)
                        HYJF = Arith.round(Arith.mul(HYJF, PosDM.joHYK.getDouble("SRJFBS")), 2);
                }
            }
            PosDM.putLSD("HYK01", HYK01);
            PosDM.putLSD("HYJF", HYJF);
        }
    }

    /*********************** 打印 ****************************************/
    private void clearMCSPXX() {
        // Removes MCSPBJ "1" rows from the receipt list; jaDYSPMX is set only in paymentData, so
        // that method must run first.
        Iterator<Object> it = jaDYSPMX.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            if (jo.containsKey("MCSPBJ") && "1".equals(jo.getString("MCSPBJ"))) {
                it.remove();
            }

        }

    }

    // 重新分摊卷金额
    private void ftje_forXJqOrZKq() {
        double dXJQJE = 0.00;
        double dZKQJE = 0.00;
        double dSPXJQJE = 0.00;// 实际分摊小程券金额
        double dSPZKQJE = 0.00;// 实际分摊让价券金额
        // A missing XSJE defaults to 1.00, so the ratio below then uses each row's XSJE as is.
        double dXSJE = PosDM.getLSD().containsKey("XSJE") ? PosDM.getLSD().getDouble("XSJE") : 1.00;// 销售总金额

        // getIntValue reads SKFS06 as a number: 40 adds to the XJQ total and 41 to the ZKQ total.
        Iterator it = PosDM.jaSKD.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            if (jo.getIntValue("SKFS06") == 40)
                dXJQJE += jo.getDouble("SKJE");// 小程券金额
            else if (jo.getIntValue("SKFS06") == 41)
                dZKQJE += jo.getDouble("SKJE");// 让价券金额
        }
        // 处理小程券
        if (dXJQJE > 0) {
            Iterator itSPMX = PosDM.getSPMX().iterator();
            while (itSPMX.hasNext()) {
                JSONObject spxxJo = (JSONObject) itSPMX.next();
                double ftbl = spxxJo.getDouble("XSJE") / dXSJE;// 计算比例
                double xjqftje = ftbl * dXJQJE;
                spxxJo.put("XJQFTJE", Arith.add(spxxJo.getDouble("XJQFTJE"), Arith.round(xjqftje, 2)));
                dSPXJQJE = Arith.add(dSPXJQJE, Arith.round(xjqftje, 2));
            }
        }
        // 处理让价卷
        if (dZKQJE > 0) {
            Iterator itSPMX = PosDM.getSPMX().iterator();
            while (itSPMX.hasNext()) {
                JSONObject spxxJo = (JSONObject) itSPMX.next();
                double ftbl = spxxJo.getDouble("XSJE") / dXSJE;// 计算比例
                double zkqftje = ftbl * dZKQJE;
                spxxJo.put("ZKQFTJE", Arith.add(spxxJo.getDouble("ZKQFTJE"), Arith.round(zkqftje, 2)));
                dSPZKQJE = Arith.add(dSPZKQJE, Arith.round(zkqftje, 2));
            }
        }
        // 最差金额处理
        if (Arith.sub(dXJQJE, dSPXJQJE) != 0) {
            double dCYJE = Arith.sub(dXJQJE, dSPXJQJE);
            for (int i = 0; i < PosDM.getSPMX().size(); i++) {
                JSONObject joSPXX = PosDM.getSPMX().getJSONObject(i);
                if (!"1".equals(joSPXX.getString("SCBJ"))) {
                    joSPXX.put("XJQFTJE", Arith.add(joSPXX.getDouble("XJQFTJE"), dCYJE));
                    break;
                }
            }
        }
        // 最差金额处理
        if (Arith.sub(dZKQJE, dSPZKQJE) != 0) {
            double dCYJE = Arith.sub(dZKQJE, dSPZKQJE);
            for (int i = 0; i < PosDM.getSPMX().size(); i++) {
                JSONObject joSPXX = PosDM.getSPMX().getJSONObject(i);
                if (!"1".equals(joSPXX.getString("SCBJ"))) {
                    joSPXX.put("ZKQFTJE", Arith.add(joSPXX.getDouble("ZKQFTJE"), dCYJE));
                    break;
                }
            }
        }

    }

    private JSONObject getPrintData() {
        // Sale-item rows flagged MCSPBJ are removed before the LIST is built and XSSL summed.
        this.clearMCSPXX();
        // 打印
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = dateFormatter.format(new Date());
        // 构造商品标签打印json

        double dXSSL = 0.00;
        JSONObject joprint = Json.JO();
        joprint.put("XSBMMC", PosDM.joUser.get("XSBMMC"));
        joprint.put("XSBM01", PosDM.joUser.get("XSBM01"));
        joprint.put("RYXX01", PosDM.joUser.get("RYXX01"));
        joprint.put("RYXX02", PosDM.joUser.get("RYXX02"));
        joprint.put("SYJH", PosDM.joUser.getString("POSBH"));
        joprint.put("GSXX01", PosDM.joUser.getString("GSXX01"));
        joprint.put("GSXX02", PosDM.joUser.getString("GSXX02"));
        joprint.put("LSDH", PosDM.getLSD().getString("LSDH"));
        joprint.put("DJLX", "零售单");
        joprint.put("TIME", time);

        joprint.put("DYTIEM", time);// 打印时间

        // 商品信息
        Iterator itSPMX = jaDYSPMX.iterator();
        while (itSPMX.hasNext()) {
            JSONObject joSPMX = (JSONObject) itSPMX.next();
            if (joSPMX.containsKey("SPYHBJ") && !Common.isBlank(joSPMX.getString("SPYHBJ"))) {
                joSPMX.put("SPXX04", joSPMX.getString("SPYHBJ"));
            }
            dXSSL = Arith.add(dXSSL, joSPMX.getDouble("XSSL"));
        }
        joprint.put("XSSL", dXSSL);
        joprint.put("LIST", jaDYSPMX);
        // 处理总金额
        joprint.put("XSJE", Common.currency(PosDM.getLSD().getDouble("XSJE")));
        joprint.put("XSJE_D", PosDM.getLSD().getDouble("XSJE"));
        joprint.put("SSJE", Common.currency(PosDM.getLSD().getDouble("SSJE")));
        joprint.put("ZKJE", Common.currency(PosDM.getLSD().getDouble("ZKJE")));
        joprint.put("ZKJE_D", PosDM.getLSD().getDouble("ZKJE"));
        joprint.put("ZLJE", Common.currency(PosDM.getLSD().getDouble("ZLJE"))); // 找零
        // 处理大写
        joprint.put("ZJEDX", Cny.toCny(new BigDecimal(PosDM.getLSD().getDouble("SSJE"))));
        // 税率
        double taxRate = WiniConfig.builder().get("Pos").getDoubleValue("TaxRate");
        if (taxRate == 0) {
            taxRate = 4;
        }
        joprint.put("tax_rate", taxRate);
        taxRate = taxRate / 100.0 + 1;
        joprint.put("sub_tax", Arith.round(Arith.div(joprint.getDouble("XSJE"), taxRate), 2));
        joprint.put("no_tax", Arith.round(Arith.sub(joprint.getDouble("XSJE"), joprint.getDouble("sub_tax")), 2));

        // 处理会员
        if (!PosDM.joHYK.isEmpty()) {
            double dHYYF = 0.00;
            Iterator itHYMX = PosDM.jaSKDMX.iterator();
            while (itHYMX.hasNext()) {
                JSONObject joHYMX = (JSONObject) itHYMX.next();
                if ("2".equals(joHYMX.getString("KLX"))) {
                    dHYYF = Arith.add(dHYYF, joHYMX.getDouble("SYJF"));
                }
            }
            joprint.put("HYK01", PosDM.getLSD().get("HYK01")); // 会卡号
            joprint.put("HYJF", PosDM.getLSD().get("HYJF")); // 积分
            joprint.put("LJJF", Arith.round(
                    Arith.sub(Arith.add(PosDM.joHYK.getDouble("HYJF"), PosDM.getLSD().getDouble("HYJF")), dHYYF), 2)); // 累计
        } else {
            joprint.put("HYK01", "");
            joprint.put("HYJF", 0);
            joprint.put("LJJF", 0);
        }
        // 付款记录
        JSONArray jaDYSKD = Json.toJA(PosDM.jaSKD.toJSONString());
        // 判断找零
        Iterator it = jaDYSKD.iterator();
        while (it.hasNext()) {
            JSONObject joSKD = (JSONObject) it.next();
            if (joSKD.getIntValue("SKFS06") == 0) {
                joSKD.put("SKJE", Common.currency(Arith.add(joSKD.getDouble("SKJE"), PosDM.getLSD().getDouble("ZLJE"))));
            }
        }
        joprint.put("LIST2", jaDYSKD);
        // 会员储值信息
        Iterator itSKDMX = PosDM.jaSKDMX.iterator();
        while (itSKDMX.hasNext()) {
            JSONObject joSKDMX = (JSONObject) itSKDMX.next();
            if ("0".equals(joSKDMX.getString("KLX"))) {// 会员储值卡
                joSKDMX.put("KYE", Common.currency(Arith.sub(joSKDMX.getDouble("KMZ"), joSKDMX.getDouble("SKJE"))));
            }
        }
        joprint.put("LIST3", PosDM.jaSKDMX);
        // 带入优惠券数据信息

        joprint.put("LIST4", PosDM.jaYHQ);
        Iterator yhq = PosDM.jaYHQ.iterator();
        while (yhq.hasNext()) {
            JSONObject jo = (JSONObject) yhq.next();
            String sysm = jo.containsKey("SYSM") ? jo.getString("SYSM") : "";
            if (Common.isBlank(sysm)) {
                jo.put("SYSM", "");
            }
        }
        return joprint;
    }

    /**
     * One record per order: header and user fields, the member card or "" values, and the whole
     * receipt JSON as text under DATA.
     */
    private void savePrintData() {
        JSONObject joprint = Json.JO();
        joprint = getPrintData();

        JSONObject joprintdata = Json.JO();
        joprintdata.put("LSDH", PosDM.getLSD().getString("LSDH"));
        joprintdata.put("XSBM01", PosDM.joUser.getString("XSBM01"));
        joprintdata.put("XSBMMC", PosDM.joUser.get("XSBMMC"));
        joprintdata.put("RYXX01", PosDM.joUser.get("RYXX01"));
        joprintdata.put("RYXX02", PosDM.joUser.get("RYXX02"));
        joprintdata.put("XSJE", PosDM.getLSD().getDouble("XSJE"));
        joprintdata.put("SSJE", PosDM.getLSD().getDouble("SSJE"));
        if (!PosDM.joHYK.isEmpty()) {
            joprintdata.put("HYK01", PosDM.joHYK.get("HYK01"));
            joprintdata.put("LXFS", PosDM.joHYK.get("LXFS"));
        } else {
            joprintdata.put("HYK01", "");
            joprintdata.put("LXFS", "");
        }
        joprintdata.put("DATA", joprint.toJSONString());
        RmsLsdHandler lsdaction = new RmsLsdHandler();
        lsdaction.insert_Printdata(joprintdata);
    }

    // 放入商品采集价格信息
    private void insertspjg(JSONArray jaSPJGMX) {
        // Each non-MCSPBJ row is parsed again from its own JSON text and given the company and
        // department from joUser. The discount fields are set to 0 and LSDJ to the row's YDJ.
        JSONArray jaspjg = Json.JA();
        Iterator it = jaSPJGMX.iterator();
        while (it.hasNext()) {
            JSONObject jo = (JSONObject) it.next();
            String mcspbj = (jo.containsKey("MCSPBJ") ? jo.getString("MCSPBJ") : "");
            if ("1".equals(mcspbj)) {
                continue;
            }
            JSONObject jospjg = Json.toJO(jo.toJSONString());
            jospjg.put("GSXX01", PosDM.joUser.getString("GSXX01"));
            jospjg.put("XS_BM01", PosDM.joUser.getString("XSBM01"));
            jospjg.put("YHDJ", 0);
            jospjg.put("YHSL", 0);
            jospjg.put("LSDJ", jo.getString("YDJ"));
            jospjg.put("CG_BM01", jo.getString("BM01"));
            jospjg.put("CGBMMC", jo.getString("BM02"));
            jospjg.put("FTBL", 0);
            // FTJE is the per-unit share, LSFTJE divided by XSSL, with a missing LSFTJE read as 0;
            // for example 6 over 3 gives 2.
            jospjg.put("FTJE",
                    Arith.div(jo.containsKey("LSFTJE") ? jo.getDouble("LSFTJE") : 0,
                            jo.getDouble("XSSL")));
            jaspjg.add(jospjg);
        }
        RmsSpjgHandler spjgHandler = new RmsSpjgHandler();
        spjgHandler.insertorreplace(jaspjg);
    }

    private void addXKZKJE() {
        // Only when the header's XKZK_FLAG is true does the first SKFS06 43 payment row get
        // XKZK_SKJE; the method returns after that row.
        boolean flag = PosDM.getLSD().getBoolean("XKZK_FLAG");
        if (flag) {
            for (Object o : PosDM.jaSKD) {
                JSONObject skfs = Json.toJO(o);
                if (skfs.getInteger("SKFS06") == 43) {
                    skfs.put("SKJE", PosDM.getLSD().getDouble("XKZK_SKJE"));
                    JSONObject joSKJEMX = Json.JO();
                    // The detail row used is the first with KLX "3" and a KH equal to the member
                    // card number. Otherwise a new empty row is added to jaSKDMX and filled in
                    // below.
                    for (Object oo : PosDM.jaSKDMX) {
                        JSONObject jomx = Json.toJO(oo);
                        if ("3".equals(jomx.getString("KLX")) && PosDM.joHYK.getString("HYK01").equals(jomx.getString("KH"))) {
                            joSKJEMX = jomx;
                            break;
                        }
                    }
                    if (joSKJEMX.isEmpty()) {
                        PosDM.jaSKDMX.add(joSKJEMX);
                    }
                    joSKJEMX.put("SKFS01", skfs.getString("SKFS01"));
                    joSKJEMX.put("SKJE", PosDM.getLSD().getDouble("XKZK_SKJE"));
                    joSKJEMX.put("KLX", "3");
                    joSKJEMX.put("KH", PosDM.joHYK.getString("HYK01"));
                    joSKJEMX.put("KMZ", PosDM.joHYK.getDouble("XKZKE"));
                    return;
                }
            }
        }
    }

}
