/*
 * Loads the native bankpos library once through JNA into API and exposes mispos, which takes two
 * strings and returns an int.
 */
package com.quaroria.rms.devices.lib.unionpay;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 银联POS机原厂SDK
 */
public interface IBankPOS extends Library {

    public IBankPOS API = (IBankPOS) Native.loadLibrary("bankpos", IBankPOS.class);

    public int mispos(String pos, String jstr);
}
