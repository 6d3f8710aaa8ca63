/*
 * Implements IPos on top of the native library behind IYkPosDll, where a native result of 0 means
 * success. Most operations throw RtException on a non-zero result instead of returning false,
 * while feedPaper and printBitmap return a boolean. The constructor is private, so instances come
 * from builder. Its proxy calls openDevice(13, 0) before every IPos call and closes the device
 * afterwards. Command bytes are turned into Strings and sent through YkDirectIO.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.interfaces.Device;
import com.quaroria.rms.devices.interfaces.IPos;
import com.quaroria.rms.devices.lib.ykpos.IYkPosDll;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.utils.Common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class YkPosLibs implements Device, IPos {
    private YkPosLibs() {}

    /**
     * Opens and then closes the device itself and throws on either non-zero result, so it returns
     * true or throws and never returns false.
     */
    @Override
    public boolean checkDevice() {
        // 0代表成功，其他失败
        int result = openDevice(13,0);
        if (result != 0) {
            throw new RtException("Open device failed");
        }

        result = closeDevice();
        if (result != 0) {
            throw new RtException("Close device failed");
        }

        return true;
    }

    @Override
    public boolean openCashDrawer() {
        // The command bytes become a String through the default charset before going to
        // YkDirectIO, and any non-zero result throws.
        int result = directIO(new String(Constants.DEVICE_CASH_DRAWER_OPENCMD), 5);
        if (result != 0) {
            throw new RtException("Pull cash drawer failed");
        }

        return true;
    }

    @Override
    public boolean printText(String text) {
        // By default there is no feed before the text and three single-line feeds after it.
        return printText(text, 0, 3);
    }

    @Override
    public boolean printText(String text, int prevFeed, int nextFeed) {
        // Selects font 1 before printing. The return below is reached only when YkPrintStr
        // returned 0, so it is always true, and feed results are ignored.
        int result = IYkPosDll.API.YkSelectFont(1);
        if (result != 0) {
            throw new RtException("Set font failed");
        }

        // feedPaper here runs on this object, not the proxy, so it uses the device the proxy
        // already opened.
        for (int i = 0; i < prevFeed; ++i) {
            feedPaper();
        }

        result = IYkPosDll.API.YkPrintStr(text);
        if (result != 0) {
            throw new RtException("Print text failed");
        }

        for (int i = 0; i < nextFeed; ++i) {
            feedPaper();
        }

        // 0代表成功，其他失败
        return result == 0;
    }

    @Override
    public boolean printBarCode(String data) {
        // Data that Common.isBlank rejects returns false without sending anything. Otherwise
        // height, width and the barcode command go out as three separate directIO calls, and any
        // non-zero result throws.
        if (Common.isBlank(data)) return false;

        // 1D h 0x32 条码高度，这里为50
        byte[] height = {(byte) 0x1D, (byte)0x68, (byte)0x32};
        int result = directIO(new String(height), height.length);
        if (result != 0) {
            throw new RtException("send command failed");
        }

        // 1D w 0x02 条码宽度，这里为2
        byte[] width = {(byte) 0x1D, (byte) 0x77, (byte)0x02};
        result = directIO(new String(width), width.length);
        if (result != 0) {
            throw new RtException("send command failed");
        }

        // 1D k 0x49 为CODE128条码，其后接数据长度及 {B 代码集选择
        byte[] value = data.getBytes();
        if (value.length > 128) {
            value = Arrays.copyOf(value, 128);
        }
        // The length byte counts the data plus the two {B bytes. "ABC" gives 5, and cmd is 6 + 3 =
        // 9 bytes, the length passed to directIO.
        byte[] code128b = {(byte) 0x1D, (byte) 0x6b, (byte)0x49, (byte)(value.length + 2), (byte)0x7b, (byte)0x42};
        byte[] cmd = Arrays.copyOf(code128b, code128b.length + value.length);
        System.arraycopy(value, 0, cmd, code128b.length, value.length);

        result = directIO(new String(cmd), cmd.length);
        if (result != 0) {
            throw new RtException("send command failed");
        }

        return true;
    }

    @Override
    public boolean feedPaper() {
        return IYkPosDll.API.YkFeedPaper() == 0;
    }

    @Override
    public boolean feedPaper(int nRow) {
        // Feeds one line at a time and stops at the first failed feed, returning false. Zero or
        // negative counts return true without feeding.
        for (int i = 0; i < nRow; i++) {
            if (!feedPaper()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean printBitmap(String szBmpFile) {
        return IYkPosDll.API.YkDownloadBitmapAndPrint(szBmpFile, 3) == 0;
    }

    protected int openDevice(int iport, int baud) {
        return IYkPosDll.API.YkOpenDevice(iport, baud);
    }

    protected int closeDevice() {
        return IYkPosDll.API.YkCloseDevice();
    }

    protected int directIO(String pdata, int len) {
        return IYkPosDll.API.YkDirectIO(pdata, len);
    }

    public static IPos builder() {
        // 动态代理：每次调用前打开设备，调用后关闭设备
        return (IPos) Proxy.newProxyInstance(
                CsnIPosLibs.class.getClassLoader(),
                new Class[] {IPos.class},
                new YkPosLibsHandle(new YkPosLibs())
        );
    }

    private static class YkPosLibsHandle implements InvocationHandler {
        private YkPosLibs libs;

        public YkPosLibsHandle (YkPosLibs libs) {
            this.libs = libs;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A non-zero open result throws before the target method runs, and the close result in
            // finally is not checked.
            int code = libs.openDevice(13, 0);
            if (code != 0) {
                throw new RtException("Open device failed");
            }
            // The device is closed whether or not the call throws; its own exception is rethrown.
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
