/*
 * Runs a modal connect dialog and reports its outcome through java.util.Observable. setUp
 * registers the observer and shows the dialog. Connect copies the fields into the shared
 * ConnectionParameters, opens a ConnectionHandler, handles a missing property table and a pending
 * update, and only on success calls finish with the handler. Cancel, Exit or closing the window
 * call finish with null, while any failure is shown and leaves the dialog open for another try.
 */
package beldetia.jchem.gui.connection;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Updater;
import beldetia.jchem.gui.MessageDialog;
import beldetia.jchem.gui.ProgressReporter;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The connect dialog. Connect opens the connection, creates a missing property table after
 * asking, and offers the update of tables of another version; then the observer gets the
 * ConnectionHandler. Cancel gives the observer null.
 */
public class ConnectionPresenter extends Observable {

    private final JFrame owner;
    private final ConnectionParameters conp;
    /**
     * Affects only the label of the Cancel button, which reads Exit when this is true.
     */
    private final boolean noConnectionYet;
    private JDialog dialog;
    private final JTextField driverField = new JTextField(30);
    private final JTextField urlField = new JTextField(30);
    private final JTextField userField = new JTextField(30);
    private final JPasswordField passwordField = new JPasswordField(30);
    private final JTextField propertyTableField = new JTextField(30);

    public ConnectionPresenter(JFrame owner, ConnectionParameters conp, boolean noConnectionYet) {
        this.owner = owner;
        this.conp = conp;
        this.noConnectionYet = noConnectionYet;
    }

    /** Shows the dialog; the observer is told the outcome when it closes. */
    public void setUp(Observer observer) {
        addObserver(observer);
        dialog = new JDialog(owner, "Connect to database", true);
        // A close from the window frame does nothing by itself and is handled by the listener
        // below, so it notifies the observer exactly like Cancel.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                finish(null);
            }
        });
        JPanel fields = new JPanel(new GridBagLayout());
        addRow(fields, 0, "Driver:", driverField, "driverTextField", conp.getDriver());
        addRow(fields, 1, "URL:", urlField, "urlTextField", conp.getUrl());
        addRow(fields, 2, "User name:", userField, "userTextField", conp.getUserName());
        addRow(fields, 3, "Password:", passwordField, "passwordField", conp.getPassword());
        addRow(fields, 4, "Property table:", propertyTableField, "propertyTableTextField", conp.getPropertyTable());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton connectButton = new JButton("Connect");
        connectButton.addActionListener(e -> connect());
        JButton cancelButton = new JButton(noConnectionYet ? "Exit" : "Cancel");
        cancelButton.addActionListener(e -> finish(null));
        buttons.add(connectButton);
        buttons.add(cancelButton);
        // Pressing Enter in any field presses Connect.
        dialog.getRootPane().setDefaultButton(connectButton);
        dialog.getContentPane().add(fields, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // The dialog is modal, so this call blocks until finish hides it.
        dialog.setVisible(true);
    }

    private static void addRow(JPanel panel, int row, String label, JTextField field, String name, String value) {
        GridBagConstraints gc = new GridBagConstraints();
        // The label and the field share these constraints with gridx left relative, so the field
        // lands in the cell right after its label.
        gc.gridy = row;
        gc.insets = new Insets(5, 10, 5, 10);
        gc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(label), gc);
        field.setName(name);
        field.setText(value);
        panel.add(field, gc);
    }

    private void connect() {
        // The edited values go into the caller's ConnectionParameters before connecting, so they
        // stay there even if the connection fails. The user name and password are stored
        // untrimmed; the other fields are trimmed.
        conp.setDriver(driverField.getText().trim());
        conp.setUrl(urlField.getText().trim());
        conp.setUserName(userField.getText());
        conp.setPassword(new String(passwordField.getPassword()));
        conp.setPropertyTable(propertyTableField.getText().trim());
        ConnectionHandler conh = new ConnectionHandler(conp);
        UpdateMessageWriter writer = new UpdateMessageReporter(dialog);
        try {
            conh.connect();
            if (!DatabaseProperties.propertyTableExists(conh)) {
                // Declining closes the new connection and returns without finish, leaving the
                // dialog open.
                if (!writer.getNewEnvironmentConfirmation(conp.getPropertyTable())) {
                    conh.close();
                    return;
                }
                new DatabaseProperties(conh, true);
                writer.showNewEnvironmentCreatedMessage(conp.getPropertyTable());
            }
            Updater updater = new Updater(conh);
            Updater.UpdateInfo info = updater.getUpdateInfo();
            // A null UpdateInfo means there is nothing to offer. A declined update still goes on
            // to finish with the connection.
            if (info != null && writer.getProceedUpdateConfirmation(info)) {
                ProgressReporter reporter = new ProgressReporter(dialog, info.processingMessage, "", true, 1L, 1L);
                try {
                    updater.performUpdate(info, reporter);
                } finally {
                    // Closed in finally so the progress window goes away even when the update
                    // throws; the exception then reaches the catch below.
                    reporter.close();
                }
            }
        } catch (Exception e) {
            try {
                // A failure while closing is dropped, so the error shown is the original one.
                conh.close();
            } catch (SQLException e1) {
            }
            MessageDialog.showErrorMessage(dialog, e);
            // Returning without finish keeps the dialog open with the edited fields, so the user
            // can correct them and try again.
            return;
        }
        finish(conh);
    }

    private void finish(ConnectionHandler conh) {
        dialog.setVisible(false);
        dialog.dispose();
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(conh);
    }
}
