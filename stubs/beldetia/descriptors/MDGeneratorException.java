// Stand-in for the descriptor generator exception of the outside beldetia library.
package beldetia.descriptors;

public class MDGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDGeneratorException(String message) {
        super(message);
    }

    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
