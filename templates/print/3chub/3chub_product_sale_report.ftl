<#-- Product sales report by category (ProductSaleReportDialog, printed on the receipt printer). -->
${XSBMMC}
商品销售报表 ${startDate} - ${endDate}
--------------------------------
<#list data as d>
${d.SPFL02}  ${d.XSSL?string("0.###")}  ${d.XSJE?string("0.00")}  ${d.SJ?string("0.00")}
</#list>
--------------------------------
总数量: ${QTY?string("0.###")}
总金额: ${AMOUNT?string("0.00")}
总税: ${VAT?string("0.00")}
