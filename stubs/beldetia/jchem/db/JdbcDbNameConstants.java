// Stand-in for the DBMS name table of the outside beldetia library, indexed by the codes of
// DatabaseOptions.getDBMSType.
package beldetia.jchem.db;

public interface JdbcDbNameConstants {
    String[] DBMSNAMES = { "Other", "Oracle", "SQL Server", "MySQL", "MS Access", "", "", "PostgreSQL",
        "", "Derby" };
}
