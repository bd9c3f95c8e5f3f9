// Stand-in for the structure importer of the outside beldetia library: reads SMILES, molfiles,
// SDfiles, RXN files and reaction SMILES through CDK, record by record with the data fields.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class MolImporter implements AutoCloseable {

    private final BufferedReader reader;
    private final boolean smilesFile;
    private int recordNumber;

    /** Opens a structure file: SMILES for .smi, .smiles and .txt, else SDF/MOL/RXN records. */
    public MolImporter(File file) throws IOException {
        this(new FileReader(file), file.getName().toLowerCase().matches(".*\\.(smi|smiles|txt)"));
    }

    public MolImporter(Reader reader, boolean smilesFile) {
        this.reader = new BufferedReader(reader);
        this.smilesFile = smilesFile;
    }

    /** Reads a SMILES (or reaction SMILES), a molfile or an RXN file. */
    public static Molecule importMol(String text) throws MolFormatException {
        try {
            if (text.startsWith("$RXN")) {
                IReaction reaction = new MDLRXNV2000Reader(new StringReader(text))
                        .read(SilentChemObjectBuilder.getInstance().newReaction());
                return new Molecule(reaction, text);
            }
            if (text.trim().contains("\n")) {
                try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(text))) {
                    IAtomContainer mol = r.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
                    return new Molecule(mol, text);
                }
            }
            SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
            String smiles = text.trim();
            if (smiles.contains(">")) {
                return new Molecule(sp.parseReactionSmiles(smiles), smiles);
            }
            return new Molecule(sp.parseSmiles(smiles), smiles);
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException("Not a structure: " + firstLine(text) + " (" + e.getMessage() + ")", e);
        }
    }

    private static String firstLine(String text) {
        String line = text.split("\n", 2)[0];
        return line.length() > 60 ? line.substring(0, 60) + "..." : line;
    }

    /** The number of the record last read, from 1. */
    public int getRecordNumber() {
        return recordNumber;
    }

    /**
     * Reads the next record, or null at the end of the file. A record that is not a structure
     * throws MolFormatException; reading can go on with the next one.
     */
    public Molecule read() throws IOException, MolFormatException {
        if (smilesFile) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            recordNumber++;
            return importMol(line.trim().split("\\s+", 2)[0]);
        }
        StringBuilder structure = new StringBuilder();
        List<String> dataLines = new ArrayList<>();
        boolean inData = false;
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) {
            inData = inData || (line.matches(">.*<.*>.*") && structure.indexOf("M  END") >= 0);
            if (inData) {
                dataLines.add(line);
            } else {
                structure.append(line).append('\n');
            }
        }
        if (line == null && structure.toString().isBlank() && dataLines.isEmpty()) {
            return null;
        }
        recordNumber++;
        Molecule mol = importMol(structure.toString());
        for (int i = 0; i < dataLines.size(); i++) {
            String l = dataLines.get(i);
            if (l.startsWith(">") && l.indexOf('<') >= 0 && l.indexOf('>', l.indexOf('<')) > 0) {
                String name = l.substring(l.indexOf('<') + 1, l.indexOf('>', l.indexOf('<')));
                StringBuilder value = new StringBuilder();
                while (i + 1 < dataLines.size() && !dataLines.get(i + 1).isEmpty()) {
                    value.append(value.length() > 0 ? "\n" : "").append(dataLines.get(++i));
                }
                mol.setProperty(name, value.toString());
            }
        }
        return mol;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
