// Stand-in for the SQL identifier guard of the outside beldetia library: fills the [KEY]
// placeholders of a statement with names that are checked to be plain SQL identifiers.
package beldetia.jchem.base.persist.impl.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum SqlInjectionSafe {
    INSTANCE;

    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([A-Za-z_]+)\\]");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** Fills the placeholders in their order of appearance with the given names. */
    public PreparedStatement createPreparedStatementSqlInjectionSafe(Connection con, String sql, String... names)
            throws SQLException {
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (m.find()) {
            if (i >= names.length) {
                throw new SQLException("No name given for " + m.group());
            }
            m.appendReplacement(sb, checked(names[i++]));
        }
        m.appendTail(sb);
        return con.prepareStatement(sb.toString());
    }

    /** Fills each placeholder with the parameter of its key. */
    public String makeSqlSafe(Connection con, String sql, Map<String, String> parameters) throws SQLException {
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = parameters.get(m.group(1));
            if (name == null) {
                throw new SQLException("No name given for " + m.group());
            }
            m.appendReplacement(sb, checked(name));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String checked(String name) throws SQLException {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new SQLException("Not a plain SQL identifier: " + name, "42602");
        }
        return name;
    }
}
