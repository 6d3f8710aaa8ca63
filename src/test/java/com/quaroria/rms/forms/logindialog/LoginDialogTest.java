/*
 * Drives the login dialog against the test back office. The tests cover the sample cashier's login
 * and the cash-desk header, each entry error, rights reloaded for a second operator, login while
 * the back office is stopped, texts from the English language file, and the page-translation
 * fallback. Several tests change shared state: the back office data, its server or the language.
 * They put it back in finally and download or log in again, so later tests find the sample cashier
 * logged in.
 */
package com.quaroria.rms.forms.logindialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backoffice.BackOffice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.forms.downloaddialog.DownMasterData;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.forms.screen.WebViewUtils;
import com.quaroria.rms.i18n.I18nData;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LoginDialogTest {

    @Test
    void theSampleCashierLogsInAndTheCashDeskShowsShopCashierTillAndSlipNumber() throws Exception {
        LoginDialog dialog = TestTill.loginDialog();
        TestTill.type(dialog, "1001", "123456");
        // The dialog closing is the sign that the login succeeded.
        TestTill.waitUntil(() -> !dialog.isShowing(), 20);
        assertLoggedIn();
    }

    @Test
    void eachWrongEntryGivesItsMessageAndTheDialogStays() throws Exception {
        LoginDialog dialog = TestTill.loginDialog();
        // Empty fields give a text inside the dialog, so it is polled for; a wrong user or
        // password gives a message box, which TestTill.message reads.
        TestTill.type(dialog, "", "");
        TestTill.waitUntil(() -> TestTill.texts(dialog).contains("请输入用户名"), 5);
        TestTill.type(dialog, "1001", "");
        TestTill.waitUntil(() -> TestTill.texts(dialog).contains("请输入密码"), 5);
        TestTill.type(dialog, "9999", "123456");
        assertEquals("用户名错误，请重新输入", TestTill.message());
        TestTill.type(dialog, "1001", "111111");
        assertEquals("密码错误，请重新输入", TestTill.message());
        assertTrue(dialog.isShowing());
        // The dialog is still open here, so the sample cashier logs in again for the tests that
        // follow.
        TestTill.login();
    }

    @Test
    void anOperatorLoggingInAfterAnotherHasOnlyHisOwnRights() throws Exception {
        TestTill.start();
        // the back office takes right 5 (F4, delete a line) from 1002, and the till downloads that
        JSONArray rights = TestTill.backOffice.data().getJSONArray("RMSQX");
        // get() throws if 1002 has no right 5 in the data, which fails the test before anything
        // changes.
        Object f4 = rights.stream().filter(o -> "1002".equals(((JSONObject) o).getString("CZY01"))
                && "5".equals(((JSONObject) o).getString("QX01"))).findFirst().get();
        rights.remove(f4);
        try {
            TestTill.init();
            logIn("1001", "123456");
            // 1002 logs in after 1001, so the F4 refusal shows that 1001's rights were not kept
            // for the new operator.
            logIn("1002", "888888");
            TestTill.press(KeyEvent.VK_F4, 0);
            assertEquals("无权操作，权限代码:【5】", TestTill.message());
        } finally {
            // Puts the right back, downloads again and logs 1001 in, leaving the till as the other
            // tests expect.
            rights.add(f4);
            TestTill.init();
            logIn("1001", "123456");
        }
    }

    @Test
    void withTheBackOfficeDownTheStartSkipsTheDownloadAndTheCashierStillLogsIn() throws Exception {
        LoginDialog dialog = TestTill.loginDialog();
        // The port is saved before stopping, so finally can start a new back office on the same
        // port with the same data.
        int port = TestTill.backOffice.port();
        TestTill.backOffice.stop();
        try {
            TestTill.waitUntil(() -> TestTill.texts(PosDM.cashDesk).contains("断网销售"), 15);
            Path status = Paths.get("data_status.properties");
            FileTime written = Files.getLastModifiedTime(status);
            DownMasterData init = TestTill.init();
            assertSame(TestTill.field(init, "bad"), ((JLabel) TestTill.field(init, "network_text")).getIcon());
            // An unchanged modification time shows that init skipped the download and did not
            // rewrite the status file.
            assertEquals(written, Files.getLastModifiedTime(status));
            TestTill.type(dialog, "1001", "123456");
            TestTill.waitUntil(() -> !dialog.isShowing(), 20);
            assertLoggedIn();
        } finally {
            // Assigned back to TestTill.backOffice, so later tests use the restarted server.
            TestTill.backOffice = BackOffice.start(port, TestTill.backOffice.data());
        }
        // Waits until the cash desk shows its online text again before the next test runs.
        TestTill.waitUntil(() -> TestTill.texts(PosDM.cashDesk).contains("联网销售"), 15);
    }

    @Test
    void withEnglishChosenTheLoginDialogShowsTheTextsOfTheShippedLanguageFile() throws Exception {
        TestTill.start();
        I18nData.JSON.setData("en"); // what rms.config I18N.I18N_CURRENT "en" loads at start: i18n/en.lng
        try {
            LoginDialog[] dialog = new LoginDialog[1];
            // The dialog is built and translated on the event thread; it is read afterwards and
            // disposed there too.
            SwingUtilities.invokeAndWait(() -> {
                dialog[0] = new LoginDialog(PosDM.cashDesk);
                dialog[0].translate("LoginDialog"); // as MainApp does for a chosen language
            });
            List<String> texts = TestTill.texts(dialog[0]);
            assertTrue(texts.contains("User:") && texts.contains("[F12] Switch server"), texts.toString());
            SwingUtilities.invokeAndWait(dialog[0]::dispose);
        } finally {
            I18nData.JSON.setData(null);
        }
    }

    @Test
    void aTextTheCustomerPageAsksForTwiceThatNoLanguageFileHoldsShowsItsKeyBothTimes() {
        WebViewUtils page = new WebViewUtils(); // what SecondaryScreen hands the page as javaUtils
        // Called twice, because both the first and the repeated lookup of an unknown key must
        // return the key itself.
        assertEquals("NoSuchPageText", page.translate("NoSuchPageText"));
        assertEquals("NoSuchPageText", page.translate("NoSuchPageText"));
    }

    private static void logIn(String code, String password) throws Exception {
        LoginDialog dialog = TestTill.loginDialog();
        TestTill.type(dialog, code, password);
        TestTill.waitUntil(() -> !dialog.isShowing(), 20);
    }

    /**
     * Each assertion message names the header part that is missing.
     */
    private static void assertLoggedIn() {
        List<String> desk = TestTill.texts(PosDM.cashDesk);
        assertTrue(desk.contains("示例门店"), "shop");
        assertTrue(desk.contains("1001"), "cashier");
        assertTrue(desk.contains("01"), "till");
        // The null check is needed because texts may hold nulls; the slip number must end in
        // "本单单号:LS01" followed by 12 digits.
        assertTrue(desk.stream().anyMatch(t -> t != null && t.matches(".*本单单号:LS01\\d{12}")), "slip number");
    }
}
