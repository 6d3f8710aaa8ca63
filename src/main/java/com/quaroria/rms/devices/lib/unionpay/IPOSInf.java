/*
 * Loads the native posinf library once through JNA into API and exposes bankall, which takes two
 * strings and returns an int.
 */
package com.quaroria.rms.devices.lib.unionpay;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 银联POS SDK
 */
public interface IPOSInf extends Library {

    public IPOSInf API = (IPOSInf) Native.loadLibrary("posinf", IPOSInf.class);

    public int bankall(String pos, String jstr);
}
