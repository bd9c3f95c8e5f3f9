// Stand-in for the standardizer of the outside beldetia library: runs the actions of a
// StandardizerConfiguration on a structure with CDK.
package beldetia.standardizer;

import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

import java.io.InputStream;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class Standardizer {

    /** The aromaticity model of the aromatize action, shared with whatever must match its output. */
    public static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
            Cycles.or(Cycles.all(), Cycles.all(6)));

    private final StandardizerConfiguration configuration;

    public Standardizer(InputStream in) {
        this.configuration = StandardizerConfiguration.parse(in);
    }

    public Standardizer(StandardizerConfiguration configuration) {
        this.configuration = configuration;
    }

    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    /** The default configuration of a category: "molecule", "reaction" or "query". */
    public static StandardizerConfiguration getDefaultConfiguration(String category) {
        switch (category) {
        case "query":
            return new StandardizerConfiguration(List.of());
        case "reaction":
            return new StandardizerConfiguration(List.of("aromatize"));
        default:
            return new StandardizerConfiguration(List.of("removeExplicitH", "aromatize"));
        }
    }

    /** The standardized copy of a molecule or reaction, with the same source and data. */
    public Molecule standardize(Molecule mol) throws CDKException {
        Molecule result;
        if (mol.isReaction()) {
            IReaction reaction = SilentChemObjectBuilder.getInstance().newReaction();
            for (IAtomContainer c : mol.getReaction().getReactants().atomContainers()) {
                reaction.addReactant(standardize(c));
            }
            for (IAtomContainer c : mol.getReaction().getAgents().atomContainers()) {
                reaction.addAgent(standardize(c));
            }
            for (IAtomContainer c : mol.getReaction().getProducts().atomContainers()) {
                reaction.addProduct(standardize(c));
            }
            result = new Molecule(reaction, mol.getSource());
        } else {
            result = new Molecule(standardize(mol.getAtomContainer()), mol.getSource());
        }
        result.getProperties().putAll(mol.getProperties());
        return result;
    }

    private IAtomContainer standardize(IAtomContainer mol) throws CDKException {
        try {
            mol = mol.clone();
        } catch (CloneNotSupportedException e) {
            throw new CDKException("Cannot copy the structure", e);
        }
        for (String action : configuration.getActions()) {
            switch (action) {
            case "removeExplicitH":
                mol = AtomContainerManipulator.suppressHydrogens(mol);
                break;
            case "clearStereo":
                mol.setStereoElements(new java.util.ArrayList<>());
                break;
            case "dearomatize":
                Kekulization.kekulize(mol);
                for (IAtom atom : mol.atoms()) {
                    atom.setIsAromatic(false);
                }
                for (IBond bond : mol.bonds()) {
                    bond.setIsAromatic(false);
                }
                break;
            default:
                AROMATICITY.apply(mol);
            }
        }
        return mol;
    }
}
