// Stand-in for the database options of the outside beldetia library: the DBMS type codes, the
// DBMS-specific column types, and the stored column type that holds structures.
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseOptions {

    static final String STRUCTURE_TYPE_KEY = "options.structureColumnType";

    private String structureColumnType;

    /** 1 Oracle, 2 SQL Server, 3 MySQL or MariaDB, 4 Access, 7 PostgreSQL, 9 Derby, 0 other. */
    public static int getDBMSType(Connection con) throws SQLException {
        String name = con.getMetaData().getDatabaseProductName().toLowerCase();
        if (name.contains("oracle")) return 1;
        if (name.contains("microsoft sql")) return 2;
        if (name.contains("mysql") || name.contains("mariadb")) return 3;
        if (name.contains("access")) return 4;
        if (name.contains("postgres")) return 7;
        if (name.contains("derby")) return 9;
        return 0;
    }

    public static int getDBMSType(ConnectionHandler conh) {
        try {
            return getDBMSType(conh.getConnection());
        } catch (SQLException e) {
            return 0;
        }
    }

    public static DatabaseOptions getFromDatabase(ConnectionHandler conh) throws SQLException {
        DatabaseOptions options = new DatabaseOptions();
        options.structureColumnType = new DatabaseProperties(conh, false).getProperty(STRUCTURE_TYPE_KEY);
        if (options.structureColumnType == null) {
            options.structureColumnType = textType(getDBMSType(conh));
        }
        return options;
    }

    public void save(ConnectionHandler conh) throws SQLException {
        new DatabaseProperties(conh, false).setProperty(STRUCTURE_TYPE_KEY, structureColumnType);
    }

    public String getStructureColumnType() {
        return structureColumnType;
    }

    public void setStructureColumnType(String structureColumnType) {
        this.structureColumnType = structureColumnType;
    }

    /** The DBMS's type for long text. */
    static String textType(int dbms) {
        switch (dbms) {
        case 1: return "CLOB";
        case 2: return "NVARCHAR(MAX)";
        case 3: return "LONGTEXT";
        case 7: return "TEXT";
        default: return "CLOB";
        }
    }

    static String doubleType(int dbms) {
        return dbms == 7 || dbms == 1 ? "DOUBLE PRECISION" : "DOUBLE";
    }

    static String timestampType(int dbms) {
        return dbms == 3 ? "DATETIME" : "TIMESTAMP";
    }

    static String identityType(int dbms) {
        return dbms == 3 ? "INT AUTO_INCREMENT" : "INT GENERATED ALWAYS AS IDENTITY";
    }
}
