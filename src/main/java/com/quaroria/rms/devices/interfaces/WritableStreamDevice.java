package com.quaroria.rms.devices.interfaces;

/**
 * WritableStreamDevice设备接口对象
 */
public interface WritableStreamDevice extends StreamDevice {

    /**
     * 字节写
     */
    public WritableStreamDevice write(int b);

    /**
     * 数据写
     */
    public WritableStreamDevice write(byte[] data);

    /**
     * 刷新
     */
    public WritableStreamDevice flush();

}
