/*
 * Makes one sale of a single scanned article, paid at F1 with 2, then opens the F2 list of today's
 * sales. The test checks that the slip appears exactly once with its article and amount, that
 * column 4 adds up to the shown total, and that Escape closes the list.
 */
package com.quaroria.rms.forms.salesquerydialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quaroria.rms.TestTill;
import com.quaroria.rms.components.RmsTable;
import com.quaroria.rms.forms.pub.PosDM;

import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Today's sales of this till, F2. */
class SalesQueryDialogTest {

    @Test
    void todaysSalesAreListedWithTheirTotal() throws Exception {
        TestTill.login();
        // The slip number is read before the scan, and the loop below must find exactly one row
        // carrying it.
        String lsdh = PosDM.LSDH;
        TestTill.scan("6901234567892");
        TestTill.settle(TestTill.payment(KeyEvent.VK_F1), "2");

        TestTill.press(KeyEvent.VK_F2, 0);
        SalesQueryDialog dialog = TestTill.waitFor(w -> w instanceof SalesQueryDialog, 20);
        RmsTable table = TestTill.find(dialog, RmsTable.class);
        // BigDecimal sums without float error, and compareTo ignores scale, so "2.00" equals "2".
        BigDecimal total = BigDecimal.ZERO;
        int found = 0;
        for (int row = 0; row < table.getRowCount(); row++) {
            // Every listed row counts, not only this sale's, because the shown total covers all of
            // them.
            total = total.add(new BigDecimal(table.getValueAt(row, 4).toString()));
            if (lsdh.equals(table.getValueAt(row, 0))) {
                found++;
                assertEquals("矿泉水 550ml", table.getValueAt(row, 1));
                assertEquals(2.0, Double.parseDouble(table.getValueAt(row, 4).toString()));
            }
        }
        assertEquals(1, found);
        List<String> texts = TestTill.texts(dialog);
        String shown = texts.get(texts.indexOf("合计金额：") + 1);
        assertEquals(0, total.compareTo(new BigDecimal(shown)), shown);

        TestTill.type(table, null, KeyEvent.VK_ESCAPE, 0);
        assertFalse(dialog.isShowing());
    }
}
