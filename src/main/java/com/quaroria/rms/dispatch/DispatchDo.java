package com.quaroria.rms.dispatch;

import cn.hutool.cron.CronUtil;

import com.quaroria.rms.dispatch.imlp.CheckNetworkTask;
import com.quaroria.rms.dispatch.imlp.UploadOrderTask;

/**
 * 自动任务调度程序
 */
public class DispatchDo {

    /**
     * 启动任务调度程序
     */
    public static void startTask(){
        // 每5秒执行
        CronUtil.schedule("*/5 * * * * *", new CheckNetworkTask());
        // 支持秒级别定时任务
        CronUtil.setMatchSecond(true);
        //启动定时任务
        CronUtil.start();
        // Scheduled once the scheduler runs, so a taken ZeroMQ port (UploadOrderTask's constructor
        // throws) still leaves the network check running. The first of the six fields is seconds
        // (setMatchSecond): this runs every 10 s, and the network check above every 5 s.
        CronUtil.schedule("*/10 * * * * *", new UploadOrderTask());
    }
}
