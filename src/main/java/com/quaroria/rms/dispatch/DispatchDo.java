/*
 * Registers two Hutool cron tasks, a network check every 5 seconds and an order upload every 10,
 * enables second-level matching and starts the scheduler.
 */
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
        CronUtil.schedule("*/10 * * * * *", new UploadOrderTask());
        // 支持秒级别定时任务
        CronUtil.setMatchSecond(true);
        //启动定时任务
        CronUtil.start();
    }
}
