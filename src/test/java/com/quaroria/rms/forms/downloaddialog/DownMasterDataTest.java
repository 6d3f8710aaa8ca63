/*
 * Runs the master-data download against the test back office and checks the network icon, the
 * data_status flag in data_status.properties, a goods row in rms.db and the created indexes. A
 * duplicated coupon row makes the download fail part way, which must leave the flag at "0" and the
 * cash desk showing its incomplete-data notice. The finally block removes that row and downloads
 * again, so later tests get complete data.
 */
package com.quaroria.rms.forms.downloaddialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.TestTill;
import com.quaroria.rms.action.api.Api;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.pub.PosDM;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class DownMasterDataTest {

    @Test
    void withTheBackOfficeUpTheInitDialogDownloadsTheMasterDataIntoRmsDb() throws Exception {
        TestTill.start();
        DownMasterData init = TestTill.init();
        // The icon must be the very object held in the dialog's success field, read through
        // TestTill.field.
        assertSame(TestTill.field(init, "success"), ((JLabel) TestTill.field(init, "network_text")).getIcon());
        // "1" marks complete offline data and "0" a partial download, as the two tests show.
        assertEquals("1", dataStatus());
        JSONObject goods = new JSONObject();
        goods.put("SPBM01", "6901234567892");
        goods.put("BM01", Constants.SERVER_SCM_DEPTID);
        // Looking up the barcode with the shop's department through the SPJG action shows that the
        // price row landed in rms.db.
        assertEquals("矿泉水 550ml", Api.getAction("SPJG").select(goods).getString("SPXX04"));
    }

    @Test
    void aDownloadFailingPartWayLeavesTheOfflineDataMarkedIncomplete() throws Exception {
        TestTill.start();
        // the back office sends a coupon number twice: the coupon table, the last but one, fails
        JSONArray coupons = TestTill.backOffice.data().getJSONArray("QZBHJL");
        coupons.add(coupons.get(0));
        try {
            TestTill.init();
            assertEquals("0", dataStatus());
            TestTill.waitUntil(() -> TestTill.texts(PosDM.cashDesk).contains("由于本机数据不完整，不能支持断网销售"), 3);
        } finally {
            // Removes the last element, the duplicate added above, then downloads again; the
            // assert after finally checks that the flag returns to "1".
            coupons.remove(coupons.size() - 1);
            TestTill.init();
        }
        assertEquals("1", dataStatus());
    }

    @Test
    void thePriceAndDiscountTablesGetTheirIndexes() throws Exception {
        TestTill.start();
        TestTill.init();
        List<JSONObject> indexes = TestTill.rows("rms.db",
                "select name from sqlite_master where type = 'index' and name like 'INX_%' order by name");
        // The names come back sorted by the query, and any extra INX_ index makes the lists
        // unequal.
        assertEquals(List.of("INX_RMS_JGZK", "INX_SPBM01", "INX_SPXX01", "INX_SPXX02", "INX_SPXX04"),
                indexes.stream().map(i -> i.getString("name")).collect(Collectors.toList()));
    }

    /**
     * Reads the file from the working directory; a missing file throws and fails the test.
     */
    private static String dataStatus() throws Exception {
        Properties status = new Properties();
        try (InputStream in = new FileInputStream("data_status.properties")) {
            status.load(in);
        }
        return status.getProperty("data_status");
    }
}
