// Stand-in for the database tools of the outside beldetia library: column names and types of a
// table, read from the JDBC metadata.
package beldetia.util;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseTools {

    /** Column names of the table in their order; a null pattern gives all columns. */
    public static List<String> getFieldNames(ConnectionHandler conh, String table, String columnNamePattern)
            throws SQLException {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = columns(conh, table, columnNamePattern)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names;
    }

    /** The java.sql.Types code of each column, in the order of getFieldNames. */
    public static int[] getFieldTypes(ConnectionHandler conh, String table) throws SQLException {
        List<Integer> types = new ArrayList<>();
        try (ResultSet rs = columns(conh, table, null)) {
            while (rs.next()) {
                types.add(rs.getInt("DATA_TYPE"));
            }
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    private static ResultSet columns(ConnectionHandler conh, String table, String pattern) throws SQLException {
        DatabaseMetaData md = conh.getConnection().getMetaData();
        return md.getColumns(null, null, metaName(md, table), pattern == null ? "%" : metaName(md, pattern));
    }

    /** The identifier in the case that the database stores unquoted identifiers in. */
    public static String metaName(DatabaseMetaData md, String name) throws SQLException {
        if (md.storesUpperCaseIdentifiers()) {
            return name.toUpperCase();
        }
        return md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
    }
}
