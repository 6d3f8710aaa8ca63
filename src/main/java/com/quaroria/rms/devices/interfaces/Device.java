package com.quaroria.rms.devices.interfaces;

/**
 * 外置设备接口对象
 */
public interface Device {

}
