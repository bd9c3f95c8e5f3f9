/*
 * Collects the options of one table operation in a modal dialog and writes them back into a
 * TransferDialogData object. The static show reads the data from the settings, setData builds the
 * rows for the type and wires the buttons, setVisible blocks until OK or Cancel calls close, and
 * getData then hands back the edited object only after OK. For type 4 the per-table options live
 * in data.tableSettings. showTableSettings and storeTableSettings swap the controls between tables
 * as the selection changes, and shownTable records which table the controls currently belong to.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Modal dialog of the table operations; its controls follow the fields of TransferDialogData for
 * the type: 0 import, 1 export, 2 delete, 3 recalculate, 4 table options. getData gives null
 * unless OK closed it.
 */
public class TransferDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Indexed by the type in the constructor, so a type outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException before the dialog is built.
     */
    private static final String[] TITLES = { "Import", "Export", "Delete", "Recalculate", "Table Options" };

    private final int type;
    private final ConnectionHandler conh;
    private TransferDialogData data;
    private boolean ok;
    /**
     * All rows go into this one grid; row is the next free grid row, advanced by each addRow call
     * in the order setData adds them.
     */
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;
    private final JComboBox<String> tableComboBox = named("tableComboBox", new JComboBox<>());
    private final JTextField fileTextField = named("fileTextField", new JTextField(25));
    private final JTextField numberOfRecordsField = named("numberOfRecordsField", new JTextField(6));
    private final JCheckBox haltAtErrorCheckBox = named("haltAtErrorCheckBox", new JCheckBox("Halt at error"));
    private final JCheckBox chiralFlagCheckBox = named("chiralFlagCheckBox", new JCheckBox("Calculate chiral flag"));
    private final JCheckBox allowEmptyCheckBox = named("allowEmptyCheckBox", new JCheckBox("Allow empty structures"));
    private final JRadioButton dropRadioButton = named("dropRadioButton", new JRadioButton("Drop table"));
    private final JRadioButton deleteRadioButton = named("deleteRadioButton", new JRadioButton("Delete rows WHERE"));
    private final JTextField whereTextField = named("whereTextField", new JTextField(25));
    private final JCheckBox allTablesCheckBox = named("allTablesCheckBox", new JCheckBox("All tables"));
    private final JCheckBox structureColumnsCheckBox = named("structureColumnsCheckBox", new JCheckBox("Structure columns", true));
    private final JCheckBox chemTermsColumnsCheckBox = named("chemTermsColumnsCheckBox", new JCheckBox("Chemical Terms columns", true));
    private final JCheckBox absoluteStereoCheckBox = named("absoluteStereoCheckBox", new JCheckBox("Assume absolute stereo flag"));
    private final JCheckBox duplicateFilteringCheckBox = named("duplicateFilteringCheckBox", new JCheckBox("Filter out duplicate structures"));
    private final JCheckBox tautomerFilteringCheckBox = named("tautomerFilteringCheckBox", new JCheckBox("Duplicate search uses tautomers"));
    private StandardizationChooser stChooser;
    private String shownTable;

    public TransferDialog(JFrame parent, int type) {
        this(parent, type, null);
    }

    public TransferDialog(JFrame parent, int type, ConnectionHandler conh) {
        super(parent, TITLES[type], true);
        this.type = type;
        this.conh = conh;
    }

    /**
     * Returns the component it names, so each field below can be created, named and assigned in
     * one initializer.
     */
    private static <T extends JComponent> T named(String name, T component) {
        component.setName(name);
        return component;
    }

    /**
     * Puts the label in the first cell of the next free row and the component in the second cell.
     */
    private void addRow(String label, JComponent component) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row++;
        gc.insets = new Insets(4, 10, 4, 10);
        gc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(label), gc);
        // add keeps a copy of the constraints, so setting gridx afterwards moves only the
        // component and not the label.
        gc.gridx = 1;
        panel.add(component, gc);
    }

    /** Builds the controls for the dialog's type from the data. */
    public void setData(TransferDialogData tdd) {
        // Keeps the caller's object, which okPressed and the table settings methods write into in
        // place. Call this once, before setVisible, since each call appends the items, rows and
        // listeners again.
        this.data = tdd;
        // Adding the first item to the empty combo box selects it, so the first table is the
        // default when no valid selectedTable is given.
        for (String table : tdd.tables) {
            tableComboBox.addItem(table);
        }
        // A selectedTable that is not in the list is ignored, leaving that first table selected.
        if (tdd.selectedTable != null && tdd.tables.contains(tdd.selectedTable)) {
            tableComboBox.setSelectedItem(tdd.selectedTable);
        }
        addRow("Table:", tableComboBox);
        if (type == 0 || type == 1) {
            // A null file name shows as empty text, so the trim in okPressed never sees null.
            fileTextField.setText(tdd.fileName == null ? "" : tdd.fileName);
            JPanel file = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            JButton browseButton = new JButton("Browse");
            browseButton.addActionListener(e -> browse());
            file.add(fileTextField);
            file.add(browseButton);
            addRow("File:", file);
        }
        if (type == 0) {
            numberOfRecordsField.setText(Integer.toString(tdd.numberOfRecords));
            addRow("Records read for field names:", numberOfRecordsField);
            haltAtErrorCheckBox.setSelected(tdd.isHaltAtError);
            chiralFlagCheckBox.setSelected(tdd.setChiralFlag);
            allowEmptyCheckBox.setSelected(tdd.allowEmptyStructures);
            addRow("", haltAtErrorCheckBox);
            addRow("", chiralFlagCheckBox);
            addRow("", allowEmptyCheckBox);
        } else if (type == 2) {
            // The button group makes drop and delete exclusive; isDrop decides which one starts
            // selected.
            ButtonGroup group = new ButtonGroup();
            group.add(dropRadioButton);
            group.add(deleteRadioButton);
            (tdd.isDrop ? dropRadioButton : deleteRadioButton).setSelected(true);
            whereTextField.setText(tdd.deleteWhereString);
            addRow("", dropRadioButton);
            addRow("", deleteRadioButton);
            addRow("", whereTextField);
        } else if (type == 3) {
            allTablesCheckBox.setSelected(tdd.regenerateAll);
            // The listener keeps the table box disabled while All tables is ticked. The next line
            // gives the box its matching starting state, because the listener fires only on
            // clicks.
            allTablesCheckBox.addActionListener(e -> tableComboBox.setEnabled(!allTablesCheckBox.isSelected()));
            tableComboBox.setEnabled(!tdd.regenerateAll);
            addRow("", allTablesCheckBox);
            addRow("", structureColumnsCheckBox);
            addRow("", chemTermsColumnsCheckBox);
        } else if (type == 4) {
            // The chooser is created before the table listener and the first showTableSettings
            // call, both of which use it.
            stChooser = new StandardizationChooser(this);
            addRow("", absoluteStereoCheckBox);
            addRow("", duplicateFilteringCheckBox);
            addRow("", tautomerFilteringCheckBox);
            addRow("", stChooser.getPanel());
            // The listener is added after the items, so the selection made by the first addItem
            // does not fire it. The direct call below loads the options of the initially selected
            // table while shownTable is still null, so nothing is stored first.
            tableComboBox.addActionListener(e -> showTableSettings());
            showTableSettings();
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> okPressed());
        JButton cancelButton = new JButton("Cancel");
        // Cancel closes with ok false, so getData returns null.
        cancelButton.addActionListener(e -> close(false));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getParent());
    }

    private void browse() {
        // The current file text is the chooser's starting point; import uses an Open dialog and
        // export a Save dialog.
        JFileChooser fc = new JFileChooser(fileTextField.getText());
        fc.setFileFilter(new StructureFileFilter(new String[] { "sdf", "sd", "mol", "smi", "smiles", "rxn" },
                "Structure files"));
        int result = type == 0 ? fc.showOpenDialog(this) : fc.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice replaces the text; cancelling the chooser keeps whatever was
            // typed.
            fileTextField.setText(fc.getSelectedFile().getPath());
        }
    }

    /** Keeps the edits of the table shown so far and shows the options of the selected table. */
    private void showTableSettings() {
        // Must run before shownTable changes, or the edits of the table being left would be filed
        // under the new table's name.
        storeTableSettings();
        shownTable = (String) tableComboBox.getSelectedItem();
        // Null when the combo box is empty; the controls then keep their current state.
        if (shownTable == null) {
            return;
        }
        TableSettings settings = data.tableSettings;
        absoluteStereoCheckBox.setSelected(settings.getAbsoluteStereoFlag(shownTable));
        duplicateFilteringCheckBox.setSelected(settings.getDuplicateFiltering(shownTable));
        tautomerFilteringCheckBox.setSelected(settings.getTautomerDuplicateFiltering(shownTable));
        try {
            // A failed lookup of the table type is reported and the category is left as it was;
            // the stored configuration is still applied afterwards.
            stChooser.setCategory(UpdateHandler.category(new DatabaseProperties(conh, false).getTableType(shownTable)));
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(this, e);
        }
        stChooser.setConfig(settings.getStandardization(shownTable));
    }

    private void storeTableSettings() {
        // shownTable is null before the first table is shown, so the initial showTableSettings
        // call stores nothing. Each store is keyed by the table name, so edits to several tables
        // survive switching between them.
        if (shownTable != null) {
            TableSettings settings = data.tableSettings;
            settings.setAbsoluteStereoFlag(shownTable, absoluteStereoCheckBox.isSelected());
            settings.setDuplicateFiltering(shownTable, duplicateFilteringCheckBox.isSelected());
            settings.setTautomerDuplicateFiltering(shownTable, tautomerFilteringCheckBox.isSelected());
            settings.setStandardization(shownTable, stChooser.getConfig());
        }
    }

    private void okPressed() {
        // Every check below that returns without close leaves the dialog open for correction, with
        // ok still false.
        data.selectedTable = (String) tableComboBox.getSelectedItem();
        // An empty table list is accepted only for recalculating all tables; for example, type 3
        // with All tables ticked passes with selectedTable null.
        if (data.selectedTable == null && !(type == 3 && allTablesCheckBox.isSelected())) {
            MessageDialog.showMessage(this, "There are no structure tables in the database.");
            return;
        }
        if (type == 0 || type == 1) {
            // The name is trimmed, so a name made only of spaces counts as missing.
            data.fileName = fileTextField.getText().trim();
            if (data.fileName.isEmpty()) {
                MessageDialog.showMessage(this, "No file is given.");
                return;
            }
        }
        if (type == 0) {
            try {
                // Any text that parses as an int passes, for example " 50 " gives 50. Text such as
                // "5x" keeps the dialog open with a message, and the check boxes below are then
                // not copied.
                data.numberOfRecords = Integer.parseInt(numberOfRecordsField.getText().trim());
            } catch (NumberFormatException e) {
                MessageDialog.showMessage(this, "The number of records is not a number.");
                return;
            }
            data.isHaltAtError = haltAtErrorCheckBox.isSelected();
            data.setChiralFlag = chiralFlagCheckBox.isSelected();
            data.allowEmptyStructures = allowEmptyCheckBox.isSelected();
        } else if (type == 2) {
            data.isDrop = dropRadioButton.isSelected();
            // The where text is stored trimmed and is not checked here, even when empty.
            data.deleteWhereString = whereTextField.getText().trim();
        } else if (type == 3) {
            data.regenerateAll = allTablesCheckBox.isSelected();
            // A fresh map on each OK: key 0 holds the Structure columns box and key 1 the Chemical
            // Terms columns box.
            data.regenerationOptions = new HashMap<>();
            data.regenerationOptions.put(0, structureColumnsCheckBox.isSelected());
            data.regenerationOptions.put(1, chemTermsColumnsCheckBox.isSelected());
        } else if (type == 4) {
            // Stores the edits of the table still on screen, since otherwise they are stored only
            // when the selection changes.
            storeTableSettings();
        }
        close(true);
    }

    private void close(boolean ok) {
        // Records the outcome that getData reads once the blocking setVisible(true) in show
        // returns; dispose then releases the window.
        this.ok = ok;
        setVisible(false);
        dispose();
    }

    /**
     * Shows the dialog of the type over the tables, filled from the settings; confirmed data is
     * saved back to them. Null when the dialog was cancelled.
     */
    static TransferDialogData show(JFrame parent, int type, Properties settings, Vector<String> tables) {
        TransferDialogData tdd = TransferDialogData.getFromSettings(settings, type);
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, type);
        d.setData(tdd);
        // The dialog is modal, so this call blocks until close hides it.
        d.setVisible(true);
        tdd = d.getData();
        // Only confirmed data is saved back, so a cancelled dialog leaves the settings as they
        // were.
        if (tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }

    /** The data as edited, or null when the dialog was cancelled. */
    public TransferDialogData getData() {
        // Returns the object given to setData, edited in place.
        return ok ? data : null;
    }
}
