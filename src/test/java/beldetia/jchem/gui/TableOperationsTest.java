/*
 * Drives the application's Delete, Table Options, Recalculate and Connect menus through their
 * dialogs and checks each outcome by querying the database. Every test first builds its own table
 * with filled, so row counts and formulas start from the same three imported structures and no two
 * tests share rows. The delete and tableOptions helpers open a dialog and pick the table by the
 * component names of its widgets. The update helper changes rows or stored properties directly,
 * bypassing the program, so later steps can show what the program restores or detects.
 */
package beldetia.jchem.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

class TableOperationsTest {

    /**
     * Creates the table and imports three SMILES (ethanol, phenol, hexan-1-ol), giving rows with
     * molecular weights of about 46, 94 and 102 that the delete conditions below split on.
     */
    static void filled(String table) throws Exception {
        ImportExportTest.table(table, 0, false, false);
        ImportExportTest.importFile(table, Gui.file(table + ".smi", "CCO", "c1ccccc1O", "CCCCCCO"), true, true);
    }

    /**
     * Runs the SQL on the frame's own connection, outside any dialog, so the program only sees the
     * change when it next reads the table or the property table.
     */
    static void update(String sql) throws Exception {
        try (Statement st = Gui.frame().getConnection().createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /**
     * Picks the delete or drop radio button from the drop flag, and leaves the WHERE field empty
     * when the where argument is empty. Clicks OK and returns the "Are you sure" window
     * unanswered, so the caller chooses Yes or No.
     */
    static Window delete(String table, boolean drop, String where) throws Exception {
        Gui.menu("Delete");
        Window dialog = Gui.window("Delete");
        Gui.onEdt(() -> {
            ((JComboBox<?>) Gui.named(dialog, "tableComboBox")).setSelectedItem(table);
            ((JRadioButton) Gui.named(dialog, drop ? "dropRadioButton" : "deleteRadioButton")).setSelected(true);
        });
        Gui.setText(dialog, "whereTextField", where);
        Gui.click(dialog, "OK");
        return Gui.message("Are you sure");
    }

    @Test
    void deleteRemovesTheRowsOfTheWhereConditionOrAllAndDropRemovesTheTable() throws Exception {
        filled("deleting");
        // With weights of about 46, 94 and 102, this condition matches phenol and hexanol, and the
        // confirmation repeats it after the table name.
        Window confirm = delete("deleting", false, "cd_molweight > 90");
        assertTrue(Gui.texts(confirm).contains("Are you sure you want to delete rows from table deleting?\n (WHERE cd_molweight > 90)"));
        Gui.click(confirm, "No");
        // Waits for the dialog to close before counting, so the check that No kept all 3 rows runs
        // after the answer has been handled.
        Gui.waitUntil(() -> !confirm.isShowing(), "closed");
        assertEquals(3, Gui.query("SELECT cd_id FROM deleting").size());
        // The OR adds no row here, so the same two rows go and only ethanol remains, read back as
        // OCC.
        Gui.click(delete("deleting", false, "cd_molweight > 90 OR cd_formula = '[none]'"), "Yes");
        Gui.waitUntil(() -> querySize("deleting") == 1, "one row left");
        assertEquals(Set.of("OCC"), ImportExportTest.smiles("deleting"));
        // An empty condition means every row, and the confirmation then leaves out the WHERE line.
        Window all = delete("deleting", false, "");
        assertFalse(Gui.texts(all).contains("WHERE"));
        Gui.click(all, "Yes");
        Gui.waitUntil(() -> querySize("deleting") == 0, "no rows left");

        // Dropping must remove both the table's columns and its registration in the property
        // table.
        Window drop = delete("deleting", true, "");
        assertTrue(Gui.texts(drop).contains("Are you sure that you want to remove deleting?"));
        Gui.click(drop, "Yes");
        Gui.waitUntil(() -> CreateTableTest.registration("deleting").isEmpty(), "registration removed");
        assertTrue(CreateTableTest.columns("deleting").isEmpty());
    }

    static int querySize(String table) throws Exception {
        return Gui.query("SELECT cd_id FROM " + table).size();
    }

    static Window tableOptions(String table) throws Exception {
        Gui.menu("Table Options");
        Window dialog = Gui.window("Table Options");
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "tableComboBox")).setSelectedItem(table));
        return dialog;
    }

    @Test
    void tableOptionsRecalculateTheTableWhenTheStandardizationChanges() throws Exception {
        filled("options");
        Window dialog = tableOptions("options");
        CreateTableTest.dearomatizing(dialog, "Custom");
        // One click turns absolute stereo off, which is why the stored value checked below is
        // "false".
        Gui.onEdt(() -> ((JCheckBox) Gui.named(dialog, "absoluteStereoCheckBox")).doClick());
        Gui.click(dialog, "OK");
        Window confirm = Gui.message("Number of tables affected: 1");
        assertTrue(Gui.texts(confirm).contains("Tables need recalculation: 1"));
        Gui.click(confirm, "Yes");
        // Phenol's ring must come back in Kekulé form (C=C) and no SMILES may keep an aromatic
        // lowercase c.
        Gui.waitUntil(() -> ImportExportTest.smiles("options").stream().anyMatch(smiles -> smiles.contains("C=C"))
                && ImportExportTest.smiles("options").stream().noneMatch(smiles -> smiles.contains("c")), "dearomatized SMILES");
        assertTrue(CreateTableTest.registration("options").get("standardizerConfig").contains("dearomatize"));
        assertEquals("false", CreateTableTest.registration("options").get("absoluteStereo"));
    }

    @Test
    void onlyStandardizationAndTautomerChangesNeedARecalculationAndNoChangesNothing() throws Exception {
        filled("rules");
        Window dialog = tableOptions("rules");
        // Duplicate filtering alone asks no recalculation. The option is still expected to be
        // stored after answering No, so that answer does not undo the change.
        Gui.onEdt(() -> ((JCheckBox) Gui.named(dialog, "duplicateFilteringCheckBox")).doClick());
        Gui.click(dialog, "OK");
        Window confirm = Gui.message("Number of tables affected: 1");
        assertFalse(Gui.texts(confirm).contains("recalculation"));
        Gui.click(confirm, "No");
        Gui.waitUntil(() -> !confirm.isShowing(), "closed");
        assertEquals("false", CreateTableTest.registration("rules").get("duplicateFiltering"));

        Window again = tableOptions("rules");
        // Switching tautomer filtering on does need a recalculation, so this time the message says
        // so.
        Gui.onEdt(() -> ((JCheckBox) Gui.named(again, "tautomerFilteringCheckBox")).doClick());
        Gui.click(again, "OK");
        Window recalculate = Gui.message("Number of tables affected: 1");
        assertTrue(Gui.texts(recalculate).contains("Tables need recalculation: 1"));
        Gui.click(recalculate, "Yes");
        Gui.waitUntil(() -> "true".equals(CreateTableTest.registration("rules").get("tautomerDuplicateFiltering")), "tautomer filtering stored");
    }

    @Test
    void recalculateRestoresColumnsChangedBehindTheProgramsBack() throws Exception {
        filled("recalc");
        // Ordering by cd_id makes the before and after lists compare row by row.
        List<List<String>> before = Gui.query("SELECT cd_smiles, cd_formula, cd_hash, cd_fp1 FROM recalc ORDER BY cd_id");
        // Overwrites the SMILES, formula, hash and first fingerprint with dummy values that only a
        // recalculation can replace.
        update("UPDATE recalc SET cd_smiles = 'C', cd_formula = 'X', cd_hash = 0, cd_fp1 = 0");
        Gui.menu("Recalculate");
        Window dialog = Gui.window("Recalculate");
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "tableComboBox")).setSelectedItem("recalc"));
        Gui.click(dialog, "OK");
        Gui.click(Gui.message("Recalculated tables: 1"), "OK");
        assertEquals(before, Gui.query("SELECT cd_smiles, cd_formula, cd_hash, cd_fp1 FROM recalc ORDER BY cd_id"));
    }

    @Test
    void tablesOfAnotherVersionAreOfferedForUpdateAtConnect() throws Exception {
        filled("oldversion");
        // The key uses the upper-case table name, matching how the property table builds option
        // keys, and marks the table as being of version 0.9.
        update("UPDATE PropertyTable SET prop_value = '0.9' WHERE prop_name = 'table.OLDVERSION.version'");
        update("UPDATE oldversion SET cd_formula = 'X'");
        JChemFrame frame = Gui.frame();
        Gui.menu("Connect");
        Gui.click(Gui.window("Connect to database"), "Connect");
        // Skip leaves the stored version at 0.9 and the dummy formula in place, so the next
        // connect offers the table again.
        Gui.click(Gui.window("Recalculate tables?"), "Skip");
        // The frame counts as connected once it is enabled again.
        Gui.waitUntil(frame::isEnabled, "connected");
        assertEquals("0.9", CreateTableTest.registration("oldversion").get("version"));

        Gui.menu("Connect");
        Gui.click(Gui.window("Connect to database"), "Connect");
        Window update = Gui.window("Recalculate tables?");
        assertTrue(Gui.texts(update).contains("oldversion"));
        Gui.click(update, "Proceed");
        Gui.waitUntil(() -> "1.0.0".equals(CreateTableTest.registration("oldversion").get("version")), "version recorded");
        // Proceed recalculates as well as recording the new version: row 1 (ethanol) gets its real
        // formula back in place of X.
        assertEquals(List.of(List.of("C2H6O")), Gui.query("SELECT cd_formula FROM oldversion WHERE cd_id = 1"));
    }
}
