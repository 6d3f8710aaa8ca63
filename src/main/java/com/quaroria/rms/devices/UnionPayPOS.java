/*
 * Calls two native entry points, mispos and bankall, each taking a request string and a response
 * string and returning the native int result. Any exception from either call is logged and turned
 * into -1.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.devices.interfaces.Device;
import com.quaroria.rms.devices.lib.unionpay.IBankPOS;
import com.quaroria.rms.devices.lib.unionpay.IPOSInf;
import com.quaroria.rms.log.RtLogger;

public class UnionPayPOS implements Device {

    /**
     * Returns -1 when the native call throws, so a failed call never reads as 0.
     */
    public int mispos(String request, String response) {
        int result = -1;
        try {
            result = IBankPOS.API.mispos(request, response);
        } catch (Exception e) {
            RtLogger.error(e);
        }
        return result;
    }

    /**
     * Works like mispos but calls IPOSInf. The logged exception is the only record of why -1 came
     * back.
     */
    public int bankall(String request, String response) {
        int result = -1;
        try {
            result = IPOSInf.API.bankall(request, response);
        } catch (Exception e) {
            RtLogger.error(e);
        }
        return result;
    }
}
