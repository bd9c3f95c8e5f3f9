/*
 * Checks the application window's connection, appearance and About behaviour through the shared
 * Gui.frame(). The reconnect test drives the connect dialog with a bad URL, then a bad driver,
 * then a working driver. It checks that failures keep the old connection and the dialog open, and
 * that a success replaces the connection.
 */
package beldetia.jchem.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.awt.Window;
import java.sql.Connection;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class ConnectTest {

    @Test
    void startConnectsAndCreatesThePropertyTable() throws Exception {
        JChemFrame frame = Gui.frame();
        assertTrue(Gui.environmentCreated);
        assertTrue(frame.isShowing());
        assertEquals(7, ((java.awt.Container) Gui.named(frame, "connect").getParent()).getComponentCount());
        // The default URL points at an embedded Derby database under the user's home directory.
        assertEquals("jdbc:derby:" + System.getProperty("user.home") + "/.beldetia/derby;create=true",
                frame.getSettings().getProperty("connection.url"));
        assertEquals(1, Gui.query("SELECT COUNT(*) FROM PropertyTable").size());
    }

    @Test
    void reconnectKeepsTheOldConnectionOnAWrongUrlAndAsksNothingTheSecondTime() throws Exception {
        JChemFrame frame = Gui.frame();
        Connection old = frame.getConnection();
        Gui.menu("Connect");
        Window dialog = Gui.window("Connect to database");
        Gui.setText(dialog, "urlTextField", "jdbc:nosuchdb:x");
        Gui.click(dialog, "Connect");
        Gui.click(Gui.message("No suitable driver"), "OK");
        // After an error the connect dialog stays open for another try.
        assertTrue(dialog.isShowing());
        Gui.click(dialog, "Cancel");
        Gui.waitUntil(frame::isEnabled, "frame enabled");
        // Cancelling leaves the frame on the very same connection object.
        assertTrue(old == frame.getConnection());

        Gui.menu("Connect");
        dialog = Gui.window("Connect to database");
        Gui.setText(dialog, "driverTextField", "no.such.Driver");
        // The property table exists by now, so the later connect with the right driver asks no
        // questions and goes straight through.
        Gui.click(dialog, "Connect");
        Gui.click(Gui.message("no.such.Driver"), "OK");
        Gui.setText(dialog, "driverTextField", "org.apache.derby.jdbc.EmbeddedDriver");
        Gui.click(dialog, "Connect");
        Gui.waitUntil(() -> frame.isEnabled() && frame.getConnection() != old, "new connection");
        assertNotSame(old, frame.getConnection());
    }

    @Test
    void appearanceIsSwitchedAndSaved() throws Exception {
        JChemFrame frame = Gui.frame();
        String className = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
        Gui.menu("Nimbus");
        Gui.waitUntil(() -> UIManager.getLookAndFeel().getClass().getName().equals(className), "look and feel");
        assertEquals(className, frame.getSettings().getProperty("gui.lookAndFeel.className"));
        java.util.Properties saved = new java.util.Properties();
        // The choice must also reach the settings file on disk, not only the in-memory settings.
        try (java.io.FileReader r = new java.io.FileReader(System.getProperty("user.home") + "/.beldetia/manager.properties")) {
            saved.load(r);
        }
        assertEquals(className, saved.getProperty("gui.lookAndFeel.className"));
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        Gui.frame();
        Gui.menu("About");
        Gui.click(Gui.message(com.beldetia.version.VersionInfo.getVersion()), "OK");
    }
}
