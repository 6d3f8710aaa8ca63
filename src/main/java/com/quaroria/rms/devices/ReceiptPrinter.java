/*
 * Prints text and CODE128 barcodes on the receipt printer through the port that PortDevice
 * manages, writing raw strings and printer command bytes. Each method returns this for chaining.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.pub.PortDevice;

import java.util.Arrays;

public class ReceiptPrinter extends PortDevice {
    public ReceiptPrinter() {
        init(Constants.DEVICE_RECEIPT_PRINTER);
    }

    /**
     * 向打印机打印字符串
     * @param data 待打印的字符串
     * @return this
     */
    public ReceiptPrinter print(String data) {
        writeString(data);
        return this;
    }

    /**
     * 向打印机打印字符串
     * @param lines 待打印的字符串数组
     * @return this
     */
    public ReceiptPrinter print(String[] lines) {
        // A null or empty array sends nothing. Otherwise the port opens once, each line gets the
        // platform line separator appended and is flushed on its own, and finally closes the port
        // even if a write fails.
        if (lines != null && lines.length > 0) {
            open();

            try {
                String separator = System.getProperty("line.separator");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i] + separator;
                    write(line).flush();
                }
            } finally {
                close();
            }
        }

        return this;
    }

    /**
     * 向打印机发送条形码打印指令
     * @param data 待转换code128的字符串
     * @return this
     */
    public ReceiptPrinter printCode128(String data) {
        if (data == null || data.equals("")) {
            return this;
        }

        // getBytes uses the platform default charset, so non-ASCII data may need more bytes than
        // chars. Data longer than 128 bytes is cut to its first 128.
        byte[] value = data.getBytes();
        if (value.length > 128) {
            value = Arrays.copyOf(value, 128);
        }

        // 1D h 0x32 条码高度，这里为50
        byte[] height = {(byte) 0x1D, (byte)0x68, (byte)0x32};
        writeBytes(height);

        // 1D w 0x02 条码宽度，这里为2
        byte[] width = {(byte) 0x1D, (byte) 0x77, (byte)0x02};
        writeBytes(width);

        // 1D k 0x49 为CODE128条码，其后接数据长度及 {B 代码集选择
        byte[] code128b = {(byte) 0x1D, (byte) 0x6b, (byte)0x49, (byte)(value.length + 2), (byte)0x7b, (byte)0x42};
        byte[] cmd = Arrays.copyOf(code128b, code128b.length + value.length);
        System.arraycopy(value, 0, cmd, code128b.length, value.length);

        writeBytes(cmd);
        return this;
    }
}
