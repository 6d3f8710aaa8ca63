package com.quaroria.rms.promotion.api;

import com.alibaba.fastjson.JSONArray;
import com.quaroria.rms.utils.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Output {

    /**
     * Created lazily on first use, so callers never see null.
     */
    private List<Map<String, Map>> rules = null;

    /**
     * 获取规则
     * 返回的是List<Map>引用,在drools规则内可以对返回的对象进行编辑
     * e.g.
     * output.getRules().add(Map);
     * @return List<Map>
     */
    public  List<Map<String, Map>> getRules() {
        if (rules == null) {
            rules = new ArrayList<>();
        }

        return rules;
    }

    public void addRules(List<Map<String, Map>> rules) {
        getRules().addAll(rules);
    }

    /**
     * 获取一条规则
     * 新建一条并加入到规则集合当中
     * @return Map
     */
    public Map<String, Object> getRule() {
        // The new map is already in the list, so filling it afterwards is enough.
        Map m = new HashMap<String, Object>();
        getRules().add(m);

        return m;
    }

    /**
     * 添加规则
     * 加入到规则集合当中
     * @param rule
     */
    public void addRule(Map rule) {
        getRules().add(rule);
    }

    /**
     * 转换成Json数据
     * @return Json data.
     */
    public String toJson() {
        JSONArray ja = Json.toJA(getRules());
        return ja.toString();
    }

    /**
     * 取小值
     * @param values
     * @return min value.
     */
    public double min(Double...values) {
        // Throws if no value is given; a null element also fails when compared.
        return Collections.min(Arrays.asList(values));
    }

    /**
     * 取最大值
     * @param values
     * @return max value.
     */
    public double max(Double... values) {
        return Collections.max(Arrays.asList(values));
    }
}
