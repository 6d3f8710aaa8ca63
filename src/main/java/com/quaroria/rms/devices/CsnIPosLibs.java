/*
 * Drives a USB receipt printer through the native library behind ICsnPosLibs, carrying out the
 * IPos operations as direct native calls. The constructor is private, so instances come only from
 * builder. For every call, builder's proxy opens the USB port, resets the printer, runs the
 * requested method and then closes the port. The handle field is the state shared by openDevice
 * and closeDevice, and zero means no port is open. Text with feed margins is printed as a rendered
 * image, not as native text.
 */
package com.quaroria.rms.devices;

import cn.hutool.core.util.StrUtil;

import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.devices.interfaces.Device;
import com.quaroria.rms.devices.interfaces.IPos;
import com.quaroria.rms.devices.lib.csnpos.ICsnPosLibs;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.utils.TextImage;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CsnIPosLibs implements Device, IPos {
    /**
     * Holds the native port handle. A value of 0 means the port is closed or failed to open, and
     * closeDevice sets it back to 0 after closing.
     */
    private int handle = 0;

    private CsnIPosLibs() {}

    @Override
    public boolean checkDevice() {
        // Asks the native library for the printer error state, and only a result of exactly 1
        // makes this return true.
        int code = ICsnPosLibs.API.Pos_QueryPrinterErr(3000);
        return code == 1;
    }

    @Override
    public boolean openCashDrawer() {
        return ICsnPosLibs.API.Pos_KiskOutDrawer(1, 20, 60);
    }

    /**
     * Lists the USB ports into a native buffer, or replaces them with the configured PrintName,
     * then opens the port named in the buffer and stores its handle. Returns false if no port is
     * listed, if the open gives handle 0, or if setting the port fails.
     */
    public boolean openDevice() {
        // 获取所有USB通讯端口
        Pointer buffer = new Memory(4098);
        ICsnPosLibs.API.Port_EnumUSB(buffer);

        System.setProperty("jna.encoding","GBK");
        String[] ports = buffer.getString(0).split("\0");

        // 如果配置文件指定打印设备名称，则优先使用指定的打印设备名称
        String printName = WiniConfig.builder().get("Pos").getString("PrintName");
        // A configured PrintName replaces the enumerated list, so the length check below can no
        // longer fail on an empty enumeration; the name is what the open call below reads.
        if (StrUtil.isNotEmpty(printName)) {
            ports = new String[]{printName};
            buffer.setString(0, printName);
        }
        System.out.println(String.format("获取到打印设备：%s", ports));

        if (ports.length == 0) {
            return false;
        }

        // 打开usb设备
        handle = ICsnPosLibs.API.Port_OpenUSBIO(buffer);
        System.out.println(String.format("打印设备句柄：%s", handle));
        if (handle == 0) {
            return false;
        }

        // 设置通讯端口
        boolean flag = ICsnPosLibs.API.Port_SetPort(handle);
        System.out.println(String.format("打开通讯端口：%s", flag));
        return flag;
    }

    public boolean closeDevice() {
        boolean flag;
        // With no open handle this returns true without a native call, so calling it twice or
        // after a failed open makes no native close.
        if (handle == 0) {
            flag = true;
        } else {
            flag = ICsnPosLibs.API.Port_ClosePort(handle);
            handle = 0;
        }

        System.out.println(String.format("关闭通讯端口：%s", flag));
        return flag;
    }

    @Override
    public boolean printText(String text) {
        return ICsnPosLibs.API.Pos_Text(new WString(text), 1, -1, 0, 0, 1, 0);
    }

    @Override
    public boolean printText(String text, int prevFeed, int nextFeed) {
        // Feeds run before and after the body only when their counts are positive, so zero or
        // negative counts skip them.
        if (prevFeed > 0) feedPaper(prevFeed);

        boolean flag = false;
        // Blank text is not printed, and the method then returns false even though the feeds still
        // run. Example: printText(" ", 1, 2) feeds 1 line, then 2 lines, and returns false.
        if (StrUtil.isNotBlank(text)) {
            // TextImage renders the text to an image file, which is printed as a bitmap. These
            // inner calls go to this object directly, not through the proxy, so they use the port
            // the proxy already opened.
            String path = TextImage.createImage(text);
            flag = printBitmap(path);
        }

        if (nextFeed > 0) feedPaper(nextFeed);

        return flag;
    }

    public String toUnicode(String s) {
        String s1 = "";
        for(int i=0;i<s.length();i++){
            s1 = s1 + "\\u"+Integer.toHexString(s.charAt(i)&0xffff);
        }
        return s1;
    }

    @Override
    public boolean feedPaper() {
        return ICsnPosLibs.API.Pos_FeedLine();
    }

    @Override
    public boolean feedPaper(int n) {
        return ICsnPosLibs.API.Pos_Feed_N_Line(n);
    }

    @Override
    public boolean printBitmap(String szBmpFile) {
        System.out.println(szBmpFile);
        // Passes 384 as the second argument of the two-argument overload.
        return printBitmap(szBmpFile, 384);
    }

    public boolean printBitmap(String szBmpFile, int m) {
        return ICsnPosLibs.API.Pos_ImagePrint(new WString(szBmpFile), m, 1);
    }

    @Override
    public boolean printBarCode(String barcodeData) {
        // Uses the defaults from the parameter notes below: type 72 (UPC-E), nOrgx -2 (centred),
        // unit width 3, height 96, font 0 and text position 2.
        return printBarCode(barcodeData, 72, -2, 3, 96, 0, 2);
    }
    public boolean printBarCode(
            /** 条码数据内容，注意：三段码条码不包含 起始码Code A与终止码 */
            String barcodeData,
            /** 条形码类型：71：UPC-A 72：UPC-E 75：ITF25 67：CODE39 73：CODE128(A\B\C三段码) 10:JAN13 7B'B':三段码B类型 */
            int nBarcodeType,
            /** x方向的打印起始点：-1代表根据行距设置值和当前行条码高度自动设置起点坐标，-2代表自动居中打印，-3代表设置原点 */
            int nOrgx,
            /** 条形码密度：逻辑宽度*实际宽度系数 */
            int nUnitWidth,
            /** 条形码高：(31<=高<=255的范围) */
            int nUnitHeight,
            /** 字符字体：(0或1) */
            int nFontStyle,
            /** 字符位置：(0或1或2) */
            int nFontPosition) {
        return ICsnPosLibs.API.Pos_Barcode(barcodeData, nBarcodeType, nOrgx, nUnitWidth, nUnitHeight, nFontStyle, nFontPosition);
    }

    /**
     * Wraps a new instance in a JDK dynamic proxy that exposes only IPos, so every IPos call
     * passes through CsnPosLibsHandle. Each builder call gets its own instance and handle.
     */
    public static IPos builder() {
        return (IPos) Proxy.newProxyInstance(
                CsnIPosLibs.class.getClassLoader(),
                new Class[] {IPos.class},
                new CsnPosLibsHandle(new CsnIPosLibs())
        );
    }

    private static class CsnPosLibsHandle implements InvocationHandler {
        private CsnIPosLibs libs;

        public CsnPosLibsHandle (CsnIPosLibs libs) {
            this.libs = libs;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A failed open throws before the printer is reset or the method runs, so no close is
            // attempted for it.
            boolean flag = libs.openDevice();
            if (!flag) {
                throw new RtException("Open cash drawer failed");
            }
            // The reset runs once per proxied call, right after the port opens.
            ICsnPosLibs.API.Pos_Reset();

            // The port is closed whether or not the call throws; its own exception is rethrown.
            try {
                return method.invoke(libs, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                libs.closeDevice();
            }
        }
    }
}
