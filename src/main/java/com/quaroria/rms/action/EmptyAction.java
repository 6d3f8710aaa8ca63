/*
 * No-op action: ignores its input and returns a fresh Json.JO() object.
 */
package com.quaroria.rms.action;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.utils.Json;

/**
 * 无功能Action
 */
public class EmptyAction extends Action {

    @Override
    public JSONObject doit(JSONObject jo) {
        return Json.JO();
    }
    
}
