// Stand-in for the expression parse exception of the outside beldetia library: a Chemical Terms
// expression that does not compile or evaluate.
package beldetia.nfunk.jep;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
