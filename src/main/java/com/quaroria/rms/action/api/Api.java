/*
 * Picks the implementation behind a configured API name. getAction reads the name's settings from
 * Config.API and returns either a new online ScmAction or an offline action created by reflection.
 * The device helpers wrap fixed API names and parameters around it.
 */
package com.quaroria.rms.action.api;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.IAction;
import com.quaroria.rms.action.ScmAction;
import com.quaroria.rms.config.Config;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtApiException;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

/**
 * API的入口
 */
public class Api {

    /**
     * 获取相应的Api，然后通过{@link IAction}接口操作Api
     * @param name 在配置中的API name
     * @return IAction 
     */
    public static IAction getAction(String name) {
        // A blank name, a missing offline class name, or a class that cannot be created each raise
        // RtApiException instead of returning null.
        if(Common.isBlank(name)){
            String msg = "API name is empty.";
            throw new RtApiException(msg);
        }
        IAction action = null;
        boolean online      = Config.API.getBool(name, "ONLINE");
        String offlineAction= Config.API.getString(name, "OFFLINE_ACTION");
        String onlineApi    = Config.API.getString(name, "ONLINE_API");

        // 当前在线且配置中也配置了Online以及ONLINE_API
        if(online && Constants.SYS_POS_ONLINE && !Common.isBlank(onlineApi)){
            // 客户端与服务器版本不一致
            if(!Constants.SYS_CLIENT_VERSION.equals(Constants.SYS_SERVER_VERSION)){
            }
            // Reached only when ONLINE is true in config, the client is still online (ScmAction
            // clears that flag after a network error) and ONLINE_API is set.
            action = new ScmAction(onlineApi);
        }
        
        if(action == null){
            if(Common.isBlank(offlineAction)){
                String msg = "OFFLINE_ACTION is empty.";
                throw new RtApiException(msg);
            }
            try {
                // OFFLINE_ACTION must be a fully qualified class name implementing IAction with an
                // accessible no-argument constructor; the cause's message is appended to the
                // error.
                action = (IAction)Class.forName(offlineAction).newInstance();
            } catch (Exception e) {
                String msg = "Failed to create OFFLINE_ACTION.";
                msg = String.format("%s\n%s", msg, e.getMessage());
                throw new RtApiException(msg);
            } 
        }

        return action;
    }

    /**
     * 调用默认打开钱箱方法
     */
    public static void openCashDrawer() {
        IAction action = Api.getAction("device.cashdrawer");
        action.invoke(null);
    }

    /**
     * 调用默认打印方法
     */
    public static void print(Object text) {
        JSONObject params = Json.JO();
        params.put("TEXT", text);
        IAction action = Api.getAction("device.printer");
        action.invoke(params);
    }

    /**
     * 检测外设
     * 
     * @param name 在配置中的API name
     */
    public static void checkDevice(String name) {
        JSONObject params = Json.JO();
        params.put("RMS_CHECK", true);
        IAction action = Api.getAction(name);
        action.invoke(params);
    }

}
