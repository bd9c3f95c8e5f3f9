// Stand-in for the connection handler of the outside beldetia library: opens a JDBC connection
// from ConnectionParameters and writes its values back to the settings.
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionHandler {

    private final ConnectionParameters conp;
    private Connection connection;

    public ConnectionHandler(ConnectionParameters conp) {
        this.conp = conp;
    }

    /** Loads the driver class and opens the connection. */
    public void connect() throws ClassNotFoundException, SQLException {
        Class.forName(conp.getDriver());
        connection = DriverManager.getConnection(conp.getUrl(), conp.getUserName(), conp.getPassword());
    }

    public Connection getConnection() {
        return connection;
    }

    public String getPropertyTable() {
        return conp.getPropertyTable();
    }

    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    public void storeValuesToProperties(Properties settings) {
        settings.setProperty("connection.driver", conp.getDriver());
        settings.setProperty("connection.url", conp.getUrl());
        settings.setProperty("connection.username", conp.getUserName());
        settings.setProperty("connection.password", conp.getPassword());
        settings.setProperty("connection.propertyTable", conp.getPropertyTable());
    }
}
