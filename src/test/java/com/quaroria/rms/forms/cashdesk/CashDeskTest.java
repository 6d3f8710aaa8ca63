/*
 * Drives the cash desk window end to end: each test presses its keys or types into its fields
 * through TestTill. It reads the results back from the goods grid's model, from the labels near
 * given captions, and from PosDM's shared sale. The static desk is set in @BeforeEach and used by
 * every helper. @AfterEach disposes leftover dialogs and empties the sale, so each test starts
 * from a blank desk. Grid rows are compared as lists of strings built by row(). The customer
 * display's JavaFX view is touched only through fx().
 */
package com.quaroria.rms.forms.cashdesk;

import static com.quaroria.rms.TestTill.member;
import static com.quaroria.rms.TestTill.press;
import static com.quaroria.rms.TestTill.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backoffice.BackOffice;

import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsOptionDialog;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.lsd.RmsLsdBakHandler;
import com.quaroria.rms.forms.authorizedialog.AuthorizeDialog;
import com.quaroria.rms.forms.authorizedialog.SalesclerkDialog;
import com.quaroria.rms.forms.draftdialog.DraftDialog;
import com.quaroria.rms.forms.goodsdialog.GoodsDialog;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.forms.screen.SecondaryScreen;
import com.quaroria.rms.utils.Json;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cash desk's selling jobs, driven through its own keys, fields and dialogs. */
class CashDeskTest {

    /**
     * This is set before each test, and the static helpers below read it, so they only work after
     * loggedIn has run.
     */
    static CashDesk desk;

    @BeforeEach
    void loggedIn() throws Exception {
        TestTill.login();
        desk = TestTill.waitFor(w -> w instanceof CashDesk, 20);
    }

    /** Leaves the sale empty, as a finished sale does. */
    @AfterEach
    void emptySale() throws Exception {
        // Runs on the event thread because it touches Swing components and the PosDM state that
        // the desk also changes there.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose(); // what a failed test left open
                }
            }
            // The grid, the sale, the lines and the member are cleared first. Then the total and
            // member labels are redrawn from that empty state.
            desk.clearCenterPanelRowData();
            PosDM.setLSD(Json.JO());
            PosDM.cleanGoods();
            PosDM.joHYK = Json.JO();
            desk.setHeaderPanelZJELabel();
            desk.setCenterPanelHYKLabel();
        });
    }

    @Test
    void scanAddsPricedLinesScaleWeightsAndMergesRepeats() throws Exception {
        scan("6901234567892");
        // row() passes each cell through String.valueOf, so doubles must be written as the model
        // holds them: 1.0, not 1.
        assertEquals(row(1, "6901234567892", "矿泉水 550ml", 1.0, 2.0, 0.0, 2.0, ""), rows().get(0));
        assertEquals("2.00", total());
        scan("2100005006000"); // 6.000 yuan of apples at 12.00/kg
        scan("6901234567908"); // promotional price 3.90 instead of 4.50
        // Scanning the water again merges into row 1, giving quantity 2.0 and amount 4.0, instead
        // of adding a fourth row.
        scan("6901234567892");
        assertEquals(Arrays.asList(
                row(1, "6901234567892", "矿泉水 550ml", 2.0, 2.0, 0.0, 4.0, ""),
                row(2, "2100005", "苹果 散装", 0.5, 12.0, 0.0, 6.0, ""),
                row(3, "6901234567908", "方便面 红烧牛肉", 1.0, 4.5, 0.6, 3.9, "")), rows());
        // 13.90 is 4.00 + 6.00 + 3.90, and the quantity 3.5 is 2 + 0.5 + 1, with the apples
        // counted in kilograms.
        assertEquals("13.90", total());
        assertEquals("3.5", quantity());
        scan("6901234567939"); // an article of the other store
        assertEquals("您输入的商品码不正确", TestTill.message());
        assertEquals(3, rows().size());
    }

    /** The customer display shows the lines as each post left them, though the desk changes them before it draws. */
    @Test
    void customerDisplayShowsTheLinesAsPosted() throws Exception {
        // webView is a private field of SecondaryScreen, read by TestTill.field.
        WebView view = (WebView) TestTill.field(TestTill.waitFor(w -> w instanceof SecondaryScreen, 20), "webView");
        // Polls the page's load state through fx() every 100 ms, up to 200 times, so the page has
        // loaded before lines are sent to it.
        for (int i = 0; fx(() -> view.getEngine().getLoadWorker().getState()) != Worker.State.SUCCEEDED; i++) {
            assertTrue(i < 200, "the display's page did not load");
            Thread.sleep(100);
        }
        // The latch blocks the FX thread, so whatever the two scans send to the display queues up
        // behind it.
        CountDownLatch held = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                held.await(); // a busy FX thread
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        scan("6901234567892");
        scan("6901234567908");
        // The second line is removed from PosDM's list with nothing sent to the display. Once
        // released, the display must still show both lines: quantity 2 and amount 2.00 + 3.90 =
        // 5.90.
        SwingUtilities.invokeAndWait(() -> PosDM.getSPMX().remove(1)); // a change not yet posted
        held.countDown();
        assertEquals("矿泉水 550ml 方便面 红烧牛肉 2 5.90", fx(() -> view.getEngine().executeScript(
                "[].map.call(document.querySelectorAll('#lines td:first-child, #quantity, #amount'), function (e) { return e.textContent; }).join(' ')")));
    }

    /** The value the FX thread gives, once what it had to do before has run. */
    static <T> T fx(Callable<T> task) throws Exception {
        // Queues the task behind everything already queued on the FX thread and waits at most 20 s
        // for its value. A timeout or an exception in the task comes back as an exception from
        // get.
        FutureTask<T> result = new FutureTask<>(task);
        Platform.runLater(result);
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    void scaleBarcodeGivesTheWeightFromTheAmountInItsLastSixDigits() throws Exception {
        scan("21 00005 001234"); // 1.234 yuan at 12.00/kg: 0.102833 kg, shown as 1.23
        // 1.234 / 12.00 is 0.1028333…, which the model holds as 0.102833, while the amount shows
        // 1.23.
        assertEquals(row(1, "2100005", "苹果 散装", 0.102833, 12.0, 0.0, 1.23, ""), rows().get(0));
        assertEquals("1.23", total());
        scan("2100005006000"); // weighed goods are never merged
        assertEquals(row(2, "2100005", "苹果 散装", 0.5, 12.0, 0.0, 6.0, ""), rows().get(1));
        scan("2199999000100"); // a scale code of no article
        assertEquals("您输入的商品码不正确", TestTill.message());
        // The refused code added no row.
        assertEquals(2, rows().size());
    }

    @Test
    void thePlainCodeOfAWeighedArticleJoinsOnlyTheFirstOfItsRows() throws Exception {
        scan("2100005006000");
        scan("2100005006000");
        scan("2100005"); // the article's own code: one kg, merged into one row
        // The plain code adds one kilogram to the first 2100005 row only: 0.5 + 1 = 1.5 kg and
        // 18.00. The second row stays at 0.5 kg, so the total is 24.00.
        assertEquals(Arrays.asList(
                row(1, "2100005", "苹果 散装", 1.5, 12.0, 0.0, 18.0, ""),
                row(2, "2100005", "苹果 散装", 0.5, 12.0, 0.0, 6.0, "")), rows());
        assertEquals("24.00", total());
    }

    @Test
    void combinationIsOfferedAndEmptyFieldAddsNothing() throws Exception {
        scan("");
        // An empty scan must open no dialog and add no row.
        assertNull(showing(JDialog.class));
        assertEquals(0, rows().size());
        scan("6901234567922");
        // option(false) clicks the second button, so 6901234567922 is sold alone at 6.50.
        // Accepting for 6901234567915 adds two [Z] rows tagged ZH001, 2.50 + 5.00, which makes the
        // total 14.00.
        assertEquals("该商品存在组合商品，是否销售组合商品?", option(false));
        scan("6901234567915");
        assertEquals("该商品存在组合商品，是否销售组合商品?", option(true));
        assertEquals(Arrays.asList(
                row(1, "6901234567922", "薯片 原味", 1.0, 6.5, 0.0, 6.5, ""),
                row(2, "6901234567915", "[Z]可乐 330ml", 1.0, 2.5, 0.0, 2.5, "ZH001"),
                row(3, "6901234567922", "[Z]薯片 原味", 1.0, 5.0, 0.0, 5.0, "ZH001")), rows());
        assertEquals("14.00", total());
        scan(".2");
        // The active row is a combination row, so a new quantity is refused.
        assertEquals("组合商品不允许修改数量!", TestTill.message());
    }

    @Test
    void quantityOfTheActiveLineWithItsRefusals() throws Exception {
        scan("6901234567892");
        // .3 sets the active row's quantity to 3: 3 × 2.00 = 6.00.
        scan(".3");
        assertEquals(row(1, "6901234567892", "矿泉水 550ml", 3.0, 2.0, 0.0, 6.0, ""), rows().get(0));
        assertEquals("6.00", total());
        scan(".0");
        assertEquals("商品数量必须大于0!", TestTill.message());
        scan(".1.5"); // water is sold whole
        assertEquals("该商品的数量不允许修改成小数！", TestTill.message());
        scan("2100005006000");
        scan(".1.2345"); // weighed goods keep 3 decimals (JLCONF 12), the amount 2
        // 1.2345 kg rounds half up to 1.235 kg, and 1.235 × 12.00 = 14.82.
        assertEquals(row(2, "2100005", "苹果 散装", 1.235, 12.0, 0.0, 14.82, ""), rows().get(1));
        // After row 0 is selected, .2 goes to the water instead of the apples just scanned. The
        // total is 4.00 + 14.82 = 18.82 and the quantity is 2 + 1.235 = 3.235.
        select(0);
        scan(".2");
        assertEquals(row(1, "6901234567892", "矿泉水 550ml", 2.0, 2.0, 0.0, 4.0, ""), rows().get(0));
        assertEquals("18.82", total());
        assertEquals("3.235", quantity());
    }

    @Test
    void deleteReversesTheSelectedLine() throws Exception {
        scan("6901234567892");
        scan("6901234567908");
        select(0);
        press(KeyEvent.VK_F4, 0);
        assertEquals("是否删除选中的商品信息?", TestTill.answer(0));
        // Deleting keeps row 1 and appends a row with negated quantity, discount and amount, so
        // the zero discount shows as -0.0 and the total drops to 3.90.
        assertEquals(Arrays.asList(
                row(1, "6901234567892", "矿泉水 550ml", 1.0, 2.0, 0.0, 2.0, ""),
                row(2, "6901234567908", "方便面 红烧牛肉", 1.0, 4.5, 0.6, 3.9, ""),
                row(3, "6901234567892", "矿泉水 550ml", -1.0, 2.0, -0.0, -2.0, "")), rows());
        assertEquals("3.90", total());
        select(0);
        scan(".2");
        // A row that already has its reversal refuses a new quantity.
        assertEquals("该商品已删除,不允许修改数量!", TestTill.message());
        select(0);
        press(KeyEvent.VK_F4, 0);
        TestTill.answer(0); // an already reversed line is not reversed twice
        assertEquals(3, rows().size());
    }

    @Test
    void lookUpGoodsByNameOrCodeAndAddOne() throws Exception {
        for (String text : new String[] {"矿泉", "567908"}) {
            press(KeyEvent.VK_F3, 0);
            GoodsDialog dialog = TestTill.waitFor(w -> w instanceof GoodsDialog, 10);
            // A part of the name and a part of the code must each find exactly one article. Enter
            // on the table adds that article and closes the dialog.
            TestTill.enter(TestTill.find(dialog, RmsTextField.class), text);
            RmsTable table = TestTill.find(dialog, RmsTable.class);
            // The table fills after the entry, so it is polled every 50 ms for up to 5 s.
            for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, table.getRowCount());
            TestTill.enter(table, null);
            assertTrue(!dialog.isShowing());
        }
        assertEquals(Arrays.asList(
                row(1, "6901234567892", "矿泉水 550ml", 1.0, 2.0, 0.0, 2.0, ""),
                row(2, "6901234567908", "方便面 红烧牛肉", 1.0, 4.5, 0.6, 3.9, "")), rows());
    }

    @Test
    void changePriceOfTheActiveLineRoundsTheAmountHalfUp() throws Exception {
        scan("6901234567892");
        press(KeyEvent.VK_F12, 0);
        AuthorizeDialog dialog = TestTill.waitFor(w -> w instanceof AuthorizeDialog, 10);
        // cashier 1001 (RYXX06 191 > 1) authorizes himself: only the price is asked
        SwingUtilities.invokeAndWait(() -> TestTill.find(dialog, RmsTextField.class).setText("0.335"));
        TestTill.enter(dialog, null);
        assertTrue(!dialog.isShowing());
        scan(".3");
        assertEquals(row(1, "6901234567892", "矿泉水 550ml", 3.0, 2.0, 5.0, 1.01, ""), rows().get(0));
        assertEquals("1.01", total());
        // SQRDM on the sale records the authorizing code, 1001 here.
        assertEquals("1001", PosDM.getLSD().getString("SQRDM"));
    }

    @Test
    void memberPricesForAValidCardExpiredAndUnknownRefused() throws Exception {
        scan("6901234567892");
        scan("6901234567908");
        // The expired card and the unknown card are both refused before the valid one is set.
        member("6600000009");
        assertEquals("会员卡已过期，不允许使用！", TestTill.message());
        member("6600000099");
        assertEquals("会员卡错误，请重新输入", TestTill.message());
        member("6600000001");
        assertEquals("6600000001", after("会员卡号:"));
        assertEquals("赵六", after("会员名称:"));
        // With the member set, the water row shows [H] and 1.80 with 0.2 off, while the noodles
        // keep 3.90.
        assertEquals(Arrays.asList(
                row(1, "6901234567892", "[H]矿泉水 550ml", 1.0, 2.0, 0.2, 1.8, ""),
                row(2, "6901234567908", "方便面 红烧牛肉", 1.0, 4.5, 0.6, 3.9, "")), rows());
        assertEquals("6600000001", PosDM.getLSD().getString("HYK01"));
        scan("6901234567915");
        option(false);
        assertEquals(row(3, "6901234567915", "[H]可乐 330ml", 1.0, 3.0, 0.2, 2.8, ""), rows().get(2));
        // 1.80 + 3.90 + 2.80 = 8.50.
        assertEquals("8.50", total());
        member(null); // Esc in the member dialog takes the member off the sale
        assertEquals("", after("会员卡号:"));
        // Once the member is off the sale, getString gives null for HYK01.
        assertNull(PosDM.getLSD().getString("HYK01"));
    }

    @Test
    void salesclerkIsSetByCode() throws Exception {
        press(KeyEvent.VK_F5, 0);
        SalesclerkDialog dialog = TestTill.waitFor(w -> w instanceof SalesclerkDialog, 10);
        SwingUtilities.invokeAndWait(() -> TestTill.find(dialog, RmsTextField.class).setText("9999"));
        // The default button is clicked through invokeLater so the test thread stays free to read
        // the message box the click may open.
        SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
        assertEquals("营业员错误，请重新输入", TestTill.message());
        SwingUtilities.invokeAndWait(() -> TestTill.find(dialog, RmsTextField.class).setText("1002"));
        SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
        flush();
        assertEquals("1002", after("营业员:"));
        assertEquals("李四", PosDM.joUser.getString("YYYMC"));
        // The clerk is set back to 1001 and redrawn with setYYYXX so later tests start with the
        // usual clerk.
        PosDM.joUser.put("YYYDM", "1001");
        PosDM.joUser.put("YYYMC", "张三");
        SwingUtilities.invokeAndWait(desk::setYYYXX);
    }

    @Test
    void holdKeepsTheSaleInPosDbAndRecallBringsItBack() throws Exception {
        press(KeyEvent.VK_F6, 0);
        // F6 on an empty sale only prompts for an article and holds nothing.
        assertEquals("请扫描或输入商品码", TestTill.message());
        scan("6901234567892");
        scan("2100005006000");
        member("6600000002");
        String lsdh = PosDM.LSDH;
        List<List<String>> sale = rows();
        press(KeyEvent.VK_F6, 0);
        assertEquals(0, rows().size());
        assertEquals("0.00", total());
        assertEquals("", after("会员卡号:"));
        List<Map<String, Object>> held = new RmsLsdBakHandler().selectAllOrderByGQDH();
        assertEquals(1, held.size());
        assertEquals(lsdh, held.get(0).get("LSDH"));
        assertEquals("6600000002", held.get(0).get("HYK01"));
        // 7.80 is 1.80 + 6.00, so the water keeps member 6600000002's price while the sale is
        // held.
        assertEquals(7.8, ((Number) held.get(0).get("ZJE")).doubleValue());
        // Holding gives the desk a new LSDH. Recalling restores the held one and empties the held
        // list.
        assertTrue(!lsdh.equals(PosDM.LSDH));
        press(KeyEvent.VK_F7, 0);
        DraftDialog dialog = TestTill.waitFor(w -> w instanceof DraftDialog, 10);
        TestTill.enter(TestTill.find(dialog, RmsTable.class), null);
        assertEquals(sale, rows());
        assertEquals("7.80", total());
        assertEquals("钱七", after("会员名称:"));
        assertEquals(lsdh, PosDM.LSDH);
        assertTrue(new RmsLsdBakHandler().selectAllOrderByGQDH().isEmpty());
    }

    @Test
    void voidMarksEveryLineAndAddsItsReversal() throws Exception {
        scan("6901234567892");
        scan("6901234567908");
        select(0);
        press(KeyEvent.VK_F4, 0);
        TestTill.answer(0);
        press(KeyEvent.VK_F9, 0);
        assertEquals(Arrays.asList(
                row(1, "6901234567892", "矿泉水 550ml", 1.0, 2.0, 0.0, 2.0, ""),
                row(2, "6901234567908", "方便面 红烧牛肉", 1.0, 4.5, 0.6, 3.9, ""),
                row(3, "6901234567892", "矿泉水 550ml", -1.0, 2.0, -0.0, -2.0, ""),
                row(4, "6901234567908", "方便面 红烧牛肉", -1.0, 4.5, -0.6, -3.9, "")), rows());
        assertEquals("0.00", total());
        assertEquals("0.0", quantity());
        // After F9, every row, original and reversal alike, carries SCBJ "1".
        assertTrue(PosDM.getSPMX().stream().allMatch(l -> "1".equals(((Map<?, ?>) l).get("SCBJ"))));
        press(KeyEvent.VK_F6, 0);
        // A sale that sums to 0 cannot be held.
        assertEquals("销售金额为0的商品数据不允许调入！", TestTill.message());
        String lsdh = PosDM.LSDH;
        TestTill.settle(TestTill.payment(KeyEvent.VK_F1));
        // Settling the zero sale writes all four rows, two originals and two reversals, to
        // RMS_LSDMX_WGCZJL under this LSDH.
        assertEquals(4, TestTill.rows("pos.db", "select * from RMS_LSDMX_WGCZJL where LSDH = ?", lsdh).size());
        assertTrue(PosDM.getSPMX().isEmpty());
        assertNotEquals(lsdh, PosDM.LSDH);
    }

    @Test
    void offlineTheSameJobsWorkFromTheLocalData() throws Exception {
        // The port is kept so the finally block can start a back office on it again with the same
        // data.
        int port = TestTill.backOffice.port();
        TestTill.backOffice.stop();
        try {
            // SYS_POS_ONLINE is set to false at once, rather than waiting for the till to notice
            // the stop.
            Constants.SYS_POS_ONLINE = false;
            scan("6901234567908"); // offline the promotional price needs its JGZK row
            assertEquals(row(1, "6901234567908", "方便面 红烧牛肉", 1.0, 4.5, 0.6, 3.9, ""), rows().get(0));
            scan("6901234567892");
            scan(".2");
            member("6600000099");
            assertEquals("会员卡错误，请重新输入", TestTill.message());
            member(null);
            select(0);
            press(KeyEvent.VK_F4, 0);
            TestTill.answer(0);
            assertEquals("4.00", total());
            press(KeyEvent.VK_F6, 0);
            press(KeyEvent.VK_F7, 0);
            TestTill.enter(TestTill.find(TestTill.waitFor(w -> w instanceof DraftDialog, 10), RmsTable.class), null);
            assertEquals(row(2, "6901234567892", "矿泉水 550ml", 2.0, 2.0, 0.0, 4.0, ""), rows().get(1));
            assertEquals("4.00", total());
        } finally {
            TestTill.backOffice = BackOffice.start(port, TestTill.backOffice.data());
            // Waits up to 15 s for SYS_POS_ONLINE to turn true again, so later tests run online.
            for (int i = 0; i < 150 && !Constants.SYS_POS_ONLINE; i++) {
                Thread.sleep(100);
            }
        }
    }

    // ---- driving the cash desk as the cashier does ----

    /** A grid row as text, e.g. row(1, "code", "name", 1.0, 2.0, 0.0, 2.0, ""). */
    static List<String> row(Object... cells) {
        List<String> row = new ArrayList<>();
        for (Object cell : cells) {
            row.add(String.valueOf(cell));
        }
        return row;
    }

    static void select(int row) throws Exception {
        // Runs on the event thread and makes that row the one that the next quantity entry or F4
        // acts on.
        SwingUtilities.invokeAndWait(() -> TestTill.find(desk, RmsTable.class).setRowSelectionInterval(row, row));
    }

    /** Lets the event queue run what was sent (also inside a modal dialog that opened). */
    static void flush() throws Exception {
        // The sleep lets invokeLater work get started. The empty invokeAndWait then returns when
        // the queue reaches it, which also happens inside the loop of a modal dialog.
        Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Answers the program's own yes/no question and returns its text. */
    static String option(boolean ok) throws Exception {
        RmsOptionDialog d = TestTill.waitFor(w -> w instanceof RmsOptionDialog, 10);
        List<Component> all = all(d);
        // The first label in the tree is taken as the question, and the first or second button as
        // the yes or no answer.
        String text = all.stream().filter(c -> c instanceof JLabel).map(c -> ((JLabel) c).getText()).findFirst().get();
        AbstractButton b = (AbstractButton) all.stream().filter(c -> c instanceof AbstractButton).skip(ok ? 0 : 1)
                .findFirst().get();
        // Clicked through invokeLater, since the click may open another modal dialog.
        SwingUtilities.invokeLater(b::doClick);
        flush();
        return text;
    }

    /** The rows of the goods grid, as shown. */
    static List<List<String>> rows() throws Exception {
        List<List<String>> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            RmsTable t = TestTill.find(desk, RmsTable.class);
            for (int r = 0; r < t.getRowCount(); r++) {
                List<String> row = new ArrayList<>();
                // Cells are read from the model, so every model column is included in model order.
                for (int c = 0; c < t.getModel().getColumnCount(); c++) {
                    row.add(String.valueOf(t.getModel().getValueAt(r, c)));
                }
                rows.add(row);
            }
        });
        return rows;
    }

    /** The sale's total: the totals row shows 本单金额合计 本单数量合计, then the amount and the quantity. */
    static String total() {
        // total() is the label one place after that caption and quantity() the one two places
        // after, following the order in the comment above.
        return after("本单数量合计", 1);
    }

    static String quantity() {
        return after("本单数量合计", 2);
    }

    static String after(String caption) {
        return after(caption, 1);
    }

    /** The text of the label laid out n labels after the label with that caption. */
    static String after(String caption, int n) {
        List<Component> labels = labels();
        // Labels are taken in the depth-first order that all() gives. The loop stops where i + n
        // would leave the list, and null comes back when no label has the caption.
        for (int i = 0; i + n < labels.size(); i++) {
            if (caption.equals(((JLabel) labels.get(i)).getText())) {
                String text = ((JLabel) labels.get(i + n)).getText();
                // A label with null text reads as an empty string.
                return text == null ? "" : text;
            }
        }
        return null;
    }

    static List<Component> labels() {
        List<Component> labels = new ArrayList<>();
        for (Component c : all(desk)) {
            if (c instanceof JLabel) {
                labels.add(c);
            }
        }
        return labels;
    }

    static List<Component> all(Container c) {
        // Depth-first: each child comes before its own descendants.
        List<Component> list = new ArrayList<>();
        for (Component child : c.getComponents()) {
            list.add(child);
            if (child instanceof Container) {
                list.addAll(all((Container) child));
            }
        }
        return list;
    }

    static Window showing(Class<?> type) {
        // Returns the first showing window of that type, or null when none is showing.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && type.isInstance(w)) {
                return w;
            }
        }
        return null;
    }
}
