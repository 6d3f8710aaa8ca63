<#-- Print as you go: the end of the receipt at settlement, from the sale's print data (CashDialogFooterPanel.getPrintData). -->
--------------------------------
数量: ${XSSL}
合计: ${XSJE}
<#if (ZKJE_D!0) != 0>折扣: ${ZKJE}
</#if>实收: ${SSJE}
<#list LIST2 as s>
${s.SKFSMC}: ${s.SKJE}
</#list>
找零: ${ZLJE}
<#if HYK01?has_content>会员: ${HYK01}  积分: ${HYJF}  累计: ${LJJF}
</#if>时间: ${TIME}


