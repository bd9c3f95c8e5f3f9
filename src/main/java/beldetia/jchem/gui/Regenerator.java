/*
 * Opens from the window: the transfer dialog in mode 3 gives the tables and two flags, structure
 * and Chemical Terms. The method then recalculates each chosen table under its own progress
 * reporter. Structure recalculation takes precedence, and Chemical Terms columns alone are
 * recalculated only when the structure flag is off. With neither flag set, the loop does nothing
 * and still reports success. A cancel stops the loop after the current table and replaces the
 * summary message.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Recalculates the derived columns of one structure table or of all: the structure columns
 * (with the Chemical Terms columns) or the Chemical Terms columns alone.
 */
public class Regenerator implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;
    private final Properties settings;

    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;
    }

    @Override
    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            DatabaseProperties props = new DatabaseProperties(conh, false);
            TransferDialogData tdd = TransferDialog.show(parent, 3, settings, props.getStructureTableNames());
            if (tdd == null) {
                return;
            }
            // Boolean.TRUE.equals treats a null entry as false; the list needs at least two
            // entries.
            boolean structure = Boolean.TRUE.equals(tdd.regenerationOptions.get(0));
            boolean chemTerms = Boolean.TRUE.equals(tdd.regenerationOptions.get(1));
            List<String> tables = tdd.regenerateAll ? tdd.tables : List.of(tdd.selectedTable);
            boolean success = true;
            for (String table : tables) {
                // Thresholds of 1 ms make the progress window appear almost at once for each
                // table.
                ProgressReporter reporter = new ProgressReporter(parent, "Recalculating " + table + " ...",
                        "Molecule: ", true, 1L, 1L);
                try {
                    if (structure) {
                        // &= keeps false once any table fails but still goes on to the remaining
                        // tables.
                        success &= UpdateHandler.recalculateTable(conh, table, false, null, null, null, reporter);
                    } else if (chemTerms) {
                        // The column names are the keys of the table's Chemical Terms column map.
                        success &= UpdateHandler.recalculateCTColumns(conh, table,
                                props.getChemTermColumns(table).keySet().toArray(new String[0]), reporter);
                    }
                } finally {
                    reporter.close();
                }
                // Checked after each table, so tables already finished stay recalculated and later
                // ones are skipped.
                if (reporter.isCanceled()) {
                    MessageDialog.showMessage(parent, "Recalculation cancelled");
                    return;
                }
            }
            // The count is of all chosen tables, not just those that succeeded.
            MessageDialog.showMessage(parent, success ? "Recalculated tables: " + tables.size()
                    : "Errors have occurred during recalculation, please, check the console output for details");
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
