// Stand-in for the update handler of the outside beldetia library: computes every derived
// column of a structure table with CDK (after the table's standardization) on insert and on
// recalculation, filters duplicates, and deletes rows.
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.ProgressWriter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class UpdateHandler implements TableTypeConstants {

    public static final String[] TABLE_TYPE_EXPLANATIONS = {
        "Molecules, with duplicate and tautomer filtering",
        "Reactions (RXN files and reaction SMILES)",
        "Molecules, reactions and queries in one table",
        "Markush libraries",
        "Query structures" };
    public static final int[] FP_DEFAULT_LENGTH_IN_INTS = { 16, 64, 16, 64, 16 };
    public static final int[] FP_DEFAULT_PATTERN_LENGTH = { 7, 5, 7, 7, 7 };
    public static final int[] FP_DEFAULT_BITS_PER_PATTERN = { 3, 2, 3, 3, 3 };

    static final String[] DERIVED = { "cd_smiles", "cd_formula", "cd_sortable_formula", "cd_molweight", "cd_hash",
        "cd_flags", "cd_timestamp", "cd_pre_calculated" };

    private final Connection con;
    private final String table;
    private final int fpInts;
    private final int fpOnes;
    private final boolean absoluteStereo;
    private final boolean duplicateFiltering;
    private final boolean tautomerFiltering;
    private final Standardizer standardizer;
    private final StrucFPConfig structuralKeys;
    private final Fingerprinter fingerprinter;
    private final Map<String, ChemJEP<MolContext>> chemTerms = new LinkedHashMap<>();
    private boolean chiralFlag;

    public UpdateHandler(ConnectionHandler conh, String table) throws SQLException {
        this.con = conh.getConnection();
        this.table = table;
        DatabaseProperties props = new DatabaseProperties(conh, false);
        if (props.getTableOption(table, "name") == null) {
            throw new SQLException("There is no structure table " + table + " in the database.");
        }
        fpInts = Integer.parseInt(props.getTableOption(table, "fpInts"));
        fpOnes = Integer.parseInt(props.getTableOption(table, "fpOnes"));
        fingerprinter = new Fingerprinter(fpInts * 32, Integer.parseInt(props.getTableOption(table, "fpBonds")));
        absoluteStereo = TableInfo.isAbsoluteStereo(conh, table);
        duplicateFiltering = props.isDuplicateFilteringOption(table);
        tautomerFiltering = props.isTautomerDuplicateFilteringEnabled(table);
        String config = TableInfo.getStandardizerConfig(conh, table);
        standardizer = new Standardizer(config == null
                ? Standardizer.getDefaultConfiguration(category(props.getTableType(table)))
                : StandardizerConfiguration.parse(config));
        String keys = props.getTableOption(table, "structuralKeys");
        try {
            structuralKeys = keys == null ? null : StrucFPConfig.fromKeys(keys);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
        for (Map.Entry<String, String> e : props.getChemTermColumns(table).entrySet()) {
            try {
                chemTerms.put(e.getKey(), new Evaluator().compile(e.getValue(), MolContext.class));
            } catch (ParseException ex) {
                throw new SQLException("Chemical Terms column " + e.getKey() + ": " + ex.getMessage(), ex);
            }
        }
    }

    /** The standardization category of a table type. */
    public static String category(int tableType) {
        return tableType == 4 ? "query" : tableType == 1 ? "reaction" : "molecule";
    }

    /** With it set, the chiral flag is calculated from the structure's stereo centres. */
    public void setChiralFlag(boolean chiralFlag) {
        this.chiralFlag = chiralFlag;
    }

    private String sql(String sql) throws SQLException {
        return SqlInjectionSafe.INSTANCE.makeSqlSafe(con, sql, Map.of("T", table));
    }

    private List<String> derivedColumns() {
        List<String> columns = new ArrayList<>(List.of(DERIVED));
        int keyInts = structuralKeys == null ? 0 : structuralKeys.getNumberOfIntegersNeeded();
        for (int i = 1; i <= fpInts + keyInts; i++) {
            columns.add("cd_fp" + i);
        }
        columns.addAll(chemTerms.keySet());
        return columns;
    }

    /**
     * The canonical SMILES with stereo, for a reaction the canonical reaction SMILES. CDK's own
     * canonical stereo SMILES needs InChI, so the atoms are put in the canonical order of the
     * SMILES without stereo and then written with stereo in that order.
     */
    static String smiles(Molecule mol) throws CDKException {
        SmilesGenerator canonical = new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols);
        if (mol.isReaction()) {
            return canonical.create(mol.getReaction());
        }
        IAtomContainer copy;
        try {
            copy = mol.getAtomContainer().clone();
        } catch (CloneNotSupportedException e) {
            throw new CDKException("Cannot copy the structure", e);
        }
        int[] order = new int[copy.getAtomCount()];
        canonical.create(copy, order);
        IAtom[] atoms = new IAtom[order.length];
        for (int i = 0; i < order.length; i++) {
            atoms[order[i]] = copy.getAtom(i);
        }
        copy.setAtoms(atoms);
        List<IBond> bonds = new ArrayList<>();
        copy.bonds().forEach(bonds::add);
        IAtomContainer ordered = copy;
        bonds.sort(java.util.Comparator.comparingInt((IBond b) -> Math.min(ordered.indexOf(b.getBegin()), ordered.indexOf(b.getEnd())))
                .thenComparingInt(b -> Math.max(ordered.indexOf(b.getBegin()), ordered.indexOf(b.getEnd()))));
        copy.setBonds(bonds.toArray(new IBond[0]));
        return new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.UseAromaticSymbols).create(copy);
    }

    /**
     * A key that tautomers share: the formula and the canonical SMILES of the skeleton with every
     * bond single and no hydrogens, charges' places or stereo.
     */
    static String tautomerKey(Molecule mol) throws CDKException {
        if (mol.isReaction()) {
            return smiles(mol);
        }
        IAtomContainer skeleton;
        try {
            skeleton = mol.getAtomContainer().clone();
        } catch (CloneNotSupportedException e) {
            throw new CDKException("Cannot copy the structure", e);
        }
        String formula = MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(skeleton));
        skeleton.setStereoElements(new ArrayList<>());
        for (IBond bond : skeleton.bonds()) {
            bond.setOrder(IBond.Order.SINGLE);
            bond.setIsAromatic(false);
        }
        for (IAtom atom : skeleton.atoms()) {
            atom.setIsAromatic(false);
            atom.setImplicitHydrogenCount(0);
            atom.setFormalCharge(0);
        }
        return formula + "/" + new SmilesGenerator(SmiFlavor.Canonical).create(skeleton);
    }

    /** Element symbols in Hill order, each count with five digits, so that formulas sort. */
    static String sortableFormula(IMolecularFormula formula) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z][a-z]?)([0-9]*)")
                .matcher(MolecularFormulaManipulator.getString(formula));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(m.group(1)).append(String.format("%05d", m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2))));
        }
        return sb.toString();
    }

    /** The values of the derived columns, in the order of derivedColumns. */
    private List<Object> derive(Molecule original) throws CDKException {
        Molecule mol = standardizer.standardize(original);
        IAtomContainer c = mol.getAtomContainer();
        IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(c);
        String smiles = smiles(mol);
        List<Object> values = new ArrayList<>();
        values.add(smiles);
        values.add(MolecularFormulaManipulator.getString(formula));
        values.add(sortableFormula(formula));
        values.add(MolecularFormulaManipulator.getMass(formula, MolecularFormulaManipulator.MolWeight));
        values.add((tautomerFiltering ? tautomerKey(mol) : smiles).hashCode());
        boolean stereo = c.stereoElements().iterator().hasNext();
        values.add(absoluteStereo || (chiralFlag && stereo) ? "1" : "0");
        values.add(new Timestamp(System.currentTimeMillis()));
        values.add(0);
        int keyInts = structuralKeys == null ? 0 : structuralKeys.getNumberOfIntegersNeeded();
        int[] fp = new int[fpInts + keyInts];
        if (!mol.isEmpty()) {
            for (String path : fingerprinter.getRawFingerprint(c).keySet()) {
                Random random = new Random(path.hashCode());
                for (int i = 0; i < fpOnes; i++) {
                    int bit = random.nextInt(fpInts * 32);
                    fp[bit / 32] |= 1 << (bit % 32);
                }
            }
            if (structuralKeys != null) {
                structuralKeys.setBits(c, fp, fpInts);
            }
        }
        for (int bits : fp) {
            values.add(bits);
        }
        MolContext context = new MolContext();
        context.setMolecule(mol);
        for (Map.Entry<String, ChemJEP<MolContext>> e : chemTerms.entrySet()) {
            values.add(evaluate(e.getKey(), e.getValue(), context));
        }
        return values;
    }

    private static Object evaluate(String column, ChemJEP<MolContext> chemTerm, MolContext context) {
        try {
            return chemTerm.evaluate(context);
        } catch (ParseException e) {
            System.err.println("Chemical Terms column " + column + ": " + e.getMessage());
            return null;
        }
    }

    /** True when a structure with the same key is in the table already. */
    private boolean isDuplicate(Molecule original, int hash) throws SQLException, CDKException {
        Molecule mol = standardizer.standardize(original);
        String key = tautomerFiltering ? tautomerKey(mol) : smiles(mol);
        try (PreparedStatement ps = con.prepareStatement(sql("SELECT cd_smiles FROM [T] WHERE cd_hash = ?"))) {
            ps.setInt(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String other = rs.getString(1);
                    try {
                        if (key.equals(tautomerFiltering ? tautomerKey(MolImporter.importMol(other)) : other)) {
                            return true;
                        }
                    } catch (MolFormatException e) {
                        // a stored SMILES that does not parse is no duplicate
                    }
                }
            }
        }
        return false;
    }

    /**
     * Inserts a structure with its derived columns and the connected data fields (file field
     * name in getOtherName). False when it was skipped as a duplicate.
     */
    public boolean insert(Molecule mol, List<FieldInfo> connected) throws SQLException, CDKException {
        List<Object> values = derive(mol);
        if (duplicateFiltering && isDuplicate(mol, (Integer) values.get(4))) {
            return false;
        }
        List<String> columns = new ArrayList<>(List.of("cd_structure"));
        columns.addAll(derivedColumns());
        for (FieldInfo field : connected) {
            columns.add(field.getName());
        }
        String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
        try (PreparedStatement ps = con.prepareStatement(sql("INSERT INTO [T] (" + String.join(", ", columns)
                + ") VALUES (" + marks + ")"))) {
            ps.setString(1, mol.getSource());
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 2, values.get(i));
            }
            int index = values.size() + 2;
            for (FieldInfo field : connected) {
                String value = mol.getProperty(field.getOtherName());
                if (value == null || value.isEmpty()) {
                    ps.setNull(index++, field.getSqlType());
                } else {
                    ps.setObject(index++, value.trim(), field.getSqlType());
                }
            }
            ps.executeUpdate();
        }
        return true;
    }

    /**
     * Recomputes, from cd_structure, the derived columns of every row (all when structure is
     * set, else only the given Chemical Terms columns). False when a row failed; stops when the
     * reporter is cancelled.
     */
    private boolean recalculate(boolean structure, List<String> ctColumns, ProgressWriter pw) throws SQLException {
        List<String> columns = structure ? derivedColumns() : ctColumns;
        if (columns.isEmpty()) {
            return true;
        }
        Map<Integer, String> rows = new LinkedHashMap<>();
        try (PreparedStatement ps = con.prepareStatement(sql("SELECT cd_id, cd_structure FROM [T]"));
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.put(rs.getInt(1), rs.getString(2));
            }
        }
        if (pw != null) {
            pw.setMaximum(rows.size());
        }
        List<String> all = derivedColumns();
        boolean success = true;
        int done = 0;
        try (PreparedStatement ps = con.prepareStatement(sql("UPDATE [T] SET " + String.join(" = ?, ", columns)
                + " = ? WHERE cd_id = ?"))) {
            for (Map.Entry<Integer, String> row : rows.entrySet()) {
                if (pw != null && pw.isCanceled()) {
                    break;
                }
                try {
                    List<Object> values = derive(MolImporter.importMol(row.getValue() == null ? "" : row.getValue()));
                    for (int i = 0; i < columns.size(); i++) {
                        Object value = values.get(all.indexOf(columns.get(i)));
                        success &= value != null;
                        ps.setObject(i + 1, value);
                    }
                    ps.setInt(columns.size() + 1, row.getKey());
                    ps.executeUpdate();
                } catch (CDKException | MolFormatException e) {
                    System.err.println("Row " + row.getKey() + ": " + e.getMessage());
                    success = false;
                }
                if (pw != null) {
                    pw.setProgress(++done);
                    pw.setNote("Molecule: " + done);
                }
            }
        }
        return success;
    }

    /** Deletes the rows that the WHERE clause (" WHERE ..." or "") selects, with their descriptor values. */
    public static void deleteRows(ConnectionHandler conh, String table, String where) throws SQLException {
        Connection con = conh.getConnection();
        try (PreparedStatement ps = con.prepareStatement(
                SqlInjectionSafe.INSTANCE.makeSqlSafe(con, "DELETE FROM [T]", Map.of("T", table)) + where)) {
            ps.executeUpdate();
        }
        for (String descriptor : new DatabaseProperties(conh, false).getMolecularDescriptors(table)) {
            try (PreparedStatement ps = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                    "DELETE FROM " + MDUtilities.valueTable(con, table, descriptor)
                            + " WHERE cd_id NOT IN (SELECT cd_id FROM [T])", table)) {
                ps.executeUpdate();
            }
        }
    }

    /**
     * Stores the given options (null, or changeStandardization false, leaves one unchanged) and
     * recomputes the derived columns of every row. False when a row failed.
     */
    public static boolean recalculateTable(ConnectionHandler conh, String table, boolean changeStandardization,
            String stdConfig, Boolean duplicateFiltering, Boolean tautomerFiltering, ProgressWriter pw)
            throws SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        if (changeStandardization) {
            props.setTableOption(table, "standardizerConfig", stdConfig);
        }
        if (duplicateFiltering != null) {
            props.setDuplicateFilteringOption(table, duplicateFiltering);
        }
        if (tautomerFiltering != null) {
            props.setTautomerDuplicateFilteringEnabled(table, tautomerFiltering);
        }
        return new UpdateHandler(conh, table).recalculate(true, null, pw);
    }

    /** Recomputes the given Chemical Terms columns of every row. False when a row failed. */
    public static boolean recalculateCTColumns(ConnectionHandler conh, String table, String[] columns,
            ProgressWriter pw) throws SQLException {
        List<String> upper = new ArrayList<>();
        for (String column : columns) {
            upper.add(column.toUpperCase());
        }
        return new UpdateHandler(conh, table).recalculate(false, upper, pw);
    }
}
