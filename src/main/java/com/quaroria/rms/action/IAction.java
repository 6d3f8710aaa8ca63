package com.quaroria.rms.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 所有Action需要继承此接口
 */
public interface IAction {

    /************* 增删改查 start ***************/
    /**
     * @see JSONArray selectList(JSONObject jo)
     */
    public JSONArray selectList(JSONObject jo);

    /**
     * @see JSONObject select(JSONObject jo)
     */
    public JSONObject select(JSONObject jo);

    /**
     * @see JSONObject insert(JSONObject jo)
     */
    public JSONObject insert(JSONObject jo);

    /**
     * @see JSONObject update(JSONObject jo)
     */
    public JSONObject update(JSONObject jo);

    /**
     * @see JSONObject delete(JSONObject jo)
     */
    public JSONObject delete(JSONObject jo);
    /************* 增删改查 end ***************/

    //////////////////////////////////////////////
    /** 
     * 执行Action+参数的组合
     * @return 返回类型由输入参数以及实现类决定
     * @param o 输入的参数，可以为 JSONObject/JSONArray
     */
    public <T> T invoke(Object o);

    /** 
     * 执行Action+参数的组合，并提供一个Handle方法来执行返回值，
     * 主要是为了区分该Action是在EDT线程还是Worker线程。需要访问界面组件的需要在EDT线程中
     * @param o 输入的参数，可以为 JSONObject/JSONArray
     * @param task 返回后要执行的Handler，接收一个返回值的Object
     */
    public <T> void invokeWorker(Object o, EdtRunnable task);

}
