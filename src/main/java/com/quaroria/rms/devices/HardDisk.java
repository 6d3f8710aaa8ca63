/*
 * Reads a disk serial number through a native library and returns null instead of throwing when
 * the native call fails. The first disk is drive index 0.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.devices.interfaces.Device;
import com.quaroria.rms.devices.lib.devlib.IGetDiskSerial;
import com.quaroria.rms.log.RtLogger;

public class HardDisk implements Device {
    public String getFirstDiskSerialNumber() {
        return getSerialNumber((byte)0);
    }
    public String getSerialNumber(byte driveIndex) {
        String result = null;
        // Exceptions from the native call are logged and swallowed, so a null result means either
        // a failure or a null value from the library.
        try {
            result = IGetDiskSerial.API.GetSerialNumber(driveIndex);
        } catch (Exception e) {
            RtLogger.error(e);
        }
        return result;
    }
}
