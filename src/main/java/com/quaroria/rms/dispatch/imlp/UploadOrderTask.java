/*
 * Uploads locally stored sales orders that the order query returns to the server. Each scheduled
 * run reads those orders, shows their count in the header panel, and publishes up to ten order ids
 * on a local ZeroMQ PUB socket. A background thread subscribed to the same endpoint receives each
 * id and calls sendData. That call rebuilds the order with its related lists and posts it. The
 * upload flag is set on success, and also when the server reports a unique-constraint or precision
 * error.
 */
package com.quaroria.rms.dispatch.imlp;

import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.task.Task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.forms.cashdesk.CashDeskHeaderPanel;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * 上传异常销售订单任务
 */
public class UploadOrderTask implements Task {

    /**
     * 0mq上下文
     */
    ZContext context = new ZContext();

    /**
     * 订阅
     */
    ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);

    /**
     * 发布
     */
    ZMQ.Socket publisher = context.createSocket(SocketType.PUB);

    public static final String TOPIC = "BAD_ORDER_ID";
    /**
     * The publisher binds and the subscriber connects to this same local endpoint, so ids leave
     * execute and reach the receiving thread within one process.
     */
    public static final String MQ_TCP = "tcp://localhost:5556";

    public UploadOrderTask() {
        publisher.bind(MQ_TCP);
        subscriber.connect(MQ_TCP);
        subscriber.subscribe(TOPIC.getBytes(ZMQ.CHARSET));

        // Each message is two frames, topic then order id, read in that order by blocking recvStr
        // calls. Exceptions from sendData are swallowed so one failing order does not end the
        // loop.
        new Thread(() -> {
            while (true) {
                String topic = subscriber.recvStr();
                String order_id = subscriber.recvStr();
                if (!TOPIC.equals(topic))
                    continue;
                try {
                    sendData(order_id);
                } catch (Exception ignore) {
                }
            }
        }).start();
    }

    /**
     * Where the next run starts in the list of pending orders.
     */
    private int next;

    /**
     * Queues at most 10 order ids per run, each run going on from where the last one stopped, so
     * orders that keep failing do not hold back the others. The actual upload happens on the
     * subscriber thread.
     */
    @Override
    public synchronized void execute() {
        // 1、获取异常订单
        JSONArray order_list = getBadOrder();
        // 2、分批次1次十笔发送同步
        int num = order_list.size() > 10 ? 10 : order_list.size();
        for (int i=0; i<num; i++) {
            // Example: with 13 orders and next at 10, the run takes indices 10, 11, 12, 0 through
            // 6 and next becomes 20, so the following run starts at 20 % 13 = 7. An empty list
            // gives num 0, so no modulo runs and next is unchanged.
            String order_id = order_list.getJSONObject((next + i) % order_list.size()).getString("LSDH");
            // SNDMORE makes the topic the first frame of a two-frame message, which the
            // subscriber's prefix filter matches.
            publisher.send(TOPIC, ZMQ.SNDMORE);
            publisher.send(order_id);
        }
        next += num;

    }

    private JSONArray getBadOrder() {
        RmsLsdHandler lsdHandler = new RmsLsdHandler();
        try {
            JSONArray order_list = Json.toJA(lsdHandler.selectLSDOrderByLSDH());
            // The label update is posted to the Swing event thread. On any query failure an empty
            // array is returned and the label keeps its old value.
            SwingUtilities.invokeLater(() -> CashDeskHeaderPanel.badOrderNumLabel.setText(String.valueOf(order_list.size())));
            return order_list;
        } catch (Exception e) {
            return Json.JA();
        }
    }

    /**
     * 发送异常订单数据至服务端
     * @param order_id
     */
    public synchronized void sendData(String order_id) {
        RmsLsdHandler lsdHandler = new RmsLsdHandler();
        JSONArray list = Json.toJA(lsdHandler.selectLSDOrderByLSDH(order_id));

        // 订单不唯一或离线时不发送
        if (list.size() != 1) {
            // More than one row means the order id is ambiguous, and none that it is no longer
            // pending; either way nothing is sent.
            return;
        }
        // This flag is maintained by CheckNetworkTask; while offline the order stays unflagged and
        // is queued again on a later run.
        if (!Constants.SYS_POS_ONLINE) {
            return;
        }

        //1.获取小票信息(主、明、收款、收款明、优惠券、销售权汇缴)
        JSONObject lsdJson = Json.toJO(list.get(0));
        // The order row gains five related lists under fixed keys, LSDMX, LSDSK, LSDSKJEMX, LSDYHQ
        // and LSDXSYQ, which form the upload payload.
        List<Map<String,Object>> listLSDMX = lsdHandler.selectLSDMXByLSDHandGSXX(null, order_id);
        lsdJson.put("LSDMX",listLSDMX);
        List<Map<String,Object>> listLSDSK = lsdHandler.selectLSDSKByLSDHandGSXX(null, order_id);
        lsdJson.put("LSDSK",listLSDSK);
        List<Map<String,Object>> listLSDSKJEMX = lsdHandler.selectLSDSKJEMXByLSDHandGSXX(null, order_id);
        lsdJson.put("LSDSKJEMX",listLSDSKJEMX);
        List<Map<String,Object>> listLSDYHQ = lsdHandler.selectLSDYHQByLSDHandGSXX(null, order_id);
        lsdJson.put("LSDYHQ",listLSDYHQ);
        List<Map<String,Object>> listLSDXSYQ = lsdHandler.selectLSDXSYQJLByLSDHandGSXX(null, order_id);
        lsdJson.put("LSDXSYQ",listLSDXSYQ);
        // 2.发送小票信息至服务端
        try {
            JSONObject result = HttpApi.getScmJO("jl.tjgl.rms.lsd.sc", lsdJson);
            // An empty reply leaves the flag unset, so the order is published again by a later
            // run.
            if (result.isEmpty()) {
                return;
            }
            // 上传成功，更新上传标记
            if ("S".equals(result.getString("MSGID"))) {
                lsdHandler.updateLSDSCBJByLSDH(null, order_id);
            }
            // 3.违反唯一约束或精度错误时同样更新上传标记
            if ("E".equals(result.getString("MSGID"))) {
                // Only characters from U+4E00 to U+9FA5 are kept from MESSAGE, so matching ignores
                // codes, digits and punctuation. A missing MESSAGE throws here, and the outer
                // catch swallows it.
                String zhStr = result.getString("MESSAGE").replaceAll("[^\\u4e00-\\u9fa5]", "");
                if (StrUtil.isNotBlank(zhStr)) {
                    if (zhStr.contains("违反唯一约束条件")) {
                        lsdHandler.updateLSDSCBJByLSDH(null, order_id);
                    } else if (zhStr.contains("精度")) {
                        lsdHandler.updateLSDSCBJByLSDH(null, order_id);
                    }
                }
            }

        } catch (Exception e) { }
    }
}
