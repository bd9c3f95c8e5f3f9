/*
 * Drives the Create table dialogs of the running window and checks what they leave in the
 * database: the table's columns from JDBC metadata and its entries in PropertyTable. create fills
 * the name field of the first dialog, runs the given options and SQL steps on the two dialogs, and
 * presses OK on both. Each test then answers the success or error message. The helpers find
 * components by class, tick check boxes and approve file choosers through Gui.onEdt.
 */
package beldetia.jchem.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.db.UpdateHandler;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class CreateTableTest {

    /**
     * One test action on an open dialog; it lets create take the varying parts of each test as
     * lambdas that may throw.
     */
    interface Step {
        void on(Window window) throws Exception;
    }

    /**
     * Walks the component tree depth first and lists matches in the order of that walk, so get(0)
     * is the first match found. A match that is itself a container is searched too.
     */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (java.awt.Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Clicks only boxes whose state differs, so asking for the current state changes nothing.
     * Every box with that text is handled.
     */
    static void check(Container root, String text, boolean selected) throws Exception {
        for (JCheckBox box : all(root, JCheckBox.class)) {
            if (text.equals(box.getText()) && box.isSelected() != selected) {
                Gui.onEdt(box::doClick);
            }
        }
    }

    /** Opens the standardizer configuration editor with the button and chooses dearomatizing there. */
    static void dearomatizing(Window owner, String button) throws Exception {
        // Unticks aromatize and ticks dearomatize, so the stored configuration shows whether the
        // editor's result was kept.
        Gui.click(owner, button);
        Window editor = Gui.window("Standardizer configuration");
        Gui.onEdt(() -> {
            ((JCheckBox) Gui.named(editor, "aromatize")).setSelected(false);
            ((JCheckBox) Gui.named(editor, "dearomatize")).setSelected(true);
        });
        Gui.click(editor, "OK");
        Gui.waitUntil(() -> !editor.isShowing(), "editor closed");
    }

    /** Creates a table through File > Create table; the steps fill the two dialogs. */
    static void create(String name, Step options, Step sql) throws Exception {
        Gui.menu("Create table");
        Window dialog = Gui.window("Create a Table");
        // The first text field found is the table name field.
        Gui.onEdt(() -> all(dialog, JTextField.class).get(0).setText(name));
        options.on(dialog);
        Gui.click(dialog, "OK");
        Window sqlDialog = Gui.window("Create Table SQL");
        sql.on(sqlDialog);
        Gui.click(sqlDialog, "OK");
    }

    static Map<String, String> registration(String table) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (List<String> row : Gui.query("SELECT prop_name, prop_value FROM PropertyTable")) {
            if (row.get(0).startsWith("table." + table.toUpperCase() + ".")) {
                // Strips the table. prefix, the name and one more dot. For fulltable that is 6 + 9
                // + 1 = 16 characters, so table.FULLTABLE.type gives type.
                options.put(row.get(0).substring(table.length() + 7), row.get(1));
            }
        }
        return options;
    }

    static Map<String, String> columns(String table) throws Exception {
        Map<String, String> columns = new HashMap<>();
        DatabaseMetaData md = Gui.frame().getConnection().getMetaData();
        // The metadata is looked up under the upper-case name, the case the database stores
        // unquoted identifiers in. Column names are lower-cased for the assertions.
        try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), "%")) {
            while (rs.next()) {
                columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getString("TYPE_NAME"));
            }
        }
        return columns;
    }

    @Test
    void createsATableWithEveryOptionChosenInTheDialogs() throws Exception {
        Gui.frame();
        File keys = Gui.file("keys.sma", "c1ccccc1", "[OX2H]", "C=O");
        create("fulltable", dialog -> {
            List<JComboBox> boxes = all(dialog, JComboBox.class);
            Gui.onEdt(() -> {
                // The three combo boxes, in layout order, set the values later registered as
                // fpInts, fpOnes and fpBonds.
                boxes.get(0).setSelectedItem("24");
                boxes.get(1).setSelectedItem("2");
                boxes.get(2).setSelectedItem("5");
            });
            check(dialog, "Assume absolute stereo flag", false);
            check(dialog, "Filter out duplicate structures", true);
            check(dialog, "Duplicate search uses tautomers", true);
            JCheckBox structuralKeys = all(dialog, JCheckBox.class).stream()
                    .filter(b -> b.getText().equals("Structural keys")).findFirst().get();
            Gui.click(dialog, "Structural keys");
            choose(Gui.window("Open"), keys);
            // The keys file holds three patterns, and the dialog reports one extra fingerprint
            // column for them.
            Gui.click(Gui.message("Number of extra fingerpint columns to be used : 1"), "OK");
            Gui.waitUntil(structuralKeys::isSelected, "structural keys");
            dearomatizing(dialog, "Edit...");
        }, sql -> {
            // Adds an mw column before the closing parenthesis of the generated SQL; the Chemical
            // Terms line then fills that column.
            Gui.setText(sql, "sqlTextArea", Gui.<javax.swing.JTextArea>named(sql, "sqlTextArea").getText()
                    .replaceAll("\\)$", ", mw DOUBLE)"));
            Gui.setText(sql, "chemTermTextArea", "mw=mass()");
        });
        Gui.click(Gui.message("Table fulltable is created successfully"), "OK");

        Map<String, String> columns = columns("fulltable");
        // The 24 chosen fingerprint ints plus the one extra column end the fingerprint columns at
        // cd_fp25.
        assertTrue(columns.containsKey("cd_fp25") && !columns.containsKey("cd_fp26"), columns.toString());
        assertTrue(columns.containsKey("mw") && columns.containsKey("cd_smiles"));
        Map<String, String> options = registration("fulltable");
        assertEquals("0", options.get("type"));
        assertEquals("24", options.get("fpInts"));
        assertEquals("2", options.get("fpOnes"));
        assertEquals("5", options.get("fpBonds"));
        assertEquals("false", options.get("absoluteStereo"));
        assertEquals("true", options.get("duplicateFiltering"));
        assertEquals("true", options.get("tautomerDuplicateFiltering"));
        assertEquals("c1ccccc1\n[OX2H]\nC=O", options.get("structuralKeys"));
        assertTrue(options.get("standardizerConfig").contains("dearomatize"));
        // The leading quote keeps dearomatize from matching, so this checks that aromatize itself
        // is absent.
        assertTrue(!options.get("standardizerConfig").contains("\"aromatize"));
        assertEquals("mass()", options.get("ct.MW"));
    }

    @Test
    void theStandardizerEditorSavesLoadsAndCancels() throws Exception {
        Gui.frame();
        File saved = new File("target/files/standardizer.xml");
        saved.delete();
        create("editorcfg", dialog -> {
            Gui.click(dialog, "Edit...");
            Window editor = Gui.window("Standardizer configuration");
            Gui.onEdt(() -> ((JCheckBox) Gui.named(editor, "clearStereo")).setSelected(true));
            Gui.click(editor, "Save");
            choose(Gui.window("Save Standardizer configuration"), saved);
            // The file is written after the chooser is approved, so the test waits until the text
            // shows up.
            Gui.waitUntil(() -> java.nio.file.Files.readString(saved.toPath()).contains("clearStereo"), "saved file");
            Gui.click(editor, "Save");
            // A path inside an existing regular file cannot be created, and the editor reports
            // this as FileNotFoundException.
            choose(Gui.window("Save Standardizer configuration"), new File(saved, "inside-a-file.xml"));
            Gui.click(Gui.message("java.io.FileNotFoundException"), "OK");
            // Closes the editor as the window frame would.
            Gui.onEdt(() -> editor.dispatchEvent(new java.awt.event.WindowEvent(editor, java.awt.event.WindowEvent.WINDOW_CLOSING)));
            Gui.waitUntil(() -> ((JRadioButton) Gui.named(dialog, "customStandardizationRadioButton")).isSelected(),
                    "custom standardization chosen");

            Gui.click(dialog, "Edit...");
            Window second = Gui.window("Standardizer configuration");
            // Reopening the editor shows the clearStereo edit still set.
            assertTrue(((JCheckBox) Gui.named(second, "clearStereo")).isSelected());
            Gui.onEdt(() -> ((JCheckBox) Gui.named(second, "clearStereo")).setSelected(false));
            Gui.click(second, "Load");
            choose(Gui.window("Open Standardizer configuration file"), saved);
            Gui.waitUntil(() -> ((JCheckBox) Gui.named(second, "clearStereo")).isSelected(), "loaded file");
            Gui.onEdt(() -> ((JCheckBox) Gui.named(second, "aromatize")).setSelected(false));
            // Cancel drops the aromatize change, so the stored configuration checked below still
            // has aromatize along with clearStereo.
            Gui.click(second, "Cancel");
        }, sql -> { });
        Gui.click(Gui.message("Table editorcfg is created successfully"), "OK");
        String config = registration("editorcfg").get("standardizerConfig");
        assertTrue(config.contains("clearStereo") && config.contains("\"aromatize\""), config);
    }

    static void choose(Window chooserDialog, File file) throws Exception {
        // The chooser is the first JFileChooser in the dialog; approveSelection acts as the user's
        // Open or Save.
        JFileChooser chooser = all(chooserDialog, JFileChooser.class).get(0);
        Gui.onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    void everyTableTypeIsCreatedWithItsDefaults() throws Exception {
        Gui.frame();
        // Five types with one table each; the radio button for each type is found by the type's
        // name label.
        for (int type = 0; type < 5; type++) {
            int t = type;
            create("type" + type, dialog -> {
                JRadioButton button = all(dialog, JRadioButton.class).stream()
                        .filter(b -> b.getText().equals(UpdateHandler.TABLE_TYPE_NAMES[t])).findFirst().get();
                Gui.onEdt(button::doClick);
            }, sql -> { });
            Gui.click(Gui.message("Table type" + type + " is created successfully"), "OK");
            assertEquals(Integer.toString(type), registration("type" + type).get("type"));
            int ints = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[type];
            assertTrue(columns("type" + type).containsKey("cd_fp" + ints));
            // The last fingerprint column matches the type's default length in ints.
            assertTrue(!columns("type" + type).containsKey("cd_fp" + (ints + 1)));
        }
    }

    @Test
    void theDefaultFingerprintOfEveryTypeLiesInTheRangeTheDialogOffers() {
        for (int type = 0; type < 5; type++) {
            int ints = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[type];
            // The default length must map to a combo box index inside the offered range and back
            // to the same count.
            int index = TableCreateDialog.intCountToIndex(type, ints);
            assertTrue(index >= 0 && index <= TableCreateDialog.FP_MAX_UNITS[type] - TableCreateDialog.FP_MIN_UNITS[type]);
            assertEquals(ints, TableCreateDialog.indexToIntCount(type, index));
            assertTrue(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[type] >= 1 && UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[type] <= 19);
            assertTrue(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[type] >= 1 && UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[type] <= 19);
        }
    }

    @Test
    void mistakesAreShownAndCreateNothing() throws Exception {
        Gui.frame();
        Gui.menu("Create table");
        // OK with no name is refused with an Empty name message.
        Gui.click(Gui.window("Create a Table"), "OK");
        Gui.click(Gui.message("Empty name"), "OK");

        create("twice", dialog -> { }, sql -> { });
        Gui.click(Gui.message("Table twice is created successfully"), "OK");
        Gui.menu("Create table");
        Window dialog = Gui.window("Create a Table");
        // The same name in upper case is still detected as an existing table.
        Gui.onEdt(() -> all(dialog, JTextField.class).get(0).setText("TWICE"));
        Gui.click(dialog, "OK");
        Gui.click(Gui.message("Table already exists in the database"), "OK");

        Gui.menu("Create table");
        Window bad = Gui.window("Create a Table");
        Gui.onEdt(() -> all(bad, JTextField.class).get(0).setText("bad name"));
        Gui.click(bad, "OK");
        Gui.click(Gui.message("SQL warning"), "OK");

        // Both bad Chemical Terms lines are refused, and no badterm table is made.
        create("badterm", d -> { }, sql -> Gui.setText(sql, "chemTermTextArea", "no expression"));
        Gui.click(Gui.message("Not a COLUMN=expression line"), "OK");
        create("badterm", d -> { }, sql -> Gui.setText(sql, "chemTermTextArea", "x=mass(("));
        Gui.click(Gui.message("does not compile"), "OK");
        assertTrue(columns("badterm").isEmpty());

        Gui.menu("Create table");
        Window cancelled = Gui.window("Create a Table");
        Gui.onEdt(() -> all(cancelled, JTextField.class).get(0).setText("cancelled"));
        Gui.click(cancelled, "Cancel");
        Gui.menu("Create table");
        Window dialog2 = Gui.window("Create a Table");
        Gui.onEdt(() -> all(dialog2, JTextField.class).get(0).setText("cancelled"));
        Gui.click(dialog2, "OK");
        Gui.click(Gui.window("Create Table SQL"), "Cancel");
        // Gives the cancelled dialog a moment before the test checks that nothing was created.
        Thread.sleep(300);
        assertTrue(columns("cancelled").isEmpty());
        assertTrue(registration("cancelled").isEmpty());
    }

    @Test
    void optionsSetTheStructureColumnTypeOfTheNextTable() throws Exception {
        Gui.frame();
        Gui.menu("Options");
        Window options = Gui.window("Options");
        // The column type is typed directly into the editor text of the editable combo box.
        Gui.onEdt(() -> ((JTextField) ((JComboBox<?>) Gui.named(options, "structureColumnTypeComboBox")).getEditor()
                .getEditorComponent()).setText("LONG VARCHAR"));
        Gui.click(options, "OK");
        create("longtext", d -> { }, sql -> { });
        Gui.click(Gui.message("Table longtext is created successfully"), "OK");
        assertEquals("LONG VARCHAR", columns("longtext").get("cd_structure"));
        Gui.menu("Options");
        Window back = Gui.window("Options");
        // Set to CLOB afterwards, so tables created later in the shared database don't get LONG
        // VARCHAR.
        Gui.onEdt(() -> ((JTextField) ((JComboBox<?>) Gui.named(back, "structureColumnTypeComboBox")).getEditor()
                .getEditorComponent()).setText("CLOB"));
        Gui.click(back, "OK");
    }
}
