package com.quaroria.rms.forms.cashdialog;

import static com.quaroria.rms.TestTill.find;
import static com.quaroria.rms.TestTill.payment;
import static com.quaroria.rms.TestTill.port;
import static com.quaroria.rms.TestTill.rows;
import static com.quaroria.rms.TestTill.scan;
import static com.quaroria.rms.TestTill.settle;
import static com.quaroria.rms.TestTill.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.forms.authorizedialog.AuthorizeDialog;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nData;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cash payment (F1 / Enter on the empty goods field), leaving it (Esc) and the whole-order price (F12). */
class CashDialogTest {

    static final String WATER = "6901234567892"; // 2.00
    static final String NOODLES = "6901234567908"; // 3.90 (price cut from 4.50)
    static final String APPLES = "2100005004560"; // scale code: 4.56 of apples at 12.00/kg

    @BeforeAll
    static void login() throws Exception {
        TestTill.login();
    }

    @Test
    void cashWithChangeIsSavedPrintedUploadedAndOpensTheDrawer() throws Exception {
        int lpt = port("LPT1", 0).length;
        int com = port("COM1", 0).length;
        String lsdh = PosDM.LSDH;
        scan(WATER);
        scan(NOODLES);
        CashDialog dialog = payment(KeyEvent.VK_ENTER);
        JTable methods = find(dialog, CashDialogCenterPanel.class).getTable();
        assertEquals(7, methods.getRowCount()); // the sample cashier's payment methods, cash first
        assertEquals("现金", methods.getValueAt(0, 2));
        assertTrue(TestTill.texts(dialog).contains("收款金额"));
        settle(dialog, "10");

        JSONObject lsd = rows("pos.db", "select * from RMS_LSD where LSDH = ?", lsdh).get(0);
        assertEquals(5.9, lsd.getDoubleValue("XSJE"));
        assertEquals(1, lsd.getIntValue("SCBJ"));
        List<JSONObject> lines = rows("pos.db", "select * from RMS_LSDMX where LSDH = ? order by LSTDH", lsdh);
        assertEquals(List.of(2.0, 3.9), Arrays.asList(lines.get(0).getDouble("XSJE"), lines.get(1).getDouble("XSJE")));
        JSONObject cash = rows("pos.db", "select * from RMS_LSDSK where LSDH = ?", lsdh).get(0);
        assertEquals("现金", cash.getString("SKFSMC"));
        assertEquals(5.9, cash.getDoubleValue("SKJE"));
        assertEquals(4.1, cash.getDoubleValue("ZLJE"));

        List<String> lastSale = TestTill.texts(CashDesk.headerPanel);
        assertTrue(lastSale.containsAll(List.of(lsdh, "10.0", "5.9", "4.1")), lastSale.toString());
        assertNotEquals(lsdh, PosDM.LSDH);
        assertTrue(PosDM.getSPMX().isEmpty());

        byte[] printed = port("LPT1", lpt);
        assertArrayEquals(new byte[] {0x1b, 0x70, 0x00, 0x64, 0x64}, Arrays.copyOf(printed, 5));
        String receipt = new String(printed, 5, printed.length - 5, Charset.forName("GB2312"));
        for (String text : new String[] {"示例门店", "单号: " + lsdh, "收银机: 01", "矿泉水 550ml\n  1 x 2.00 = 2.00",
                "方便面 红烧牛肉\n  1 x 3.90 = 3.90", "合计: 5.90", "现金: 10.00", "找零: 4.10"}) {
            assertTrue(receipt.contains(text), receipt);
        }
        String pole = new String(port("COM1", com), StandardCharsets.ISO_8859_1);
        assertTrue(pole.matches("(?s).*\u001bs\u0003\u0001\u001bQA *5\\.9\r.*\u001bs\u0004\u0001\u001bQA *10\\.0\r"
                + ".*\u001bs\u0005\u0001\u001bQA *4\\.1\r$"), pole);

        JSONObject slip = TestTill.backOffice.slip(lsdh);
        assertEquals(5.9, slip.getDoubleValue("XSJE"));
        assertEquals(2, slip.getJSONArray("SPLB").size());
        assertEquals(4.1, slip.getJSONArray("SKLB").getJSONObject(0).getDoubleValue("ZLJE"));
    }

    @Test
    void wholeOrderPriceIsSpreadOverTheLinesAndEscUndoesIt() throws Exception {
        String lsdh = PosDM.LSDH;
        scan(WATER);
        scan(NOODLES);
        CashDialog dialog = payment(KeyEvent.VK_F1);
        orderPrice(dialog, "5");
        assertEquals(5.0, PosDM.getLSD().getDoubleValue("XSJE"));
        assertEquals(List.of(1.69, 3.31), amounts());
        type(find(dialog, CashDialogHeaderPanel.class).getInputText(), null, KeyEvent.VK_ESCAPE, 0);
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dialog.isShowing());
        assertEquals(List.of(2.0, 3.9), amounts());

        settle(payment(KeyEvent.VK_F1), "10");
        JSONObject lsd = rows("pos.db", "select * from RMS_LSD where LSDH = ?", lsdh).get(0);
        assertEquals(5.9, lsd.getDoubleValue("XSJE"));
        assertEquals(0.0, lsd.getDoubleValue("SQZZKJE"));
        assertEquals(0.0, rows("pos.db", "select sum(SQZKJE) S from RMS_LSDMX where LSDH = ?", lsdh).get(0).getDoubleValue("S"));

        lsdh = PosDM.LSDH;
        scan(WATER);
        scan(NOODLES);
        dialog = payment(KeyEvent.VK_F1);
        orderPrice(dialog, "5");
        settle(dialog, "5");
        lsd = rows("pos.db", "select * from RMS_LSD where LSDH = ?", lsdh).get(0);
        assertEquals(5.0, lsd.getDoubleValue("XSJE"));
        assertEquals(0.9, lsd.getDoubleValue("SQZZKJE"));
        assertFalse(lsd.getString("SQRDM").isEmpty());
        List<JSONObject> lines = rows("pos.db", "select * from RMS_LSDMX where LSDH = ? order by LSTDH", lsdh);
        assertEquals(List.of(0.31, 0.59), Arrays.asList(lines.get(0).getDouble("SQZKJE"), lines.get(1).getDouble("SQZKJE")));
        assertEquals(5.0, lines.stream().mapToDouble(l -> l.getDoubleValue("XSJE")).sum(), 1e-9);
    }

    @Test
    void shortCashIsRefusedAndOddCentsAreRoundedOff() throws Exception {
        String lsdh = PosDM.LSDH;
        scan(WATER);
        scan(APPLES); // 2.00 + 4.56: the company keeps one decimal (JLCONF 393 = 1), 6.56 is due as 6.50
        CashDialog dialog = payment(KeyEvent.VK_F1);
        assertEquals(6.5, PosDM.getLSD().getDoubleValue("XSJE"));
        RmsTextField field = find(dialog, CashDialogHeaderPanel.class).getInputText();
        type(field, "6", KeyEvent.VK_ENTER, 0);
        type(field, "", KeyEvent.VK_ENTER, 0);
        assertEquals("实际收款金额和应收金额不符！", TestTill.message());
        assertTrue(dialog.isShowing());
        settle(dialog, "10");

        List<JSONObject> lines = rows("pos.db", "select * from RMS_LSDMX where LSDH = ? order by LSTDH", lsdh);
        assertEquals(3, lines.size());
        assertEquals(-1.0, lines.get(2).getDoubleValue("XSSL"));
        assertEquals(-0.06, lines.get(2).getDoubleValue("XSJE"));
        JSONObject cash = rows("pos.db", "select * from RMS_LSDSK where LSDH = ?", lsdh).get(0);
        assertEquals(6.5, cash.getDoubleValue("SKJE"));
        assertEquals(3.5, cash.getDoubleValue("ZLJE"));
        assertTrue(TestTill.texts(CashDesk.headerPanel).contains("1.38")); // pieces: 1 water + 0.38 kg
    }

    @Test
    void deletedLinesOfAnUploadedSaleWaitForTheirOwnUpload() throws Exception {
        String lsdh = PosDM.LSDH;
        scan(WATER);
        scan(NOODLES);
        TestTill.press(KeyEvent.VK_F4, 0);
        assertEquals("是否删除选中的商品信息?", TestTill.answer(0));
        settle(payment(KeyEvent.VK_F1), "2");
        assertEquals(1, rows("pos.db", "select * from RMS_LSD where LSDH = ?", lsdh).get(0).getIntValue("SCBJ"));
        assertEquals(0, rows("pos.db", "select * from RMS_LSD_WGCZJL where LSDH = ?", lsdh).get(0).getIntValue("SCBJ"));
    }

    @Test
    void aSaleUpdatesThePriceRowOfGoodsWithoutHSBL() throws Exception {
        // the back office sends the water with no HSBL (read as 1) and with a brand
        JSONObject water = TestTill.backOffice.data().getJSONArray("SPJG").getJSONObject(0);
        water.put("HSBL", null);
        water.put("PPB01", "01");
        try {
            TestTill.init();
            scan(WATER);
            settle(payment(KeyEvent.VK_F1), "2");
            assertEquals(1, rows("rms.db", "select * from RMS_SPJG where SPXX01 = 1").size());
        } finally {
            water.put("HSBL", 1);
            water.remove("PPB01");
            TestTill.init();
        }
    }

    @Test
    void aPriceChangeWithoutABalancingItemAddsNoEmptyLineAndTheNextOneWorks() throws Exception {
        String lsdh = PosDM.LSDH;
        scan(WATER);
        scan(NOODLES);
        scan("2100005002000"); // 2.00 of apples: 7.90 in all
        CashDialog dialog = payment(KeyEvent.VK_F1);
        TestTill.update("rms.db", "create table MCSPXX_KEPT as select * from RMS_MCSPXX");
        TestTill.update("rms.db", "delete from RMS_MCSPXX");
        try {
            orderPrice(dialog, "7.4"); // leaves a cent for a balancing line
            orderPrice(dialog, "7.2");
        } finally {
            TestTill.update("rms.db", "insert into RMS_MCSPXX select * from MCSPXX_KEPT");
            TestTill.update("rms.db", "drop table MCSPXX_KEPT");
        }
        assertEquals(7.2, PosDM.getLSD().getDoubleValue("XSJE"));
        assertEquals(3, PosDM.getSPMX().size());
        settle(dialog, "7.2");
        assertEquals(3, rows("pos.db", "select * from RMS_LSDMX where LSDH = ?", lsdh).size());
    }

    @Test
    void anOperatorWithoutAUsablePaymentMethodIsToldSoInAnEmptyList() throws Exception {
        TestTill.update("rms.db", "update RMS_SKFS set CZY01 = '1001-' where CZY01 = '1001'");
        TestTill.update("rms.db", "insert into RMS_SKFS (CZY01, SKFS01, SKFSMC, SKFS06, YHBJ, XKZKBJ, XH) values ('1001', '14', '整单折扣', 14, 0, 0, 1)");
        try {
            scan(APPLES); // no discount, so no order-discount row
            type(TestTill.goodsField(), "", KeyEvent.VK_F1, 0);
            assertEquals("该操作员没有收款方式，不能收款操作！", TestTill.message());
            CashDialog dialog = TestTill.waitFor(w -> w instanceof CashDialog, 20);
            assertEquals(0, find(dialog, CashDialogCenterPanel.class).getTable().getRowCount());
            type(find(dialog, CashDialogHeaderPanel.class).getInputText(), null, KeyEvent.VK_ESCAPE, 0);
            for (int i = 0; i < 50 && dialog.isShowing(); i++) {
                Thread.sleep(100);
            }
        } finally {
            TestTill.update("rms.db", "delete from RMS_SKFS where CZY01 = '1001'");
            TestTill.update("rms.db", "update RMS_SKFS set CZY01 = '1001' where CZY01 = '1001-'");
        }
        settle(payment(KeyEvent.VK_F1), "5");
    }

    @Test
    void changeAndDiscountShowTheirOwnTranslations() throws Exception {
        JSONObject texts = I18nData.JSON.getData();
        texts.put("CashDialog.HeaderPanel.Discount", JSON.parseObject("{\"text\": \"Discount\"}"));
        texts.put("CashDialog.HeaderPanel.GiveChange", JSON.parseObject("{\"text\": \"Change\"}"));
        try {
            scan(NOODLES);
            CashDialog dialog = payment(KeyEvent.VK_F1);
            List<String> shown = TestTill.texts(find(dialog, CashDialogHeaderPanel.class));
            assertEquals("0.60", shown.get(shown.indexOf("Discount") + 1));
            assertEquals("0.00", shown.get(shown.indexOf("Change") + 1));
            settle(dialog, "5");
        } finally {
            texts.remove("CashDialog.HeaderPanel.Discount");
            texts.remove("CashDialog.HeaderPanel.GiveChange");
        }
    }

    /** F12 in payment: the authorization dialog (the authorizer's fields when it asks for them), then the price. */
    private static void orderPrice(CashDialog dialog, String price) throws Exception {
        type(find(dialog, CashDialogHeaderPanel.class).getInputText(), null, KeyEvent.VK_F12, 0);
        AuthorizeDialog authorize = TestTill.waitFor(w -> w instanceof AuthorizeDialog, 20);
        List<Component> fields = new ArrayList<>();
        collect(authorize.getContentPane(), JTextField.class, fields);
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) fields.get(0)).setText(price);
            if (fields.size() > 1) {
                ((JTextField) fields.get(1)).setText("1002");
                ((JTextField) fields.get(2)).setText("888888");
            }
        });
        SwingUtilities.invokeAndWait(() -> authorize.getRootPane().getDefaultButton().doClick());
    }

    private static List<Double> amounts() {
        List<Double> amounts = new ArrayList<>();
        for (int i = 0; i < PosDM.getSPMX().size(); i++) {
            amounts.add(PosDM.getSPMX().getJSONObject(i).getDouble("XSJE"));
        }
        return amounts;
    }

    private static void collect(Container c, Class<?> type, List<Component> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }
}
