// Stand-in for a compiled Chemical Terms expression of the outside beldetia library: a JEP
// expression whose functions read the molecule of the context it is evaluated on.
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

import org.nfunk.jep.JEP;

public class ChemJEP<C> {

    private final JEP jep;
    private MolContext context;

    ChemJEP(JEP jep) {
        this.jep = jep;
    }

    MolContext getContext() {
        return context;
    }

    /** The value of the expression (a Double, a String or a Boolean-like Double) for the context. */
    public synchronized Object evaluate(C context) throws ParseException {
        this.context = (MolContext) context;
        Object value = jep.getValueAsObject();
        if (value == null || jep.hasError()) {
            throw new ParseException("Cannot evaluate: " + jep.getErrorInfo());
        }
        return value;
    }
}
