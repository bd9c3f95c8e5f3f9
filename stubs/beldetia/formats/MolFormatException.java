// Stand-in for the format exception of the outside beldetia library: a text that is not a
// structure.
package beldetia.formats;

public class MolFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
