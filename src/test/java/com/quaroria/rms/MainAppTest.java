/*
 * Starts the till through TestTill and checks which windows are up: the secondary screen and the
 * cash desk must be showing, and the master-data download dialog must not.
 */
package com.quaroria.rms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.downloaddialog.DownMasterData;
import com.quaroria.rms.forms.screen.SecondaryScreen;

import java.awt.Window;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MainAppTest {

    @Test
    void startReachesTheLoginOverTheCashDeskOnceTheInitDialogClosedItself() throws Exception {
        TestTill.start();
        // getWindows lists every window this JVM created, including hidden ones, so each check
        // also tests isShowing.
        Window[] windows = Window.getWindows();
        assertTrue(Arrays.stream(windows).anyMatch(w -> w instanceof SecondaryScreen && w.isShowing()));
        assertTrue(Arrays.stream(windows).anyMatch(w -> w instanceof CashDesk && w.isShowing()));
        assertFalse(Arrays.stream(windows).anyMatch(w -> w instanceof DownMasterData && w.isShowing()));
    }
}
