// Stand-in for the structure table information of the outside beldetia library: the CREATE
// TABLE statement of a structure table, its registration with every option in the property
// table, dropping it, and its columns.
package beldetia.jchem.db;

import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import com.beldetia.version.VersionInfo;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {

    private final List<FieldInfo> fields = new ArrayList<>();

    /** The columns of a table, in their order. */
    public TableInfo(ConnectionHandler conh, String table) throws SQLException {
        Map<String, String> chemTerms = new DatabaseProperties(conh, false).getChemTermColumns(table);
        DatabaseMetaData md = conh.getConnection().getMetaData();
        try (ResultSet rs = md.getColumns(null, null, DatabaseTools.metaName(md, table), "%")) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                fields.add(new FieldInfo(name, rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"),
                        chemTerms.containsKey(name.toUpperCase())));
            }
        }
        if (fields.isEmpty()) {
            throw new SQLException("There is no table " + table + " in the database.");
        }
    }

    public int size() {
        return fields.size();
    }

    public FieldInfo fieldAt(int index) {
        return fields.get(index);
    }

    /** The statement with [TABLENAME] for the table's name, which goes into the parameters. */
    public static String createCreateTableStatement(ConnectionHandler conh, StructureTableOptions options,
            DatabaseOptions dbOptions, Map<String, String> parameters) {
        int dbms = DatabaseOptions.getDBMSType(conh);
        parameters.put("TABLENAME", options.getName());
        StringBuilder sql = new StringBuilder("CREATE TABLE [TABLENAME] (\n");
        sql.append("  cd_id ").append(DatabaseOptions.identityType(dbms)).append(" PRIMARY KEY,\n");
        sql.append("  cd_structure ").append(dbOptions.getStructureColumnType()).append(",\n");
        sql.append("  cd_smiles VARCHAR(4000),\n");
        sql.append("  cd_formula VARCHAR(100),\n");
        sql.append("  cd_sortable_formula VARCHAR(255),\n");
        sql.append("  cd_molweight ").append(DatabaseOptions.doubleType(dbms)).append(",\n");
        sql.append("  cd_hash INT,\n");
        sql.append("  cd_flags VARCHAR(20),\n");
        sql.append("  cd_timestamp ").append(DatabaseOptions.timestampType(dbms)).append(",\n");
        sql.append("  cd_pre_calculated SMALLINT");
        int keyInts = options.getStructuralKeyConfig() == null ? 0
                : options.getStructuralKeyConfig().getNumberOfIntegersNeeded();
        for (int i = 1; i <= options.getFpNumberOfInts() + keyInts; i++) {
            sql.append(",\n  cd_fp").append(i).append(" INT");
        }
        return sql.append("\n)").toString();
    }

    /** Column name to expression for each "COLUMN=expression" line; each expression must compile. */
    static Map<String, String> parseChemTermColumns(String config) {
        Map<String, String> columns = new LinkedHashMap<>();
        if (config == null) {
            return columns;
        }
        for (String line : config.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0 || line.substring(0, eq).isBlank() || line.substring(eq + 1).isBlank()) {
                throw new IllegalArgumentException("Not a COLUMN=expression line: " + line);
            }
            String column = line.substring(0, eq).trim();
            String expression = line.substring(eq + 1).trim();
            try {
                new Evaluator().compile(expression, MolContext.class);
            } catch (ParseException e) {
                throw new IllegalArgumentException("The expression of " + column + " does not compile: "
                        + e.getMessage());
            }
            columns.put(column.toUpperCase(), expression);
        }
        return columns;
    }

    /** Runs the SQL as given and registers the table with all its options. */
    public static void createTable(ConnectionHandler conh, StructureTableOptions options, String sql)
            throws SQLException {
        Map<String, String> chemTerms = parseChemTermColumns(options.getChemTermColsConfig());
        try (Statement st = conh.getConnection().createStatement()) {
            st.execute(sql);
        }
        String name = options.getName();
        DatabaseProperties props = new DatabaseProperties(conh, false);
        props.setTableOption(name, "type", options.getTableType());
        props.setTableOption(name, "fpInts", options.getFpNumberOfInts());
        props.setTableOption(name, "fpOnes", options.getFpNumberOfOnes());
        props.setTableOption(name, "fpBonds", options.getFpNumberOfBonds());
        props.setTableOption(name, "absoluteStereo", options.isAbsoluteStereo());
        props.setTableOption(name, "standardizerConfig", options.getStandardizerConfig());
        props.setDuplicateFilteringOption(name, options.isDuplicateFiltering());
        props.setTautomerDuplicateFilteringEnabled(name, options.isTautomerDuplicateChecking());
        if (options.getStructuralKeyConfig() != null) {
            props.setTableOption(name, "structuralKeys", options.getStructuralKeyConfig().getKeys());
        }
        for (Map.Entry<String, String> e : chemTerms.entrySet()) {
            props.setChemTermForColumn(name, e.getKey(), e.getValue());
        }
        props.setTableOption(name, "version", VersionInfo.getVersion());
        props.setTableOption(name, "name", name);
    }

    /** Drops the table, its descriptor values and its registration. */
    public static void deleteTable(ConnectionHandler conh, String table) throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        for (String descriptor : props.getMolecularDescriptors(table)) {
            try (PreparedStatement ps = conh.getConnection().prepareStatement(
                    "DROP TABLE " + MDUtilities.valueTable(conh.getConnection(), table, descriptor))) {
                ps.execute();
            }
        }
        try (PreparedStatement ps = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
                conh.getConnection(), "DROP TABLE [T]", table)) {
            ps.execute();
        }
        props.removeTable(table);
    }

    public static boolean isAbsoluteStereo(ConnectionHandler conh, String table) throws SQLException {
        return Boolean.parseBoolean(new DatabaseProperties(conh, false).getTableOption(table, "absoluteStereo"));
    }

    /** The table's custom standardizer configuration, null for its category's default. */
    public static String getStandardizerConfig(ConnectionHandler conh, String table) throws SQLException {
        return new DatabaseProperties(conh, false).getTableOption(table, "standardizerConfig");
    }
}
