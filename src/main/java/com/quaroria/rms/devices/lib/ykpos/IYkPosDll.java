package com.quaroria.rms.devices.lib.ykpos;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 扬科Microprinter
 */
public interface IYkPosDll extends Library{

    /**
     * Loaded once when the interface is first used, so a missing ykposdll library fails class
     * initialisation for every caller. Most calls return 0 on failure, so callers must check the
     * result rather than wait for an exception. The device has to be opened with YkOpenDevice
     * before any print call, and closed with YkCloseDevice afterwards so the port is freed.
     */
    public IYkPosDll API = (IYkPosDll) Native.loadLibrary("ykposdll", IYkPosDll.class);

    /** 打开端口
     * @param ykport 0~3 COM1 ~ COM4,4  自动侦测
     * @param transbps 9600 19200 38400 115200
     * @return
     */
    public int YkOpenDevice(int ykport, int transbps);

    /** 关闭端口
     * @return
     */
    public int YkCloseDevice();

    /** 获取设备句柄
     * @return 0-失败；1(以上)-成功
     */
    public int YkGetDeviceHandle();

    /** 直接交互通讯接口
     * @param HexCode
     * @param Recv
     * @return  0-失败；1-成功
     */
    public int YkDirectIO(String HexCode, int Recv);

    /** 初始化/重置
     * @return 0-失败；1-成功
     */
    public int YkInitPrinter();

    /** 打印字符串
     * @param DataStr 要打印的字符串
     * @return 0-失败；1-成功
     */
    public int YkPrintStr(String DataStr);

    /** 打印并馈纸1行
     * @return 0-失败；1-成功
     */
    public int YkEnter();

    /** 打印并退纸
     * @return 0-失败；1-成功
     */
    public int YkFeedPaper();
    /** 选择字体
     * @param font 0x310-16x24点(标准纺体3号)
     *             1-12x24点(标准纺体2号)
     *             2-9x17点(标准纺体1号)
     *             5-大号汉字
     * @return  0-失败；1-成功
     */
    public int YkSelectFont(int font);


    /** 设置字符集 国家码,0-7为不同国家字符集
     * @param international
     * @return
     */
    public int YkSetInterCharSet(int international);


    /** 汉字模式设置
     * @return 0-失败；1-成功
     */
    public int YkEnableChineseMode();


    /** 清除汉字模式
     * @return
     */
    public int YkDisableChineseMode();


    /** 打印字符串(无回车)
     * @param paramstring
     * @return  0-失败；1-成功
     */
    public int PrintString(String paramstring);

    /** 定义位图
     * @param YKfile 要下载的位图文件
     * @return 0-失败；1-成功
     */
    public int YkDefineBitmap(String YKfile);

    /** 打印预定义图形数据
     * @param defmode keynumber:0-79 计数方式：0-乘1,2-乘2,3-乘4
     * @param keynumber
     * @return 0-失败；1-成功
     */
    public int YkPrintDefineBitmap(int defmode, int keynumber);

    /** 下载并打印BMP位图
     * @param BmpFile
     * @param MapMode
     *          0-单色，128节点宽，每字节8点
     *          1-24点术正方式
     *          2-48点双密度方式
     *          3-单色位图压缩方式打印
     *          5-胜利位图打印，72节点宽，每字节6点
     *          32-灰度位图打印
     *          33-抖动方式打印
     * @return 0-失败；1-成功
     */
    public int YkDownloadBitmapAndPrint(String BmpFile, int MapMode);


    /** 设置条码打印高度
     * @param n 节点数，48点为6.2mm
     * @return  0 ------失败
     *          其他-----成功
     */
    public int YkSetBarCodeHeight(int n);

    /** 设置条码打印宽度
     * @param n 微米数
     * @return
     */
    public int YkSetBarCodeWidth(int n);


    /**
     * 打印条码
     * @param barcodemode
     *                   0:75 UPC-A
     *                   1:76 UPC-E
     *                   2:77 EAN13
     *                   3:78 EAN8
     *                   4:79 CODE39
     *                   5:80 ITF25
     *                   6:81 CODABAR
     *                   7:82 CODE93
     *                   8:83 CODE128
     * @param showwords 0-在条码下方打印条码文字
     *                  1-在条码上方打印条码文字
     *                  其他-不打印条码文字
     * @param strbarcode
     * @return 0-失败；1-成功
     */
    public int YkPrintBarCode(int barcodemode, int showwords, String strbarcode);
}
