package com.quaroria.rms;

import backoffice.BackOffice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.quaroria.rms.components.RmsPasswordField;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.forms.downloaddialog.DownMasterData;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.forms.cashdialog.CashDialog;
import com.quaroria.rms.forms.cashdialog.CashDialogHeaderPanel;
import com.quaroria.rms.forms.logindialog.LoginDialog;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.forms.vipdialog.VipDialog;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.ThreadPool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.ini4j.Wini;

/**
 * The till the tests run: the stand-in back office on a free port of 127.0.0.1 with this machine's
 * MAC as its till, then MainApp started as a user starts it, in the tests' working folder
 * (target/test-work, a copy of the shipped settings).
 */
public final class TestTill {

    /**
     * Set once by start() and kept for the whole run; null before that. Its port() is the one
     * every URL below is built from.
     */
    public static BackOffice backOffice;

    /**
     * Read and written only inside the synchronized start(), so under the class lock.
     */
    private static boolean started;

    private TestTill() {
    }

    /** Starts the back office and the cash desk once for all tests; returns when the login dialog shows. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Set before any step that can throw, so a start that fails part way is not run again by
        // later calls.
        started = true;
        // Files of an earlier run in the working folder are removed so each run starts from none
        // of them; a first run without them is fine.
        for (String name : new String[] {"pos.db", "rms.db", "log.db", "data_status.properties", "rms.properties"}) {
            Files.deleteIfExists(Paths.get(name));
        }
        // port() reads ports/NAME; emptying the folder makes every port file start at offset 0.
        FileUtils.deleteDirectory(new File("ports"));
        // Read from the project root, not the working folder; see root().
        JSONObject data = BackOffice.readData(root().resolve("stubs/backoffice/data.json"));
        // The first POSSZ row takes this machine's MAC, which makes this machine its till.
        data.getJSONArray("POSSZ").getJSONObject(0).put("POSIP", Common.getMACAddress());
        // Port 0 lets the back office take a free port; port() gives the one it took.
        backOffice = BackOffice.start(0, data);
        // The settings are rewritten before MainApp.main, so the start reads this server domain.
        Wini ini = new Wini(new File("config/rms.ini"));
        ini.put("System", "server domain", "http://127.0.0.1:" + backOffice.port());
        ini.store();
        // the first server F12 offers at login is this back office
        Path servers = Paths.get("server.config");
        // OrderedField keeps the keys in file order, so the rewritten file keeps its layout; the
        // true below writes it indented.
        JSONObject list = JSON.parseObject(new String(Files.readAllBytes(servers), StandardCharsets.UTF_8), Feature.OrderedField);
        list.getJSONArray("SERVER").getJSONObject(0).put("SERVER_SCM_HOST", "http://127.0.0.1:" + backOffice.port());
        Files.write(servers, JSON.toJSONString(list, true).getBytes(StandardCharsets.UTF_8));
        // The start counts as done only when the login dialog shows, polled for up to 120 s.
        MainApp.main(new String[0]);
        waitFor(w -> w instanceof LoginDialog && w.isShowing(), 120);
    }

    /** Logs the sample cashier (1001 / 123456) in through the login dialog that shows; when none shows, returns. */
    public static synchronized void login() throws Exception {
        // showingLoginDialog runs start() first, so calling login alone is enough for a test
        // class.
        LoginDialog dialog = showingLoginDialog();
        if (dialog != null) {
            type(dialog, "1001", "123456");
            // A login that leaves the dialog showing, such as a refused password, fails here after
            // 20 s.
            waitUntil(() -> !dialog.isShowing(), 20);
        }
    }

    /** The login dialog that shows; when logged in already, a new one shown as the start shows it. */
    public static LoginDialog loginDialog() throws Exception {
        LoginDialog showing = showingLoginDialog();
        if (showing != null) {
            return showing;
        }
        // A one-element array hands the dialog built on the EDT back to this thread.
        LoginDialog[] dialog = new LoginDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new LoginDialog(PosDM.cashDesk);
            dialog[0].attachCashDesk(PosDM.cashDesk);
        });
        // Queued rather than waited for: setVisible on a modal dialog only returns once it closes.
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        // Returns only once this very dialog shows, not another login dialog.
        return waitFor(w -> w == dialog[0], 20);
    }

    private static LoginDialog showingLoginDialog() throws Exception {
        start();
        ThreadPool.pool.submit(() -> { }).get(); // the start's master-data download has landed
        // The first showing one in Window.getWindows() order; null means logged in already.
        for (Window w : Window.getWindows()) {
            if (w instanceof LoginDialog && w.isShowing()) {
                return (LoginDialog) w;
            }
        }
        return null;
    }

    /** Types code and password into the login dialog, then presses Enter there (later, on the EDT). */
    public static void type(LoginDialog dialog, String code, String password) throws Exception {
        // The texts are set and waited for before the click is queued, so Enter sees them.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, RmsTextField.class).setText(code);
            find(dialog, RmsPasswordField.class).setText(password);
        });
        // The dialog needs a default button. The click is queued so a modal box it opens does not
        // hold this thread.
        SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
    }

    /** Opens the init dialog as the start does; returns it once it closed itself and its master-data download ended. */
    public static DownMasterData init() throws Exception {
        DownMasterData[] dialog = new DownMasterData[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new DownMasterData(null);
            dialog[0].attachCashDesk(PosDM.cashDesk);
        });
        CountDownLatch closed = new CountDownLatch(1);
        // setVisible on the modal dialog returns only when it has closed, so the latch counts down
        // at that point.
        SwingUtilities.invokeLater(() -> {
            dialog[0].setVisible(true);
            closed.countDown();
        });
        // An init dialog still open after 60 s fails the test with an AssertionError.
        if (!closed.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the init dialog did not close");
        }
        ThreadPool.pool.submit(() -> { }).get();
        return dialog[0];
    }

    /** The texts the container shows: labels, text fields and areas (balloon tips too), titled borders. */
    public static List<String> texts(Container c) {
        // Depth-first in component order. A label with no text adds null.
        List<String> texts = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof JTextComponent) {
                texts.add(((JTextComponent) child).getText());
            }
            // A component can add twice: its own text and its border title.
            if (child instanceof JComponent && ((JComponent) child).getBorder() instanceof TitledBorder) {
                texts.add(((TitledBorder) ((JComponent) child).getBorder()).getTitle());
            }
            // Every JComponent is a Container, so labels and text fields are searched inside as
            // well.
            if (child instanceof Container) {
                texts.addAll(texts((Container) child));
            }
        }
        return texts;
    }

    /** The value of a field the class declares, private ones too. */
    public static Object field(Object o, String name) throws Exception {
        // Only the runtime class's own fields; a field declared in a superclass throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void waitUntil(BooleanSupplier test, int seconds) throws Exception {
        // The long multiply keeps large second counts from overflowing. The test runs at least
        // once and every 100 ms after that; an exception it throws ends the wait.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!test.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not so within " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }

    public static Path root() {
        // Without the project.root property this is the working folder.
        return Paths.get(System.getProperty("project.root", "."));
    }

    /** The first showing window the test accepts, waited for up to the given seconds. */
    @SuppressWarnings("unchecked")
    public static <T extends Window> T waitFor(Predicate<Window> test, int seconds) throws Exception {
        // With 0 seconds the loop never runs and this throws at once. The cast is unchecked, so a
        // predicate that accepts another window type fails at the caller with a
        // ClassCastException.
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
        // Any JDialog holding a JOptionPane matches, whether it shows a message or asks a
        // question.
        JDialog box = waitFor(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null, 20);
        JOptionPane pane = find(box, JOptionPane.class);
        String text = String.valueOf(pane.getMessage());
        // Disposed without setting a value on the pane.
        SwingUtilities.invokeAndWait(box::dispose);
        return text;
    }

    /** The cash desk's goods field. */
    public static RmsTextField goodsField() {
        // The first RmsTextField found in CashDesk.headerPanel, so the cash desk must be built
        // first (start()).
        return find(CashDesk.headerPanel, RmsTextField.class);
    }

    /**
     * Types the text (unless null) into the field, then presses the key there as Swing handles it (its key
     * listeners, then the key bindings up to its window's), at once rather than after a pending focus
     * change; on a dialog or frame, on its root pane. Returns once the EDT is idle or a dialog shows.
     */
    public static void type(Component field, String text, int key, int modifiers) throws Exception {
        // A window is not a text component, and its key bindings sit on its root pane.
        Component target = field instanceof RootPaneContainer ? ((RootPaneContainer) field).getRootPane() : field;
        // Enter carries '\n' and a digit key its own char, since VK_0..VK_9 equal '0'..'9' (VK_5
        // is 0x35, '5'); any other key carries CHAR_UNDEFINED.
        char ch = key == KeyEvent.VK_ENTER ? '\n' : key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9 ? (char) key : KeyEvent.CHAR_UNDEFINED;
        SwingUtilities.invokeLater(() -> {
            // A non-null text needs a JTextComponent field; any other component throws
            // ClassCastException on the EDT.
            if (text != null) {
                ((JTextComponent) field).setText(text);
            }
            KeyEvent e = new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, ch);
            // The listeners are called directly instead of dispatching the event, so the focus
            // owner does not matter. A listener that consumes the event keeps the bindings from
            // running.
            for (KeyListener l : target.getKeyListeners()) {
                l.keyPressed(e);
            }
            if (!e.isConsumed()) {
                SwingUtilities.processKeyBindings(e);
            }
        });
        // The empty task runs after the key task. If that opened a modal dialog, the dialog's own
        // event loop runs it, so this returns while the dialog shows.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Types the text (unless null) into the field and presses Enter there. */
    public static void enter(Component field, String text) throws Exception {
        type(field, text, KeyEvent.VK_ENTER, 0);
    }

    /** Scans a code into the goods field (Enter). */
    public static void scan(String code) throws Exception {
        enter(goodsField(), code);
    }

    /** Presses the key on the cash desk (the key bindings of its window). */
    public static void press(int key, int modifiers) throws Exception {
        type(goodsField(), null, key, modifiers);
    }

    /** Attaches the member card: F8 (unless the member dialog shows), the number, Enter; null presses Esc there (no member). */
    public static void member(String card) throws Exception {
        // A member dialog that is already open is reused rather than opened again by F8.
        if (Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof VipDialog && w.isShowing())) {
            press(KeyEvent.VK_F8, 0);
        }
        RmsTextField field = find(waitFor(w -> w instanceof VipDialog, 10), RmsTextField.class);
        type(field, card, card == null ? KeyEvent.VK_ESCAPE : KeyEvent.VK_ENTER, 0);
    }

    /** Opens payment with the key (F1, or Enter on the empty goods field); returns the payment dialog. */
    public static CashDialog payment(int key) throws Exception {
        // The empty text clears the goods field, so Enter lands on an empty field.
        type(goodsField(), "", key, 0);
        return waitFor(w -> w instanceof CashDialog, 20);
    }

    /** Enters the amounts on the selected payment row, then settles: Enter on the empty field, 是否收款？ OK. */
    public static void settle(CashDialog dialog, String... amounts) throws Exception {
        Component field = find(dialog, CashDialogHeaderPanel.class).getInputText();
        for (String amount : amounts) {
            type(field, amount, KeyEvent.VK_ENTER, 0);
        }
        Thread.sleep(1000); // as long as a cashier takes: a slip number is the second it was made in
        type(field, "", KeyEvent.VK_ENTER, 0);
        // Option 0: OK on the 是否收款？ question.
        answer(0);
        // Waits up to 10 s (100 × 100 ms) for the dialog to close. It does not fail when the
        // dialog stays open; the caller checks.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(100);
        }
    }

    /** The text of the next message box, closed with its button number (0 = OK), once what that set off has run (or waits in a dialog). */
    public static String answer(int option) throws Exception {
        JDialog box = waitFor(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null, 20);
        JOptionPane pane = find(box, JOptionPane.class);
        String text = String.valueOf(pane.getMessage());
        // Only a pane built with an options array can be answered here; option indexes into that
        // array.
        if (pane.getOptions() == null) {
            throw new AssertionError("a message, not a question: " + text);
        }
        // Setting the pane's value closes the dialog JOptionPane made for it. The empty task after
        // it returns once what the answer started has run, or once a dialog it opened shows.
        SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions()[option]));
        SwingUtilities.invokeAndWait(() -> { });
        return text;
    }

    /** What the program wrote to the port (ports/NAME in the working folder) after the given byte offset. */
    public static byte[] port(String name, int from) throws Exception {
        Path file = Paths.get("ports", name);
        // A port never written reads as empty, so port(name, 0) is 0 before the first print.
        byte[] all = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        // A from past the end gives an empty array; a negative from throws.
        return Arrays.copyOfRange(all, Math.min(from, all.length), all.length);
    }

    /** The rows of a query on a database of the working folder (pos.db, rms.db). */
    public static List<JSONObject> rows(String db, String sql, Object... params) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // The relative file name resolves in the working folder. Each call opens and closes its
        // own connection; the result set closes with the statement.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1.
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // The label is the column's alias when given; two columns with one label keep
                    // only the later value.
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Runs a change on a database of the working folder (pos.db, rms.db). */
    public static void update(String db, String sql) throws Exception {
        // The SQL runs as given, with no parameters. JDBC connections auto-commit by default, so
        // the change is stored before the connection closes.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    /** The first component of the type inside the container. */
    public static <T> T find(Container c, Class<T> type) {
        // Depth-first in component order; the container itself is not tested. Returns null when
        // nothing matches.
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
