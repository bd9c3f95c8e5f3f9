// Stand-in for the structure exporter of the outside beldetia library: writes SDF records (RXN
// blocks for reactions) with data fields, or one SMILES a line.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;

public class MolExporter {

    private final Writer out;
    private final boolean smiles;

    public MolExporter(Writer out, boolean smiles) {
        this.out = out;
        this.smiles = smiles;
    }

    /** Writes one record; in SMILES mode the given SMILES alone, else the structure and its data. */
    public void write(Molecule mol, String smilesText) throws IOException, CDKException {
        if (smiles) {
            out.write(smilesText + "\n");
            return;
        }
        String source = mol.getSource();
        if (source.startsWith("$RXN")) {
            out.write(source.endsWith("\n") ? source : source + "\n");
        } else if (source.contains("M  END")) {
            out.write(source.substring(0, source.indexOf("M  END")) + "M  END\n");
        } else {
            StringWriter block = new StringWriter();
            if (mol.isReaction()) {
                try (MDLRXNWriter w = new MDLRXNWriter(block)) {
                    w.write(mol.getReaction());
                }
            } else {
                new StructureDiagramGenerator().generateCoordinates(mol.getAtomContainer());
                try (MDLV2000Writer w = new MDLV2000Writer(block)) {
                    w.write(mol.getAtomContainer());
                }
            }
            out.write(block.toString());
        }
        for (Map.Entry<String, String> e : mol.getProperties().entrySet()) {
            out.write("> <" + e.getKey() + ">\n" + e.getValue() + "\n\n");
        }
        out.write("$$$$\n");
    }
}
