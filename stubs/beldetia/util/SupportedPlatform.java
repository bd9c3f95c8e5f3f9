// Stand-in for the platform check of the outside beldetia library: warns once when the running
// Java is older than the one the build targets.
package beldetia.util;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JOptionPane;

public class SupportedPlatform {

    static final int REQUIRED_JAVA = 17;

    public static void showWarningIfNeeded(Component parent, Properties settings) {
        if (Runtime.version().feature() < REQUIRED_JAVA
                && settings.getProperty("platform.warningShown") == null) {
            JOptionPane.showMessageDialog(parent, "Java " + REQUIRED_JAVA
                    + " or newer is needed; this is " + System.getProperty("java.version") + ".");
            settings.setProperty("platform.warningShown", "true");
        }
    }
}
