package com.quaroria.rms.devices;

import com.quaroria.rms.devices.interfaces.Device;
import com.quaroria.rms.devices.lib.unionpay.IBankPOS;
import com.quaroria.rms.devices.lib.unionpay.IPOSInf;
import com.quaroria.rms.log.RtLogger;

public class UnionPayPOS implements Device {

    /**
     * Returns 0 when the native call throws, so 0 alone does not prove success.
     */
    public int mispos(String request, String response) {
        int result = 0;
        try {
            result = IBankPOS.API.mispos(request, response);
        } catch (Exception e) {
            RtLogger.error(e);
        }
        return result;
    }

    public int bankall(String request, String response) {
        int result = 0;
        try {
            result = IPOSInf.API.bankall(request, response);
        } catch (Exception e) {
            RtLogger.error(e);
        }
        return result;
    }
}
