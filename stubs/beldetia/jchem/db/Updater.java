// Stand-in for the updater of the outside beldetia library: finds the structure tables that
// another version registered and recalculates them, recording the current version.
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;
import beldetia.util.ProgressWriter;
import com.beldetia.version.VersionInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Updater {

    /** What an update is about to do: the tables, the question and the title. */
    public static class UpdateInfo {
        public String[] entityList;
        public String message;
        public String processingMessage;
    }

    private final ConnectionHandler conh;

    public Updater(ConnectionHandler conh) {
        this.conh = conh;
    }

    /** The tables registered by another version, or null when there are none. */
    public UpdateInfo getUpdateInfo() throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        List<String> old = new ArrayList<>();
        for (String table : props.getStructureTableNames()) {
            if (!VersionInfo.getVersion().equals(props.getTableOption(table, "version"))) {
                old.add(table);
            }
        }
        if (old.isEmpty()) {
            return null;
        }
        UpdateInfo info = new UpdateInfo();
        info.entityList = old.toArray(new String[0]);
        info.message = "Some structure tables were made by another version (now " + VersionInfo.getVersion()
                + ").\n\nTheir derived columns have to be recalculated.\n\n"
                + "This can take a long time for large tables.";
        info.processingMessage = "Recalculate tables";
        return info;
    }

    /** Recalculates the tables of the update and records the current version of each one done. */
    public void performUpdate(UpdateInfo info, ProgressWriter pw) throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        for (String table : info.entityList) {
            UpdateHandler.recalculateTable(conh, table, false, null, null, null, pw);
            if (pw != null && pw.isCanceled()) {
                return;
            }
            props.setTableOption(table, "version", VersionInfo.getVersion());
        }
    }
}
