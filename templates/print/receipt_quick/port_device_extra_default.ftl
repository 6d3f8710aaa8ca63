<#-- Extra slip for card, coupon and online payments (CashDesk.orderPrintExtra): LIST2 those payments, LIST3 the card details. -->
${XSBMMC}
单号: ${LSDH}
收银机: ${SYJH}  收银员: ${RYXX02}
时间: ${TIME}
--------------------------------
<#list LIST2 as s>
${s.SKFSMC}: ${s.SKJE}
</#list>
<#list LIST3 as d>
卡号: ${d.KH}  金额: ${d.SKJE}<#if d.KYE??>  余额: ${d.KYE}</#if>
</#list>


