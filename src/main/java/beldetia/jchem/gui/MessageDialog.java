/*
 * Static helpers that show status, error and warning popups through JOptionPane. The error and SQL
 * variants print the stack trace to stderr before showing the dialog. Except for the wait message,
 * each dialog has a single OK button and returns only after it is dismissed.
 */
package beldetia.jchem.gui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MessageDialog {
    public static JFrame showWaitMessage(final String msg) {
        // An empty options array leaves the pane with no buttons. The plain JFrame is not modal
        // and is returned so the caller can dispose it when the work ends.
        final Object[] options = new Object[0];
        final JOptionPane pane = new JOptionPane(msg,
                        JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
                        null, options);
        pane.setWantsInput(false);
        JFrame frame = new JFrame("");
        frame.getContentPane().add(pane);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    public static void showErrorMessage(final Component parent,
                    final Throwable ex) {
        ex.printStackTrace();
        final Object[] options = { "OK" };
        // A null message shows only the class name. For example, an IOException with message "disk
        // full" reads "An error occurred:", then java.io.IOException, a blank line, and "disk
        // full".
        final String msg = (ex.getMessage() == null ? ""
                        : ("\n" + ex.getMessage()));
        JOptionPane.showOptionDialog(parent, "An error occurred:\n"
                        + ex.getClass().getName() + "\n" + msg, "Warning",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]);
    }

    public static void showMessage(final Component parent, final String msg) {
        final Object[] options = { "OK" };
        JOptionPane.showOptionDialog(parent, msg, "Warning",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, options,
                        options[0]);
    }

    public static void showSQLMessage(final Component parent, SQLException ex) {
        ex.printStackTrace();
        final StringBuilder msg = new StringBuilder("SQL warning\n");
        // ex is reused as a cursor along the getNextException chain. Each exception adds its
        // SQLState, message and vendor code plus a blank line, so a chain of two gives two blocks.
        while (ex != null) {
            msg.append("SQLState: " + ex.getSQLState() + "\n");
            msg.append("Message:  " + ex.getMessage() + "\n");
            msg.append("Vendor:   " + ex.getErrorCode() + "\n");
            ex = ex.getNextException();
            msg.append("\n");
        }
        final Object[] options = { "OK" };
        JOptionPane.showOptionDialog(parent, msg.toString(), "Warning",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }
}
