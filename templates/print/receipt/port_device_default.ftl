<#-- Receipt for the port printer. TEXT is the receipt (a hash, CashDialogFooterPanel.getPrintData) or text printed as it is;
     DriverDeviceReceiptPrint passes the receipt itself as the model; without either (the device check) nothing prints. -->
<#if TEXT??><#assign r = TEXT><#elseif LSDH??><#assign r = .data_model></#if>
<#if !r??>
<#elseif r?is_string>
${r}<#t>
<#else>
${r.XSBMMC}
${r.DJLX}<#if r.INFO?has_content>  ${r.INFO}</#if>
单号: ${r.LSDH}
收银机: ${r.SYJH}  收银员: ${r.RYXX02}
时间: ${r.TIME}
--------------------------------
<#list r.LIST as l><#if (l.SCBJ!"0") != "1">
${l.SPXX04}
  ${l.XSSL} x ${l.LSDJ?string("0.00")} = ${l.XSJE?string("0.00")}
</#if></#list>
--------------------------------
数量: ${r.XSSL}
合计: ${r.XSJE}
<#if (r.ZKJE_D!0) != 0>折扣: ${r.ZKJE}
</#if>实收: ${r.SSJE}
<#list r.LIST2 as s>
${s.SKFSMC}: ${s.SKJE}
</#list>
找零: ${r.ZLJE}
<#if r.HYK01?has_content>会员: ${r.HYK01}  积分: ${r.HYJF}  累计: ${r.LJJF}
</#if>


</#if>
