/*
 * Drives the program's Swing windows from test threads. frame() starts the program once on an
 * empty home directory and answers the first connect dialogs. The other helpers find windows,
 * buttons, named components and menu items by walking component trees, press them on the event
 * dispatch thread, and poll until a condition holds. waitUntil is the shared polling loop that
 * window and message build on. click and menu follow each press with an empty invokeAndWait, so
 * the caller resumes only after the event thread has handled it. The static frame is shared by
 * every caller in the JVM, and query reads the database through that frame's connection.
 */
package beldetia.jchem.gui;

import beldetia.jchem.JChemManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's windows as a user would, for the tests. */
public final class Gui {

    /**
     * Set once by frame() and returned by every later call, so all callers share one running
     * program and one database.
     */
    private static JChemFrame frame;
    /** Whether the first connect asked for and reported the new property table. */
    public static boolean environmentCreated;

    private Gui() {
    }

    /** Starts the program once, on a new database under user.home, and connects to it. */
    public static synchronized JChemFrame frame() throws Exception {
        // Because frame() is synchronized, this null check and the whole startup run once even if
        // several threads call frame() at the same time.
        if (frame == null) {
            // The .beldetia directory under the home directory is removed before the start,
            // because the steps below expect the prompt to create a new environment.
            Path home = Path.of(System.getProperty("user.home"), ".beldetia");
            if (Files.exists(home)) {
                try (Stream<Path> paths = Files.walk(home)) {
                    // Reverse order visits children before their parents, so each directory is
                    // already empty when File.delete reaches it; File.delete reports a failure
                    // only by returning false, which is ignored here.
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            // Starts the program in this JVM; the loop below then takes its frame from the AWT
            // frame list, keeping the last JChemFrame it finds.
            JChemManager.main(new String[0]);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JChemFrame) {
                    frame = (JChemFrame) f;
                }
            }
            // Each step waits for its own window, so the sequence follows the dialogs as they
            // appear: connect, confirm the new environment, then dismiss the creation message.
            Window connect = window("Connect to database");
            click(connect, "Connect");
            Window confirm = window("Create new JChem environment");
            click(confirm, "Yes");
            click(message("has been created"), "OK");
            // Menus are driven only after the frame holds a connection and is enabled, so the
            // first menu() call does not act on a frame that is still busy connecting.
            waitUntil(() -> frame.getConnection() != null && frame.isEnabled(), "connection");
            environmentCreated = true;
        }
        return frame;
    }

    /** A condition that is false while it throws. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Turns any exception from the condition into false, so waitUntil keeps polling through
     * passing failures such as a component not yet built or a query on a table not yet created.
     */
    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls every 50 ms for up to 30 seconds, running the condition on the calling thread; for
     * example, a condition that first holds on its third check returns after about 100 ms. On
     * time-out the AssertionError lists the title and texts of each showing window.
     */
    public static void waitUntil(Condition condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; showing: " + showing());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Each entry is "title:texts" for one showing window, used only in the time-out message.
     */
    private static List<String> showing() {
        List<String> titles = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                titles.add(title(w) + ":" + texts(w));
            }
        }
        return titles;
    }

    private static String title(Window w) {
        // Only Dialog and Frame carry titles; any other kind of window yields the empty string.
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
    }

    /** The showing window with the title. */
    public static Window window(String title) throws InterruptedException {
        // The one-element array lets the lambda hand out the matched window, since a lambda cannot
        // assign a local variable. If several showing windows share the title, the first in
        // Window.getWindows() order wins.
        Window[] found = new Window[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && title.equals(title(w))) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        }, "window " + title);
        return found[0];
    }

    /** The showing option pane dialog whose message holds the text. */
    public static Window message(String text) throws InterruptedException {
        // Matches a substring of the collected texts, so a fragment such as "has been created"
        // finds the window whatever the rest of the message says; any showing window whose texts
        // contain it can match.
        Window[] found = new Window[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && texts(w).contains(text)) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        }, "message " + text);
        return found[0];
    }

    /** The message and label texts of a window. */
    public static String texts(Container c) {
        // Depth-first walk that appends each JOptionPane message, JEditorPane text and JLabel
        // text, each followed by a newline. Messages are appended through String.valueOf, which
        // keeps the line breaks inside them that callers match, as in "Imported: 3\nSkipped as
        // duplicates: 1". Every Swing component is a Container, so the children of any component
        // are visited too.
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane && ((JOptionPane) child).getMessage() != null) {
                sb.append(((JOptionPane) child).getMessage()).append('\n');
            }
            if (child instanceof javax.swing.JEditorPane) {
                sb.append(((javax.swing.JEditorPane) child).getText()).append('\n');
            }
            if (child instanceof javax.swing.JLabel) {
                sb.append(((javax.swing.JLabel) child).getText()).append('\n');
            }
            if (child instanceof Container) {
                sb.append(texts((Container) child));
            }
        }
        return sb.toString();
    }

    /**
     * Looks the component up by name through JChemFrame.getComponentByName and fails at once
     * instead of returning null. The unchecked cast lets the caller choose the expected type, so a
     * wrong type surfaces as a ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T named(Container root, String name) {
        Component c = JChemFrame.getComponentByName(root, name);
        if (c == null) {
            throw new AssertionError("No component " + name);
        }
        return (T) c;
    }

    /**
     * Depth-first search that returns the first AbstractButton whose text is exactly equal, or
     * null. Check boxes, radio buttons and menu items match as well, since they are
     * AbstractButtons.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton b = button((Container) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Presses the button with the text on the event thread, as a user's click, and waits until
     * the event thread has handled it or shows the modal dialog that it opened.
     */
    public static void click(Container root, String text) throws Exception {
        AbstractButton b = button(root, text);
        if (b == null) {
            throw new AssertionError("No button " + text + " in " + texts(root));
        }
        // invokeLater is used because the click may open a modal dialog, whose show would block an
        // invokeAndWait until the dialog closed. The empty invokeAndWait that follows returns once
        // the event thread takes events again, which a modal dialog's own event loop also does.
        SwingUtilities.invokeLater(b::doClick);
        onEdt(() -> { });
    }

    /** Chooses a menu item, in submenus too. */
    public static void menu(String text) throws Exception {
        JChemFrame f = frame();
        // Waits for the frame's previous background job to end, so the menu item is chosen only
        // once that job has stopped.
        waitUntil(() -> f.activeThread == null || !f.activeThread.isAlive(), "the last job to end");
        // Searches the menus from left to right and clicks the first item whose text is exactly
        // equal.
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
            JMenuItem item = item(f.getJMenuBar().getMenu(i), text);
            if (item != null) {
                SwingUtilities.invokeLater(item::doClick);
                onEdt(() -> { });
                return;
            }
        }
        throw new AssertionError("No menu item " + text);
    }

    private static JMenuItem item(javax.swing.JMenu menu, String text) {
        for (Component c : menu.getMenuComponents()) {
            // A JMenu is itself a JMenuItem, so its submenu is searched first. A JMenu whose own
            // text matches is returned only when nothing inside it matches. On a hit the recursive
            // search runs a second time to return the result.
            if (c instanceof javax.swing.JMenu && item((javax.swing.JMenu) c, text) != null) {
                return item((javax.swing.JMenu) c, text);
            }
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    public static void setText(Container root, String name, String text) throws Exception {
        // Runs on the event thread and waits, so the text is in place before the caller presses a
        // button.
        SwingUtilities.invokeAndWait(() -> ((JTextComponent) named(root, name)).setText(text));
    }

    /**
     * Also used with an empty body as a barrier: it returns once every event queued before it has
     * been handled.
     */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The rows of a query, each column as text. */
    public static List<List<String>> query(String sql) throws Exception {
        // Each row becomes a list of getString values in column order, and SQL NULLs become null
        // entries; for example, "SELECT name FROM t" over two rows gives [[a], [b]]. It uses the
        // frame's shared connection on the calling thread.
        List<List<String>> rows = new ArrayList<>();
        Connection con = frame().getConnection();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A file under target with the given lines. */
    public static File file(String name, String... lines) throws Exception {
        // The path is relative to the working directory. The lines are joined with \n and a final
        // newline is added, so file("a.smi", "CCO", "CCN") writes "CCO\nCCN\n". Files.writeString
        // overwrites an existing file.
        File f = new File("target/files", name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
        return f;
    }
}
