/*
 * Tests the Modify dialog opened from the menu. It covers adding and deleting plain and Chemical
 * Terms columns, refusing wrong column input, adding and removing molecular descriptors and their
 * configurations, and the locked state of Markush tables. modify opens the dialog on one table;
 * addColumn, addDescriptor and selectNode drive its sub-dialogs and tree, and done closes it.
 * Results are checked through SQL, through CreateTableTest's column and registration lookups, and
 * through the dialog's own components. named builds a proxy connection that reports only a product
 * name, so type variants can be checked for databases other than the running Derby one.
 */
package beldetia.jchem.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class ModifyTest {

    /**
     * Choosing the table in the combo box loads it into the dialog, so callers poll the dialog's
     * table or tree rather than reading them at once.
     */
    static Window modify(String table) throws Exception {
        Gui.menu("Modify");
        Window dialog = Gui.window("Modify");
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "TableComboBox")).setSelectedItem(table));
        return dialog;
    }

    /**
     * Fills every field of the Add column dialog and presses OK without waiting for a result. The
     * caller dismisses the success or error message, and after an error the Add column dialog
     * stays open for another try.
     */
    static void addColumn(Window modify, String name, String type, String expression, boolean index) throws Exception {
        Gui.click(modify, "Add column");
        Window dialog = Gui.window("Add column");
        Gui.setText(dialog, "NameTextField", name);
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "FieldTypeComboBox")).setSelectedItem(type));
        Gui.setText(dialog, "CtTextPane", expression);
        Gui.onEdt(() -> ((javax.swing.JCheckBox) Gui.named(dialog, "AddIndexCheckbox")).setSelected(index));
        Gui.click(dialog, "OK");
    }

    static void done(Window modify) throws Exception {
        Gui.click(modify, "Done");
        // Waits until the dialog has closed, so the next step does not find it still showing.
        Gui.waitUntil(() -> !modify.isShowing(), "modify closed");
    }

    @Test
    void aMassColumnIsCalculatedOnDoneAndAPlainColumnIsAddedAndDeleted() throws Exception {
        TableOperationsTest.filled("ctcolumns");
        Window modify = modify("ctcolumns");
        // mw is a DOUBLE computed by mass() and indexed, while note is a plain VARCHAR(20) with no
        // expression.
        addColumn(modify, "mw", "DOUBLE", "mass()", true);
        Gui.click(Gui.message("Column has been added successfully."), "OK");
        addColumn(modify, "note", "VARCHAR(20)", "", false);
        Gui.click(Gui.message("Column has been added successfully."), "OK");
        assertTrue(CreateTableTest.columns("ctcolumns").containsKey("note"));
        JTable table = CreateTableTest.all(modify, JTable.class).get(0);
        // Five listed rows are expected once note is added, and selecting index 4, the last row,
        // marks note for deletion.
        Gui.waitUntil(() -> table.getRowCount() == 5, "custom columns listed");
        Gui.onEdt(() -> table.setRowSelectionInterval(4, 4));
        Gui.click(modify, "Delete selected columns");
        Gui.click(Gui.message("Columns have been removed successfully."), "OK");
        Gui.waitUntil(() -> !CreateTableTest.columns("ctcolumns").containsKey("note"), "note dropped");

        // Done asks whether to generate the new Chemical Terms values, and Yes runs the
        // recalculation before the success message.
        Gui.click(modify, "Done");
        Gui.click(Gui.message("Do you want to generate them?"), "Yes");
        Gui.click(Gui.message("Chemical Terms columns have been recalculated successfully"), "OK");
        // Each row's mw must match cd_molweight within 1e-6.
        for (List<String> row : Gui.query("SELECT mw, cd_molweight FROM ctcolumns")) {
            assertEquals(Double.parseDouble(row.get(1)), Double.parseDouble(row.get(0)), 1e-6);
        }
        // The registration key uses the upper-case column name, ct.MW, and holds the expression
        // text.
        assertEquals("mass()", CreateTableTest.registration("ctcolumns").get("ct.MW"));
        // Derby keeps unquoted identifiers in upper case, so the index lookup uses CTCOLUMNS and
        // MW.
        try (java.sql.ResultSet rs = Gui.frame().getConnection().getMetaData().getIndexInfo(null, null, "CTCOLUMNS", false, false)) {
            boolean indexed = false;
            while (rs.next()) {
                indexed |= "MW".equals(rs.getString("COLUMN_NAME"));
            }
            assertTrue(indexed);
        }
    }

    @Test
    void wrongColumnsAreRefusedAsWritten() throws Exception {
        TableOperationsTest.filled("wrongcolumns");
        Window modify = modify("wrongcolumns");
        // An empty name is refused first, and the same Add column dialog is then reused for each
        // further wrong input.
        addColumn(modify, "", "DOUBLE", "", false);
        Gui.click(Gui.message("Column name is empty"), "OK");
        Window dialog = Gui.window("Add column");
        Gui.setText(dialog, "NameTextField", "CD_MINE");
        Gui.click(dialog, "OK");
        // CD_MINE is refused with a message about "cd_", so the prefix check ignores case.
        Gui.click(Gui.message("Column name may not start with \"cd_\""), "OK");
        Gui.setText(dialog, "NameTextField", "mine");
        // An unknown type is set straight into the combo box and is reported only once the name
        // passes.
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "FieldTypeComboBox")).setSelectedItem("NOSUCHTYPE"));
        Gui.click(dialog, "OK");
        Gui.click(Gui.message("3. Chosen type does not exist in Derby"), "OK");
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "FieldTypeComboBox")).setSelectedItem("DOUBLE"));
        Gui.setText(dialog, "CtTextPane", "mass(");
        // An unfinished expression shows an "Error: " label while the text is edited, and OK still
        // goes on to report a ParseException.
        Gui.waitUntil(() -> Gui.texts(dialog).contains("Error: "), "validation label");
        Gui.click(dialog, "OK");
        Gui.click(Gui.message("ParseException"), "OK");
        Gui.click(dialog, "Cancel");
        // After Cancel no column mine exists, so none of the refused attempts changed the table.
        assertFalse(CreateTableTest.columns("wrongcolumns").containsKey("mine"));
        done(modify);
    }

    /** A connection that tells only its database product name. */
    static Connection named(String product) {
        // Every DatabaseMetaData method returns the product string, and every Connection method
        // returns that metadata, so only getMetaData().getDatabaseProductName() gives a usable
        // answer. Any call expecting another return type fails with a ClassCastException.
        DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(ModifyTest.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) -> product);
        return (Connection) Proxy.newProxyInstance(ModifyTest.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> md);
    }

    @Test
    void typeVariantsFollowTheDatabase() throws Exception {
        Connection derby = Gui.frame().getConnection();
        // For the running Derby database, DECIMAL gets precision and scale variants, CHAR gets a
        // length, and DOUBLE gets none; lower-case input comes back in upper case.
        assertEquals(List.of("DECIMAL", "DECIMAL(10)", "DECIMAL(10,2)"), AddColumnDialog.SQLDataType.getNewTexts(derby, "decimal"));
        assertEquals(List.of("CHAR", "CHAR(10)"), AddColumnDialog.SQLDataType.getNewTexts(derby, "CHAR"));
        assertEquals(List.of(), AddColumnDialog.SQLDataType.getNewTexts(derby, "DOUBLE"));
        // With the proxies the variants follow the product name: BIGINT(20) for MariaDB, TIME(5)
        // for PostgreSQL, and FLOAT(5) and CHAR(10) for Oracle.
        assertEquals(List.of("BIGINT", "BIGINT(20)"), AddColumnDialog.SQLDataType.getNewTexts(named("MariaDB"), "bigint"));
        assertEquals(List.of("TIME", "TIME(5)"), AddColumnDialog.SQLDataType.getNewTexts(named("PostgreSQL"), "time"));
        assertEquals(List.of("FLOAT", "FLOAT(5)"), AddColumnDialog.SQLDataType.getNewTexts(named("Oracle"), "FLOAT"));
        assertEquals(List.of("CHAR", "CHAR(10)"), AddColumnDialog.SQLDataType.getNewTexts(named("Oracle"), "CHAR"));
    }

    static void selectNode(Window modify, String label) throws Exception {
        JTree tree = CreateTableTest.all(modify, JTree.class).get(0);
        // Searches the visible tree rows by node text and selects the first match on the event
        // thread from inside the polling condition, so the wait also covers a tree still being
        // built. Collapsed nodes are not seen.
        Gui.waitUntil(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (tree.getPathForRow(row).getLastPathComponent().toString().equals(label)) {
                    int r = row;
                    Gui.onEdt(() -> tree.setSelectionRow(r));
                    return true;
                }
            }
            return false;
        }, "tree node " + label);
    }

    /**
     * type is an index into the descriptor type combo box, and the tests pass 6, 9 and 2. Add is
     * pressed without waiting, and the caller dismisses the message that follows.
     */
    static void addDescriptor(Window modify, String name, int type, File xml) throws Exception {
        selectNode(modify, "Molecular Descriptors");
        Gui.click(modify, "Add");
        Window dialog = Gui.window("Add molecular descriptor");
        Gui.setText(dialog, "NameTextField", name);
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "DescTypeComboBox")).setSelectedIndex(type));
        Gui.onEdt(() -> ((JTextField) Gui.named(dialog, "FileNameTextField")).setText(xml.getPath()));
        Gui.click(dialog, "Add");
    }

    @Test
    void descriptorsAndConfigurationsAreAddedAndRemoved() throws Exception {
        TableOperationsTest.filled("descriptors");
        File xml = Gui.file("descriptor.xml", "<descriptor/>");
        Window modify = modify("descriptors");
        // An empty name is refused first, and the open dialog is then corrected one field at a
        // time until Add succeeds.
        addDescriptor(modify, "", 6, xml);
        Gui.click(Gui.message("Descriptor name is empty"), "OK");
        Window dialog = Gui.window("Add molecular descriptor");
        Gui.setText(dialog, "NameTextField", "hdon");
        Gui.onEdt(() -> ((JTextField) Gui.named(dialog, "FileNameTextField")).setText(""));
        Gui.click(dialog, "Add");
        Gui.click(Gui.message("Descriptor file is not given"), "OK");
        Gui.onEdt(() -> ((JTextField) Gui.named(dialog, "FileNameTextField")).setText(xml.getPath()));
        Gui.click(dialog, "Add");
        Gui.click(Gui.message("Molecular Descriptor has been generated successfully."), "OK");
        addDescriptor(modify, "logp", 9, xml);
        Gui.click(Gui.message("Molecular Descriptor has been generated successfully."), "OK");
        // Each hdon value for cd_id 1 to 3 must read 1.0, while logp values need only parse as
        // numbers.
        assertEquals(List.of(List.of("1", "1.0"), List.of("2", "1.0"), List.of("3", "1.0")),
                Gui.query("SELECT cd_id, md_value FROM descriptors_md_hdon ORDER BY cd_id"));
        for (List<String> row : Gui.query("SELECT md_value FROM descriptors_md_logp")) {
            Double.parseDouble(row.get(0));
        }
        // Type index 2 gives two messages in turn, first that it cannot be computed and then that
        // errors occurred, and both are dismissed.
        addDescriptor(modify, "pharma", 2, xml);
        Gui.click(Gui.message("cannot be computed here"), "OK");
        Gui.click(Gui.message("Errors have occurred during the descriptor generation."), "OK");

        // Descriptor nodes are labelled MD_PREFIX plus the name, and with one selected, Add opens
        // the configuration dialog.
        selectNode(modify, ModifyDialog.MD_PREFIX + "hdon");
        Gui.click(modify, "Add");
        Window config = Gui.window("Add configuration");
        Gui.setText(config, "ConfigNameTextField", "strict");
        Gui.onEdt(() -> ((JTextField) Gui.named(config, "ConfigFileNameTextField")).setText(xml.getPath()));
        Gui.click(config, "Add");
        Gui.click(Gui.message("Configuration has been added successfully."), "OK");
        // The configuration file's whole content is stored under md.hdon.config.strict, including
        // the trailing newline that Gui.file wrote.
        assertEquals("<descriptor/>\n", CreateTableTest.registration("descriptors").get("md.hdon.config.strict"));
        selectNode(modify, ModifyDialog.MDCONFIG_PREFIX + "strict");
        Gui.click(modify, "Remove");
        Gui.waitUntil(() -> !CreateTableTest.registration("descriptors").containsKey("md.hdon.config.strict"), "config removed");

        selectNode(modify, ModifyDialog.MD_PREFIX + "logp");
        Gui.click(modify, "Remove");
        // Removing logp clears its registration and leaves no columns for descriptors_md_logp,
        // while hdon and its HDon type stay registered.
        Gui.waitUntil(() -> !CreateTableTest.registration("descriptors").containsKey("md.logp.type"), "logp removed");
        assertTrue(CreateTableTest.columns("descriptors_md_logp").isEmpty());
        assertEquals("HDon", CreateTableTest.registration("descriptors").get("md.hdon.type"));
        done(modify);
        // Deleting the table, confirmed with Yes, also removes the hdon value table.
        Gui.click(TableOperationsTest.delete("descriptors", true, ""), "Yes");
        Gui.waitUntil(() -> CreateTableTest.columns("descriptors_md_hdon").isEmpty(), "descriptor values dropped");
    }

    @Test
    void markushTablesHideTheirOwnDescriptorsAndCannotBeChanged() throws Exception {
        // Table type 3 makes the Markush table, and two descriptor entries are then written
        // straight into PropertyTable.
        ImportExportTest.table("markush", 3, false, false);
        TableOperationsTest.update("INSERT INTO PropertyTable VALUES ('table.MARKUSH.md.MarkushFingerprint.type', 'CF')");
        TableOperationsTest.update("INSERT INTO PropertyTable VALUES ('table.MARKUSH.md.own.type', 'CF')");
        Window modify = modify("markush");
        JTree tree = CreateTableTest.all(modify, JTree.class).get(0);
        // Two rows means one descriptor node below the first row; only own is listed, so
        // MarkushFingerprint is hidden.
        Gui.waitUntil(() -> tree.getRowCount() == 2, "one descriptor");
        assertEquals(ModifyDialog.MD_PREFIX + "own", tree.getPathForRow(1).getLastPathComponent().toString());
        // Every button except Add and Remove must be enabled, and Add and Remove must both be
        // disabled.
        for (JButton button : CreateTableTest.all(modify, JButton.class)) {
            assertTrue(button.isEnabled() || button.getText().equals("Add") || button.getText().equals("Remove"));
            assertFalse(button.isEnabled() && (button.getText().equals("Add") || button.getText().equals("Remove")));
        }
        done(modify);
    }
}
