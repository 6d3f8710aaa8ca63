/*
 * Switches the server the till talks to through the login dialog's F12 picker, then checks that
 * the switch holds in two places. It checks the live Constants field, and it checks a copy of
 * Constants loaded afresh by a separate class loader, as a new start would load it. switchTo
 * drives the keys and the confirmation, and hostAfterRestart does the reload. The test switches to
 * row 2 and then, in a finally block, back to row 1. It then proves the back office answers and
 * the cash desk shows its networked state again.
 */
package com.quaroria.rms.forms.otherdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaroria.rms.TestTill;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.forms.logindialog.LoginDialog;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.utils.HttpApi;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class OptionServerIPDialogTest {

    @Test
    void f12AtLoginSwitchesTheServerTheCashDeskTalksToAndTheSwitchHoldsAfterARestart() throws Exception {
        LoginDialog login = TestTill.loginDialog();
        // Row 1 of the picker is expected to point at the test back office on its own port, so
        // this is the host the till must return to.
        String backOffice = "http://127.0.0.1:" + TestTill.backOffice.port();
        try {
            switchTo(login, 2);
            assertEquals("http://127.0.0.1:18081", Constants.SERVER_SCM_HOST);
            // Passing here shows the choice was saved where a fresh start reads it, not only
            // written to the static field.
            assertEquals("http://127.0.0.1:18081", hostAfterRestart());
        } finally {
            // The switch back sits in finally so later tests never stay on the other host, even
            // when an assertion above fails.
            switchTo(login, 1);
        }
        assertEquals(backOffice, Constants.SERVER_SCM_HOST);
        assertEquals(backOffice, hostAfterRestart());
        // A real request to the restored host must answer with MSGID "S".
        assertEquals("S", HttpApi.postScmJO(Constants.DOWN_SYSDATE_URL, null).getString("MSGID"));
        TestTill.waitUntil(() -> TestTill.texts(PosDM.cashDesk).contains("联网销售"), 15);
        TestTill.login();
    }

    /** F12 at login, the server's number key, Enter, then 确定. */
    private static void switchTo(LoginDialog login, int number) throws Exception {
        TestTill.type(login, null, KeyEvent.VK_F12, 0);
        OptionServerIPDialog servers = TestTill.waitFor(w -> w instanceof OptionServerIPDialog, 10);
        JTable table = TestTill.find(servers, JTable.class);
        assertEquals("本机", table.getValueAt(0, 1));
        assertEquals("本机备用", table.getValueAt(1, 1));
        // VK_0 + number gives that digit's key code, e.g. 2 gives VK_2, which picks the row with
        // that number.
        TestTill.type(table, null, KeyEvent.VK_0 + number, 0);
        TestTill.enter(table, null);
        JDialog confirm = TestTill.waitFor(w -> w instanceof JDialog && TestTill.find((JDialog) w, JOptionPane.class) != null, 10);
        JOptionPane pane = TestTill.find(confirm, JOptionPane.class);
        // Setting the pane's value on the event thread answers the confirmation with its first
        // option, as a click on that button would.
        SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions()[0]));
        TestTill.waitUntil(() -> !servers.isShowing(), 10);
    }

    /** The server a new start of the program reads (Constants loaded afresh from the settings files). */
    private static String hostAfterRestart() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent is the platform loader, not the application loader, so Constants is defined
        // anew and its static initialiser runs again. try-with-resources closes the loader.
        try (URLClassLoader restart = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Passing true forces initialisation, and get(null) reads the static field of that new
            // copy.
            return (String) Class.forName(Constants.class.getName(), true, restart).getField("SERVER_SCM_HOST").get(null);
        }
    }
}
