/*
 * Runs the command-line front end in process against the shared database and checks its exit
 * status, printed output and the resulting rows. run captures standard output and error as trimmed
 * strings for the assertions, and filled prepares a table holding three imported SMILES. One test
 * starts a separate JVM to see how a malformed settings file is reported at start.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.gui.Gui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest {

    private String out;
    private String err;

    @BeforeAll
    static void connectOnceFromTheWindow() throws Exception {
        // Runs once before all tests, which later take their database connection from the same
        // Gui.frame().
        Gui.frame();
    }

    private int run(String... args) {
        // Autoflushing streams over byte buffers; the status of the latest call is returned, and
        // both of its texts are kept in fields.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        int status = Command.run(args, new PrintStream(o, true), new PrintStream(e, true));
        out = o.toString().trim();
        err = e.toString().trim();
        return status;
    }

    private void filled(String table) throws Exception {
        assertEquals(0, run("create", table));
        // Three SMILES lines, so each table prepared here holds three structures in this order.
        assertEquals(0, run("import", table, Gui.file(table + ".smi", "CCO", "c1ccccc1", "CC(=O)O").getPath()));
    }

    @Test
    void createMakesATableOfTheGivenType() throws Exception {
        assertEquals(0, run("create", "cmdcreate", "1"));
        assertEquals("Table cmdcreate created.", out);
        // The table is registered under its name in upper case, as the property name shows.
        assertEquals(List.of(List.of("1")), Gui.query(
                "SELECT prop_value FROM PropertyTable WHERE prop_name = 'table.CMDCREATE.type'"));
    }

    @Test
    void importReadsTheFileWithItsDataFieldsConnectedByName() throws Exception {
        assertEquals(0, run("create", "cmdimport"));
        // The added NAME column is what the NAME data field of each SDF record is matched to.
        Gui.frame().getConnection().createStatement().execute("ALTER TABLE cmdimport ADD NAME VARCHAR(20)");
        String mol = "\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";
        Path sdf = Gui.file("cmd.sdf", mol + "> <NAME>\nammonia\n\n$$$$\n" + mol + "> <NAME>\nagain\n\n$$$$").toPath();
        assertEquals(0, run("import", "cmdimport", sdf.toString()));
        assertEquals("Imported: 2; Skipped as duplicates: 0; Failed: 0", out);
        assertEquals(List.of(List.of("N", "ammonia"), List.of("N", "again")),
                Gui.query("SELECT cd_smiles, name FROM cmdimport ORDER BY cd_id"));
    }

    @Test
    void exportWritesSmiles() throws Exception {
        filled("cmdexport");
        Path smi = Path.of("target/files/cmdexport-out.smi");
        assertEquals(0, run("export", "cmdexport", smi.toString()));
        assertEquals("3 structures exported to " + smi, out);
        // Export writes its own SMILES form in import order; for example, the imported CCO comes
        // back as OCC.
        assertEquals(List.of("OCC", "c1ccccc1", "O=C(O)C"), Files.readAllLines(smi));
    }

    @Test
    void recalculateRestoresTheDerivedColumns() throws Exception {
        filled("cmdrecalc");
        // Overwrites a derived column so the recalculation has something to restore.
        Gui.frame().getConnection().createStatement().executeUpdate("UPDATE cmdrecalc SET cd_formula = 'X'");
        assertEquals(0, run("recalculate", "cmdrecalc"));
        assertEquals("Table cmdrecalc recalculated.", out);
        assertEquals(List.of(List.of("C2H6O"), List.of("C6H6"), List.of("C2H4O2")),
                Gui.query("SELECT cd_formula FROM cmdrecalc ORDER BY cd_id"));
    }

    @Test
    void dropRemovesTheTableAndItsRegistration() throws Exception {
        filled("cmddrop");
        assertEquals(0, run("drop", "cmddrop"));
        assertEquals("Table cmddrop dropped.", out);
        assertTrue(Gui.query("SELECT prop_name FROM PropertyTable WHERE prop_name LIKE 'table.CMDDROP.%'").isEmpty());
    }

    @Test
    void mistakesPrintTheUsageOrTheErrorAndExitWithOne() throws Exception {
        // Each of these argument lists is rejected with exit status 1 and the usage text on
        // standard error.
        for (String[] args : new String[][] { {}, { "list" }, { "create" }, { "create", "t", "7" },
            { "import", "t" }, { "drop", "a", "b" } }) {
            assertEquals(1, run(args));
            assertEquals(Command.USAGE, err);
        }
        assertEquals(1, run("recalculate", "nosuchtable"));
        assertEquals("Error: There is no structure table nosuchtable in the database.", err);
        filled("cmdmistakes");
        assertEquals(1, run("import", "cmdmistakes", "target/files/none.sdf"));
        assertEquals("Error: The file target/files/none.sdf does not exist.", err);
        // Creating a table that already exists fails; only the Error prefix of the message is
        // checked.
        assertEquals(1, run("create", "cmdmistakes"));
        assertTrue(err.startsWith("Error: "));
    }

    @Test
    void aCorruptSettingsFileIsReportedAtStart() throws Exception {
        // A separate JVM with user.home under target, so the corrupt file never touches the real
        // settings. The invalid unicode escape written below makes loading the properties fail
        // with a Malformed message. redirectErrorStream lets that error line be read from the
        // process output.
        Path home = Path.of("target/corrupt-home").toAbsolutePath();
        Files.createDirectories(home.resolve(".beldetia"));
        Files.writeString(home.resolve(".beldetia/manager.properties"), "gui.lookAndFeel.className=\\u00zz\n");
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), JChemManager.class.getName(),
                "drop", "t").redirectErrorStream(true).start();
        String output = new String(start.getInputStream().readAllBytes());
        assertEquals(1, start.waitFor());
        assertTrue(output.lines().anyMatch(line -> line.startsWith("Error: ") && line.contains("Malformed")), output);
    }
}
