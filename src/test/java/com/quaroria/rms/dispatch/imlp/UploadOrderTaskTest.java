/*
 * Checks that a sale saved locally with SCBJ 0 later reaches the back office and stops being
 * listed as unsent. Each test saves its slip through saveUnsentSlip and then polls with
 * TestTill.waitUntil. sent() counts an empty result from selectLSDOrderByLSDH as uploaded. The
 * second test first sends the same LSDH through HttpApi, so the till's own upload meets a slip the
 * back office already holds.
 */
package com.quaroria.rms.dispatch.imlp;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.forms.cashdesk.CashDeskHeaderPanel;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.HttpApi;

import org.junit.jupiter.api.Test;

class UploadOrderTaskTest {

    @Test
    void anUnsentSlipIsSentAndMarkedSentAndTheHeaderCountFollows() throws Exception {
        TestTill.login();
        // The time down to the second plus a letter gives each test its own LSDH, so a rerun does
        // not meet slips that earlier runs left behind.
        String lsdh = saveUnsentSlip("LS01" + Common.getUserDate("yyMMddHHmmss") + "A");
        // The header count must first rise to 1. It falls back to 0 only after the slip is sent
        // and the back office returns it.
        TestTill.waitUntil(() -> "1".equals(CashDeskHeaderPanel.badOrderNumLabel.getText()), 15);
        TestTill.waitUntil(() -> sent(lsdh) && TestTill.backOffice.slip(lsdh) != null, 15);
        TestTill.waitUntil(() -> "0".equals(CashDeskHeaderPanel.badOrderNumLabel.getText()), 15);
    }

    @Test
    void aSlipTheBackOfficeRefusesAsAlreadyHeldIsStillMarkedSent() throws Exception {
        TestTill.login();
        String lsdh = "LS01" + Common.getUserDate("yyMMddHHmmss") + "B";
        JSONObject earlier = new JSONObject();
        earlier.put("LSDH", lsdh);
        earlier.put("GSXX01", "1001");
        HttpApi.getScmJO("jl.tjgl.rms.lsd.sc", earlier); // an earlier upload got through, its answer was lost
        saveUnsentSlip(lsdh);
        TestTill.waitUntil(() -> sent(lsdh), 25);
        // The earlier upload carried only LSDH and GSXX01, so a held slip without LSDMX is the
        // copy the back office already had.
        assertFalse(TestTill.backOffice.slip(lsdh).containsKey("LSDMX"), "the back office kept the slip it held");
    }

    /** Saves a cash sale of 2.00 as the till does when it cannot send it (SCBJ 0), through RmsLsdHandler. */
    private static String saveUnsentSlip(String lsdh) {
        JSONObject lsd = new JSONObject();
        // These keys are put first with null values so they are present in the object. The puts
        // below then overwrite XSBM01, YYYDM and SKYDM.
        for (String key : "XSBM01,SYJH,YYYDM,YYYMC,SKYDM,SKYMC,ZKJE,HYK01,HYJF,HYMC,LXFS,HYFCZ,HYFCZL,SQRDM,SQZZKJE".split(",")) {
            lsd.put(key, null);
        }
        lsd.put("LSDH", lsdh);
        lsd.put("GSXX01", "1001");
        lsd.put("XSBM01", "10010001");
        lsd.put("YYYDM", "1001");
        lsd.put("SKYDM", "1001");
        lsd.put("XSJE", 2.0);
        lsd.put("SCBJ", 0);
        JSONObject cash = new JSONObject();
        for (String key : "ZLJE,SKFS06,XJQJE,ZKQJE".split(",")) {
            cash.put(key, null);
        }
        cash.put("LSDH", lsdh);
        cash.put("GSXX01", "1001");
        cash.put("SKFS01", "09");
        cash.put("SKFSMC", "现金");
        cash.put("SKJE", 2.0);
        // The till's current sale, lines and payments are kept here so the finally block can put
        // them back. insert() takes no arguments and runs after PosDM is loaded, so the test's
        // slip must not stay in PosDM for the running till.
        JSONObject sale = PosDM.getLSD();
        JSONArray lines = PosDM.getSPMX();
        JSONArray payments = PosDM.jaSKD;
        try {
            PosDM.setLSD(lsd);
            PosDM.setSPMX(new JSONArray());
            PosDM.jaSKD = new JSONArray();
            PosDM.jaSKD.add(cash);
            new RmsLsdHandler().insert();
        } finally {
            PosDM.setLSD(sale);
            PosDM.setSPMX(lines);
            PosDM.jaSKD = payments;
        }
        return lsdh;
    }

    /**
     * An empty list for this LSDH is taken to mean the slip was sent.
     */
    private static boolean sent(String lsdh) {
        return new RmsLsdHandler().selectLSDOrderByLSDH(lsdh).isEmpty();
    }
}
