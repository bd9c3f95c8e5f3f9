/*
 * Tests import and export from end to end. Each test creates a table through the create-table
 * dialog and runs the Import or Export menu item through its dialogs with the Gui helpers. It then
 * checks the closing message and reads the rows back with SQL. sdf builds SD files from SMILES,
 * and table adds NAME, ACTIVITY and a computed HEAVY column. importFile and exportFile return the
 * message text, so tests can match counts such as "Imported: 3". All tests share the one database
 * started by Gui.frame(), so each uses its own table names.
 */
package beldetia.jchem.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

class ImportExportTest {

    /** An SDF file of the SMILES, each with a NAME and an ACTIVITY field. */
    static File sdf(String name, String... smiles) throws Exception {
        StringWriter out = new StringWriter();
        for (int i = 0; i < smiles.length; i++) {
            // Coordinates are generated before writing, so each molfile block carries a 2D layout
            // of the parsed molecule.
            IAtomContainer mol = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles[i]);
            new StructureDiagramGenerator().generateCoordinates(mol);
            // A new writer per molecule writes one molfile block; the data fields and the $$$$
            // record separator are then appended by hand.
            try (MDLV2000Writer w = new MDLV2000Writer(out)) {
                w.write(mol);
            }
            // NAME is mol0, mol1, ... and ACTIVITY is i + 0.5, so the records carry 0.5, 1.5, 2.5
            // and so on.
            out.write("> <NAME>\nmol" + i + "\n\n> <ACTIVITY>\n" + (i + 0.5) + "\n\n$$$$\n");
        }
        // The text is split back into lines because Gui.file joins them again with newlines.
        return Gui.file(name, out.toString().split("\n"));
    }

    /** Makes a table through the create dialog, with NAME and ACTIVITY columns. */
    static void table(String name, int type, boolean duplicates, boolean tautomers) throws Exception {
        CreateTableTest.create(name, dialog -> {
            // type indexes UpdateHandler.TABLE_TYPE_NAMES, and the radio button whose text equals
            // that name is pressed; the tests pass 1 for their reaction table and 3 for the
            // Markush one.
            javax.swing.JRadioButton button = CreateTableTest.all(dialog, javax.swing.JRadioButton.class).stream()
                    .filter(b -> b.getText().equals(beldetia.jchem.db.UpdateHandler.TABLE_TYPE_NAMES[type]))
                    .findFirst().get();
            Gui.onEdt(button::doClick);
            CreateTableTest.check(dialog, "Filter out duplicate structures", duplicates);
            CreateTableTest.check(dialog, "Duplicate search uses tautomers", tautomers);
        }, sql -> {
            // Replaces only the closing parenthesis at the very end of the proposed statement. For
            // example, "CREATE TABLE t (a INT)" becomes "CREATE TABLE t (a INT, name VARCHAR(100),
            // activity DOUBLE, heavy DOUBLE)".
            Gui.setText(sql, "sqlTextArea", Gui.<javax.swing.JTextArea>named(sql, "sqlTextArea").getText()
                    .replaceAll("\\)$", ", name VARCHAR(100), activity DOUBLE, heavy DOUBLE)"));
            // heavy is filled from heavyAtomCount(), which the first SDF test reads back as 3.0
            // for the three heavy atoms of ethanol.
            Gui.setText(sql, "chemTermTextArea", "heavy=heavyAtomCount()");
        });
        Gui.click(Gui.message("Table " + name + " is created successfully"), "OK");
    }

    /** Imports through File > Import and gives the closing message. */
    static String importFile(String table, File file, boolean halt, boolean empty) throws Exception {
        Gui.menu("Import");
        Window dialog = Gui.window("Import");
        // The table, the file, and both check boxes are all set before OK is pressed, each on the
        // event thread.
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "tableComboBox")).setSelectedItem(table));
        Gui.setText(dialog, "fileTextField", file.getPath());
        Gui.onEdt(() -> {
            ((JCheckBox) Gui.named(dialog, "haltAtErrorCheckBox")).setSelected(halt);
            ((JCheckBox) Gui.named(dialog, "allowEmptyCheckBox")).setSelected(empty);
        });
        Gui.click(dialog, "OK");
        // The Connect fields dialog is accepted with the mapping it offers.
        Gui.click(Gui.window("Connect fields"), "OK");
        Window message = Gui.message("Imported: ");
        // The texts are read before OK closes the message, and callers match lines such as
        // "Imported: 3", "Skipped as duplicates: 1" and "Failed: 0" in them.
        String text = Gui.texts(message);
        Gui.click(message, "OK");
        return text;
    }

    /**
     * Returns the closing message, which callers match for counts such as "3 structures".
     */
    static String exportFile(String table, File file) throws Exception {
        Gui.menu("Export");
        Window dialog = Gui.window("Export");
        Gui.onEdt(() -> ((JComboBox<?>) Gui.named(dialog, "tableComboBox")).setSelectedItem(table));
        Gui.setText(dialog, "fileTextField", file.getPath());
        Gui.click(dialog, "OK");
        Window message = Gui.message("structures exported to");
        String text = Gui.texts(message);
        Gui.click(message, "OK");
        return text;
    }

    static Set<String> smiles(String table) throws Exception {
        // A TreeSet makes comparisons independent of row order and of repeated SMILES.
        Set<String> smiles = new TreeSet<>();
        for (List<String> row : Gui.query("SELECT cd_smiles FROM " + table)) {
            smiles.add(row.get(0));
        }
        return smiles;
    }

    @Test
    void sdfImportFillsEveryColumnAndSkipsARepeatedStructure() throws Exception {
        Gui.frame();
        table("sdfmols", 0, true, false);
        // OCC is ethanol written another way, so with duplicate filtering it is the record
        // skipped: 3 imported, 1 duplicate.
        String message = importFile("sdfmols", sdf("mols.sdf", "CCO", "c1ccccc1O", "CC(=O)O", "OCC"), true, true);
        assertTrue(message.contains("Imported: 3\nSkipped as duplicates: 1\nFailed: 0"), message);
        List<List<String>> rows = Gui.query("SELECT cd_smiles, cd_formula, cd_sortable_formula, cd_molweight, cd_hash,"
                + " cd_timestamp, cd_fp1, name, activity, heavy FROM sdfmols ORDER BY cd_id");
        // The first row is stored as OCC rather than the input CCO, and the sortable formula pads
        // each count to five digits, so C2 becomes C00002.
        assertEquals(List.of("OCC", "C2H6O", "C00002H00006O00001"), rows.get(0).subList(0, 3));
        assertEquals(46.07, Double.parseDouble(rows.get(0).get(3)), 0.01);
        // cd_hash must equal Java's String.hashCode of the stored SMILES.
        assertEquals(Integer.toString("OCC".hashCode()), rows.get(0).get(4));
        assertTrue(rows.get(0).get(5) != null);
        assertNotEquals("0", rows.get(0).get(6));
        // mol0 and 0.5 come from the first SD record, and heavy is 3.0 for ethanol's three heavy
        // atoms.
        assertEquals(List.of("mol0", "0.5", "3.0"), rows.get(0).subList(7, 10));
        assertEquals(List.of("Oc1ccccc1", "C6H6O"), rows.get(1).subList(0, 2));
        // The third stored row is mol2, the third record, because the skipped duplicate was the
        // fourth.
        assertEquals(List.of("mol2", "2.5"), rows.get(2).subList(7, 9));
    }

    @Test
    void exportedFilesImportAgainToTheSameStructures() throws Exception {
        Gui.frame();
        table("smimols", 0, false, false);
        // Duplicate filtering is off, and the third structure carries a stereocentre that both
        // round trips must keep.
        String message = importFile("smimols", Gui.file("mols.smi", "CCO", "c1ccccc1", "C[C@H](N)C(=O)O"), true, true);
        assertTrue(message.contains("Imported: 3"), message);
        // Sets name on every row, so the SDF round trip also shows whether a data field survives.
        Gui.frame().getConnection().createStatement().executeUpdate("UPDATE smimols SET name = 'compound'");
        assertTrue(exportFile("smimols", new File("target/files/out.smi")).contains("3 structures"));
        assertTrue(exportFile("smimols", new File("target/files/out.sdf")).contains("3 structures"));
        table("smiback", 0, false, false);
        importFile("smiback", new File("target/files/out.smi"), true, true);
        table("sdfback", 0, false, false);
        importFile("sdfback", new File("target/files/out.sdf"), true, true);
        // Both round trips must give the same SMILES set, and through SDF the names must match in
        // cd_id order.
        assertEquals(smiles("smimols"), smiles("smiback"));
        assertEquals(smiles("smimols"), smiles("sdfback"));
        assertEquals(Gui.query("SELECT name FROM smimols ORDER BY cd_id"), Gui.query("SELECT name FROM sdfback ORDER BY cd_id"));
    }

    @Test
    void tautomersAreDuplicatesOnlyWithTautomerFiltering() throws Exception {
        Gui.frame();
        // CC(=O)C and CC(O)=C are the keto and enol forms of acetone, while CCC(=O)C is a
        // different molecule.
        File file = Gui.file("tautomers.smi", "CC(=O)C", "CC(O)=C", "CCC(=O)C");
        table("tautplain", 0, true, false);
        // Without tautomer matching all three records import; with it the enol counts as a
        // duplicate of the ketone, giving 2 imported and 1 skipped.
        assertTrue(importFile("tautplain", file, true, true).contains("Imported: 3\nSkipped as duplicates: 0"));
        table("tautfilter", 0, true, true);
        assertTrue(importFile("tautfilter", file, true, true).contains("Imported: 2\nSkipped as duplicates: 1"));
    }

    @Test
    void badRecordsHaltTheImportOrAreCountedAndSkipped() throws Exception {
        Gui.frame();
        // Record 2 cannot be parsed, with its ring and branch left open, and record 3 is an empty
        // line.
        File file = Gui.file("bad.smi", "CCO", "C1CC(", "", "CCN");
        table("halting", 0, false, false);
        // Halting at the first error stops after CCO: 1 imported, 1 failed, and the message names
        // record 2.
        String halted = importFile("halting", file, true, true);
        assertTrue(halted.contains("Imported: 1") && halted.contains("Failed: 1") && halted.contains("Record 2"), halted);
        table("skipping", 0, false, false);
        // Without halting and without allowing empty records, both bad lines fail and CCO and CCN
        // import: 2 imported and 2 failed.
        String skipped = importFile("skipping", file, false, false);
        assertTrue(skipped.contains("Imported: 2") && skipped.contains("Failed: 2"), skipped);
        assertEquals(Set.of("OCC", "NCC"), smiles("skipping"));
        table("empties", 0, false, false);
        // Allowing empty records counts the blank line as a third import.
        assertTrue(importFile("empties", file, false, true).contains("Imported: 3"));

        // A file path that does not exist is refused with a message, which is dismissed here.
        Gui.menu("Import");
        Window dialog = Gui.window("Import");
        Gui.setText(dialog, "fileTextField", "target/files/none.sdf");
        Gui.click(dialog, "OK");
        Gui.click(Gui.message("does not exist"), "OK");
    }

    @Test
    void reactionsImportIntoAReactionTable() throws Exception {
        Gui.frame();
        table("reactions", 1, false, false);
        String message = importFile("reactions", Gui.file("reactions.smi", "CC=O.O>>CC(O)O", "CCO>>C=C.O"), true, true);
        assertTrue(message.contains("Imported: 2"), message);
        // Stored reaction SMILES differ from the input, for example CCO>>C=C.O comes back as
        // OCC>>O.C=C, so the check compares against the stored forms.
        assertEquals(Set.of("O=CC.O>>OC(O)C", "OCC>>O.C=C"), smiles("reactions"));
    }

    @Test
    void onlyPlainColumnsAreConnectedToTheFileFieldOfTheSameName() throws Exception {
        Gui.frame();
        table("connected", 0, false, false);
        // A separate ConnectionHandler built from the frame's settings gives TableInfo its own
        // connection.
        beldetia.util.ConnectionHandler conh = new beldetia.util.ConnectionHandler(
                new beldetia.util.ConnectionParameters(Gui.frame().getSettings()));
        conh.connect();
        // Field names are matched to columns ignoring case. name and Activity land on the NAME and
        // ACTIVITY rows, with the file's spelling kept in column 2.
        FieldConnectTableModel model = Importer.connectByName(new beldetia.jchem.db.TableInfo(conh, "connected"),
                Set.of("name", "CD_SMILES", "Activity"));
        assertEquals("NAME", model.getValueAt(0, 0));
        assertEquals("name", model.getValueAt(0, 2));
        assertEquals("Activity", model.getValueAt(1, 2));
        // Every remaining row has an empty field cell that cannot be edited, so the file's
        // CD_SMILES field is connected to nothing.
        for (int row = 2; row < model.getRowCount(); row++) {
            assertEquals("", model.getValueAt(row, 2));
            assertTrue(!model.isCellEditable(row, 2));
        }
    }
}
