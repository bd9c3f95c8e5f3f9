// Stand-in for the Markush table information of the outside beldetia library: the names of the
// descriptors that a Markush library table keeps for itself.
package beldetia.jchem.db;

public class MarkushTableInfo {

    private static final String[] MARKUSH_DESCRIPTOR_NAMES = { "MarkushFingerprint", "MarkushLibrarySize" };

    public static String[] getMarkushDescriptorNames() {
        return MARKUSH_DESCRIPTOR_NAMES.clone();
    }
}
