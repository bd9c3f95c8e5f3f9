// Stand-in for the licence utility of the outside beldetia library: it records the product and
// application name it is given and checks nothing, as its caller asks for no check.
package beldetia.util;

public class JChemLicenseUtil {

    public enum JChemProduct { JCHEM_BASE }

    private static JChemProduct product;
    private static String applicationName;

    public static void setLiceseInformation(JChemProduct jchemProduct, String application) {
        product = jchemProduct;
        applicationName = application;
    }
}
