// Stand-in for the Chemical Terms evaluator of the outside beldetia library: JEP arithmetic and
// comparison over a few molecule functions that CDK computes.
package beldetia.jep;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.MDUtilities;
import beldetia.nfunk.jep.ParseException;

import java.util.Stack;

import org.nfunk.jep.JEP;
import org.nfunk.jep.function.PostfixMathCommand;
import org.openscience.cdk.interfaces.IAtomContainer;

public class Evaluator {

    /** The functions, each with the descriptor type of MDUtilities that computes it. */
    public static final String[][] FUNCTIONS = {
        { "mass", "Mass" }, { "formula", "Formula" }, { "atomCount", "Atoms" },
        { "heavyAtomCount", "Heavy" }, { "logP", "LogP" }, { "donorCount", "HDon" },
        { "acceptorCount", "HAcc" }, { "tpsa", "TPSA" } };

    /** The operators that JEP supports. */
    public static final String[] OPERATORS = { "+", "-", "*", "/", "^", "%", "==", "!=", "<", ">", "<=", ">=",
        "&&", "||", "!" };

    public <C> ChemJEP<C> compile(String expression, Class<C> contextClass) throws ParseException {
        JEP jep = new JEP();
        jep.addStandardFunctions();
        jep.addStandardConstants();
        ChemJEP<C> chemJEP = new ChemJEP<>(jep);
        for (String[] function : FUNCTIONS) {
            jep.addFunction(function[0], new PostfixMathCommand() {
                {
                    numberOfParameters = 0;
                }

                @Override
                public void run(Stack stack) throws org.nfunk.jep.ParseException {
                    checkStack(stack);
                    IAtomContainer mol = chemJEP.getContext().getMolecule().getAtomContainer();
                    try {
                        stack.push(MDUtilities.computeDescriptor(function[1], mol));
                    } catch (MDGeneratorException e) {
                        throw new org.nfunk.jep.ParseException(e.getMessage());
                    }
                }
            });
        }
        jep.parseExpression(expression);
        if (jep.hasError()) {
            throw new ParseException(jep.getErrorInfo());
        }
        return chemJEP;
    }
}
