// Stand-in for the database utilities of the outside beldetia library: adding, indexing and
// dropping columns, and counting rows.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DBUtil {

    private static void execute(Connection con, String sql, String table, String column) throws SQLException {
        String safe = SqlInjectionSafe.INSTANCE.makeSqlSafe(con, sql, Map.of("T", table, "C", column));
        try (PreparedStatement ps = con.prepareStatement(safe)) {
            ps.execute();
        }
    }

    /** Adds a nullable column; the type is taken as the user gave it. */
    public static void addColumn(Connection con, String table, String column, String type) throws SQLException {
        execute(con, "ALTER TABLE [T] ADD [C] " + type, table, column);
    }

    public static void addIndex(Connection con, String table, String column) throws SQLException {
        execute(con, "CREATE INDEX [T]_[C]_idx ON [T] ([C])", table, column);
    }

    public static void dropColumn(Connection con, String table, String column) throws SQLException {
        execute(con, "ALTER TABLE [T] DROP COLUMN [C]", table, column);
    }

    public static int getRowCount(Connection con, String table) throws SQLException {
        try (PreparedStatement ps = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                "SELECT COUNT(*) FROM [T]", table); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
