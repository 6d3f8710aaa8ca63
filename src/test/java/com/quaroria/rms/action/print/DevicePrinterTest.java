/*
 * Runs sales on the shared test till and reads what each printer kind wrote to its file under
 * ports. Most tests switch one setting for their run and put it back in a finally block, because
 * all tests share one running cash desk. That setting is the printer class in api.config, the
 * print mode, or the Pos section of the ini settings. Receipts are checked by searching for the
 * expected texts, decoded as GBK for the YkPos file. The last test renders the receipt stored in
 * pos.db through two templates directly.
 */
package com.quaroria.rms.action.print;

import static com.quaroria.rms.TestTill.payment;
import static com.quaroria.rms.TestTill.port;
import static com.quaroria.rms.TestTill.rows;
import static com.quaroria.rms.TestTill.scan;
import static com.quaroria.rms.TestTill.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.action.device.printer.YkPosPrinter;
import com.quaroria.rms.config.Config;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.text.Render;
import com.quaroria.rms.utils.Json;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Receipts on the printer kinds api.config device.printer can name besides the port printer. */
class DevicePrinterTest {

    /**
     * One login serves every test of the class, and each test goes on from whatever state the one
     * before left. That is why the tests that start a sale also settle it.
     */
    @BeforeAll
    static void login() throws Exception {
        TestTill.login();
    }

    @Test
    void ykPosPrinterPrintsHeaderLinesFooterAndTheSlipBarcode() throws Exception {
        JSONObject printer = Config.API.getConfig().getJSONObject("device.printer");
        String shipped = printer.getString("OFFLINE_ACTION");
        // Naming YkPosPrinter as OFFLINE_ACTION sends the receipt to it. The shared config object
        // is changed in place, so the shipped name must be put back.
        printer.put("OFFLINE_ACTION", YkPosPrinter.class.getName());
        try {
            // Only the bytes after this offset belong to this sale, since earlier tests may have
            // printed to the same file.
            int before = port("ykpos.txt", 0).length;
            // This is read before scanning to get the slip number of the sale about to be made,
            // which is expected both in the header and after {B.
            String lsdh = PosDM.LSDH;
            scan("6901234567892");
            scan("6901234567908");
            // The goods cost 2.00 + 3.90 = 5.90 and 10 is paid, so the change is 10 - 5.90 = 4.10.
            settle(payment(KeyEvent.VK_F1), "10");
            String paper = new String(port("ykpos.txt", before), Charset.forName("GBK"));
            int at = 0;
            for (String text : new String[] {"欢迎光临", "单号: " + lsdh, "矿泉水 550ml\n  1 x 2.00 = 2.00",
                    "方便面 红烧牛肉\n  1 x 3.90 = 3.90", "合计: 5.90", "找零: 4.10", "谢谢惠顾", "{B" + lsdh}) {
                // Each search starts where the last text was found, so the texts must appear in
                // this order, not merely somewhere.
                at = paper.indexOf(text, at);
                assertTrue(at >= 0, text + " in order in " + paper);
            }
        } finally {
            printer.put("OFFLINE_ACTION", shipped);
        }
    }

    @Test
    void ykPosPrinterFeedsThePaperAfterEachSectionPrintedAsTheSaleIsEntered() throws Exception {
        JSONObject printer = Config.API.getConfig().getJSONObject("device.printer");
        String shipped = printer.getString("OFFLINE_ACTION");
        int mode = Constants.SYS_PRINT_MODE;
        printer.put("OFFLINE_ACTION", YkPosPrinter.class.getName());
        Constants.SYS_PRINT_MODE = 1; // sections print as plain text
        try {
            int before = port("ykpos.txt", 0).length;
            scan("6901234567892");
            String paper = new String(port("ykpos.txt", before), Charset.forName("GBK"));
            // Right after the first scan, the goods line must be printed and the output must end
            // in a space and four line ends, the feed after the section.
            assertTrue(paper.contains("矿泉水 550ml\n  1 x 2.00 = 2.00\n") && paper.endsWith(" \n\n\n\n"), paper);
            // Settling ends the sale so that it does not carry into the next test.
            settle(payment(KeyEvent.VK_F1), "5");
        } finally {
            printer.put("OFFLINE_ACTION", shipped);
            Constants.SYS_PRINT_MODE = mode;
        }
    }

    @Test
    void ykPosPrinterReportsAPrinterErrorAndReleasesThePrinter() throws Exception {
        Path paper = Paths.get("ports", "ykpos.txt");
        Path kept = Paths.get("ports", "ykpos.kept");
        Files.createDirectories(paper.getParent());
        // The paper so far is kept aside and moved back in finally, because other tests read
        // offsets into this file.
        Files.write(kept, port("ykpos.txt", 0));
        Files.deleteIfExists(paper);
        Files.createSymbolicLink(paper, Paths.get("/dev/full")); // every write fails
        try {
            JSONObject result = new YkPosPrinter().invoke(Json.JO().fluentPut("TEXT", "slip"));
            assertEquals("Print text failed", result.getString("MSG"));
            // Every open descriptor of this process is resolved after invoke returns, and none may
            // point at /dev/full. That shows the printer's stream was closed on the failure path
            // too.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                assertNotEquals("/dev/full", fd.getCanonicalPath(), "the printer is left open");
            }
        } finally {
            Files.move(kept, paper, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    void csnPrinterPrintsOnThePrinterThePosSectionNames() throws Exception {
        // This sets the in-memory Pos section to a CSN printer. With it, the text goes to
        // csnpos2.txt as an image, and nothing is added to csnpos.txt.
        WiniConfig.builder().getConfig().put("Pos", Json.JO().fluentPut("Type", "CSN").fluentPut("PrintName", "CSN-USB1"));
        try {
            int first = port("csnpos.txt", 0).length;
            int second = port("csnpos2.txt", 0).length;
            new YkPosPrinter().invoke(Json.JO().fluentPut("TEXT", "slip"));
            assertEquals(0, port("csnpos.txt", first).length);
            assertTrue(new String(port("csnpos2.txt", second), Charset.forName("UTF-8")).contains("[image "));
        } finally {
            // Rebuilding the ini settings keeps the CSN section from outliving this test.
            WiniConfig.reBuilder();
        }
    }

    @Test
    void driverTemplatesRenderTheReceiptTheirClassesPass() throws Exception {
        String lsdh = PosDM.LSDH;
        scan("6901234567892");
        settle(payment(KeyEvent.VK_F1), "5");
        // The receipt data of the sale just settled is read back from RMS_PRTINT by its slip
        // number.
        JSONObject receipt = Json.toJO(rows("pos.db", "select DATA from RMS_PRTINT where LSDH = ?", lsdh).get(0).getString("DATA"));
        JSONObject text = Json.JO();
        // The HTML template expects the receipt under TEXT, while the plain template takes it as
        // it is.
        text.put("TEXT", receipt);
        JSONObject check = Json.JO();
        check.put("RMS_CHECK", true);

        String paper = Render.TXT.process("print/receipt/port_device_default.ftl", receipt); // DriverDeviceReceiptPrint
        String page = Render.TXT.process("print/receipt/driver_device_default.ftl", text); // DriverDeviceHtmlReceiptPrint
        // 2.00 of water paid with 5 leaves change of 3.00 on both renderings.
        assertTrue(paper.contains("单号: " + lsdh + "\n") && paper.contains("矿泉水 550ml\n  1 x 2.00 = 2.00\n")
                && paper.contains("找零: 3.00"), paper);
        assertTrue(page.contains("单号: " + lsdh + "<br>") && page.contains("<td>矿泉水 550ml</td><td>1 x 2.00</td><td>2.00</td>")
                && page.contains("找零: 3.00"), page);
        // With only RMS_CHECK set, both templates render nothing but whitespace.
        assertEquals("", Render.TXT.process("print/receipt/port_device_default.ftl", check).trim());
        assertEquals("", Render.TXT.process("print/receipt/driver_device_default.ftl", check).trim());
    }
}
