/*
 * Sends action calls through HttpApi to the SCM API named by apiName. Most methods catch any
 * failure and call catchMessage, which switches the client to offline mode. They then return a
 * fallback: a fresh Json.JA() or Json.JO() value, or null. Because catchMessage clears
 * Constants.SYS_POS_ONLINE, later Api.getAction calls pick the configured offline action instead
 * of a ScmAction.
 */
package com.quaroria.rms.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Tip;

import javax.swing.SwingUtilities;

public class ScmAction extends Action {

    //////////////////////////////////////////////////
    // fields 
    //////////////////////////////////////////////////

    private String apiName;

    //////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////
    
    public ScmAction() {
        // apiName stays null until setApiName is called.
        this(null);
    }

    public ScmAction(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }
	
    /**
     * <b>subclass override for more suitable</b><br>
     * 获取列表
     * @param jo 可以使用 <code>Json.JO().append("param", obj).append(...)...</code>
     */
    @Override
    public JSONArray selectList(JSONObject jo) {
        JSONArray ja = Json.JA();
        try {
            ja = HttpApi.getScmJA(apiName, jo);
        } catch (Exception e) {
            catchMessage(e);
        } finally {
            // Returning from finally also discards any exception thrown by catchMessage, so the
            // caller always gets an array back.
            return ja;
        }
    }

    /**
     * <b>subclass override for more suitable</b><br>
     * 获取一条数据
     * @param jo 可以使用 <code>Json.JO().append("param", obj).append(...)...</code>
     */
    @Override
    public JSONObject select(JSONObject jo) {
        JSONObject json;
        String data = null;
        try {
            // 先post后组装
            data = HttpApi.postScm(apiName, jo);
        } catch (Exception e) {
            catchMessage(e);
        } finally {
            // 组装为JO
            if(Json.isJO(data)){
                json = Json.toJO(data);
            }else if(Json.isJA(data)){
                JSONArray ja = Json.toJA(data);
                if(!ja.isEmpty()){
                    json = ja.getJSONObject(0);
                }else{
                    json = Json.JO();
                }
            }else{
                json = Json.JO();
            }
            return json;
        }
    }

    /**
     * 新增一条数据
     * @param jo 可以使用 <code>Json.JO().append("param", obj).append(...)...</code>
     */
    @Override
    public JSONObject insert(JSONObject jo){
        // This method has no try, so an exception from HttpApi reaches the caller and no offline
        // switch is made.
        return HttpApi.postScmJO(apiName, jo);
    }
	
    /**
     * 更新一条数据
     * @param jo 可以使用 <code>Json.JO().append("param", obj).append(...)...</code>
     */
    @Override
    public JSONObject update(JSONObject jo){
        JSONObject json = Json.JO();
        try {
            json = HttpApi.postScmJO(apiName, jo);
        } catch (Exception e) {
            catchMessage(e);
        } finally {
            return json;
        }
    }
	
    /**
     * 删除一条数据
     * @param jo 可以使用 <code>Json.JO().append("param", obj).append(...)...</code>
     */
    @Override
    public JSONObject delete(JSONObject jo){
        JSONObject json = Json.JO();
        try {
            json = HttpApi.postScmJO(apiName, jo);
        } catch (Exception e) { 
            catchMessage(e);
        } finally {
            return json;
        }
    }

    /**
     * <b>subclass override for more suitable</b><br>
     * 每个Action的实现
     * @param jo 可以使用 <code>Json.JO().append("param", obj).append(...)...</code>
     */
    @Override
    public String doit(JSONObject jo){
        String str = null;
        try {
            // Returns the raw response text, or null when the post fails.
            str = HttpApi.postScm(apiName, jo);
        } catch (Exception e) { 
            catchMessage(e);
        } finally {
            return str;
        }
    }

    //////////////////////////////////////////////////
    // helper method 
    //////////////////////////////////////////////////

    private void catchMessage(Exception e) {
        Constants.SYS_POS_ONLINE = false;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                PosDM.cashDesk.setSYS_POS_ONLINE();
            }
        });
        Tip.error("网络异常，开始断网销售");
        RtLogger.error(e);
    }
}
