/*
 * Holds the user-interface and message strings as public fields of a single enum constant, each
 * tagged with a resource key and initialised with a Chinese default. Field initialisers run before
 * the constructor body, so when TEXT is first used its constructor hands these defaults to
 * I18nUtil under the id "I18nText". I18nUtil replaces each default whose key is found in the
 * loaded data and records the rest there.
 */
package com.quaroria.rms.i18n;

import com.quaroria.rms.i18n.annotations.I18nRes;

public enum I18nText implements I18n {
    TEXT
    ;
    // 主界面
    @I18nRes("OrderNo")
    public String bddh_text = "本单单号:";

    /**
     * The lookup key is the id plus this value, here I18nText.OkButton, and the text comes from
     * that entry's "text" member.
     */
    @I18nRes("OkButton")
    public String ok_text = "【Enter】确定";

    @I18nRes("CancelButton")
    public String cancel_text = "【Esc】取消";

    @I18nRes("OrderRejected")
    public String orderRejected = "单据退货";

    @I18nRes("GoodsRejected")
    public String goodsRejected = "商品退货";

    @I18nRes("Reprint")
    public String reprint = "小票重打";

    @I18nRes("ReportForm")
    public String reportForm = "查询统计";

    @I18nRes("CashBox")
    public String cashBox = "开钱箱";

    @I18nRes("NetworkSwitch")
    public String networkSwitch = "网络切换";

    @I18nRes("IPSwitch")
    public String ipSwitch = "服务地址切换";

    @I18nRes("DailyReport")
    public String dailyReport = "每日报表";

    @I18nRes("ProductSaleReport")
    public String productSaleReport = "商品销售报表";

    @I18nRes("StockTake")
    public String stockTake = "盘点";

    @I18nRes("EnterOrderNo")
    public String enterOrderNo = "请输入单号:";

    @I18nRes("EnterGoodsCode")
    public String enterGoodsCode = "请输入商品:";

    /**
     * A loaded text replaces the whole string, so the %d placeholder survives only if the
     * translation keeps it.
     */
    @I18nRes("Memory")
    public String maxMemory = "最大内存: %d M";

    @I18nRes("UsedMemory")
    public String usedMemory = "内存使用: %d M";

    @I18nRes("DateFormatText")
    public String dateFormatText = "yyyy年MM月dd日，E";

    @I18nRes("LastOrderInfo")
    public String lastOrderInfo = "上单信息";

    @I18nRes("OrderInformation")
    public String orderInformation = "本单信息";

    @I18nRes("MemberInfo")
    public String memberInfo = "会员信息";

    // 消息
    @I18nRes("Tip1")
    public String tip1 = "没有定义抹差商品信息，请定义抹差商品相关信息后在收款";

    @I18nRes("Tip2")
    public String tip2 = "商品【%s】【%s】库存数量不足";

    @I18nRes("Tip3")
    public String tip3 = "规则引擎加载失败！核心促销功能无法正常使用，系统即将退出";

    @I18nRes("Tip4")
    public String tip4 = "已添加此券";

    @I18nRes("Tip5")
    public String tip5 = "本程序已经在运行，请不要重复启动。\n\n如果你无法找到正在运行的程序窗口，可能是程序在上次关闭时没有完全退出，请重启计算机。";

    @I18nRes("Tip6")
    public String tip6 = "退款失败!";

    @I18nRes("Tip7")
    public String tip7 = "无权操作，权限代码:【%s】";

    @I18nRes("Tip8")
    public String tip8 = "是否发放优惠券？";

    @I18nRes("Tip9")
    public String tip9 = "提示";

    @I18nRes("Tip10")
    public String tip10 = "请先输入商品名称或商品条码!";

    @I18nRes("Tip11")
    public String tip11 = "接口调用失败！";

    @I18nRes("Tip12")
    public String tip12 = "成功！";

    /**
     * Runs once, during enum initialisation; an RtException thrown here ends that initialisation,
     * which Java reports as ExceptionInInitializerError.
     */
    I18nText() {
        translate("I18nText");
    }

    @Override
    public void translate(String id) {
        I18nUtil.translate(this, id);
    }

}
