/*
 * Starts the manager in one of two ways: with arguments it hands them to Command.main, and without
 * them it opens a Swing window. A static initializer picks the Swing look and feel from stored
 * settings before any window exists. main then builds the frame on the event dispatch thread
 * through init, and only afterwards calls connect, which needs the frame that init created.
 */
package beldetia.jchem;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.gui.JChemFrame;
import beldetia.util.ConnectionParameters;
import beldetia.util.JChemLicenseUtil;
import beldetia.util.SupportedPlatform;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class JChemManager {

    private static final Logger LOGGER = Logger.getLogger(JChemManager.class.getName());

    /**
     * Null until init runs, so connect must not be called before init.
     */
    JChemFrame mainWindow;

    static {
        // Starts as null so the catch block can still report and fall back when reading the
        // settings failed partway.
        String lf = null;
        Properties properties = null;
        try {
            SettingsHandler sh = new SettingsHandler(ConnectionParameters.getDefaultDerbySettings());
            try {
                properties = sh.getSettings();
                lf = properties.getProperty("gui.lookAndFeel.className");
                // With no stored choice, the platform look and feel is used and recorded in the
                // loaded properties.
                if (lf == null) {
                    lf = UIManager.getSystemLookAndFeelClassName();
                    properties.put("gui.lookAndFeel.className", lf);
                }
                UIManager.setLookAndFeel(lf);
            } catch (Exception e) {
                LOGGER.throwing("JChemManager", "init", e);
                System.err.println("Warning: Couldn't set Look and Feel: " + lf);
                System.err.println("Restoring system look and feel.");
                // Any failure, including an unknown class name, falls back to the platform look
                // and feel; errors from this second attempt are ignored.
                lf = UIManager.getSystemLookAndFeelClassName();
                if (properties != null) {
                    properties.put("gui.lookAndFeel.className", lf);
                }
                try {
                    UIManager.setLookAndFeel(lf);
                } catch (Exception e1) {
                }
            } catch (InternalError e) {
            } finally {
                // Runs on every path through the inner try, so the settings handler is closed even
                // when the look and feel could not be set.
                sh.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Initializes the JChemManager by creating the GUI, setting the settings
     * etc.
     */
    public void init() {
        mainWindow = new JChemFrame();
        mainWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the main window ends the whole process.
                System.exit(0);
            }
        });

        // Re-applies the look and feel chosen in the static initializer to the components of the
        // new frame.
        SwingUtilities.updateComponentTreeUI(mainWindow);
        mainWindow.setVisible(true);
        try {
            SupportedPlatform.showWarningIfNeeded(mainWindow, mainWindow.getSettings());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls connect on the MainWindow.
     */
    public void connect() {
        mainWindow.connect();
    }

    public static void main(String[] args) {
        JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JCHEM_BASE, "JChem Manager");
        if (args.length > 0) {
            Command.main(args);
        } else {
            JChemManager manager = new JChemManager();
            try {
                // invokeAndWait blocks until init has finished on the event dispatch thread, so
                // mainWindow is set before connect runs on this thread.
                SwingUtilities.invokeAndWait(manager::init);
                manager.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
