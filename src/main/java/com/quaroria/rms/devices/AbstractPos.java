/*
 * Holds a static IPos factory method whose body returns null, so calling it yields no device.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.devices.interfaces.IPos;

public abstract class AbstractPos {
    public static IPos builder () {
        return null;
    }
}
