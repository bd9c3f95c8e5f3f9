/*
 * Loads molecules from a structure file into a structure table. In the window, run opens the
 * transfer dialog in mode 0 and samples the field names from the file's first records. It
 * pre-connects table columns to fields of the same name and lets the user change each connection
 * through a combo box before importing. importStructures reads records until the end of the file,
 * a cancel or a halt. Each record goes to UpdateHandler.insert with the fields whose other name is
 * set, and the method counts imported, duplicate and failed records.
 */
package beldetia.jchem.gui;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.openscience.cdk.exception.CDKException;

/**
 * Imports a structure file into a structure table: the import dialog, the connection of the
 * table's columns to the file's fields, then the import with progress and a closing message.
 */
public class Importer implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public Importer(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    @Override
    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            TransferDialogData tdd = TransferDialog.show(parent, 0, settings,
                    new DatabaseProperties(conh, false).getStructureTableNames());
            if (tdd == null) {
                return;
            }
            // The table's columns are read before the file is sampled, so a missing table fails
            // before the file is opened.
            TableInfo fields = new TableInfo(conh, tdd.selectedTable);
            // file() throws FileNotFoundException for a missing path or a folder, which the
            // Throwable catch shows as an error. numberOfRecords limits how many records are
            // sampled for names.
            Set<String> fileFields = readFieldNames(file(tdd), tdd.numberOfRecords);
            JTable table = new JTable(connectByName(fields, fileFields));
            table.setName("fieldConnectTable");
            // The blank first entry lets the user leave a column unconnected.
            List<String> choices = new ArrayList<>(List.of(""));
            choices.addAll(fileFields);
            // Column 2 of the connection table holds the connected file field, so only that column
            // gets the combo box editor.
            table.getColumnModel().getColumn(2).setCellEditor(
                    new DefaultCellEditor(new JComboBox<>(choices.toArray(new String[0]))));
            if (JOptionPane.showConfirmDialog(parent, new JScrollPane(table), "Connect fields",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            // Commits a combo choice still being edited, so pressing OK mid-edit keeps the last
            // selection.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            MessageDialog.showMessage(parent, importStructures(parent, conh, tdd, fields));
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    private static File file(TransferDialogData tdd) throws FileNotFoundException {
        File file = new File(tdd.fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException("The file " + tdd.fileName + " does not exist.");
        }
        return file;
    }

    /** The data field names of the first records of the file. */
    static Set<String> readFieldNames(File file, int records) throws IOException {
        // LinkedHashSet keeps the order in which names were first seen and drops a name repeated
        // across records.
        Set<String> names = new LinkedHashSet<>();
        try (MolImporter importer = new MolImporter(file)) {
            // Reads at most records entries and stops early at end of file; a limit of 0 or less
            // gives an empty set. A record that fails to parse still counts toward the limit.
            for (int i = 0; i < records; i++) {
                try {
                    Molecule mol = importer.read();
                    if (mol == null) {
                        break;
                    }
                    names.addAll(mol.getProperties().keySet());
                } catch (MolFormatException e) {
                    // a bad record gives no field names; the import reports it
                }
            }
        }
        return names;
    }

    /** Connects each plain column to the file field of the same name, ignoring case. */
    static FieldConnectTableModel connectByName(TableInfo fields, Set<String> fileFields) {
        FieldConnectTableModel model = new FieldConnectTableModel(fields);
        model.setOrder();
        for (int row = 0; row < model.getRowCount(); row++) {
            for (String fileField : fileFields) {
                // Disabled rows are never connected. When several file fields match ignoring case,
                // for example "Name" and "NAME", each match overwrites the last, so the later one
                // in set order wins.
                if (model.isRowEnabled(row) && fileField.equalsIgnoreCase(model.fieldAt(row).getName())) {
                    model.fieldAt(row).setOtherName(fileField);
                }
            }
        }
        return model;
    }

    /**
     * Imports the file into the table with the columns connected in fields (by name when null)
     * and returns the closing message with the counts. A progress window is shown only with a
     * parent.
     */
    public static String importStructures(Component parent, ConnectionHandler conh, TransferDialogData tdd,
            TableInfo fields) throws SQLException, IOException {
        // The file is checked first, so a bad path fails before any table is read.
        File file = file(tdd);
        // The null case comes from command mode: the connections are made by name from a sample of
        // the file, with no user editing.
        if (fields == null) {
            fields = new TableInfo(conh, tdd.selectedTable);
            connectByName(fields, readFieldNames(file, tdd.numberOfRecords));
        }
        List<FieldInfo> connected = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            // Only fields with a non-empty other name are passed to insert; the rest get no value
            // from the file.
            if (!fields.fieldAt(i).getOtherName().isEmpty()) {
                connected.add(fields.fieldAt(i));
            }
        }
        UpdateHandler handler = new UpdateHandler(conh, tdd.selectedTable);
        handler.setChiralFlag(tdd.setChiralFlag);
        // Without a parent there is no reporter, and the loop can end only at end of file or on a
        // halt.
        ProgressReporter reporter = parent == null ? null
                : new ProgressReporter(parent, "Importing into " + tdd.selectedTable + " ...", "", true, 500L, 500L);
        int imported = 0;
        int duplicates = 0;
        int failed = 0;
        String halted = "";
        try (MolImporter importer = new MolImporter(file)) {
            while (reporter == null || !reporter.isCanceled()) {
                try {
                    Molecule mol = importer.read();
                    if (mol == null) {
                        break;
                    }
                    // An empty structure is treated as a format error unless allowed, so it counts
                    // as failed and can halt the import.
                    if (mol.isEmpty() && !tdd.allowEmptyStructures) {
                        throw new MolFormatException("Empty structure");
                    }
                    // insert returning false means the record was a duplicate, and it is counted
                    // as skipped.
                    if (handler.insert(mol, connected)) {
                        imported++;
                    } else {
                        duplicates++;
                    }
                } catch (MolFormatException | CDKException | SQLException e) {
                    failed++;
                    String error = "Record " + importer.getRecordNumber() + ": " + e.getMessage();
                    // With halting on, the first failure ends the import and its record number
                    // goes into the result. Otherwise the error is printed to System.err and
                    // reading continues.
                    if (tdd.isHaltAtError) {
                        halted = "\nImport halted at error. " + error;
                        break;
                    }
                    System.err.println(error);
                }
                if (reporter != null) {
                    reporter.setNote("Record " + importer.getRecordNumber());
                }
            }
        } finally {
            // Closed in finally so the progress window goes away even when the import throws.
            if (reporter != null) {
                reporter.close();
            }
        }
        // For example, 10 records with 7 new, 2 duplicates and 1 bad record, without halting or
        // cancel, give "Imported: 7\nSkipped as duplicates: 2\nFailed: 1".
        return "Imported: " + imported + "\nSkipped as duplicates: " + duplicates + "\nFailed: " + failed
                + (reporter != null && reporter.isCanceled() ? "\nImport cancelled." : "") + halted;
    }
}
