package com.quaroria.rms.devices.interfaces;

/**
 * POS设备接口对象
 */
public interface IPos {
    /**
     * 检查设备
     * @return
     */
    public boolean checkDevice();
    /**
     * 开钱箱
     * @return
     */
    public boolean openCashDrawer();
    /**
     * 走纸
     * @return
     */
    public boolean feedPaper();
    /**
     * 走纸
     * @return
     */
    public boolean feedPaper(int line);
    /**
     * 打印文本
     * @param data
     * @return
     */
    public boolean printText(String data);

    /**
     * 打印文本
     * @param data
     * @return
     */
    public boolean printText(String data, int prevFeed, int nextFeed);

    /**
     * 打印图片
     * @param filename
     * @return
     */
    public boolean printBitmap(String filename);

    /**
     * 打印条码
     * @param data
     * @return
     */
    public boolean printBarCode(String data);


}
