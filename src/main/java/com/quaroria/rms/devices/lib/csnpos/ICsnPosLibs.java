package com.quaroria.rms.devices.lib.csnpos;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * JNA binding to the native CsnPrinterLibs library; the Pos_* calls act on the port last made
 * default with Port_SetPort, so a port must be opened and set before printing.
 */
public interface ICsnPosLibs extends Library {

    /**
     * Loaded once when the interface is first touched; if the native library cannot be found,
     * class initialisation fails and every use of API throws.
     */
    ICsnPosLibs API = (ICsnPosLibs) Native.loadLibrary("CsnPrinterLibs", ICsnPosLibs.class);

    /**
     * 获取可用的串行端口
     * @return
     */
    public int Port_EnumPRN(Pointer devPort);

    /**
     * 获取可用的USB端口,Device_PNP_String存放端口号
     * @return 获取可用的USB端口的数量
     */
    public int Port_EnumUSB(Pointer devPort);

    /**
     * 根据提供的串口名连接串口
     * @param COM 串口名
     * @return
     */
    public int Port_OpenPRNIO(String COM);

    /**
     * 根据提供的USB端口名连接USB
     * @return
     */
    public int Port_OpenUSBIO(Pointer IdxVid_Pid);

    /**
     *设置通信端口为默认端口
     */
    public boolean Port_SetPort(int DevHandle);

    /**
     * ClosePort 关闭通信端口
     */
    public boolean Port_ClosePort(int DevHandle);


    /**
     * 初始化打印机
     */
    public boolean Pos_Reset();

    /**
     * 逐行打印
     * @return
     */
    public boolean Pos_FeedLine();

    /**
     * 逐n行打印
     * @return
     */
    public boolean Pos_Feed_N_Line(int lines);

    /**
     * 打印居位方式(对齐方式),
     * @param Align   0  居左; 1  居中; 2   居右
     */
    public boolean Pos_Align(int Align);

    /**
     * 打印文本
     * @param DatStr 文本内容
     * @param IsBold 加粗
     * @param IsDoubleWidth 宽度加倍
     * @param IsDoubleHeigh 高度加倍
     * @param WordSpace  指定字间空格
     * @param Rote90     顺时针旋转90度
     * @param LineSpace  行间空格
     * @return
     */
    public boolean Pos_Text(WString DatStr,int IsBold,int IsDoubleWidth,int IsDoubleHeigh,
                            int WordSpace,int Rote90,int LineSpace);

    /**
     * 开钱箱 参数
     * @param Num  钱箱的序号0，1
     * @param t1   开钱箱指令参数t1
     * @param t2   开钱箱指令参数t2
     */
    public boolean Pos_KiskOutDrawer(int Num,int t1,int t2);

    /**
     * 打印一维条码
     * @param DatStr 条码数据值
     * @param Type  条码类型([A][B][C][D][E][F][G][H][I][J])
     * @param PrintWords  是否打印条码底部文字( 1-不打印；0-打印)
     * @param PrintHeight  条码打印高度
     * @param Width  窄条码的宽度(2~5)
     * @param Align  条码在用纸上的位置0-左对齐；1-居中；2-右对齐。
     * @param Height 条码高度
     * @return
     */
    public boolean Pos_Barcode(String DatStr, int Type, int PrintWords, int PrintHeight, int Width, int Align, int Height);

    /**
     * 二维码打印
     * @param DatStr String 二维码写入的数据值
     * @param level Int32   二维码纠错等级值
     * @param Mode  Int32 二维码模型(0<=Mode<=12）
     * @param width int  二维码每个模块的宽度，取值：2-5
     * @return
     */
    public boolean Pos_Qrcode(WString DatStr,int level,int Mode,int width);

    /**
     * 打印图片
     * @param Path   图片文件路径（暂时只支持BMP格式的单字节）
     * @param Mode   此参数做保留，值默认为0
     * @param AlignLeft 图片的左边距
     * @return boolean
     */
    public boolean Pos_ImagePrint(WString Path,int Mode,int AlignLeft);

    /**
     * 查询打印机的错误（无错误：返回0  有错误：返回错误号）
     * @param zt
     * @return
     */
    public int Pos_QueryPrinterErr(long zt);


}
