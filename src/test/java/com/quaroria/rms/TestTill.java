package com.quaroria.rms;

import backoffice.BackOffice;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.utils.Common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.ini4j.Wini;

/**
 * The till the tests run: the stand-in back office on a free port of 127.0.0.1 with this machine's
 * MAC as its till, then MainApp started as a user starts it, in the tests' working folder
 * (target/test-work, a copy of the shipped settings).
 */
public final class TestTill {

    public static BackOffice backOffice;

    private static boolean started;

    private TestTill() {
    }

    /** Starts the back office and the cash desk once for all tests; returns when the login dialog shows. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        for (String name : new String[] {"pos.db", "rms.db", "log.db", "data_status.properties", "rms.properties"}) {
            Files.deleteIfExists(Paths.get(name));
        }
        FileUtils.deleteDirectory(new File("ports"));
        JSONObject data = BackOffice.readData(root().resolve("stubs/backoffice/data.json"));
        data.getJSONArray("POSSZ").getJSONObject(0).put("POSIP", Common.getMACAddress());
        backOffice = BackOffice.start(0, data);
        Wini ini = new Wini(new File("config/rms.ini"));
        ini.put("System", "server domain", "http://127.0.0.1:" + backOffice.port());
        ini.store();
        MainApp.main(new String[0]);
        waitFor(w -> w instanceof com.quaroria.rms.forms.logindialog.LoginDialog && w.isShowing(), 120);
    }

    public static Path root() {
        return Paths.get(System.getProperty("project.root", "."));
    }

    /** The first showing window the test accepts, waited for up to the given seconds. */
    @SuppressWarnings("unchecked")
    public static <T extends Window> T waitFor(Predicate<Window> test, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return (T) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("window not shown within " + seconds + " s");
    }

    /** The text of the message box that shows next, which is then closed. */
    public static String message() throws Exception {
        JDialog box = waitFor(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null, 20);
        JOptionPane pane = find(box, JOptionPane.class);
        String text = String.valueOf(pane.getMessage());
        SwingUtilities.invokeAndWait(box::dispose);
        return text;
    }

    /** The first component of the type inside the container. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
