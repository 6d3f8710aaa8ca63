/*
 * Returns the first hard disk serial number under UID as the POS identifier; the request is
 * ignored and no RID is set.
 */
package com.quaroria.rms.action.device.posid;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.devices.HardDisk;
import com.quaroria.rms.utils.Json;

/**
 * 获取硬盘序列号作为posid
 * 
 */
public class DiskSerialPosId extends Action {
    @Override
    public JSONObject doit(JSONObject jo) {
        JSONObject result = Json.JO();

        result.put("UID", new HardDisk().getFirstDiskSerialNumber());

        return result;
    }
}
