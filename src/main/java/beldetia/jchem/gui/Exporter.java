/*
 * Writes every row of a structure table to a file as one molecule per row, in cd_id order. run is
 * the window's entry point: it disables the menu bar, gets the table and file from the transfer
 * dialog in mode 1, and shows either the count or the error. The menu bar is re-enabled in finally
 * even when the dialog is cancelled. exportStructures does the work without any window, so the
 * command mode calls it directly.
 */
package beldetia.jchem.gui;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

import org.openscience.cdk.exception.CDKException;

/**
 * Exports a structure table to an SDF file, or a SMILES file for ".smi", with the table's own
 * columns as data fields.
 */
public class Exporter implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public Exporter(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    @Override
    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            TransferDialogData tdd = TransferDialog.show(parent, 1, settings,
                    new DatabaseProperties(conh, false).getStructureTableNames());
            if (tdd == null) {
                return;
            }
            int count = exportStructures(conh, tdd);
            MessageDialog.showMessage(parent, count + " structures exported to " + tdd.fileName);
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    /** Writes every row of the table to the file and returns the number written. */
    public static int exportStructures(ConnectionHandler conh, TransferDialogData tdd)
            throws SQLException, IOException, MolFormatException, CDKException {
        // Columns whose names start with "cd_", in any case, are internal and left out; every
        // other column becomes a data field on the exported molecule.
        List<String> columns = new ArrayList<>();
        for (String column : DatabaseTools.getFieldNames(conh, tdd.selectedTable, null)) {
            if (!column.toLowerCase().startsWith("cd_")) {
                columns.add(column);
            }
        }
        // Result-set positions are fixed: 1 is the structure, 2 the SMILES, and 3 onward the extra
        // columns in list order, which the loop below relies on through i + 3. The [T] placeholder
        // is replaced with the table name before the statement is prepared.
        String select = "SELECT cd_structure, cd_smiles" + (columns.isEmpty() ? "" : ", " + String.join(", ", columns))
                + " FROM [T] ORDER BY cd_id";
        // The choice is case-insensitive and looks only at the final extension. For example,
        // "out.SMI" and "a.smiles" give SMILES, while "out.smi.sdf" gives SDF.
        boolean smiles = tdd.fileName.toLowerCase().matches(".*\\.(smi|smiles)");
        int count = 0;
        // Statement, result set and writer are all closed even when a row fails to convert; the
        // file is created only after the query has run.
        try (PreparedStatement ps = conh.getConnection().prepareStatement(SqlInjectionSafe.INSTANCE.makeSqlSafe(
                conh.getConnection(), select, Map.of("T", tdd.selectedTable)));
                ResultSet rs = ps.executeQuery(); Writer out = new FileWriter(tdd.fileName)) {
            MolExporter exporter = new MolExporter(out, smiles);
            while (rs.next()) {
                // A null structure column is read as an empty string rather than passed on as
                // null.
                Molecule mol = MolImporter.importMol(rs.getString(1) == null ? "" : rs.getString(1));
                for (int i = 0; i < columns.size(); i++) {
                    // Null column values are skipped, so those rows simply lack that data field.
                    if (rs.getString(i + 3) != null) {
                        mol.setProperty(columns.get(i), rs.getString(i + 3));
                    }
                }
                // The stored SMILES goes along with the molecule; it can be null when the column
                // is null.
                exporter.write(mol, rs.getString(2));
                count++;
            }
        }
        return count;
    }
}
