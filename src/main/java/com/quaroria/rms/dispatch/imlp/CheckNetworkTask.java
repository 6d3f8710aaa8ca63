package com.quaroria.rms.dispatch.imlp;

import cn.hutool.cron.task.Task;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Tip;

import javax.swing.SwingUtilities;

/**
 * 检查网络状态任务
 */
public class CheckNetworkTask implements Task {
    /**
     * The online flag is set only when a server request completes within 5 s connect and 5 s read
     * timeouts; any exception counts as offline.
     */
    @Override
    public synchronized void execute() {
        boolean status = false;
        boolean wasOnline = Constants.SYS_POS_ONLINE;
        try {
            HttpApi.postScmJO(Constants.DOWN_SYSDATE_URL, null, false, 5000, 5000);
            status = true;
        } catch (Exception ignore) { }

        // Written from the scheduler thread and read by UploadOrderTask.sendData, which skips
        // uploads while this is false. A manual switch to offline (Ctrl+G, network_setting) holds.
        Constants.SYS_POS_ONLINE = status && Boolean.valueOf(Common.getProperty("network_setting", "true"));

        // UI changes run on the Swing event thread. wasOnline holds the state from before this
        // check, so the "restored" notice appears only on an offline-to-online change.
        SwingUtilities.invokeLater(() -> {
            // The header panel may not exist yet at startup.
            if (CashDesk.headerPanel == null) {
                return ;
            }

            if (Constants.SYS_POS_ONLINE) {
                CashDesk.headerPanel.setSign_in();
                if (!wasOnline) {
                    Tip.info(CashDesk.headerPanel, "网络或服务器恢复正常，开始联网销售模式");
                }
            } else {
                CashDesk.headerPanel.setSign_out();
            }
        });
    }
}
