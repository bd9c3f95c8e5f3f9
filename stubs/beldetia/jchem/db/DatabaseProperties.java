// Stand-in for the property table of the outside beldetia library: a key/value store in the
// table that the ConnectionHandler names, holding the registered structure tables and all their
// options, Chemical Terms columns and molecular descriptors.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DatabaseProperties {

    private final Connection con;
    private final String propertyTable;

    public DatabaseProperties(ConnectionHandler conh, boolean createIfMissing) throws SQLException {
        this.con = conh.getConnection();
        this.propertyTable = conh.getPropertyTable();
        if (!propertyTableExists(conh)) {
            if (!createIfMissing) {
                throw new SQLException("The property table " + propertyTable + " does not exist.");
            }
            try (PreparedStatement ps = statement("CREATE TABLE [P] (prop_name VARCHAR(500) NOT NULL PRIMARY KEY,"
                    + " prop_value " + DatabaseOptions.textType(DatabaseOptions.getDBMSType(con)) + ")")) {
                ps.execute();
            }
        }
    }

    public static boolean propertyTableExists(ConnectionHandler conh) throws SQLException {
        java.sql.DatabaseMetaData md = conh.getConnection().getMetaData();
        try (ResultSet rs = md.getTables(null, null, DatabaseTools.metaName(md, conh.getPropertyTable()), null)) {
            return rs.next();
        }
    }

    private PreparedStatement statement(String sql) throws SQLException {
        return SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, propertyTable);
    }

    public String getProperty(String key) throws SQLException {
        try (PreparedStatement ps = statement("SELECT prop_value FROM [P] WHERE prop_name = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A null value removes the key. */
    public void setProperty(String key, String value) throws SQLException {
        try (PreparedStatement ps = statement("DELETE FROM [P] WHERE prop_name = ?")) {
            ps.setString(1, key);
            ps.executeUpdate();
        }
        if (value != null) {
            try (PreparedStatement ps = statement("INSERT INTO [P] (prop_name, prop_value) VALUES (?, ?)")) {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            }
        }
    }

    /** Every key that starts with the prefix, sorted, with its value. */
    Map<String, String> getProperties(String prefix) throws SQLException {
        Map<String, String> result = new TreeMap<>();
        try (PreparedStatement ps = statement("SELECT prop_name, prop_value FROM [P]");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (rs.getString(1).startsWith(prefix)) {
                    result.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return result;
    }

    static String key(String table, String option) {
        return "table." + table.toUpperCase() + "." + option;
    }

    String getTableOption(String table, String option) throws SQLException {
        return getProperty(key(table, option));
    }

    void setTableOption(String table, String option, Object value) throws SQLException {
        setProperty(key(table, option), value == null ? null : value.toString());
    }

    /** Removes the table's registration and every option kept for it. */
    void removeTable(String table) throws SQLException {
        for (String k : getProperties(key(table, "")).keySet()) {
            setProperty(k, null);
        }
    }

    /** The registered structure tables, by the names they were created with. */
    public Vector<String> getStructureTableNames() throws SQLException {
        Vector<String> names = new Vector<>();
        for (Map.Entry<String, String> e : getProperties("table.").entrySet()) {
            if (e.getKey().endsWith(".name") && e.getKey().equals(key(e.getValue(), "name"))) {
                names.add(e.getValue());
            }
        }
        return names;
    }

    public int getTableType(String table) throws SQLException {
        String type = getTableOption(table, "type");
        return type == null ? 0 : Integer.parseInt(type);
    }

    public void setAbsoluteStereoOption(String table, boolean absoluteStereo) throws SQLException {
        setTableOption(table, "absoluteStereo", absoluteStereo);
    }

    public boolean isDuplicateFilteringOption(String table) throws SQLException {
        return Boolean.parseBoolean(getTableOption(table, "duplicateFiltering"));
    }

    public void setDuplicateFilteringOption(String table, boolean duplicateFiltering) throws SQLException {
        setTableOption(table, "duplicateFiltering", duplicateFiltering);
    }

    public boolean isTautomerDuplicateFilteringEnabled(String table) throws SQLException {
        return Boolean.parseBoolean(getTableOption(table, "tautomerDuplicateFiltering"));
    }

    public void setTautomerDuplicateFilteringEnabled(String table, boolean enabled) throws SQLException {
        setTableOption(table, "tautomerDuplicateFiltering", enabled);
    }

    public String getChemTermForColumn(String table, String column) throws SQLException {
        return getTableOption(table, "ct." + column.toUpperCase());
    }

    public void setChemTermForColumn(String table, String column, String expression) throws SQLException {
        setTableOption(table, "ct." + column.toUpperCase(), expression);
    }

    public void deleteChemTermForColumn(String table, String column) throws SQLException {
        setTableOption(table, "ct." + column.toUpperCase(), null);
    }

    /** Column name to Chemical Terms expression, for every Chemical Terms column of the table. */
    public Map<String, String> getChemTermColumns(String table) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        String prefix = key(table, "ct.");
        for (Map.Entry<String, String> e : getProperties(prefix).entrySet()) {
            columns.put(e.getKey().substring(prefix.length()), e.getValue());
        }
        return columns;
    }

    public String[] getMolecularDescriptors(String table) throws SQLException {
        return names(key(table, "md."), ".type");
    }

    public String[] getMDConfigs(String table, String descriptor) throws SQLException {
        return names(key(table, "md." + descriptor + ".config."), "");
    }

    /** The middle parts of the keys that start with the prefix and end with the suffix. */
    private String[] names(String prefix, String suffix) throws SQLException {
        List<String> names = new ArrayList<>();
        for (String k : getProperties(prefix).keySet()) {
            String rest = k.substring(prefix.length());
            if (rest.endsWith(suffix) && !rest.substring(0, rest.length() - suffix.length()).contains(".")) {
                names.add(rest.substring(0, rest.length() - suffix.length()));
            }
        }
        return names.toArray(new String[0]);
    }
}
