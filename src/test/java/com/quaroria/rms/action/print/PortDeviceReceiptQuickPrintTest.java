/*
 * Checks print-as-you-go on the LPT1 port. With the print mode at 1, the header and each goods
 * line print as soon as they are scanned or recalled, and settlement adds only the totals. Each
 * test saves and restores Constants.SYS_PRINT_MODE around itself and reads LPT1 from an offset
 * taken before its own actions.
 */
package com.quaroria.rms.action.print;

import static com.quaroria.rms.TestTill.port;
import static com.quaroria.rms.TestTill.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.draftdialog.DraftDialog;
import com.quaroria.rms.forms.pub.PosDM;

import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.nio.charset.Charset;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Print as you go (rms.config SYS.SYS_PRINT_MODE 1). */
class PortDeviceReceiptQuickPrintTest {

    private int mode;

    @BeforeEach
    void printAsTheSaleIsEntered() throws Exception {
        TestTill.login(); // first: the start points the settings at the test back office before Constants loads them
        mode = Constants.SYS_PRINT_MODE;
        Constants.SYS_PRINT_MODE = 1;
    }

    @AfterEach
    void restorePrintMode() {
        Constants.SYS_PRINT_MODE = mode;
    }

    @Test
    void headerLinesAndFooterPrintWhileTheSaleIsEntered() throws Exception {
        int lpt = port("LPT1", 0).length;
        String lsdh = PosDM.LSDH;
        scan("6901234567892");
        String paper = printed(lpt);
        // The header comes first: the store name, then the slip number read before the scan, then
        // the till's host name.
        assertTrue(paper.startsWith("示例门店\n单号: " + lsdh + "\n收银机: " + InetAddress.getLocalHost().getHostName() + "  "), paper);
        assertTrue(paper.endsWith("--------------------------------\n矿泉水 550ml\n  1 x 2.00 = 2.00\n"), paper);
        scan("6901234567908");
        // Scanning water again prints a new line for the added bottle, quantity 1, rather than
        // reprinting the first line.
        scan("6901234567892"); // joins the water line: the added bottle prints
        assertTrue(printed(lpt).endsWith("方便面 红烧牛肉\n  1 x 3.90 = 3.90\n矿泉水 550ml\n  1 x 2.00 = 2.00\n"));

        TestTill.settle(TestTill.payment(KeyEvent.VK_F1), "10");
        paper = printed(lpt);
        // Splitting on the slip label and subtracting one counts how often it appears. A count of
        // one means the header was not printed again at settlement.
        assertEquals(1, paper.split("单号: ").length - 1, paper);
        // Two waters and one noodle make 3 items at 2.00 + 2.00 + 3.90 = 7.90; paying 10.00 gives
        // change of 2.10.
        for (String text : new String[] {"数量: 3\n合计: 7.90\n", "现金: 10.00\n找零: 2.10\n时间: "}) {
            assertTrue(paper.contains(text), paper);
        }
    }

    @Test
    void aRecalledSalePrintsItsGoodsLines() throws Exception {
        scan("6901234567908");
        TestTill.press(KeyEvent.VK_F6, 0);
        // The offset is taken after F6 and before F7 opens the draft dialog, so only what
        // recalling prints is checked. Enter on that dialog's table recalls the selected sale.
        int lpt = port("LPT1", 0).length;
        TestTill.press(KeyEvent.VK_F7, 0);
        TestTill.enter(TestTill.find(TestTill.waitFor(w -> w instanceof DraftDialog, 10), RmsTable.class), null);
        String paper = printed(lpt);
        assertTrue(paper.endsWith("--------------------------------\n方便面 红烧牛肉\n  1 x 3.90 = 3.90\n"), paper);
        TestTill.settle(TestTill.payment(KeyEvent.VK_F1), "5");
    }

    private static String printed(int from) throws Exception {
        // The port bytes are decoded as GB2312, the encoding the expected receipt texts are
        // matched in.
        return new String(port("LPT1", from), Charset.forName("GB2312"));
    }
}
