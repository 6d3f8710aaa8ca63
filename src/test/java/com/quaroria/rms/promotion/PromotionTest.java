/*
 * Checks how the back office's promotion rules behave once downloaded at start and built into the
 * knowledge base. One test reads the stored rules and built packages; the others scan articles or
 * press F1 and read the sale's lines and header. After each test the shared desk and sale state
 * are emptied on the event thread. Tests that need extra rules add rows with activity "T" through
 * download, and always call download() with no rows in finally, which drops those rows and removes
 * package "T".
 */
package com.quaroria.rms.promotion;

import static com.quaroria.rms.TestTill.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.dao.api.Downloader;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.promotion.util.DroolsUtil;
import com.quaroria.rms.utils.Json;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The back office's promotion rules, downloaded at start, as the sale runs them. */
class PromotionTest {

    static CashDesk desk;

    @BeforeAll
    static void loggedIn() throws Exception {
        TestTill.login();
        desk = TestTill.waitFor(w -> w instanceof CashDesk, 5);
    }

    /**
     * Clears the table, goods, slip header, member and coupons on the event thread, so each test
     * starts from an empty sale whatever the one before left.
     */
    @AfterEach
    void emptySale() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            desk.clearCenterPanelRowData();
            PosDM.cleanGoods();
            PosDM.setLSD(Json.JO());
            PosDM.joHYK = Json.JO();
            PosDM.jaYHQ = Json.JA();
            desk.setHeaderPanelZJELabel();
        });
    }

    @Test
    void theRulesDownloadedAtStartAreBuiltBeforeTheLogin() throws Exception {
        List<Map<String, Object>> rows = new RmsHandler().queryForList("select rule_id, topic from RMS_rg_rule order by rule_id");
        assertEquals("[{rule_id=R003001, topic=Z003}, {rule_id=R004001, topic=Z004}, {rule_id=R008001, topic=Z008}, {rule_id=R009001, topic=Z009}]", rows.toString());
        // Only packages named com.promotion are compared, sorted, so other packages and the build
        // order don't matter.
        assertEquals("[com.promotion.atv_A003, com.promotion.atv_A004, com.promotion.atv_A008, com.promotion.atv_A009]",
                DroolsUtil.getKnowledgeBase().getKnowledgePackages().stream().map(p -> p.getName()).filter(n -> n.startsWith("com.promotion")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void aScannedPromotedArticleGetsItsPromotionPriceAndCode() throws Exception {
        scan("6901234567946");
        JSONObject line = PosDM.getSPMX().getJSONObject(0);
        // One joined string shows unit price, amount, discount, promotion code and marker in a
        // single failure message.
        assertEquals("1.5 1.5 0.5 CX003001 [D]纯净水 1.5L", line.getString("LSDJ") + " " + line.getString("XSJE") + " "
                + line.getString("ZKJE") + " " + line.getString("DPCXDH") + " " + line.getString("SPYHBJ"));
        assertEquals("1.5", String.valueOf(TestTill.find(desk, JTable.class).getValueAt(0, 6)));
    }

    @Test
    void anOrderAboveFiftyGetsFiveOffAtF1() throws Exception {
        scan("6901234567946");
        // ".40" sets the quantity to 40 at 1.5 each, or 60. F1 then takes 5 off, giving 55, and
        // the header discount is 40 × 0.5 + 5 = 25.
        scan(".40");
        pressF1();
        assertEquals(55.0, PosDM.getLSD().getDouble("XSJE"));
        assertEquals("CX004001 [D][M]纯净水 1.5L 25.0", PosDM.getSPMX().getJSONObject(0).getString("ZDCXDH") + " "
                + PosDM.getSPMX().getJSONObject(0).getString("SPYHBJ") + " " + PosDM.getLSD().getDouble("ZKJE"));
    }

    @Test
    void anOrderBelowFiftyGetsNoOrderDiscount() throws Exception {
        scan("6901234567946");
        // 33 × 1.5 = 49.5 stays under 50, so no order promotion code is set.
        scan(".33");
        pressF1();
        assertEquals(49.5, PosDM.getLSD().getDouble("XSJE"));
        assertEquals("", PosDM.getSPMX().getJSONObject(0).getString("ZDCXDH"));
    }

    @Test
    void aGoldCardMemberEarnsThePointsRateOfTheRule() throws Exception {
        TestTill.member("6600000002"); // 金卡 (02): its own rate 2, rule Z009's 3
        assertEquals(3.0, PosDM.joHYK.getDouble("HYJFL"));
        TestTill.member("6600000001"); // 普通卡 (01): no rule, its own rate 1
        assertEquals(1.0, PosDM.joHYK.getDouble("HYJFL"));
        TestTill.member(null);
    }

    @Test
    void aRuleOutsideItsDatesGivesNoPromotion() throws Exception {
        // Copies rule 0 and moves it from the promoted barcode to 6901234567908.
        String z003 = TestTill.backOffice.data().getJSONArray("RULE").getJSONObject(0).getString("CONTENT").replace("6901234567946", "6901234567908");
        try {
            // One copy's period has already ended and the other starts far ahead with no end, so
            // neither is in force now.
            download(row("T1", "Z003", "2024-01-01 00:00:00", "2024-12-31 23:59:59", z003.replace("R003001", "T1")),
                    row("T2", "Z003", "2099-01-01 00:00:00", null, z003.replace("R003001", "T2").replace("2024-01-01", "2099-01-01")));
            scan("6901234567908");
            // The unit price 3.9 and an empty promotion code show that neither copy applied.
            assertEquals("3.9 ", PosDM.getSPMX().getJSONObject(0).getString("LSDJ") + " " + PosDM.getSPMX().getJSONObject(0).getString("DPCXDH"));
        } finally {
            download();
        }
    }

    @Test
    void anOrderACouponRuleCoversGetsCouponsIssuedByTheBackOfficeAtF1() throws Exception {
        // Builds a Z006 rule from rule 1's order rule, with new ids, calc 1 instead of 5, and
        // QMZBH "Z10".
        String z006 = TestTill.backOffice.data().getJSONArray("RULE").getJSONObject(1).getString("CONTENT").replace("Z004", "Z006")
                .replace("004001", "006").replace("r.put(\"calc\", 5);", "r.put(\"calc\", 1); r.put(\"QMZBH\", \"Z10\");");
        // The test reads this coupon record's QZT after F1 and expects 2.
        JSONObject coupon = TestTill.backOffice.data().getJSONArray("QZBHJL").getJSONObject(4);
        try {
            download(row("T6", "Z006", "2024-01-01 00:00:00", null, z006));
            scan("6901234567946");
            scan(".40");
            pressF1();
            assertEquals("8800000005 ZDFQ CX006 2", PosDM.jaYHQ.getJSONObject(0).getString("QBH") + " " + PosDM.jaYHQ.getJSONObject(0).getString("BJ")
                    + " " + PosDM.getSPMX().getJSONObject(0).getString("ZDFQCXDH") + " " + coupon.getString("QZT"));
        } finally {
            // QZT goes back to 1 so the same coupon can be issued again by later runs.
            coupon.put("QZT", 1);
            download();
        }
    }

    @Test
    void aWinningSptmRuleKeepsItsOwnRuleIdAndPointsFlag() throws Exception {
        // Retargets rule 0 to 6901234567892 and adds salience 1 after its auto-focus line.
        String z003 = TestTill.backOffice.data().getJSONArray("RULE").getJSONObject(0).getString("CONTENT")
                .replace("6901234567946", "6901234567892").replace("auto-focus true", "auto-focus true\n    salience 1");
        try {
            // the SPTM rule fires first, then a larger plain one
            download(row("T1", "Z003", "2024-01-01 00:00:00", null, z003.replace("R003001", "T1").replace("CX003001", "CX-SPTM")
                            .replace("0.50);", "0.30); r.put(\"SPTM\", 1); r.put(\"SFJF\", 0);")),
                    row("T2", "Z003", "2024-01-01 00:00:00", null, z003.replace("R003001", "T2").replace("CX003001", "CX-PLAIN")
                            .replace("salience 1", "salience 0").replace("0.50);", "0.60);")));
            scan("6901234567892");
            JSONObject line = PosDM.getSPMX().getJSONObject(0);
            // 1.7 is 2.0 less T1's 0.30, so the rule that fired first keeps its code and SFJF 0
            // despite T2's larger cut.
            assertEquals("1.7 CX-SPTM 0", line.getString("LSDJ") + " " + line.getString("DPCXDH") + " " + line.getString("SFJF"));
        } finally {
            download();
        }
    }

    @Test
    void aWeighedGroupAfterOneWithoutPromotionStillGetsItsOwnAtF1() throws Exception {
        // The condition now matches the barcode group SPXX18 "2101" instead of one barcode.
        String z003 = TestTill.backOffice.data().getJSONArray("RULE").getJSONObject(0).getString("CONTENT")
                .replace("this[\"SPBM01\"] == \"6901234567946\"", "this[\"SPXX18\"] == \"2101\"");
        // a second weighed article, 2100008, grouped by its barcode head 2101
        TestTill.update("rms.db", "insert into RMS_SPJG select * from RMS_SPJG where SPBM01 = '2100005'");
        // max(rowid) picks the copy just inserted, so only it is renamed and regrouped.
        TestTill.update("rms.db", "update RMS_SPJG set SPBM01 = '2100008', SPXX18 = '2101' where rowid = (select max(rowid) from RMS_SPJG)");
        try {
            download(row("T1", "Z003", "2024-01-01 00:00:00", null, z003.replace("R003001", "T1").replace("CX003001", "CX-2101")));
            scan("2100005006000"); // group 2100: no promotion
            scan("2100008006000"); // group 2101: 0.50 off per kg, 0.5 kg
            pressF1();
            // Index 1 is the second scan, the weighed 2101 article, checked after the 2100 line
            // without a promotion.
            JSONObject line = PosDM.getSPMX().getJSONObject(1);
            assertEquals("5.75 CX-2101", line.getString("XSJE") + " " + line.getString("DPCXDH"));
        } finally {
            // Removing the copied price row in finally keeps other tests' article data as it was.
            TestTill.update("rms.db", "delete from RMS_SPJG where SPBM01 = '2100008'");
            download();
        }
    }

    /** The stand-in's rules with these test rules (activity T), downloaded and built as at start. */
    static void download(JSONObject... test) throws Exception {
        JSONArray rules = TestTill.backOffice.data().getJSONArray("RULE");
        // Earlier test rows are dropped first, so repeated calls never pile up rules.
        rules.removeIf(r -> "T".equals(((JSONObject) r).getString("ACTIVITY_ID")));
        rules.addAll(Arrays.asList(test));
        new Downloader().getRule();
        // With no rows, package "T" is removed from the built knowledge; otherwise every package
        // is added again.
        if (test.length == 0) {
            PosDM.knowledge.removePackage("T");
        } else {
            PosDM.knowledge.addAllPackage();
        }
    }

    /**
     * RULE_ID and EXT_RULE_ID share the id, and ACTIVITY_ID "T" marks the row for removal by
     * download. Several tests pass null as the end date.
     */
    static JSONObject row(String id, String topic, String from, String to, String content) {
        JSONObject row = new JSONObject();
        row.put("RULE_ID", id);
        row.put("EXT_RULE_ID", id);
        row.put("ACTIVITY_ID", "T");
        row.put("DATE_EFFECTIVE", from);
        row.put("DATE_EXPIRES", to);
        row.put("TOPIC", topic);
        row.put("CONTENT", content);
        return row;
    }

    /** F1 on the cash desk; the payment dialog it opens is closed again. */
    static void pressF1() throws Exception {
        // The payment dialog opened by F1 is disposed on the event thread, leaving only the F1
        // effects on the sale to check.
        SwingUtilities.invokeAndWait(TestTill.payment(KeyEvent.VK_F1)::dispose);
    }
}
