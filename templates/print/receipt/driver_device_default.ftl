<#-- Receipt as an HTML page for the OS printer (DriverDeviceHtmlReceiptPrint, through html2image). TEXT is the receipt (a hash,
     CashDialogFooterPanel.getPrintData) or text printed as it is; without TEXT (the device check) nothing prints. -->
<#if !TEXT??>
<#elseif TEXT?is_string>
<html><body><pre>${TEXT}</pre></body></html>
<#else>
<#assign r = TEXT>
<html><body>
<h3>${r.XSBMMC}</h3>
<p>${r.DJLX}<#if r.INFO?has_content> ${r.INFO}</#if><br>
单号: ${r.LSDH}<br>
收银机: ${r.SYJH} 收银员: ${r.RYXX02}<br>
时间: ${r.TIME}</p>
<table>
<#list r.LIST as l><#if (l.SCBJ!"0") != "1">
<tr><td>${l.SPXX04}</td><td>${l.XSSL} x ${l.LSDJ?string("0.00")}</td><td>${l.XSJE?string("0.00")}</td></tr>
</#if></#list>
</table>
<p>数量: ${r.XSSL}<br>
合计: ${r.XSJE}<br>
<#if (r.ZKJE_D!0) != 0>折扣: ${r.ZKJE}<br>
</#if>实收: ${r.SSJE}<br>
<#list r.LIST2 as s>
${s.SKFSMC}: ${s.SKJE}<br>
</#list>
找零: ${r.ZLJE}<#if r.HYK01?has_content><br>
会员: ${r.HYK01} 积分: ${r.HYJF} 累计: ${r.LJJF}</#if></p>
</body></html>
</#if>
