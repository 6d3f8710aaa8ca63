<#-- Print as you go: lines as they are entered (XSSL is the quantity added, negative for a reversal); END closes a held or voided sale. -->
<#list LIST as l>
${l.SPYHBJ!l.SPXX04}
  ${l.XSSL} x ${l.CJDJ?string("0.00")} = ${(l.XSSL * l.CJDJ)?string("0.00")}
</#list>
<#if END>--------------------------------
</#if>
