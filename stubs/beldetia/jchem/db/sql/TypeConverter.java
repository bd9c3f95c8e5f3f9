// Stand-in for the SQL type converter of the outside beldetia library: the database's own type
// names and their java.sql.Types codes, from DatabaseMetaData.getTypeInfo.
package beldetia.jchem.db.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.JDBCType;
import java.util.LinkedHashMap;
import java.util.Map;

public class TypeConverter {

    private final Map<String, Integer> types;

    /** Type name to java.sql.Types code, in the order the driver lists them. */
    public static Map<String, Integer> getLocalTypes(Connection con) throws SQLException {
        Map<String, Integer> types = new LinkedHashMap<>();
        try (ResultSet rs = con.getMetaData().getTypeInfo()) {
            while (rs.next()) {
                types.putIfAbsent(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"));
            }
        }
        return types;
    }

    public TypeConverter(Connection con) throws SQLException {
        this.types = getLocalTypes(con);
    }

    /** The database's first type name for the code, else the JDBC name of the code. */
    public String getLocalTypeByCode(int code) {
        for (Map.Entry<String, Integer> e : types.entrySet()) {
            if (e.getValue() == code) {
                return e.getKey();
            }
        }
        try {
            return JDBCType.valueOf(code).getName();
        } catch (IllegalArgumentException e) {
            return "UNKNOWN";
        }
    }
}
