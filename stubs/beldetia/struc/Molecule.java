// Stand-in for the molecule class of the outside beldetia library: wraps a CDK structure (or
// reaction), the text it was read from and its data fields.
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

public class Molecule {

    private final IAtomContainer atomContainer;
    private final IReaction reaction;
    private final String source;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Molecule(IAtomContainer atomContainer, String source) {
        this(atomContainer, null, source);
    }

    public Molecule(IReaction reaction, String source) {
        this(ReactionManipulator.toMolecule(reaction), reaction, source);
    }

    private Molecule(IAtomContainer atomContainer, IReaction reaction, String source) {
        this.atomContainer = atomContainer;
        this.reaction = reaction;
        this.source = source;
    }

    /** The structure; for a reaction, all its components in one container. */
    public IAtomContainer getAtomContainer() { return atomContainer; }

    /** The reaction, null for a molecule. */
    public IReaction getReaction() { return reaction; }

    public boolean isReaction() { return reaction != null; }

    /** The text that the structure was read from. */
    public String getSource() { return source; }

    public boolean isEmpty() { return atomContainer.getAtomCount() == 0; }

    public Map<String, String> getProperties() { return properties; }

    public String getProperty(String name) { return properties.get(name); }

    public void setProperty(String name, String value) { properties.put(name, value); }
}
