<#-- Daily report (DailyReportDialog, printed on the receipt printer). -->
${Shop}
每日报表 ${DATE}
--------------------------------
现金收款金额: ${PAY_SALES_CASH?string("0.00")}
总刷卡金额: ${PAY_SALES_POS?string("0.00")}
总销售金额: ${SUM_AMT?string("0.00")}
SKU动销数量: ${SUM_CLASS?string("0")}
客单量: ${SUM_ORDER?string("0")}
客单价: ${ORDER_AVERAGE_PRICE?string("0.00")}
贴膜销量: ${SUM_007301_NUM?string("0.###")}
退货数量: ${SUM_RETURN_NUM?string("0.###")}
退货金额: ${SUM_RETURN_AMT?string("0.00")}
--------------------------------
打印时间: ${PrintDate}
