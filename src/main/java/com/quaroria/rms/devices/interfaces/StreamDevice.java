package com.quaroria.rms.devices.interfaces;

/**
 * STREAM设备接口对象
 */
public interface StreamDevice extends Device{
    /**
     *  初始化
     */
    public StreamDevice init();

    /**
     * 打开
     */
    public StreamDevice open();

    /**
     * 关闭
     */
    public StreamDevice close();



}
