/*
 * Reads the database options, shows the structure column type for new tables in an editable combo
 * box, and on OK writes the typed value back to the database. Cancel leaves the database
 * untouched. An SQLException from reading or from saving is shown in a dialog over the parent.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows the database options and saves them on OK.
 */
public class OptionsHandler {

    private final JFrame parent;
    private final ConnectionHandler conh;

    public OptionsHandler(JFrame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }

    public void go() {
        try {
            DatabaseOptions options = DatabaseOptions.getFromDatabase(conh);
            // The only entry offered is the current value; the combo box is editable so any other
            // type can be typed in.
            JComboBox<String> typeComboBox = new JComboBox<>(new String[] { options.getStructureColumnType() });
            typeComboBox.setName("structureColumnTypeComboBox");
            typeComboBox.setEditable(true);
            JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
            panel.add(new JLabel("Column type of structures in new tables:"));
            panel.add(typeComboBox);
            if (JOptionPane.showConfirmDialog(parent, panel, "Options", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // Reads the editor's item rather than the selected item, so typed text counts even
                // if it was never committed; it is trimmed before saving.
                options.setStructureColumnType(typeComboBox.getEditor().getItem().toString().trim());
                options.save(conh);
            }
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(parent, e);
        }
    }
}
