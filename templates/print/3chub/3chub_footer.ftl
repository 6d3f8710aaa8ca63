<#-- Printed below the receipt on the YK/CSN POS printer ([Pos] PrintFooterFileName); it gets no data. -->
谢谢惠顾，欢迎再次光临
