// Stand-in for the molecular descriptor utilities of the outside beldetia library: descriptors
// that CDK computes, with the value of every structure kept in a table of its own
// (<table>_MD_<descriptor>), and their configurations kept in the property table.
package beldetia.jchem.db;

import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.util.ConnectionHandler;
import beldetia.util.ProgressWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.BCUTDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondAcceptorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.HBondDonorCountDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class MDUtilities {

    /** The descriptor types that are computed here. */
    static final List<String> COMPUTED = List.of("CF", "ECFP", "BCUT", "HDon", "HAcc", "LogP", "TPSA", "Mass", "Heavy");

    private final ConnectionHandler conh;
    private final String table;

    public MDUtilities(ConnectionHandler conh, String table) {
        this.conh = conh;
        this.table = table;
    }

    static String valueTable(Connection con, String table, String descriptor) throws SQLException {
        return SqlInjectionSafe.INSTANCE.makeSqlSafe(con, "[T]_MD_[D]", Map.of("T", table, "D", descriptor));
    }

    /** The value of a descriptor type for a structure: a Double, or text for fingerprints. */
    public static Object computeDescriptor(String type, IAtomContainer structure) throws MDGeneratorException {
        try {
            IAtomContainer mol = structure.clone();
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
            Aromaticity.cdkLegacy().apply(mol);
            switch (type) {
            case "CF":
                return new Fingerprinter().getBitFingerprint(mol).asBitSet().toString();
            case "ECFP":
                return new CircularFingerprinter(CircularFingerprinter.CLASS_ECFP4).getBitFingerprint(mol)
                        .asBitSet().toString();
            case "BCUT":
                return value(new BCUTDescriptor(), mol);
            case "HDon":
                return Double.valueOf(value(new HBondDonorCountDescriptor(), mol));
            case "HAcc":
                return Double.valueOf(value(new HBondAcceptorCountDescriptor(), mol));
            case "LogP":
                return Double.valueOf(value(new XLogPDescriptor(), mol));
            case "TPSA":
                return Double.valueOf(value(new TPSADescriptor(), mol));
            case "Mass":
                return MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(mol),
                        MolecularFormulaManipulator.MolWeight);
            case "Formula":
                return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(mol));
            case "Atoms":
                return (double) (mol.getAtomCount() + AtomContainerManipulator.getImplicitHydrogenCount(mol));
            case "Heavy":
                return (double) IntStream.range(0, mol.getAtomCount()).mapToObj(mol::getAtom)
                        .filter(a -> a.getAtomicNumber() != null && a.getAtomicNumber() > 1).count();
            default:
                throw new MDGeneratorException("The descriptor type " + type
                        + " cannot be computed here; computed types: " + COMPUTED);
            }
        } catch (CDKException | CloneNotSupportedException | RuntimeException e) {
            throw new MDGeneratorException("Cannot compute " + type + ": " + e.getMessage(), e);
        }
    }

    private static String value(IMolecularDescriptor descriptor, IAtomContainer mol) throws CDKException {
        org.openscience.cdk.qsar.DescriptorValue value = descriptor.calculate(mol);
        if (value.getException() != null) {
            throw new CDKException(value.getException().getMessage(), value.getException());
        }
        return value.getValue().toString();
    }

    /** Computes a descriptor for every structure of the table. */
    public class GeneratorThread extends Thread {
        public volatile boolean isRunning;
        public volatile boolean wasError;
        public final Generator generator = new Generator();
        private final String type;
        private final String name;
        private final String xml;
        private final ProgressWriter pw;
        private volatile boolean finished;

        /** Counts the structures done, and on close drops the values of a run that did not finish. */
        public class Generator {
            private volatile int counter;

            public int getCounter() {
                return counter;
            }

            public void close() throws SQLException, InterruptedException {
                join();
                if (!finished) {
                    drop(name);
                }
            }
        }

        GeneratorThread(String type, String name, String xml, ProgressWriter pw) {
            this.type = type;
            this.name = name;
            this.xml = xml;
            this.pw = pw;
        }

        @Override
        public void run() {
            isRunning = true;
            Connection con = conh.getConnection();
            try (PreparedStatement select = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con,
                    "SELECT cd_id, cd_structure FROM [T]", table);
                    PreparedStatement insert = con.prepareStatement("INSERT INTO " + valueTable(con, table, name)
                            + " (cd_id, md_value) VALUES (?, ?)");
                    ResultSet rs = select.executeQuery()) {
                while (rs.next() && (pw == null || !pw.isCanceled())) {
                    insert.setInt(1, rs.getInt(1));
                    try {
                        insert.setString(2, computeDescriptor(type,
                                MolImporter.importMol(rs.getString(2)).getAtomContainer()).toString());
                    } catch (Exception e) {
                        System.err.println("Row " + rs.getInt(1) + ": " + e.getMessage());
                        wasError = true;
                        insert.setString(2, null);
                    }
                    insert.executeUpdate();
                    generator.counter++;
                }
                if (pw == null || !pw.isCanceled()) {
                    DatabaseProperties props = new DatabaseProperties(conh, false);
                    props.setTableOption(table, "md." + name + ".file", xml);
                    props.setTableOption(table, "md." + name + ".type", type);
                    finished = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                wasError = true;
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * Makes the thread that adds a descriptor of a computed type, with the XML file as its
     * definition; the values table is made here.
     */
    public GeneratorThread getThreadForAddingDescriptor(String shortType, String name, String xmlFile,
            ProgressWriter pw) throws MDGeneratorException, SQLException {
        if (!COMPUTED.contains(shortType)) {
            throw new MDGeneratorException("The descriptor type " + shortType
                    + " cannot be computed here; computed types: " + COMPUTED);
        }
        if (List.of(new DatabaseProperties(conh, false).getMolecularDescriptors(table)).contains(name)) {
            throw new MDGeneratorException("The descriptor " + name + " exists already.");
        }
        Connection con = conh.getConnection();
        String values = valueTable(con, table, name);
        try (PreparedStatement ps = con.prepareStatement("CREATE TABLE " + values + " (cd_id INT NOT NULL PRIMARY KEY, md_value "
                + DatabaseOptions.textType(DatabaseOptions.getDBMSType(con)) + ")")) {
            ps.execute();
        }
        return new GeneratorThread(shortType, name, read(xmlFile), pw);
    }

    private static String read(String file) throws MDGeneratorException {
        try {
            return Files.readString(Paths.get(file));
        } catch (IOException e) {
            throw new MDGeneratorException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    private void drop(String name) throws SQLException {
        try (PreparedStatement ps = conh.getConnection().prepareStatement(
                "DROP TABLE " + valueTable(conh.getConnection(), table, name))) {
            ps.execute();
        }
    }

    /** Drops the values and the registration of a descriptor, with its configurations. */
    public void removeDescriptor(String name) throws MDGeneratorException, SQLException {
        DatabaseProperties props = new DatabaseProperties(conh, false);
        if (!List.of(props.getMolecularDescriptors(table)).contains(name)) {
            throw new MDGeneratorException("No descriptor " + name + " in " + table);
        }
        drop(name);
        for (String k : props.getProperties(DatabaseProperties.key(table, "md." + name + ".")).keySet()) {
            props.setProperty(k, null);
        }
    }

    public void addConfiguration(String descriptor, String config, String file)
            throws MDGeneratorException, SQLException {
        new DatabaseProperties(conh, false).setTableOption(table, "md." + descriptor + ".config." + config, read(file));
    }

    public void removeConfiguration(String descriptor, String config) throws MDGeneratorException, SQLException {
        new DatabaseProperties(conh, false).setTableOption(table, "md." + descriptor + ".config." + config, null);
    }
}
