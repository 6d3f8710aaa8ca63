/*
 * Base for actions whose work lives in doit. invoke and each CRUD method convert the argument with
 * Json.toJO and call doit on the calling thread. invokeWorker instead runs doit on a SwingWorker
 * background thread and hands the result to an EdtRunnable on the event thread.
 */
package com.quaroria.rms.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public abstract class Action implements IAction {

    @Override
    public JSONArray selectList(JSONObject jo){
        return invoke(jo);
    }
    @Override
    public JSONObject select(JSONObject jo){
        return invoke(jo);
    }
    @Override
    public JSONObject insert(JSONObject jo){
        return invoke(jo);
    }
    @Override
    public JSONObject update(JSONObject jo){
        return invoke(jo);
    }
    @Override
    public JSONObject delete(JSONObject jo){
        return invoke(jo);
    }

    /*
     * @return T(JSONObject, JSONArray, String)
     */
    @Override
    public <T> T invoke(Object o) {
        JSONObject jo = Json.toJO(o);
        return doit(jo);
    }

    @Override
    public <T> void invokeWorker(Object o, EdtRunnable task) {
        JSONObject jo = Json.toJO(o);
        SwingWorker<T, Void> worker = new SwingWorker<T,Void>(){
            @Override
            public T doInBackground() {
                return doit(jo);
            }
            @Override
            public void done() {
                // done runs on the event thread; if doit threw, the error is logged and task is
                // not run.
                try {
                    task.run(get());
                } catch (InterruptedException ignore) {
                } catch (ExecutionException e) {
                    RtLogger.error(e);
                }
            }
        };
        worker.execute();
    }

    /**
     * @param  jo Cast object to JSONObject 
     * @return 返回类型 JSONObject/JSONArray/String
     */
    public abstract <T> T doit(JSONObject jo);

}
