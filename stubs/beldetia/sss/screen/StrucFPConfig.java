// Stand-in for the structural key configuration of the outside beldetia library: a list of
// SMARTS keys, each setting one bit of the extra fingerprint columns when it matches (CDK).
package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class StrucFPConfig {

    private final List<String> keys = new ArrayList<>();
    private final List<SmartsPattern> patterns = new ArrayList<>();

    /** Reads the keys: one SMARTS a line in SMARTS mode, else structures (SDF or SMILES). */
    public void readMolecules(InputStream in, boolean smartsMode) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        try {
            if (smartsMode) {
                for (String line : text.split("\\R")) {
                    if (!line.isBlank()) {
                        add(line.trim().split("\\s+", 2)[0]);
                    }
                }
            } else {
                SmilesGenerator sg = new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols);
                try (MolImporter importer = new MolImporter(new StringReader(text), !text.contains("M  END"))) {
                    Molecule mol;
                    while ((mol = importer.read()) != null) {
                        Standardizer.AROMATICITY.apply(mol.getAtomContainer());
                        add(sg.create(mol.getAtomContainer()));
                    }
                }
            }
        } catch (MolFormatException | IllegalArgumentException | org.openscience.cdk.exception.CDKException e) {
            throw new IOException("Not a structural key: " + e.getMessage(), e);
        }
    }

    private void add(String smarts) {
        patterns.add(SmartsPattern.create(smarts, SilentChemObjectBuilder.getInstance()));
        keys.add(smarts);
    }

    /** Rebuilds a configuration from the keys that getKeys gave, one a line. */
    public static StrucFPConfig fromKeys(String keyLines) throws IOException {
        StrucFPConfig config = new StrucFPConfig();
        config.readMolecules(new java.io.ByteArrayInputStream(keyLines.getBytes(StandardCharsets.UTF_8)), true);
        return config;
    }

    /** The keys as SMARTS, one a line. */
    public String getKeys() {
        return String.join("\n", keys);
    }

    public int getNumberOfKeys() {
        return keys.size();
    }

    /** 32 keys an integer. */
    public int getNumberOfIntegersNeeded() {
        return (keys.size() + 31) / 32;
    }

    /** Sets bit i of the integers from offset on when key i matches the structure. */
    public void setBits(IAtomContainer mol, int[] fingerprint, int offset) {
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).matches(mol)) {
                fingerprint[offset + i / 32] |= 1 << (i % 32);
            }
        }
    }
}
