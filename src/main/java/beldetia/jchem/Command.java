/*
 * Runs one operation named on the command line (create, import, export, drop or recalculate)
 * against the database described by the saved settings. run checks the argument count before
 * anything touches the database. It then connects, checks that the property table exists,
 * dispatches on the command, and prints one result line to out with status 0. Any exception prints
 * "Error: " and its message to err with status 1, and a connection once made is closed in the
 * finally block. main only hands run's status to System.exit.
 */
package beldetia.jchem;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.gui.Exporter;
import beldetia.jchem.gui.Importer;
import beldetia.jchem.gui.TransferDialogData;
import beldetia.util.ConnectionHandler;
import beldetia.util.ConnectionParameters;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Command mode: runs one table operation on the connection that the window saved in the
 * settings, and prints one line with its outcome.
 */
public class Command {

    static final String USAGE = "Usage: JChemManager create TABLE [TYPE 0-4] | import TABLE FILE"
            + " | export TABLE FILE | drop TABLE | recalculate TABLE";

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /** Runs the command and gives the exit status. */
    static int run(String[] args, PrintStream out, PrintStream err) {
        String command = args.length > 0 ? args[0] : "";
        // Expected argument count, counting the command itself: 2 for create, drop and recalculate
        // (command and table), 3 for import and export (command, table, file). An unknown or empty
        // command maps to -1.
        int expected = Map.of("create", 2, "import", 3, "export", 3, "drop", 2, "recalculate", 2)
                .getOrDefault(command, -1);
        // Create may also take a third argument, but only a single digit 0 to 4. For example,
        // "create T 2" passes, while "create T 5" and "create T 12" fail the regex and print the
        // usage. A missing command gives "" and fails the lookup, so args[1] below is reached only
        // with at least two arguments.
        if (expected < 0 || (args.length != expected && !(command.equals("create") && args.length == 3))
                || (args.length == 3 && command.equals("create") && !args[2].matches("[0-4]"))) {
            err.println(USAGE);
            return 1;
        }
        // Declared outside the try so the finally block can close it; it stays null if settings or
        // connection setup fails before assignment.
        ConnectionHandler conh = null;
        try {
            SettingsHandler settingsHandler = new SettingsHandler(ConnectionParameters.getDefaultDerbySettings());
            conh = new ConnectionHandler(new ConnectionParameters(settingsHandler.getSettings()));
            conh.connect();
            // Stops before any table work when the property table is missing; the message reaches
            // err through the catch below.
            if (!DatabaseProperties.propertyTableExists(conh)) {
                throw new SQLException("There is no property table " + conh.getPropertyTable()
                        + " yet; connect once from the window to create it.");
            }
            String table = args[1];
            switch (command) {
            case "create":
                // The type defaults to 0 without a third argument; parseInt cannot fail here
                // because the regex above already admitted only 0 to 4.
                out.println(create(conh, table, args.length == 3 ? Integer.parseInt(args[2]) : 0));
                break;
            case "import":
                // Import starts from the import options saved in the settings (mode 0) and
                // overrides only the table and the file. A null parent means no progress window,
                // and null fields make the columns connect by name. Newlines in the multi-line
                // result are turned into "; " so it prints as one line.
                TransferDialogData tdd = TransferDialogData.getFromSettings(settingsHandler.getSettings(), 0);
                tdd.selectedTable = table;
                tdd.fileName = args[2];
                out.println(Importer.importStructures(null, conh, tdd, null).replace("\n", "; "));
                break;
            case "export":
                // Export starts from fresh mode-1 options rather than the saved settings; only the
                // table and the file are set.
                TransferDialogData edd = new TransferDialogData(1);
                edd.selectedTable = table;
                edd.fileName = args[2];
                out.println(Exporter.exportStructures(conh, edd) + " structures exported to " + args[2]);
                break;
            case "drop":
                TableInfo.deleteTable(conh, table);
                out.println("Table " + table + " dropped.");
                break;
            // Only recalculate can reach this branch, since the validation above admitted just the
            // five commands.
            default:
                boolean success = UpdateHandler.recalculateTable(conh, table, false, null, null, null, null);
                out.println("Table " + table + " recalculated" + (success ? "." : " with errors."));
            }
            return 0;
        } catch (Exception e) {
            err.println("Error: " + e.getMessage());
            return 1;
        } finally {
            // A failure while closing is swallowed so it cannot change the status that try or
            // catch already returned.
            try {
                if (conh != null) {
                    conh.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /** Creates a table with the create dialog's defaults for the type. */
    private static String create(ConnectionHandler conh, String table, int type) throws SQLException {
        // The fingerprint sizes come from UpdateHandler's default arrays, indexed by type, so the
        // type has to be a valid index into them; the command-line check keeps it within 0 to 4.
        // Absolute stereo is always switched on for tables created here.
        StructureTableOptions options = new StructureTableOptions(table, type);
        options.setFpNumberOfInts(UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[type]);
        options.setFpNumberOfOnes(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[type]);
        options.setFpNumberOfBonds(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[type]);
        options.setAbsoluteStereo(true);
        Map<String, String> parameters = new HashMap<>();
        // The statement is built with placeholders whose values go into parameters; the
        // SqlInjectionSafe call fills them in against the live connection before createTable runs
        // it.
        String sql = TableInfo.createCreateTableStatement(conh, options, DatabaseOptions.getFromDatabase(conh), parameters);
        TableInfo.createTable(conh, options, SqlInjectionSafe.INSTANCE.makeSqlSafe(conh.getConnection(), sql, parameters));
        return "Table " + table + " created.";
    }
}
