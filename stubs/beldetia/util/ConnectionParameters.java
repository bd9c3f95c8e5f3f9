// Stand-in for the connection parameters of the outside beldetia library: the five connection
// values, read from and defaulting to the program's settings.
package beldetia.util;

import java.io.File;
import java.util.Properties;

public class ConnectionParameters {

    private String driver;
    private String url;
    private String userName;
    private String password;
    private String propertyTable;

    /** The default settings: an embedded Derby database under the user's home folder. */
    public static Properties getDefaultDerbySettings() {
        Properties p = new Properties();
        p.setProperty("connection.driver", "org.apache.derby.jdbc.EmbeddedDriver");
        p.setProperty("connection.url", "jdbc:derby:" + System.getProperty("user.home")
                + File.separator + ".beldetia" + File.separator + "derby;create=true");
        p.setProperty("connection.username", "");
        p.setProperty("connection.password", "");
        p.setProperty("connection.propertyTable", "PropertyTable");
        return p;
    }

    public ConnectionParameters(Properties settings) {
        driver = settings.getProperty("connection.driver");
        url = settings.getProperty("connection.url");
        userName = settings.getProperty("connection.username", "");
        password = settings.getProperty("connection.password", "");
        propertyTable = settings.getProperty("connection.propertyTable");
    }

    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPropertyTable() { return propertyTable; }
    public void setPropertyTable(String propertyTable) { this.propertyTable = propertyTable; }
}
