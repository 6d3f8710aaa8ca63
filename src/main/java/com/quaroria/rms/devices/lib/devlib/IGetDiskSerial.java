/*
 * Loads the native getdiskserial library once through JNA into API and exposes GetSerialNumber,
 * which takes one drive byte.
 */
package com.quaroria.rms.devices.lib.devlib;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface IGetDiskSerial extends Library {

    IGetDiskSerial API = (IGetDiskSerial) Native.loadLibrary("getdiskserial", IGetDiskSerial.class);

    public String GetSerialNumber(byte drive);

}
