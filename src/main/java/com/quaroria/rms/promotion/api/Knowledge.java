/*
 * Loads promotion rules per activity from RuleStore into Drools as generated rule packages, and
 * runs them against request data. execute reads the topic and a facts list from the request,
 * copies each fact into a HashMap and adds an Output collector. It then fires only the rules in
 * the agenda group named by the topic and returns the collector as JSON. When aggregateRule is
 * "1", a second pass runs the group "<topic>-Excessive-01", merges its hits by ruleId and reruns
 * the base topic once per merged rule. Packages must be added before execute can match any rule.
 */
package com.quaroria.rms.promotion.api;

import com.quaroria.rms.promotion.filter.AgendaGroupFilter;
import com.quaroria.rms.promotion.filter.ChainFilter;
import com.quaroria.rms.promotion.store.RuleStore;
import com.quaroria.rms.promotion.util.DroolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Knowledge {

    /**
     * getPackageName appends the activity id with dashes turned into underscores, e.g. "A-1" gives
     * "com.promotion.atv_A_1".
     */
    private final String CONST_PACKAGE_NAME_PREFIX = "com.promotion.atv_";
    private static Logger LOG = LoggerFactory.getLogger(Knowledge.class);


    /**
     * 执行规则,返回规则执行结果
     * @param data
     * @return String
     * @throws Exception
     */
    public String execute(Map data) throws Exception {
        // Only the string "1" turns aggregation on; a missing key or the number 1 takes the plain
        // path.
        boolean isAggregateRule = "1".equals(data.get("aggregateRule"));
        Output output;

        if (isAggregateRule) {
            output = new Output();
            // The regular pass's rules come first in the output, followed by the aggregate pass's
            // rules.
            Output aggregated = execRule(data.get("topic").toString(), getFacts(data));
            output.addRules(aggregated.getRules());

            aggregated = execAggregateRule(data);
            output.addRules(aggregated.getRules());

        } else {
            output = execRule(data.get("topic").toString(), getFacts(data));
        }

        return output.toJson();
    }

    /**
     * 获取执行规则需要的数据
     * @param data
     * @return List<Object>
     */
    private List<Object> getFacts(Map data) {
        List<Object> facts = new ArrayList<>();
        // The request must hold a "facts" list of maps. Each map is shallow-copied, so rules that
        // add or replace keys leave the caller's maps unchanged.
        for (Map fact : (List<Map>)data.get("facts")) {
            facts.add(new HashMap(fact));
        }

        return facts;
    }

    /**
     * 执行指定的规则
     * @param topic
     * @param facts
     * @return Output
     * @throws Exception
     */
    private Output execRule(String topic, List<Object> facts) throws Exception {
        Output output = new Output();
        // Output is inserted as one more fact so that rules can record results by calling getRules
        // or getRule on it.
        facts.add(output);

        execute(topic, facts.toArray(new Object[facts.size()]));

        return output;
    }

    /**
     * 执行累加的规则
     * @param data
     * @return Output
     * @throws Exception
     */
    private Output execAggregateRule(Map data) throws Exception {
        // For example, topic "P01" runs the group "P01-Excessive-01".
        String topic = String.format("%s-%s-%s", data.get("topic").toString(), "Excessive", "01");

        Output output = execRule(topic, getFacts(data));

        // If the excess pass matched nothing, an empty Output is returned, so execute appends no
        // rules.
        if (output.getRules().isEmpty()) {
            return output;
        }

        topic = data.get("topic").toString();

        Output result = new Output();
        List<Map> rules = mergeRules(output.getRules());

        for (Map rule : rules) {
            // getFacts here reads the "facts" list that mergeRules built, so each rerun sees a
            // single fact carrying the summed amount and random.
            output = execRule(topic, getFacts(rule));

            if (output.getRules().isEmpty()) {
                continue;
            }

            // 初始化规则提交条件,后续比较是否为比较提交规则
            for (Map row : output.getRules()) {
                // Each produced row gets the merged conditions and is copied into a new map in
                // result, so result does not share maps with the rerun's Output.
                row.put("conditions", rule.get("conditions"));

                Map m = result.getRule();
                m.putAll(row);
            }
        }

        return result;
    }

    /**
     * 按ruleId合并规则
     * @param rules
     * @return List<Map>
     */
    private List<Map> mergeRules(List<Map<String,Map>> rules) {
        // One entry per ruleId. Each hit must carry ruleId, conditions, and a result list whose
        // first map holds calc and random.
        Map<String, Map> rows = new HashMap();

        for (Map rule : rules) {
            String ruleId = rule.get("ruleId").toString();

            // For a repeated ruleId, the conditions are appended to the list stored from the first
            // hit and the amounts are summed. For example, calc 10 and then 15 give 25.0. random
            // is kept from the first hit only.
            if (rows.containsKey(ruleId)) {
                Map m = rows.get(ruleId);
                ((List)m.get("conditions")).addAll((List) rule.get("conditions"));
                m.put("amount", ((Number)m.get("amount")).doubleValue() + ((Number)((Map)((List) rule.get("result")).get(0)).get("calc")).doubleValue());

            } else {
                Map m = new HashMap();
                m.put("conditions", rule.get("conditions"));
                m.put("amount", ((Map)((List)rule.get("result")).get(0)).get("calc"));
                m.put("random", ((Map)((List)rule.get("result")).get(0)).get("random"));

                rows.put(ruleId, m);
            }
        }

        List<Map> result = new ArrayList<>();

        // The order of the returned rules follows HashMap iteration, not the order of the hits.
        for (String key : rows.keySet()) {
            Map row = rows.get(key);
            row.put("ruleId", key);

            List<Object> facts = new ArrayList<>();
            Map fact = new HashMap();
            fact.put("amount", row.get("amount"));
            fact.put("random", row.get("random"));
            facts.add(fact);


            // amount is removed after being moved into the single fact, leaving ruleId,
            // conditions, random and facts.
            row.put("facts", facts);
            row.remove("amount");
            result.add(row);
        }

        return result;
    }

    /**
     * 调用规则引擎执行指定规则
     * @param topic
     * @param fact
     * @throws Exception
     */
    private void execute(String topic, Object[] fact) throws Exception{
        // Only activations whose agenda group name equals the topic, ignoring case, are allowed to
        // fire.
        ChainFilter filter = new AgendaGroupFilter(topic);

        DroolsUtil.statefulKnowledgeSessionFireAll(filter, fact);
    }

    /**
     * 规则装包
     * @return this
     * @throws Exception
     */
    public Knowledge addAllPackage() throws Exception {
        // Each activity row must contain activity_id.
        List<Map<String, Object>> activities = getStore().getActivities();

        for (Map<String, Object> act : activities) {
            this.addPackage(act.get("activity_id").toString());
        }

        return this;
    }

    /**
     * 规则装包
     * @return this
     * @throws Exception
     */
    public Knowledge addPackage(String actId) throws  Exception {
        List<byte[]> rules = getStore().getRuleByAct(actId);

        // An activity with no stored rules loads nothing rather than an empty package.
        if (rules.isEmpty()) {
            return this;
        }

        StringBuffer sb = new StringBuffer();
        // The header declares the per-activity package and imports Output, so rule text can refer
        // to it by its simple name.
        sb.append(String.format("package %s;", getPackageName(actId))).append("\n\n");
        sb.append("import java.util.Map;").append("\n");
        sb.append("import java.util.HashMap;").append("\n");
        sb.append("import java.util.List;").append("\n");
        sb.append("import java.util.ArrayList;").append("\n");
        sb.append("import com.quaroria.rms.promotion.api.Output;").append("\n");

        for (byte[] rule : rules) {
            // The header makes the buffer non-empty, so every fragment is preceded by a newline.
            if (sb.length() > 0) {
                sb.append("\n");
            }

            // Each stored fragment is decoded with the platform default charset.
            sb.append(new String(rule));
        }

        DroolsUtil.addStringPackageRules(sb.toString(), true);

        return this;
    }

    /**
     * 撤包
     * @return this
     * @throws Exception
     */
    public Knowledge removeAllPackage() throws Exception {
        DroolsUtil.removeAllPackage();
        return this;
    }

    /**
     * 撤包
     * @param actId
     * @return this
     * @throws Exception
     */
    public Knowledge removePackage(String actId) throws  Exception {
        DroolsUtil.removePackage(getPackageName(actId));
        return this;
    }

    /**
     * 移除规则
     * @param actId
     * @param ruleId
     * @return this
     * @throws Exception
     */
    public Knowledge removeRule(String actId, String ruleId) throws Exception {
        DroolsUtil.removeRule(getPackageName(actId), ruleId);
        return this;
    }

    /**
     * 移除无效活动包
     * @throws Exception
     * @return this
     */
    public Knowledge removeInvalidRule() throws Exception {
        getStore().removeInvalidRule();
        return this;
    }

    /**
     * 获取存储仓库
     * @throws Exception
     * @return store
     */
    private RuleStore getStore() throws Exception {
        // A new RuleStore is created on every call; nothing is cached here.
        return new RuleStore();
    }

    /**
     * 获取规则包名
     * @param actId
     * @return String
     */
    private String getPackageName(String actId) {
        return String.format("%s%s", this.CONST_PACKAGE_NAME_PREFIX, actId.replace("-", "_"));
    }
}
