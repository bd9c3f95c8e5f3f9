package beldetia.jchem.gui.connection;

import beldetia.jchem.db.Updater;
import beldetia.jchem.gui.MessageReporter;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Implementation of {@link UpdateMessageWriter} interface, which uses a {@link MessageReporter} object
 * to display the messages
 */
public class UpdateMessageReporter extends MessageReporter implements UpdateMessageWriter {
    
    /**
     * Creates an instance of {@link UpdateMessageReporter}
     * @param parent The parent component of the modal dialogs to be shown
     */
    public UpdateMessageReporter(Component parent) {
        super(parent);
    }
    
    /**
     * Asks for confirmation to create a new JChem environment
     * @param propTableName the name of the property table to be created
     * @return true, if confirmation was given
     */
    @Override
    public boolean getNewEnvironmentConfirmation(String propTableName) {
        return JOptionPane.showConfirmDialog(getParent(),
            "Are you sure that you want to create property table " + propTableName
            + "?\nThis means creating a new JChem environment.",
            "Create new JChem environment", JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }
    
    /**
     * Shows a message indicating that a new JChem environment has been
     * created
     * @param propTableName the name of the property table that has been
     * created
     */
    @Override
    public void showNewEnvironmentCreatedMessage(String propTableName) {
        showMessage("Table " + propTableName + " has been created.\n" + 
            "It will store information on tables containing structures.\n" + 
            "If necessary, please grant read/write access rights on\n" +
            "this table to users\n");
    }
    
    /**
     * Asks for confirmation to proceed with a database update process
     * @param ui the update information describing the update to be carried
     * out. The properties of this object can be examined to determine the
     * type of the updater operation about to start (see {@link Updater})
     * @return true, if confirmation was given
     */
    @Override
    public boolean getProceedUpdateConfirmation(Updater.UpdateInfo ui) {
        // The entity list is rendered as an HTML bullet list; at most 20 names are shown, so index
        // 19 is the last one before the "too many" marker is appended.
        String[] oldTables = ui.entityList;
        StringBuilder names = new StringBuilder();
        if (oldTables != null && oldTables.length > 0) {
            names.append("<ul>");
            for (int x = 0; x < oldTables.length; ++x) {
                names.append("<li>").append(oldTables[x]).append("</li>");
                if (x == 19 && oldTables.length > 20) {
                    // limit list length
                    names.append("<li>... too many objects to display ...</li>");
                    break;
                }
            }
            names.append("</ul>");
        }

        String text = ui.message;
        // A message made of exactly three blank-line separated parts gets its middle part in bold;
        // any other shape is kept as is apart from line breaks.
        String[] parts = text.split("\n\n");
        if (parts.length == 3) {
            text = parts[0] + "<p><b>" + parts[1] + "</b><p>" + parts[2];
        }
        // Remaining single newlines become HTML breaks, since the pane renders the text as HTML
        // rather than plain text.
        text = text.replaceAll("\n", "<br>");

        if (names.length() > 0) {
            text += "<p>Object list:" + names;
        }

        String content = "<html><body>" + text + "</body></html>";
        
        String processingMessage = ui.processingMessage;

        JComponent textComponent = SwingUtil.createMessagePane(content);
        
        String[] options = new String[] {"Proceed", "Skip"};
        // "Proceed" is the first option, so it maps to YES_OPTION; closing the dialog or choosing
        // "Skip" returns false.
        return JOptionPane.showOptionDialog(
            getParent(),
            textComponent, processingMessage + "?",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null,
            options, options[0]) == JOptionPane.YES_OPTION;

    }
}
