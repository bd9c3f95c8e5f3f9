/*
 * Runs, as a Runnable, the flow for changing per-table options of the database's structure tables.
 * It lists those tables, reads each one's absolute-stereo, duplicate-filtering, tautomer-filtering
 * and standardizer settings, and shows a type 4 TransferDialog holding both the editable settings
 * and an unedited copy. After the dialog, getChanges compares the two copies to find changed
 * tables and those needing recalculation. The user then confirms, and applyChanges writes the
 * changes table by table. The parent frame's menu bar stays disabled for the whole run and is
 * re-enabled in finally blocks.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TableOptionsSetter implements Runnable {

	private final JFrame parent;
	private final ConnectionHandler conh;
	/**
	 * Saved dialog settings, read before the dialog opens and written back after it returns data.
	 */
	private final Properties settings;

	public TableOptionsSetter(JFrame parent, ConnectionHandler conh, Properties settings) {
		this.parent = parent;
		this.conh = conh;
		this.settings = settings;
	}

	@Override
        public void run() {
		// Disabled before any work so no other menu action starts meanwhile; the finally below
		// re-enables it on every exit path.
		parent.getJMenuBar().setEnabled(false);
		try {		
			Vector<String> tables;
			Cursor prevCursor = parent.getCursor();
			// The wait cursor covers only the table-name query; the finally restores the previous
			// cursor even if the query throws.
			parent.setCursor(new Cursor( Cursor.WAIT_CURSOR ));
			try {
				tables = new DatabaseProperties(conh,false).getStructureTableNames();
			} finally {
				parent.setCursor(prevCursor);
			}
			// With no structure tables there is nothing to edit, so the dialog is never shown.
			if (tables.isEmpty()) {
				MessageDialog.showMessage(parent, "There are no structure tables in the database.");
				parent.getJMenuBar().setEnabled(true);
				return;
			}
			TransferDialogData tdd = selectTableAndOptions(tables);
			// A null result means the dialog gave no data back, so nothing is compared or written.
			if (tdd == null) return;
			
			List<String> changedTables = new ArrayList<>();
			List<String> tablesToRegenerate = new ArrayList<>();
			getChanges(tdd, changedTables, tablesToRegenerate);
			// Both snapshots agree for every table, so no confirmation is asked and nothing is
			// written.
			if (changedTables.isEmpty()) {
				return;
			}
			String msg = "Number of tables affected: " + changedTables.size();
			// For example, 3 changed tables of which 1 needs recalculation gives "Number of tables
			// affected: 3" followed by the recalculation lines with count 1.
			if (tablesToRegenerate.size() > 0) {
				msg += "\n\nTables need recalculation: " + tablesToRegenerate.size();
				msg += "\nRecalculation can take considerable amount of time depending on the size of the tables.";
			}
			
			msg += "\n\n Continue ?";
			// Only an explicit Yes applies the changes; No or closing the confirm dialog aborts.
			if (JOptionPane.showConfirmDialog(parent, msg, "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			applyChanges(conh, tdd, parent, changedTables, tablesToRegenerate);
		} catch(SQLException ex){
			MessageDialog.showSQLMessage(parent, ex);
		} catch(Throwable ex){
			MessageDialog.showErrorMessage(parent, ex);
		} finally {
			parent.getJMenuBar().setEnabled(true);
		}
	}

	/**
	 * For each table in tdd.tables, compares the pre-dialog snapshot with the edited settings and
	 * appends the name to changedList when any of the four options differs. Only a standardizer or
	 * tautomer-filtering difference also adds it to regenerateList; absolute stereo and duplicate
	 * filtering mark it changed only. Example: a table whose duplicate filtering went from false
	 * to true lands in changedList alone, while one whose config went from null to a string lands
	 * in both.
	 */
	private void getChanges(TransferDialogData tdd, List<String> changedList,
			List<String> regenerateList) {
		Vector<String> tables = tdd.tables;
		TableSettings oldSettings = tdd.oldTableSettings;
		TableSettings newSettings = tdd.tableSettings;
		for (int x = 0; x < tables.size(); x++) {
			String table = tables.get(x);
			boolean changed = false;
			boolean needsRegeneration = false;
			if (oldSettings.getAbsoluteStereoFlag(table) != newSettings.getAbsoluteStereoFlag(table)) {
				changed = true;
			}
			if (!equalStrings(oldSettings.getStandardization(table), newSettings.getStandardization(table))) {
				changed = true;
				needsRegeneration = true;
			}
			if (oldSettings.getDuplicateFiltering(table) != newSettings.getDuplicateFiltering(table)) {
				changed = true;
			}
			if (oldSettings.getTautomerDuplicateFiltering(table) != newSettings.getTautomerDuplicateFiltering(table)) {
				changed = true;
				needsRegeneration = true;
			}
			if (changed) {
				changedList.add(table);
			}
			if (needsRegeneration) {
				regenerateList.add(table);
			}
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and null against any string is not.
	 */
	private static boolean equalStrings(String first, String second) {
		if (first == null) 
			return second == null;
		return first.equals(second);
	}

	/**
	 * Walks changedTables in order. For each table it writes absolute stereo directly when it
	 * differs, recalculates through UpdateHandler if the table is in tablesToRegenerate, then
	 * writes duplicate filtering. parent may be null; the cursor and enable handling is then
	 * skipped.
	 */
	public static void applyChanges(ConnectionHandler conh, TransferDialogData tdd,
			JFrame parent, List<String> changedTables, List<String> tablesToRegenerate) {
		try {
			TableSettings oldSettings = tdd.oldTableSettings;
			TableSettings newSettings = tdd.tableSettings;
			DatabaseProperties dbProp = new DatabaseProperties(conh,false);
			for (int x = 0; x < changedTables.size(); x++) {
				String tableName = changedTables.get(x);

				boolean oldAbsStereo = oldSettings.getAbsoluteStereoFlag(tableName);
				boolean newAbsStereo = newSettings.getAbsoluteStereoFlag(tableName);
				if (oldAbsStereo != newAbsStereo) {
					dbProp.setAbsoluteStereoOption(tableName, newAbsStereo);
				}
				// Null marks an unchanged option; only a differing value is carried forward as a
				// Boolean.
				Boolean duplicateFiltering = null;
				boolean oldDuplicateFiltering = oldSettings.getDuplicateFiltering(tableName);
				boolean newDuplicateFiltering = newSettings.getDuplicateFiltering(tableName);
				if (oldDuplicateFiltering != newDuplicateFiltering) {
					duplicateFiltering = newDuplicateFiltering;
				}
				// Same scheme for tautomer filtering, but this value, null or not, goes to
				// recalculateTable rather than being written here.
				Boolean tautomerFiltering = null;
				boolean oldTautomerFiltering = oldSettings.getTautomerDuplicateFiltering(tableName);
				boolean newTautomerFiltering = newSettings.getTautomerDuplicateFiltering(tableName);
				if (oldTautomerFiltering != newTautomerFiltering) {
					tautomerFiltering = newTautomerFiltering;
				}
				
				boolean changeStandardization = false;
				String oldStdConfig = oldSettings.getStandardization(tableName);
				String newStdConfig = newSettings.getStandardization(tableName);

				if (!equalStrings(oldStdConfig,newStdConfig)) {
					changeStandardization = true;
				}
		
				// A reporter is created for every changed table, even one that is not
				// recalculated, and is closed in the finally below.
				ProgressReporter reporter = new ProgressReporter(parent,
					"Recalculating "+tableName+" ...", "Molecule: ", true, 1L, 1L);
				Cursor prevCursor = null;
				if (parent != null) {
					prevCursor = parent.getCursor();
					parent.setCursor(new Cursor( Cursor.WAIT_CURSOR ));
					// Disabling the frame blocks input while this table is processed; the finally
					// re-enables it and restores the cursor even if recalculation throws.
					parent.setEnabled(false);
				}
				boolean canceled = false; 
				try {
					if (tablesToRegenerate.contains(tableName)) {
						UpdateHandler.recalculateTable(
								conh,
								tableName, 
								changeStandardization,
								newStdConfig,
								null,
								tautomerFiltering,
								reporter
								);
					}
					// Written after the recalculation call returns and before the cancel check, so
					// it is applied to this table even when the reporter reports cancellation.
					if (duplicateFiltering != null) {
						dbProp.setDuplicateFilteringOption(tableName,duplicateFiltering);
					}
					if (reporter.isCanceled()) {
						canceled = true;
					}
				} finally {
					if (parent != null) {
						parent.setCursor(prevCursor);
						parent.setEnabled(true);
					}
					reporter.close();
				}
				// Cancellation ends the loop, leaving later tables in changedTables unchanged.
				if (canceled) {
					MessageDialog.showMessage(parent, "Recalculation cancelled");
					return;
				}
			}
		} catch(SQLException ex){
			MessageDialog.showSQLMessage(parent, ex);
		} catch(Throwable ex){
			MessageDialog.showErrorMessage(parent, ex);
		} finally {
			if (parent != null) parent.getJMenuBar().setEnabled(true);
		}
	}

	/**
	 * Reads each table's stored settings from the database into a fresh TableSettings keyed by
	 * table name, creating a DatabaseProperties per table. Any SQLException aborts the whole read.
	 */
	private TableSettings getTableSettings(Vector<String> tables) throws SQLException {
		TableSettings tableSettings = new TableSettings();
		for (int x = 0; x < tables.size(); x++) {
			String tableName = tables.get(x);
			TableSetting ts = new TableSetting();
			ts.absoluteStereo = TableInfo.isAbsoluteStereo(conh, tableName);
			DatabaseProperties dbProp = new DatabaseProperties(conh,false);
			ts.tautomerDuplicateFiltering = dbProp.isTautomerDuplicateFilteringEnabled(tableName);
			ts.duplicateFiltering = dbProp.isDuplicateFilteringOption(tableName);
			ts.stdConfig = TableInfo.getStandardizerConfig( conh, tableName);
			tableSettings.addTable(tableName, ts);
		}
		return tableSettings;
	}

	/**
	 * Builds type 4 dialog data from saved settings and fills it with the table list and current
	 * settings. It keeps a clone as oldTableSettings before the dialog can edit tableSettings, so
	 * getChanges has an unedited baseline.
	 */
	private TransferDialogData selectTableAndOptions(Vector<String> tables) throws SQLException {
		// 4 is the table options dialog type
		TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 4);
		tdd.tables = tables;
        tdd.tableSettings = getTableSettings(tables);
		tdd.oldTableSettings = tdd.tableSettings.clone();
        TransferDialog d = new TransferDialog(parent,4,conh);
        d.setData(tdd);
        d.setVisible(true);
        tdd = d.getData();
        // Settings are saved only when the dialog returns data; a null return reaches run, which
        // then stops.
        if (tdd != null) {
        	tdd.save(settings);
        }
		return tdd;
	}

}
