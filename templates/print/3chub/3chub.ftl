<#-- Receipt for the YK/CSN POS printer (YkPosPrinter): the receipt itself is the model, less its deleted lines; the same lines as the port printer's. -->
<#include "/print/receipt/port_device_default.ftl">
