// Stands in for the shop's back-office server that the cash desk talks to through utils/HttpApi
// (POST {host}/{name}/Inbound/invoke.do). It is not part of the program: it only lets the cash
// desk be run and tested here. It answers from a data file (stubs/backoffice/data.json) and keeps
// what the tills send it. Through the same address it also stands in for the payment services the
// till reaches there: member stored value and points, coupons, the V7 card system, the Bainian
// stored-value transfer and the WeChat/Alipay billing services (whose orders stay unpaid unless a
// test calls payOrder).
package backoffice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * A small back office: master data filtered by the till's department, the server time, and the
 * slips and stocktakes the tills send. Start it with {@link #start(int, Path)} (port 0 = any free
 * port) or from the command line: {@code BackOffice [port] [data file]}.
 */
public final class BackOffice {

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA = "stubs/backoffice/data.json";

    /**
     * Master-data interfaces: interface id, table of the data file, request key holding the
     * department, row column holding the department (or company) the row belongs to ("@CZY01":
     * rows of the operators of that department), and the columns every row carries (the keys the
     * cash desk's Downloader binds).
     */
    private static final String[][] MASTER = {
        {"jl.tjgl.get.ryxx", "RYXX", "BM01", "BM01",
            "RYXX01,RYXX02,CZY01,CZY02,GSXX01,BM01,BM02,BM17,CK01,CK02,FLFS01,RYXX06,RYXX08"},
        {"jl.tjgl.get.czy", "CZY", "BM01", "SCM_BM01", "CZY01,CZY02,CZY03,CZY04,GSXX01,SCM_BM01,SKBJ"},
        {"jl.tjgl.get.rmsqx", "RMSQX", "XSBM01", "@CZY01", "CZY01,QX01"},
        {"jl.tjgl.get.skfs", "SKFS", "BM01", "@CZY01", "CZY01,SKFS01,SKFSMC,SKFS06,YHBJ,XKZKBJ,XH"},
        {"jl.tjgl.get.jgzk", "JGZK", "BM01", "BM01",
            "GSXX01,SPZK01,SPXX01,BM01,SPSX,WLDW01,KSRQ,ZZRQ,YHDJ,YHSL,CGBM01,YXJ"},
        {"jl.tjgl.select.possz", "POSSZ", "BM01", "XSBM01", "XSBM01,POSBH,POSIP,SFQY"},
        {"jl.tjgl.select.mcspxx", "MCSPXX", "BM01", "BM01",
            "SPXX01,SPXX02,SPXX04,SPBM01,CK01,CK02,SPSX,SPSXMC,CG_BM01,CGBMMC,WLDW01,WLDW02,SPFL01,PPB01,HZFS"},
        {"jl.tjgl.select.zhsp", "ZHSP", "BM01", "BM01",
            "ZHSP01,GSXX01,BM01,ZHSP02,ZHSP03,ZHSP04,ZHSP05,ZHSP06,SYSL,SPXX01,ZHSPI02,ZHSPI07,SFJF"},
        {"jl.tjgl.get.hykzl", "HYKZL", "BM01", "GSXX01", "HYKZL01,ZLMC,JFL,SRJFBS,QYHYJG"},
        {"jl.tjgl.get.qzbhjl", "QZBHJL", "BM01", "BM01",
            "QBH,QMZBH,QZ,QMZ,YYJE,QZT,KSRQ,JSRQ,SFJF,SFDY,GSXX01,BM01,RGFQ"},
        {"jl.tjgl.get.rmsspjg", "SPJG", "BM01", "XS_BM01",
            "SPXX01,SPXX02,SPXX04,SPBM01,GGB01,GSXX01,XS_BM01,CK01,CK02,LSDJ,VIPJG,YHDJ,YHSL,YHDH,LSXJ,"
            + "JLDW01,HZFS,HSBL,SPSX,SPSXMC,CMBJ,CG_BM01,CGBMMC,WLDW01,WLDW02,SPFL01,SPFL02,PPB01,FTBL,FTJE,"
            + "SPXX18,XSBJ,SP_SPFL01,SP_SPFL02"},
        {"jl.tjgl.get.rule", "RULE", "BM01", "BM01",
            "RULE_ID,EXT_RULE_ID,ACTIVITY_ID,DATE_EFFECTIVE,DATE_EXPIRES,TOPIC,CONTENT"},
    };

    /** The unique-constraint text the callers look for in MESSAGE. */
    private static final String DUPLICATE = "ORA-00001: 违反唯一约束条件 (%s)";

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> slips = new LinkedHashMap<>();
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    private final List<JSONObject> stocktakes = new ArrayList<>();
    /** Charges already made: "HYK01/JLWBDH" (stored value), "V7:HYK/JLWBDH" (V7 card) → amount. */
    private final Map<String, Double> charges = new HashMap<>();
    /** WeChat/Alipay orders by JLWBDH, with PAID true only after payOrder. */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private volatile boolean verbose;

    private BackOffice(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the data read from the file. */
    public static BackOffice start(int port, Path dataFile) throws IOException {
        return start(port, readData(dataFile));
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the given data, which it then owns. */
    public static BackOffice start(int port, JSONObject data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackOffice bo = new BackOffice(server, data);
        server.createContext("/", bo::handle);
        server.start();
        return bo;
    }

    /** Reads a data file (UTF-8 JSON object), keeping the order of its keys. */
    public static JSONObject readData(Path dataFile) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data: a change (e.g. the till's POSIP) holds for the next requests. */
    public JSONObject data() {
        return data;
    }

    /** The slip of that number received with jl.tjgl.rms.lsd.sc, or null. */
    public synchronized JSONObject slip(String lsdh) {
        for (JSONObject slip : slips.values()) {
            if (lsdh.equals(slip.getString("LSDH"))) {
                return slip;
            }
        }
        return null;
    }

    /**
     * The payer confirms a WeChat/Alipay order on the phone: only a test calls this. Returns false
     * when no scan was received for that order.
     */
    public synchronized boolean payOrder(String jlwbdh) {
        JSONObject order = orders.get(jlwbdh);
        if (order != null) {
            order.put("PAID", true);
        }
        return order != null;
    }

    /** The stocktakes received with jl.tjgl.rms.insert.lsd. */
    public synchronized List<JSONObject> stocktakes() {
        return new ArrayList<>(stocktakes);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/Inbound/invoke.do")) {
                reply(ex, 404, "{\"MSGID\":\"E\",\"MESSAGE\":\"not found: " + path + "\"}", false);
                return;
            }
            Map<String, String> form = new HashMap<>();
            decodeForm(ex.getRequestURI().getRawQuery(), form);
            decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            String id = form.get("interfaceId");
            String text = form.get("data");
            JSONObject req = text == null || text.isBlank() ? new JSONObject() : JSON.parseObject(text, Feature.OrderedField);
            Object result;
            synchronized (this) {
                result = invoke(id, req);
            }
            String body = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
            if (verbose) {
                System.out.println(now("yyyy-MM-dd HH:mm:ss") + " " + id + " " + text + " -> "
                        + (body.length() > 200 ? body.substring(0, 200) + "..." : body));
            }
            reply(ex, 200, body, "gzip".equals(form.get("response_compression")));
        } catch (Exception e) {
            reply(ex, 500, JSON.toJSONString(error(String.valueOf(e))), false);
        }
    }

    private Object invoke(String id, JSONObject req) {
        if (id == null) {
            return error("interfaceId is required");
        }
        for (String[] m : MASTER) {
            if (m[0].equals(id)) {
                String dept = req.getString(m[2]);
                if (dept == null) {
                    return error("缺少参数 " + m[2]);
                }
                JSONArray rows = select(m[1], m[3], dept, m[4].split(","));
                if ("MCSPXX".equals(m[1])) {
                    // one rounding article per department: the object itself is the row
                    return rows.isEmpty() ? error("未设置抹零商品 " + dept) : rows.get(0);
                }
                return rows;
            }
        }
        switch (id) {
            case "jl.tjgl.get.sysdate": {
                JSONObject jo = ok();
                jo.put("SD", now("yyyy-MM-dd HH:mm:ss"));
                return jo;
            }
            case "jl.tjgl.select.jlconf":
                return jlconf(req);
            case "jl.tjgl.select.cxtj":
                return cxtj(req);
            case "jl.tjgl.rms.lsd.sc":
                return uploadSlip(req);
            case "jl.tjgl.rms.lsdwgczjl.sc":
                return uploadRecords(req);
            case "jl.tjgl.rms.insert.lsd":
                return stocktake(req);
            case "jl.tjgl.get.vip":
                return vip(req);
            case "jl.tjgl.rms.ffyhq":
                return issueCoupons(req);
            case "rms.order.vipcz.query":
            case "rms.order.vipcz.pay":
                return storedValue(req, id.endsWith("pay"));
            case "njlh.bainian.get.hyxx":
                return transferable(req);
            case "njlh.bainian.post.czxf":
                return transfer(req);
            case "jl.tjgl.select.sfzfcode":
                return sfzfcode(req);
            case "jl.wxpay.scanpay.V10":
            case "jl.alipay.scanpay.V10":
                return scanPay(id, req);
            case "jl.wxpay.scanpayquery.V10":
            case "jl.alipay.queryorder.V10":
                return scanQuery(req);
            case "njlh.Query_VIPXX":
            case "njlh.Check_ZFZT":
            case "njlh.Post_CZXF":
                return v7(id, req);
            default:
                return error("接口不存在 " + id);
        }
    }

    /** Rows of the table that belong to the department (a row's department or company is a prefix of it). */
    private JSONArray select(String table, String column, String dept, String[] columns) {
        Set<String> operators = null;
        if (column.startsWith("@")) {
            operators = new HashSet<>();
            for (JSONObject czy : rows("CZY")) {
                if (belongs(czy.getString("SCM_BM01"), dept)) {
                    operators.add(czy.getString("CZY02"));
                }
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject row : rows(table)) {
            boolean match = operators != null ? operators.contains(row.getString(column.substring(1)))
                    : belongs(row.getString(column), dept);
            if (match) {
                JSONObject out = new JSONObject(new LinkedHashMap<>());
                for (String c : columns) {
                    out.put(c, row.get(c));
                }
                out.putAll(row);
                result.add(out);
            }
        }
        return result;
    }

    private static boolean belongs(String owner, String dept) {
        return owner == null || owner.isEmpty() || dept.startsWith(owner);
    }

    private List<JSONObject> rows(String table) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ja = data.getJSONArray(table);
        if (ja != null) {
            for (int i = 0; i < ja.size(); i++) {
                list.add(ja.getJSONObject(i));
            }
        }
        return list;
    }

    /** Parameters: the rows of the company with that parameter number. */
    private Object jlconf(JSONObject req) {
        String gsxx01 = req.getString("GSXX01");
        String jlco01 = req.getString("JLCO01");
        if (gsxx01 == null || jlco01 == null) {
            return error("缺少参数 GSXX01/JLCO01");
        }
        JSONArray result = new JSONArray();
        for (JSONObject row : rows("JLCONF")) {
            if (gsxx01.equals(row.getString("GSXX01")) && jlco01.equals(row.getString("JLCO01"))) {
                JSONObject out = new JSONObject(new LinkedHashMap<>());
                out.put("GSXX01", row.get("GSXX01"));
                out.put("JLCO01", row.get("JLCO01"));
                out.put("JLCO04", row.get("JLCO04"));
                result.add(out);
            }
        }
        return result;
    }

    /** Price and stock of an article in the department. */
    private Object cxtj(JSONObject req) {
        String spbm01 = req.getString("SPBM01");
        String dept = req.getString("BM01");
        if (spbm01 == null || dept == null) {
            return error("缺少参数 SPBM01/BM01");
        }
        JSONArray result = new JSONArray();
        for (JSONObject sp : rows("SPJG")) {
            if (spbm01.equals(sp.getString("SPBM01")) && belongs(sp.getString("XS_BM01"), dept)) {
                JSONObject out = new JSONObject(new LinkedHashMap<>());
                for (String c : new String[] {"SPBM01", "SPXX01", "SPXX02", "SPXX04", "LSDJ", "VIPJG"}) {
                    out.put(c, sp.get(c));
                }
                out.put("KCSL", 0);
                out.put("KCJE", 0);
                for (JSONObject kc : rows("KC")) {
                    if (dept.equals(kc.getString("BM01")) && String.valueOf(sp.get("SPXX01")).equals(kc.getString("SPXX01"))) {
                        out.put("KCSL", kc.get("KCSL"));
                        out.put("KCJE", kc.get("KCJE"));
                    }
                }
                result.add(out);
            }
        }
        return result;
    }

    /**
     * The active cards (KZT 1) of that number held for the department, each with its member (HYXX)
     * and card type (HYKZL: JFL as HYJFL, SRJFBS, QYHYJG); the till itself refuses an expired card.
     */
    private Object vip(JSONObject req) {
        String hyk01 = req.getString("HYK01");
        String dept = req.containsKey("BM01") ? req.getString("BM01") : req.getString("XSBM01");
        if (hyk01 == null || dept == null) {
            return error("缺少参数 HYK01/BM01");
        }
        JSONArray result = new JSONArray();
        for (JSONObject card : rows("HYK")) {
            if (hyk01.equals(card.getString("HYK01")) && belongs(card.getString("BM01"), dept)
                    && "1".equals(card.getString("KZT"))) {
                JSONObject out = new JSONObject(new LinkedHashMap<>());
                out.putAll(card);
                out.remove("SFHYCZ"); // the transferable balance comes from njlh.bainian.get.hyxx
                for (JSONObject hyxx : rows("HYXX")) {
                    if (hyxx.getString("HYXX01").equals(card.getString("HYXX01"))) {
                        out.putAll(hyxx);
                    }
                }
                for (JSONObject kind : rows("HYKZL")) {
                    if (kind.getString("HYKZL01").equals(card.getString("HYKZL01")) && belongs(kind.getString("GSXX01"), dept)) {
                        out.put("ZLMC", kind.get("ZLMC"));
                        out.put("HYJFL", kind.get("JFL"));
                        out.put("SRJFBS", kind.get("SRJFBS"));
                        out.put("QYHYJG", kind.get("QYHYJG"));
                    }
                }
                result.add(out);
            }
        }
        return result;
    }

    /** Keeps a slip; a slip number already held is refused as the database would. */
    private Object uploadSlip(JSONObject req) {
        String lsdh = req.getString("LSDH");
        if (lsdh == null || lsdh.isEmpty()) {
            return error("缺少参数 LSDH");
        }
        String key = req.getString("GSXX01") + "/" + lsdh;
        if (slips.containsKey(key)) {
            return error(String.format(DUPLICATE, "PK_RMS_LSD " + lsdh));
        }
        String refused = spend(req.getJSONArray("LSDSKJEMX"), false);
        if (refused != null) {
            return error(refused);
        }
        spend(req.getJSONArray("LSDSKJEMX"), true);
        slips.put(key, req);
        return ok();
    }

    /**
     * The coupons (KLX 1, used once) and member points (KLX 2, KMZ points) a slip pays with: checks
     * them all (the refusal, or null), or spends them.
     */
    private String spend(JSONArray details, boolean apply) {
        for (int i = 0; details != null && i < details.size(); i++) {
            JSONObject d = details.getJSONObject(i);
            String kh = d.getString("KH");
            if ("1".equals(d.getString("KLX"))) {
                JSONObject coupon = find("QZBHJL", "QBH", kh);
                if (coupon == null || coupon.getIntValue("QZT") != 2) {
                    return "券不存在或已使用 " + kh;
                }
                if (apply) {
                    coupon.put("QZT", 3);
                    coupon.put("YYJE", d.get("SKJE"));
                }
            } else if ("2".equals(d.getString("KLX"))) {
                JSONObject hyk = find("HYK", "HYK01", kh);
                if (hyk == null || hyk.getDoubleValue("HYJF") < d.getDoubleValue("KMZ")) {
                    return "会员积分不足 " + kh;
                }
                if (apply) {
                    hyk.put("HYJF", round(hyk.getDoubleValue("HYJF") - d.getDoubleValue("KMZ")));
                }
            }
        }
        return null;
    }

    /** Stored value of a member card for a slip: STATUS 1 once charged; pay charges it once. */
    private Object storedValue(JSONObject req, boolean pay) {
        JSONObject hyk = find("HYK", "HYK01", req.getString("HYK01"));
        if (hyk == null) {
            return error("会员卡不存在 " + req.getString("HYK01"));
        }
        String key = hyk.getString("HYK01") + "/" + req.getString("JLWBDH");
        if (pay && !charges.containsKey(key)) {
            double skje = req.getDoubleValue("SKJE");
            if (skje <= 0 || skje > hyk.getDoubleValue("HYCZ")) {
                return error("储值余额不足，余额 " + hyk.get("HYCZ"));
            }
            hyk.put("HYCZ", round(hyk.getDoubleValue("HYCZ") - skje));
            charges.put(key, skje);
        }
        JSONObject jo = ok();
        jo.put("STATUS", charges.containsKey(key) ? 1 : 0);
        return jo;
    }

    /** Bainian card query: the transferable balance (SFHYCZ) of a card that has one, returnCode 00. */
    private Object transferable(JSONObject req) {
        JSONObject hyk = find("HYK", "HYK01", req.getString("HYK01"));
        JSONObject jo = new JSONObject(new LinkedHashMap<>());
        if (hyk == null || !hyk.containsKey("SFHYCZ")) {
            jo.put("returnCode", "01");
            jo.put("returnMsg", "卡不存在 " + req.getString("HYK01"));
            return jo;
        }
        JSONObject info = new JSONObject(new LinkedHashMap<>());
        info.put("cBalance", hyk.get("SFHYCZ"));
        jo.put("returnCode", "00");
        jo.put("cardInfos", new JSONArray(java.util.Collections.singletonList(info)));
        return jo;
    }

    /** Bainian transfer: moves XSJE of the member's transferable balance (SFHYCZ) to HYCZ. */
    private Object transfer(JSONObject req) {
        JSONObject hyk = find("HYK", "HYK01", req.getString("HYK01"));
        double xsje = req.getDoubleValue("XSJE");
        if (hyk == null) {
            return error("会员卡不存在 " + req.getString("HYK01"));
        }
        if (xsje <= 0 || xsje > hyk.getDoubleValue("SFHYCZ")) {
            return error("可转入余额不足，余额 " + hyk.get("SFHYCZ"));
        }
        hyk.put("SFHYCZ", round(hyk.getDoubleValue("SFHYCZ") - xsje));
        hyk.put("HYCZ", round(hyk.getDoubleValue("HYCZ") + xsje));
        return ok();
    }

    /** The department's id at the third-party payment platform. */
    private Object sfzfcode(JSONObject req) {
        JSONObject row = find("SFZF", "BM01", req.getString("BM01"));
        if (row == null) {
            return error("未设置三方支付ID " + req.getString("BM01"));
        }
        JSONObject jo = ok();
        jo.put("SFZFCODE", row.get("SFZFCODE"));
        return jo;
    }

    /** A scanned payment code for an order: the payer has not confirmed it yet (10003). */
    private Object scanPay(String id, JSONObject req) {
        String jlwbdh = req.getString("JLWBDH");
        JSONObject jo = new JSONObject(new LinkedHashMap<>());
        if (jlwbdh == null || req.getString("authCode") == null || find("SFZF", "SFZFCODE", req.getString("SFZFCODE")) == null) {
            return state(jo, "40004", "参数错误");
        }
        JSONObject order = orders.computeIfAbsent(jlwbdh, k -> new JSONObject(new LinkedHashMap<>()));
        if (order.getBooleanValue("PAID")) {
            jo.put("flag", "1");
            return state(jo, "10000", "支付成功");
        }
        order.put("CHANNEL", id);
        order.put("authCode", req.getString("authCode"));
        order.put("AMOUNT", req.containsKey("XSJE") ? req.getDoubleValue("XSJE") : req.getDoubleValue("totalFee") / 100);
        order.put("PAID", false);
        return state(jo, "10003", "等待用户输入支付密码");
    }

    /** The state of a WeChat/Alipay order: 10000 paid, 10003 waiting, 40004 unknown. */
    private Object scanQuery(JSONObject req) {
        JSONObject order = orders.get(req.getString("JLWBDH"));
        JSONObject jo = new JSONObject(new LinkedHashMap<>());
        if (order == null) {
            return state(jo, "40004", "订单不存在");
        }
        return order.getBooleanValue("PAID") ? state(jo, "10000", "支付成功") : state(jo, "10003", "等待用户付款");
    }

    private static JSONObject state(JSONObject jo, String state, String message) {
        jo.put("JL_State", state);
        jo.put("JL_ERR", message);
        jo.put("return_msg", message);
        return jo;
    }

    /** The V7 card system: holder and balance, whether an order was paid, and a charge (XFJE < 0). */
    private Object v7(String id, JSONObject req) {
        String vip02 = req.getString("VIP02");
        JSONObject card = find("V7", "VIP02", vip02);
        card = card != null ? card : find("V7", "HYK", vip02);
        JSONObject jo = ok();
        jo.put("STATUS", 0);
        if (card == null) {
            jo.put("ERR", "V7会员卡不存在 " + vip02);
            return jo;
        }
        String key = "V7:" + card.getString("HYK") + "/" + req.getString("JLWBDH");
        if (id.endsWith("Query_VIPXX")) {
            jo.put("STATUS", 1);
            jo.put("NAME", card.get("NAME"));
            jo.put("CZYE", card.get("CZYE"));
            jo.put("HYK", card.get("HYK"));
        } else if (id.endsWith("Check_ZFZT")) {
            jo.put("STATUS", charges.containsKey(key) ? 1 : 0);
        } else if (charges.containsKey(key)) {
            jo.put("STATUS", 1);
        } else {
            double xfje = -req.getDoubleValue("XFJE");
            if (xfje <= 0 || xfje > card.getDoubleValue("CZYE")) {
                jo.put("ERR", "V7储值余额不足，余额 " + card.get("CZYE"));
                return jo;
            }
            card.put("CZYE", round(card.getDoubleValue("CZYE") - xfje));
            charges.put(key, xfje);
            jo.put("STATUS", 1);
        }
        return jo;
    }

    /** The row of the table whose column has that value, or null. */
    private JSONObject find(String table, String column, String value) {
        for (JSONObject row : rows(table)) {
            if (value != null && value.equals(row.getString(column))) {
                return row;
            }
        }
        return null;
    }

    private static double round(double amount) {
        return java.math.BigDecimal.valueOf(amount).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** Keeps the production-item records: each LSD row with its LSDMX lines, all or none. */
    private Object uploadRecords(JSONObject req) {
        JSONArray lsd = req.getJSONArray("LSD");
        JSONArray lsdmx = req.getJSONArray("LSDMX");
        if (lsd == null || lsd.isEmpty()) {
            return error("缺少参数 LSD");
        }
        Map<String, JSONObject> received = new LinkedHashMap<>();
        for (int i = 0; i < lsd.size(); i++) {
            JSONObject row = lsd.getJSONObject(i);
            String lsdh = row.getString("LSDH");
            String key = row.getString("GSXX01") + "/" + lsdh;
            if (lsdh == null || records.containsKey(key) || received.containsKey(key)) {
                return error(String.format(DUPLICATE, "PK_RMS_LSD_WGCZJL " + lsdh));
            }
            JSONArray lines = new JSONArray();
            for (int j = 0; lsdmx != null && j < lsdmx.size(); j++) {
                if (lsdh.equals(lsdmx.getJSONObject(j).getString("LSDH"))) {
                    lines.add(lsdmx.get(j));
                }
            }
            JSONObject record = new JSONObject(new LinkedHashMap<>());
            record.putAll(row);
            record.put("LSDMX", lines);
            received.put(key, record);
        }
        records.putAll(received);
        return ok();
    }

    /** Records a stocktake of the department: the stock it holds at this moment. */
    private Object stocktake(JSONObject req) {
        String dept = req.getString("XSBM01");
        boolean known = false;
        for (JSONObject bm : rows("BM")) {
            known |= bm.getString("BM01").equals(dept);
        }
        if (!known) {
            return error("部门不存在 " + dept);
        }
        JSONArray lines = new JSONArray();
        for (JSONObject kc : rows("KC")) {
            if (dept.equals(kc.getString("BM01"))) {
                lines.add(kc.clone());
            }
        }
        JSONObject take = new JSONObject(new LinkedHashMap<>());
        take.put("XSBM01", dept);
        take.put("PDSJ", now("yyyy-MM-dd HH:mm:ss"));
        take.put("KC", lines);
        stocktakes.add(take);
        return ok();
    }

    /**
     * Issues ROWNUM coupons of the face-value group QMZ01 (a promotion rule's QMZBH) among those
     * still to be issued (QZT 1, as FFYHQDialog looks them up); each becomes usable (QZT 2, as
     * CouponDialog looks them up). None left: an array holding the error, as the callers read it.
     */
    private Object issueCoupons(JSONObject req) {
        String group = req.getString("QMZ01");
        int count = (int) req.getDoubleValue("ROWNUM");
        JSONArray result = new JSONArray();
        for (JSONObject row : rows("QZBHJL")) {
            if (result.size() < count && row.getString("QMZBH").equals(group) && row.getIntValue("QZT") == 1) {
                row.put("QZT", 2);
                result.add(row.clone());
            }
        }
        if (result.isEmpty()) {
            result.add(error("没有可发放的券 " + group));
        }
        return result;
    }

    private static JSONObject ok() {
        JSONObject jo = new JSONObject(new LinkedHashMap<>());
        jo.put("MSGID", "S");
        return jo;
    }

    private static JSONObject error(String message) {
        JSONObject jo = new JSONObject(new LinkedHashMap<>());
        jo.put("MSGID", "E");
        jo.put("MESSAGE", message);
        return jo;
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    private static void decodeForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            form.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Writes the reply; when the till asked for response_compression=gzip, as Base64 of gzip. */
    private static void reply(HttpExchange ex, int status, String body, boolean gzip) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(bytes);
            }
            bytes = Base64.getEncoder().encode(bos.toByteArray());
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** {@code BackOffice [port] [data file]}: listens on 127.0.0.1 until stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path file = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        BackOffice bo = start(port, file);
        bo.verbose = true;
        System.out.println("back office on http://127.0.0.1:" + bo.port() + " with " + file.toAbsolutePath());
    }
}
