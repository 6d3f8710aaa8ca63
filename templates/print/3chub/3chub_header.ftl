<#-- Printed above the receipt on the YK/CSN POS printer ([Pos] PrintHeaderFileName); it gets no data. -->
欢迎光临
