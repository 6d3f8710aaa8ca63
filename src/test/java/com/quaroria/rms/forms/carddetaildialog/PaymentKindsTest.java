/*
 * Drives the payment dialog through its amount field, one payment row at a time, as a cashier
 * would. It then checks three places: the back office rows from TestTill.backOffice.data(), the
 * rows saved in pos.db read through SQLite JDBC, and PosDM's member object. Each test starts a
 * sale with sale(), enters a row code and an amount, and completes the card, points or coupon
 * dialog. It ends with cashAndSettle or settled so the payment dialog is closed before the next
 * test. All tests share one login from @BeforeAll. They read balances before paying, so they hold
 * whatever earlier tests left.
 */
package com.quaroria.rms.forms.carddetaildialog;

import static com.quaroria.rms.TestTill.enter;
import static com.quaroria.rms.TestTill.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdialog.CashDialog;
import com.quaroria.rms.forms.cashdialog.CashDialogHeaderPanel;
import com.quaroria.rms.forms.netpaydialog.NetPayDialog;
import com.quaroria.rms.forms.netpaydialog.V7PayDialog;
import com.quaroria.rms.forms.otherdialog.ResetHyczDialog;
import com.quaroria.rms.forms.pub.PosDM;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Payments other than cash, keyed in the payment dialog (F1) as a cashier does, against the
 * stand-in back office: what the cards, points and coupons hold there, and the slip saved in pos.db.
 */
class PaymentKindsTest {

    private static final String WATER = "6901234567892"; // 2.00 a bottle

    @BeforeAll
    static void loggedIn() throws Exception {
        TestTill.login();
    }

    @Test
    void aStoredValueCardAndCashPayTheSale() throws Exception {
        // The balance is read before the sale because payments in other tests change this row. The
        // assertions compare against this starting value.
        double balance = row("HYK", "HYK01", "6600000001").getDoubleValue("HYCZ");
        RmsTextField in = sale(5);
        String lsdh = PosDM.LSDH;
        double due = due();
        // Row code 02 picks the card payment, and 6 is the amount to take from cards. The card
        // dialog then opens for the card number.
        enter(in, "02");
        enter(in, "6");
        RmsTextField card = field(CardDetailDialog.class);
        enter(card, "6600000001");
        enter(card, "");
        TestTill.answer(0); // the card is charged now
        // The card paid 6, so cash covers the rest of due.
        cashAndSettle(in, due - 6);
        assertEquals(balance - 6, row("HYK", "HYK01", "6600000001").getDoubleValue("HYCZ"), 0.001);
        // Rows come sorted by SKFS01, so cash 09 comes before card 11. amount() strips trailing
        // zeros, so 6.00 reads as 6; with a due of 10 the cash row is 09:4.
        assertEquals("[09:" + amount(due - 6) + ", 11:6]", saved("select SKFS01, SKJE from RMS_LSDSK where LSDH = ? order by 1", lsdh));
        // The columns are KLX, KH, KMZ and SKJE. KMZ holds the balance the card had before this
        // sale, and SKJE holds the 6 charged.
        assertEquals("[0:6600000001:" + amount(balance) + ":6]", details(lsdh));
        assertTrue(TestTill.backOffice.slip(lsdh).getString("LSDSKJEMX").contains("6600000001"));
    }

    @Test
    void aCardChargedBeforeAnotherFailedStaysInTheSaleWhenTheRestIsCancelled() throws Exception {
        double balance = row("HYK", "HYK01", "6600000001").getDoubleValue("HYCZ");
        JSONObject other = row("HYK", "HYK01", "6600000003");
        double otherBalance = other.getDoubleValue("HYCZ");
        RmsTextField in = sale(5);
        String lsdh = PosDM.LSDH;
        double due = due();
        enter(in, "02");
        enter(in, "6");
        RmsTextField card = field(CardDetailDialog.class);
        enter(card, "6600000001");
        enter(card, ".2"); // 2.00 from this card, the other 4.00 from 6600000003
        enter(card, "6600000003");
        // other is the object row() found in the back office data. The finally block puts the
        // balance back even if an assertion fails.
        other.put("HYCZ", 0); // spent elsewhere meanwhile
        try {
            enter(card, "");
            TestTill.answer(0); // 6600000001 is charged, 6600000003 fails
            assertEquals("储值余额不足，余额 0", TestTill.message());
            // Esc closes the card dialog with the second card unpaid. The 2.00 from 6600000001
            // stays on the sale, as the checks below expect.
            TestTill.type(card, null, KeyEvent.VK_ESCAPE, 0);
        } finally {
            other.put("HYCZ", otherBalance);
        }
        // Only 2.00 was charged to a card, so cash covers due - 2.
        cashAndSettle(in, due - 2);
        assertEquals(balance - 2, row("HYK", "HYK01", "6600000001").getDoubleValue("HYCZ"), 0.001);
        assertEquals("[09:" + amount(due - 2) + ", 11:2]", saved("select SKFS01, SKJE from RMS_LSDSK where LSDH = ? order by 1", lsdh));
        assertEquals("[0:6600000001:" + amount(balance) + ":2]", details(lsdh));
    }

    @Test
    void moreThanTheCardBalanceIsRefused() throws Exception {
        double balance = row("HYK", "HYK01", "6600000001").getDoubleValue("HYCZ");
        RmsTextField in = sale(1);
        enter(in, "02");
        enter(in, amount(due()));
        RmsTextField card = field(CardDetailDialog.class);
        enter(card, "6600000001");
        // A leading dot enters the amount for the card just keyed, as in the test above. One more
        // than the balance must be refused before anything is charged.
        enter(card, "." + amount(balance + 1));
        assertEquals("收款金额不能大于储值余额", TestTill.message());
        TestTill.type(card, null, KeyEvent.VK_ESCAPE, 0);
        cashAndSettle(in, due());
        // The balance is unchanged, so the refused amount charged nothing.
        assertEquals(balance, row("HYK", "HYK01", "6600000001").getDoubleValue("HYCZ"), 0.001);
    }

    @Test
    void memberPointsPayPartOfTheSale() throws Exception {
        double points = row("HYK", "HYK01", "6600000002").getDoubleValue("HYJF");
        RmsTextField in = sale(2);
        String lsdh = PosDM.LSDH;
        double due = due();
        enter(in, "03"); // the points dialog opens on its row
        RmsTextField card = field(MembershipCardDialog.class);
        enter(card, "6600000002");
        enter(card, ".200"); // 200 points at 0.01
        enter(card, "");
        TestTill.answer(0);
        // The 200 points pay 2.00, so cash pays due - 2.
        cashAndSettle(in, due - 2);
        assertEquals(points - 200, row("HYK", "HYK01", "6600000002").getDoubleValue("HYJF"), 0.001);
        // Here KLX is 2, KMZ holds the 200 points used, and SKJE holds the 2.00 they paid.
        assertEquals("[2:6600000002:200:2]", details(lsdh));
    }

    @Test
    void morePointsThanTheMemberHasAreRefused() throws Exception {
        RmsTextField in = sale(1);
        enter(in, "03");
        RmsTextField card = field(MembershipCardDialog.class);
        enter(card, "6600000002");
        enter(card, ".999999");
        assertEquals("使用积分不能大于积分余额", TestTill.message());
        TestTill.type(card, null, KeyEvent.VK_ESCAPE, 0);
        cashAndSettle(in, due());
    }

    @Test
    void theAttachedMembersPointsAreOfferedAfterAnotherCardPaid() throws Exception {
        member("6600000002"); // points, no stored value
        RmsTextField in = sale(2);
        double due = due();
        enter(in, "02");
        enter(in, "1");
        RmsTextField card = field(CardDetailDialog.class);
        enter(card, "6600000001");
        enter(card, "");
        TestTill.answer(0);
        enter(in, "03");
        MembershipCardDialog points = TestTill.waitFor(w -> w instanceof MembershipCardDialog, 10);
        // The points dialog lists a single row even though card 6600000001 has already paid part
        // of the sale.
        assertEquals(1, TestTill.find(points, JTable.class).getRowCount());
        TestTill.type(TestTill.find(points, RmsTextField.class), null, KeyEvent.VK_ESCAPE, 0);
        cashAndSettle(in, due - 1);
    }

    @Test
    void aCouponPaysItsFaceValueOnce() throws Exception {
        // The coupon dialog opens on the 04 row once its code is entered.
        RmsTextField in = sale(15); // 30.00: from 20.00 on, rule Z008 allows one 10.00 coupon (Z10)
        String lsdh = PosDM.LSDH;
        double due = due();
        enter(in, "04"); // the coupon dialog opens on its row
        RmsTextField coupon = field(CouponDialog.class);
        enter(coupon, "8800000011");
        enter(coupon, "");
        TestTill.answer(0);
        cashAndSettle(in, due - 10);
        // QZT of the coupon's QZBHJL row, read as an int, must be 3 once the coupon has paid.
        assertEquals(3, row("QZBHJL", "QBH", "8800000011").getIntValue("QZT"));
        // Coupon row 02 sorts before cash 09. The coupon pays its face value of 10, and cash pays
        // the rest.
        assertEquals("[02:10, 09:" + amount(due - 10) + "]", saved("select SKFS01, SKJE from RMS_LSDSK where LSDH = ? order by 1", lsdh));
        // Here KLX is 1, and both KMZ and SKJE hold the 10.00 face value.
        assertEquals("[1:8800000011:10:10]", details(lsdh));
    }

    @Test
    void usedAndZeroValueCouponsAreRefused() throws Exception {
        RmsTextField in = sale(15);
        enter(in, "04");
        RmsTextField coupon = field(CouponDialog.class);
        enter(coupon, "8800000012");
        // The first number is refused by its number and the second for a zero value. Neither
        // reaches a confirmation, so Esc just closes the dialog.
        assertEquals("您输入的票券号码不正确！", TestTill.message());
        enter(coupon, "8800000013");
        assertEquals("您输入的票券号码面值余额为0！", TestTill.message());
        TestTill.type(coupon, null, KeyEvent.VK_ESCAPE, 0);
        cashAndSettle(in, due());
    }

    @Test
    void aWeChatScanStaysUnpaidUntilThePayerConfirms() throws Exception {
        RmsTextField in = sale(1);
        String lsdh = PosDM.LSDH;
        double due = due();
        enter(in, "05");
        enter(in, amount(due));
        RmsTextField code = field(NetPayDialog.class);
        enter(code, "134500000000000001");
        // The first scan only starts the payment: the dialog says it is waiting for the payer and
        // stays open.
        assertEquals("等待用户付款", TestTill.message());
        assertTrue(code.isShowing());
        // payOrder marks the order for this LSDH as paid on the back office side, so the second
        // scan of the same code finds it paid.
        assertTrue(TestTill.backOffice.payOrder(lsdh));
        enter(code, "134500000000000001");
        TestTill.answer(0); // paid in full: the sale is saved at once
        settled();
        // There is only one payment row, so the query needs no order by. Its SKFS01 is 38.
        assertEquals("[38:" + amount(due) + "]", saved("select SKFS01, SKJE from RMS_LSDSK where LSDH = ?", lsdh));
        assertTrue(TestTill.backOffice.slip(lsdh).getString("SKLB").contains("134500000000000001"));
    }

    @Test
    void aV7CardPaysFromItsBalance() throws Exception {
        // The balance is read from the V7 table's row with HYK V7000001, which is the row this
        // test expects card 7700000001 to draw on.
        double balance = row("V7", "HYK", "V7000001").getDoubleValue("CZYE");
        RmsTextField in = sale(1);
        String lsdh = PosDM.LSDH;
        double due = due();
        enter(in, "07");
        enter(in, amount(due));
        RmsTextField card = field(V7PayDialog.class);
        enter(card, "7700000001"); // shows the holder and the balance
        // The same number is entered twice: first to show the card, then to pay with it.
        enter(card, "7700000001");
        TestTill.answer(0); // 是否使用V7储值？
        TestTill.answer(0); // paid in full: the sale is saved at once
        settled();
        assertEquals(balance - due, row("V7", "HYK", "V7000001").getDoubleValue("CZYE"), 0.001);
        assertEquals("[4:V7000001:" + amount(due) + ":" + amount(due) + "]", details(lsdh));
    }

    @Test
    void moreThanTheV7BalanceIsRefused() throws Exception {
        RmsTextField in = sale(1);
        enter(in, "07");
        enter(in, amount(due()));
        RmsTextField card = field(V7PayDialog.class);
        enter(card, "7700000002");
        enter(card, "7700000002");
        TestTill.answer(0);
        // The message quotes the 1.0 left on the account. The last assertion checks that this
        // amount is untouched.
        assertEquals("储值卡余额【1.0】不足", TestTill.message());
        TestTill.type(card, null, KeyEvent.VK_ESCAPE, 0);
        cashAndSettle(in, due());
        assertEquals(1.0, row("V7", "HYK", "V7000002").getDoubleValue("CZYE"), 0.001);
    }

    @Test
    void ctrlDMovesTheBainianBalanceToTheStoredValue() throws Exception {
        member("6600000001"); // no transferable balance: Ctrl+D opens nothing
        // With a member that has nothing to move, Ctrl+D must open no ResetHyczDialog.
        TestTill.press(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK);
        assertFalse(showing(w -> w instanceof ResetHyczDialog));
        member("6600000003"); // 10.00 stored value, 50.00 transferable
        TestTill.press(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK);
        ResetHyczDialog dialog = TestTill.waitFor(w -> w instanceof ResetHyczDialog, 10);
        RmsTextField amount = TestTill.find(dialog, RmsTextField.class);
        // The text is set on the event thread. The click goes through invokeLater so that a modal
        // dialog it opens cannot block the test thread.
        SwingUtilities.invokeAndWait(() -> amount.setText("30"));
        SwingUtilities.invokeLater(TestTill.find(dialog, RmsButton.class)::doClick);
        idle();
        assertFalse(dialog.isShowing());
        // Moving 30 of the 50.00 leaves SFHYCZ at 20.0 and raises HYCZ from 10.00 to 40.0. Both
        // are read from PosDM.joHYK after idle() has let the click run.
        assertEquals("20.0/40.0", PosDM.joHYK.getDoubleValue("SFHYCZ") + "/" + PosDM.joHYK.getDoubleValue("HYCZ"));
        // centerPanel and hyczxxLabel are private fields, so get() reads them through reflection.
        Object center = get(TestTill.waitFor(w -> w instanceof CashDesk, 1), "centerPanel");
        assertEquals("40.0", ((JLabel) get(center, "hyczxxLabel")).getText());
        // The member is taken off so later tests start without one.
        member(null);
    }

    // --- the cashier's keys ---

    /** Scans that many bottles of water (2.00 each, less any promotion) and opens the payment dialog (F1); returns its amount field. */
    private static RmsTextField sale(int bottles) throws Exception {
        // one slip number a second (LS + till + yyMMddHHmmss): this sale ends in a later second than the last
        while (PosDM.LSDH.endsWith(new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date()))) {
            // Polls every 100 ms until the second changes, so sale() can take up to a second
            // before it scans.
            Thread.sleep(100);
        }
        enter(TestTill.goodsField(), WATER);
        if (bottles > 1) {
            // A leading dot in the goods field sets the quantity of the line just scanned, for
            // example .5 for five bottles.
            enter(TestTill.goodsField(), "." + bottles);
        }
        // F1 opens the payment dialog. The amount field of its header panel takes every later
        // entry of the test.
        return TestTill.find(TestTill.payment(KeyEvent.VK_F1), CashDialogHeaderPanel.class).getInputText();
    }

    private static double due() {
        // Tests read this before paying and subtract each non-cash part from it.
        return PosDM.getLSD().getDouble("XSJE");
    }

    /** Pays the rest in cash (row 01) and settles, answering 是否收款？ with OK. */
    private static void cashAndSettle(RmsTextField in, double cash) throws Exception {
        enter(in, "01");
        enter(in, amount(cash));
        // An empty entry ends the input and brings up the question that the next line answers.
        enter(in, "");
        TestTill.answer(0);
        settled();
    }

    /** The sale was saved: the payment dialog closes, and no message box shows. */
    private static void settled() throws Exception {
        // Waits up to about 10 s (100 × 100 ms) while the payment dialog shows, and stops early if
        // a message box appears.
        for (int i = 0; i < 100 && showing(w -> w instanceof CashDialog) && !showing(PaymentKindsTest::box); i++) {
            Thread.sleep(100);
        }
        // A message box after the wait means the sale was not saved, and its text becomes the
        // failure message.
        if (showing(PaymentKindsTest::box)) {
            fail(TestTill.message());
        }
        assertTrue(!showing(w -> w instanceof CashDialog));
    }

    private static boolean box(Window w) {
        // Any JDialog that contains a JOptionPane counts as a message box.
        return w instanceof JDialog && TestTill.find((JDialog) w, JOptionPane.class) != null;
    }

    private static boolean showing(java.util.function.Predicate<Window> test) {
        // Window.getWindows also returns hidden windows, so only showing ones are tested.
        return java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && test.test(w));
    }

    private static RmsTextField field(Class<? extends Window> dialog) throws Exception {
        // Waits up to 10 s for a window of that class, then returns the RmsTextField that
        // TestTill.find gives for it.
        return TestTill.find(TestTill.<JDialog>waitFor(dialog::isInstance, 10), RmsTextField.class);
    }

    /** Returns once the events queued so far ran (or one of them waits in a modal dialog). */
    private static void idle() throws Exception {
        // An empty invokeAndWait returns only after every event queued before it has run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    // --- what the back office and pos.db hold ---

    private static JSONObject row(String table, String column, String value) {
        // Goes through the table's rows in order and returns the first whose column, read as a
        // string, equals value. If no row matches, the test fails with an AssertionError.
        for (Object o : TestTill.backOffice.data().getJSONArray(table)) {
            if (value.equals(((JSONObject) o).getString(column))) {
                return (JSONObject) o;
            }
        }
        throw new AssertionError(value + " not in " + table);
    }

    private static String details(String lsdh) throws SQLException {
        // The query has no order by, so rows come in the order SQLite returns them.
        return saved("select KLX, KH, KMZ, SKJE from RMS_LSDSKJEMX where LSDH = ?", lsdh);
    }

    /** The rows of the slip in pos.db, columns joined with ":". */
    private static String saved(String sql, String lsdh) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Each call opens its own connection to pos.db in the working directory.
        // try-with-resources closes the connection and the statement.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:pos.db");
                java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, lsdh);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Numbers go through amount(), so a stored 6.0 prints as 6 and matches the
                    // expected strings. Any other value is appended as it is, and null prints as
                    // null.
                    sb.append(i > 1 ? ":" : "").append(v instanceof Number ? amount(((Number) v).doubleValue()) : v);
                }
                rows.add(sb.toString());
            }
        }
        return rows.toString();
    }

    private static String amount(double d) {
        // Rounds half up to two places, then strips zeros: 3.905 gives 3.91 and 10.50 gives 10.5.
        // With toPlainString, 10.00 gives 10 rather than 1E+1.
        return BigDecimal.valueOf(d).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
