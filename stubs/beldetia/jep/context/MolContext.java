// Stand-in for the Chemical Terms molecule context of the outside beldetia library: the
// molecule that an expression is evaluated on.
package beldetia.jep.context;

import beldetia.struc.Molecule;

public class MolContext {

    private Molecule molecule;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
