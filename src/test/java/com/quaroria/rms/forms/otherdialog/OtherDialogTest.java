package com.quaroria.rms.forms.otherdialog;

import static com.quaroria.rms.TestTill.enter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsPasswordField;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.dao.pub.PosHandler;
import com.quaroria.rms.forms.cashdialog.CashDialog;
import com.quaroria.rms.utils.Json;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of the F11 menu (OtherDialog) on an empty sale, each as a cashier does it. */
class OtherDialogTest {

    private static final String WATER = "6901234567892", NOODLES = "6901234567908", APPLES_12_35 = "2100005012350";

    @BeforeAll
    static void till() throws Exception {
        TestTill.login();
    }

    @Test
    void returnsOneLineOfASlipWithARoundingLineAndANullColumn() throws Exception {
        String ls = sale(WATER, APPLES_12_35);
        // a line with a column left empty, e.g. the warehouse name
        new PosHandler().execSQL("update RMS_LSDMX set CK02 = null where LSDH = :LSDH", Json.JO().fluentPut("LSDH", ls));
        long printed = size("LPT1");
        SalesReturnDesk returns = pickSlip(ls);
        JTextField code = TestTill.find(returns, RmsTextField.class);
        enter(code, "02");
        TestTill.type(returns, null, KeyEvent.VK_F2, 0);
        TestTill.type(returns, null, KeyEvent.VK_F4, 0);
        String lt = refund(returns, "12.3");

        JSONObject slip = row("select * from RMS_LSD where LSDH = :LSDH", lt);
        assertEquals(ls, slip.getString("YDH"));
        assertEquals(-12.3, slip.getDoubleValue("XSJE"), 0.001);
        assertEquals(2, rows("select * from RMS_LSDMX where LSDH = :LSDH", lt).size(), "the apples and the rounding line");
        assertEquals(1.029, row("select THSL from RMS_LSDMX where LSDH = :LSDH and LSTDH = 2", ls).getDoubleValue("THSL"), 0.001);
        assertEquals(null, row("select THSL from RMS_LSDMX where LSDH = :LSDH and LSTDH = 1", ls).get("THSL"));
        String receipt = text("LPT1", printed, "GB2312");
        assertTrue(receipt.contains(lt) && receipt.contains("-12.30") && receipt.contains("\u001bp"), receipt);
        for (int i = 0; i < 30 && TestTill.backOffice.slip(lt) == null; i++) {
            Thread.sleep(1000);
        }
        assertEquals(ls, TestTill.backOffice.slip(lt).getString("YDH"), "the return goes up with the uploads");
    }

    @Test
    void refusesAReturnBeyondWhatIsLeftAndARefundOtherThanTheAmountDue() throws Exception {
        String ls = sale(WATER, WATER);
        SalesReturnDesk returns = pickSlip(ls);
        JTextField code = TestTill.find(returns, RmsTextField.class);
        enter(code, ".1");
        refund(returns, "2");

        returns = pickSlip(ls);
        code = TestTill.find(returns, RmsTextField.class);
        assertEquals(-1.0, TestTill.find(returns, RmsTable.class).getValueAt(0, 5), "one bottle is left");
        enter(code, ".2");
        assertEquals("退货数量不能大于商品数量", TestTill.message());
        Thread.sleep(1000); // return numbers count seconds
        TestTill.type(returns, null, KeyEvent.VK_F1, 0);
        JTextField amount = TestTill.find(TestTill.waitFor(w -> w instanceof SalesReturnCashDialog, 5), RmsTextField.class);
        enter(amount, "1.5");
        enter(amount, "");
        TestTill.answer(0);
        assertEquals("退款金额与应退金额不符", TestTill.message());
        enter(amount, "2");
        enter(amount, "");
        TestTill.answer(0);
        waitGone(SalesReturnDesk.class);
        assertEquals(2.0, row("select THSL from RMS_LSDMX where LSDH = :LSDH", ls).getDoubleValue("THSL"), 0.001);

        returns = menu(1, SalesReturnDesk.class);
        enter(TestTill.find(returns, RmsTextField.class), ls.substring(2));
        pick(ls);
        assertEquals("零售单没有对应的销售信息，不允许退货！", TestTill.message(), "a line returned in full is not offered again");
        close(returns);
    }

    @Test
    void partReturnsASlipLookedUpAfterAWholeSlipOnlyOne() throws Exception {
        String whole = sale(WATER);
        // as if paid with a coupon, which allows only a return of the whole slip
        new PosHandler().execSQL("update RMS_LSDSK set SKFS06 = '2' where LSDH = :LSDH", Json.JO().fluentPut("LSDH", whole));
        String ls = sale(WATER);
        SalesReturnDesk returns = pickSlip(whole);
        enter(TestTill.find(returns, RmsTextField.class), ls.substring(2));
        pick(ls);
        TestTill.type(returns, null, KeyEvent.VK_F2, 0);
        assertEquals("√", TestTill.find(returns, RmsTable.class).getValueAt(0, 1), "F2 marks the line");
        close(returns);
    }

    @Test
    void refundsNothingAfterALookupThatFindsNoSlip() throws Exception {
        String ls = sale(WATER, WATER);
        SalesReturnDesk returns = pickSlip(ls);
        enter(TestTill.find(returns, RmsTextField.class), ".1");
        String lt = refund(returns, "2");
        returns = pickSlip(ls);
        enter(TestTill.find(returns, RmsTextField.class), lt); // a return's number: no sale of that number
        pick(lt);
        assertEquals("不存在该零售单，不允许退货！", TestTill.message());
        TestTill.type(returns, null, KeyEvent.VK_F1, 0);
        assertFalse(List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof SalesReturnCashDialog && w.isShowing()), "no refund of the slip before");
        close(returns);
    }

    @Test
    void returnsScannedItemsInCash() throws Exception {
        SalesReturnDesk returns = menu(2, SalesReturnDesk.class);
        JTextField code = TestTill.find(returns, RmsTextField.class);
        enter(code, NOODLES);
        enter(code, ".2");
        String lt = refund(returns, "7.8");
        JSONObject line = row("select * from RMS_LSDMX where LSDH = :LSDH", lt);
        assertEquals(-2.0, line.getDoubleValue("XSSL"), 0.001);
        assertEquals(-7.8, line.getDoubleValue("XSJE"), 0.001);
        assertEquals(null, row("select YDH from RMS_LSD where LSDH = :LSDH", lt).get("YDH"));
        assertEquals(-7.8, row("select SKJE from RMS_LSDSK where LSDH = :LSDH", lt).getDoubleValue("SKJE"), 0.001);
    }

    @Test
    void addsAnItemScannedAgainToItsLineAfterF4() throws Exception {
        SalesReturnDesk returns = menu(2, SalesReturnDesk.class);
        JTextField code = TestTill.find(returns, RmsTextField.class);
        enter(code, WATER);
        enter(code, NOODLES);
        enter(code, "01");
        TestTill.type(returns, null, KeyEvent.VK_F2, 0);
        TestTill.type(returns, null, KeyEvent.VK_F4, 0);
        enter(code, NOODLES);
        RmsTable table = TestTill.find(returns, RmsTable.class);
        assertEquals(List.of(1, -2.0), List.of(table.getRowCount(), table.getValueAt(0, 5)), "the noodles' line, now the first");
        close(returns);
    }

    @Test
    void reprintsASlipMarkedAsACopy() throws Exception {
        String ls = sale(NOODLES);
        long printed = size("LPT1");
        RePrintDialog reprint = menu(3, RePrintDialog.class);
        enter(TestTill.find(reprint, RmsTextField.class), ls.substring(2));
        RmsTable table = TestTill.find(reprint, RmsTable.class);
        waitRows(table);
        enter(table, null);
        TestTill.answer(0);
        waitGone(RePrintDialog.class);
        String copy = text("LPT1", printed, "GB2312");
        assertTrue(copy.contains(ls + "(重印小票)") && copy.contains("方便面 红烧牛肉"), copy);
    }

    @Test
    void showsPriceAndStockFromTheBackOffice() throws Exception {
        CxtjDialog enquiry = menu(4, CxtjDialog.class);
        JTextField code = TestTill.find(enquiry, RmsTextField.class);
        enter(code, WATER);
        assertEquals(List.of("", WATER, "2.00", "矿泉水 550ml", "100001", "240.00", "336.00"), texts(enquiry));
        assertEquals("1.80", TestTill.find(enquiry, RmsTable.class).getValueAt(0, 1));
        assertTrue(labels(enquiry).contains("商品编码"), "the label of 100001");
        enter(code, "123");
        assertEquals("不存在商品条码[123]的统计数据！", TestTill.message());
        close(enquiry);
    }

    @Test
    void opensTheDrawerOnlyWithThePassword() throws Exception {
        PassWordDialog password = menu(5, PassWordDialog.class);
        long printed = size("LPT1");
        enterPassword(password, "654321");
        assertEquals("密码错误，请重新输入", TestTill.message());
        enterPassword(password, "123456");
        waitGone(PassWordDialog.class);
        assertEquals("\u001bp\u0000dd", text("LPT1", printed, "ISO-8859-1"));
    }

    @Test
    void printsTheDailyReport() throws Exception {
        sale(WATER);
        long printed = size("ykpos.txt");
        DailyReportDialog report = menu(6, DailyReportDialog.class);
        JSONObject today = row("select count(*) N, sum(XSJE) AMT from RMS_LSD");
        String text = text("ykpos.txt", printed, "GBK");
        assertTrue(text.contains("客单量: " + today.getIntValue("N")), text);
        assertTrue(text.contains(String.format("总销售金额: %.2f", today.getDoubleValue("AMT"))) && text.contains("示例门店"), text);
        assertTrue(labels(report).contains(today.getIntValue("N") + ".0"), "客单量 shown");
        List<String> shown = labels(report);
        assertTrue(shown.contains("总销售金额"), shown.toString());
        assertEquals(today.getDoubleValue("AMT"), Double.parseDouble(shown.get(shown.indexOf("总销售金额") + 1)), 0.001);
        close(report);
    }

    @Test
    void printsTheProductSalesReport() throws Exception {
        sale(WATER);
        ProductSaleReportDialog report = menu(7, ProductSaleReportDialog.class);
        long printed = size("ykpos.txt");
        click(report, "查询");
        RmsTable table = TestTill.find(report, RmsTable.class);
        waitRows(table);
        JSONObject drinks = row("select sum(XSSL) QTY, sum(XSJE) AMT from RMS_LSDMX where SPXX01 in (1, 3)");
        int r = 0;
        while (!"饮料".equals(table.getValueAt(r, 0))) {
            r++;
        }
        assertEquals(drinks.getDoubleValue("AMT"), Double.parseDouble((String) table.getValueAt(r, 2)), 0.001);
        click(report, "打印");
        String text = text("ykpos.txt", printed, "GBK");
        assertTrue(text.contains("商品销售报表") && text.contains(String.format("饮料  %s  %.2f", drinks.getBigDecimal("QTY").stripTrailingZeros().toPlainString(), drinks.getDoubleValue("AMT"))), text);
        close(report);
    }

    @Test
    void sendsTheStocktake() throws Exception {
        int before = TestTill.backOffice.stocktakes().size();
        menu(8, null);
        assertEquals("成功！", TestTill.message());
        waitGone(OtherDialog.class);
        assertEquals(before + 1, TestTill.backOffice.stocktakes().size());
        assertEquals("10010001", TestTill.backOffice.stocktakes().get(before).getString("XSBM01"));
    }

    // ---- steps a cashier takes

    /** Scans the codes, pays 100 in cash and returns the number of the saved slip. */
    private static String sale(String... codes) throws Exception {
        Thread.sleep(1000); // slip numbers count seconds
        for (String c : codes) {
            TestTill.scan(c);
        }
        TestTill.scan("");
        CashDialog pay = TestTill.waitFor(w -> w instanceof CashDialog, 5);
        JTextField amount = TestTill.find(pay, RmsTextField.class);
        enter(amount, "100");
        enter(amount, "");
        TestTill.answer(0);
        waitGone(CashDialog.class);
        return row("select LSDH from RMS_LSD where LSDH like 'LS%' order by LSDH desc").getString("LSDH");
    }

    /** Opens the menu row as the cashier does: F11 on the empty sale, the row's digit, Enter. */
    private static <T extends Window> T menu(int n, Class<T> type) throws Exception {
        TestTill.press(KeyEvent.VK_F11, 0);
        OtherDialog menu = TestTill.waitFor(w -> w instanceof OtherDialog, 5);
        RmsTable rows = TestTill.find(menu, RmsTable.class);
        TestTill.type(rows, null, KeyEvent.VK_0 + n, 0);
        enter(rows, null);
        return type == null ? null : TestTill.waitFor(type::isInstance, 10);
    }

    /** Row 1 of the menu with the slip picked from the list of this till's slips. */
    private static SalesReturnDesk pickSlip(String ls) throws Exception {
        SalesReturnDesk returns = menu(1, SalesReturnDesk.class);
        enter(TestTill.find(returns, RmsTextField.class), ls.substring(2));
        pick(ls);
        waitRows(TestTill.find(returns, RmsTable.class));
        return returns;
    }

    private static void pick(String ls) throws Exception {
        SalesReturnQueryDialog list = TestTill.waitFor(w -> w instanceof SalesReturnQueryDialog, 5);
        RmsTable table = TestTill.find(list, RmsTable.class);
        waitRows(table);
        assertEquals(ls, table.getValueAt(0, 0));
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        enter(table, null);
    }

    /** F1, the amount on the first refund method, Enter, yes; the number of the saved return. */
    private static String refund(SalesReturnDesk returns, String amount) throws Exception {
        Thread.sleep(1000); // return numbers count seconds
        TestTill.type(returns, null, KeyEvent.VK_F1, 0);
        JTextField field = TestTill.find(TestTill.waitFor(w -> w instanceof SalesReturnCashDialog, 5), RmsTextField.class);
        enter(field, amount);
        enter(field, "");
        TestTill.answer(0);
        waitGone(SalesReturnDesk.class);
        return row("select LSDH from RMS_LSD where LSDH like 'LT%' order by LSDH desc").getString("LSDH");
    }

    private static void enterPassword(PassWordDialog dialog, String password) throws Exception {
        SwingUtilities.invokeLater(() -> {
            TestTill.find(dialog, RmsPasswordField.class).setText(password);
            TestTill.find(dialog, RmsButton.class).doClick();
        });
    }

    private static void click(Container c, String text) throws Exception {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                SwingUtilities.invokeLater(b::doClick);
            }
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void close(Window w) throws Exception {
        TestTill.type(w, null, KeyEvent.VK_ESCAPE, 0);
        if (w instanceof SalesReturnDesk) {
            TestTill.answer(0);
        }
        waitGone(w.getClass());
    }

    // ---- what the cashier sees and gets

    private static void waitGone(Class<?> type) throws Exception {
        for (int i = 0; i < 100 && List.of(Window.getWindows()).stream().anyMatch(w -> type.isInstance(w) && w.isShowing()); i++) {
            Thread.sleep(100);
        }
        assertFalse(List.of(Window.getWindows()).stream().anyMatch(w -> type.isInstance(w) && w.isShowing()), type + " still open");
    }

    private static void waitRows(JTable table) throws Exception {
        for (int i = 0; i < 50 && table.getRowCount() == 0; i++) {
            Thread.sleep(100);
        }
    }

    private static List<String> texts(Container c) {
        List<String> texts = new ArrayList<>();
        all(c, RmsTextField.class).forEach(t -> texts.add(t.getText()));
        return texts;
    }

    private static List<String> labels(Container c) {
        List<String> texts = new ArrayList<>();
        all(c, javax.swing.JLabel.class).forEach(t -> texts.add(t.getText()));
        return texts;
    }

    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    private static List<Map<String, Object>> rows(String sql, String lsdh) {
        return new PosHandler().queryForList(sql, Json.JO().fluentPut("LSDH", lsdh));
    }

    private static JSONObject row(String sql, String... lsdh) {
        return Json.toJO(rows(sql, lsdh.length > 0 ? lsdh[0] : "").get(0));
    }

    private static long size(String port) {
        return new File("ports", port).length();
    }

    /** What the printer on that port received since it had the given length. */
    private static String text(String port, long from, String charset) throws Exception {
        for (int i = 0; i < 50 && size(port) <= from; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        byte[] all = Files.readAllBytes(Paths.get("ports", port));
        return new String(all, (int) from, all.length - (int) from, Charset.forName(charset));
    }
}
