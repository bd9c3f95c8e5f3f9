// Stand-in for the settings handler of the outside beldetia library: the program's settings in
// <user.home>/.beldetia/manager.properties, backed by the given defaults.
package beldetia.jchem.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SettingsHandler {

    private final File file;
    private final Properties settings;

    public SettingsHandler(Properties defaults) throws IOException {
        File dir = new File(System.getProperty("user.home"), ".beldetia");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        file = new File(dir, "manager.properties");
        settings = new Properties(defaults);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IllegalArgumentException e) {
                throw new IOException(file + ": " + e.getMessage(), e);
            }
        }
    }

    public Properties getSettings() {
        return settings;
    }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "Structure table manager settings");
        }
    }

    public void close() throws IOException {
        save();
    }
}
