<#-- Print as you go (SYS_PRINT_MODE 1), printed with the first line of a sale: HeaderPrint, XSBMMC, RYXX01, SYJH, LSDH. -->
${XSBMMC}
单号: ${LSDH}
收银机: ${SYJH}  收银员: ${RYXX01}
时间: ${.now?string("yyyy-MM-dd HH:mm")}
--------------------------------
