package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;

/**
 * The questions and messages of connecting: a new property table and the update of old tables.
 */
public interface UpdateMessageWriter {

    boolean getNewEnvironmentConfirmation(String propTableName);

    void showNewEnvironmentCreatedMessage(String propTableName);

    boolean getProceedUpdateConfirmation(Updater.UpdateInfo ui);
}
