/*
 * Checks that a sale made after Ctrl+G switches the till offline stays local, then shows up in the
 * dialog opened by F10 and is uploaded by F10 in that dialog's table. The setup logs in and waits
 * for the online flag. The test presses Ctrl+G again in finally, so later tests start online. The
 * helpers read the slip number, the SCBJ upload flag in RMS_LSD, and the table's status column.
 */
package com.quaroria.rms.forms.checkdialog;

import static com.quaroria.rms.TestTill.press;
import static com.quaroria.rms.TestTill.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.pub.PosDM;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Offline by Ctrl+G, slips kept back until F10. */
class QueryLocalDataDialogTest {

    @BeforeEach
    void online() throws Exception {
        TestTill.login();
        // The flag is set after login rather than by it, so the loop gives it up to about 10 s
        // (100 × 100 ms); the assert then fails the setup if it never turns true.
        for (int i = 0; i < 100 && !Constants.SYS_POS_ONLINE; i++) {
            Thread.sleep(100);
        }
        assertTrue(Constants.SYS_POS_ONLINE);
    }

    @Test
    void offlineSlipsWaitForF10() throws Exception {
        press(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK);
        try {
            // The sleep is longer than one check period, so at least one check has run before the
            // flag is asserted.
            Thread.sleep(6000); // the network check (every 5 s) leaves the manual switch alone
            assertFalse(Constants.SYS_POS_ONLINE);
            assertTrue(TestTill.texts(CashDesk.headerPanel).contains("断网销售"));
            // The returned slip number was read before the sale, because settling moves PosDM.LSDH
            // on to the next number.
            String lsdh = sell();
            press(KeyEvent.VK_F10, 0);
            QueryLocalDataDialog dialog = TestTill.waitFor(w -> w instanceof QueryLocalDataDialog, 20);
            RmsTable table = TestTill.find(dialog, RmsTable.class);
            // The status helper returns null until the slip's row exists, which is what ends this
            // loop, after at most about 5 s.
            for (int i = 0; i < 50 && status(table, lsdh) == null; i++) {
                Thread.sleep(100); // listed once the dialog has opened
            }
            assertEquals("未上传", status(table, lsdh));
            TestTill.type(table, null, KeyEvent.VK_F10, 0);
            assertEquals("上传成功!", status(table, lsdh));
            assertNotNull(TestTill.backOffice.slip(lsdh));
            // SCBJ goes from 0, which sell asserts, to 1 once the slip has been uploaded.
            assertEquals(1, scbj(lsdh));
            TestTill.type(table, null, KeyEvent.VK_ESCAPE, 0);
            assertFalse(dialog.isShowing());
        } finally {
            press(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK);
        }
        // No wait loop here: the second Ctrl+G must bring the flag back at once.
        assertTrue(Constants.SYS_POS_ONLINE);
    }

    private static String sell() throws Exception {
        String lsdh = PosDM.LSDH;
        TestTill.scan("6901234567892");
        TestTill.settle(TestTill.payment(KeyEvent.VK_F1), "2");
        // Offline, the slip is saved with SCBJ 0 and the back office has no copy of it.
        assertEquals(0, scbj(lsdh));
        assertNull(TestTill.backOffice.slip(lsdh));
        return lsdh;
    }

    /**
     * get(0) throws if the slip was never saved, which fails the test.
     */
    private static int scbj(String lsdh) throws Exception {
        return rows("pos.db", "select SCBJ from RMS_LSD where LSDH = ?", lsdh).get(0).getIntValue("SCBJ");
    }

    /**
     * Scans column 0 for the slip number and returns that row's column 1, or null if the slip is
     * not listed yet.
     */
    private static Object status(RmsTable table, String lsdh) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (lsdh.equals(table.getValueAt(row, 0))) {
                return table.getValueAt(row, 1);
            }
        }
        return null;
    }
}
