/*
 * Opens a cash drawer by writing a fixed command through the port that PortDevice sets up for the
 * cash-drawer device constant.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.pub.PortDevice;

public class CashDrawer extends PortDevice {

    public CashDrawer() {
        init(Constants.DEVICE_CASH_DRAWER);
    }

    public void pull() {
        writeBytes(Constants.DEVICE_CASH_DRAWER_OPENCMD);
    }
}
