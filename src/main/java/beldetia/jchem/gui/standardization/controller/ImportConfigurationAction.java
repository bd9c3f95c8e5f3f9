package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.MessageDialog;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Loads a configuration file into the panel only; the model changes later, when OK or Save is
 * used.
 */
public final class ImportConfigurationAction extends AbstractAction {

    private static final Logger LOGGER           = Logger.getLogger(ImportConfigurationAction.class.getName());
    private static final long   serialVersionUID = 1L;

    private final StandardizationConfigEditorView view;

    /**
     * Creates a new instance of this action with MVC support.
     *
     * @param controller MVC controller of the configuration editor
     */
    public ImportConfigurationAction(StandardizationConfigEditorController controller) {
        this.view = controller.getView();
        putValue(SHORT_DESCRIPTION, "Import configuration XML from file");
        putValue(NAME, "Load");
    }

    /**
     * Imports the standardization configurations.
     *
     * @param e time, source... etc. of the event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = view.getFileChooser();
        ConfigBuilderPanel panel = view.getConfigBuilderPanel();
        fc.setDialogTitle("Open Standardizer configuration file");
        if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            // Any failure, including an unreadable file or invalid content, is shown, and the
            // panel keeps whatever state loading left it in.
            try {
                File selectedFile = fc.getSelectedFile();
                LOGGER.fine("Importing standardizer configuration file: " + selectedFile.getPath());
                try (FileInputStream fileInputStream = new FileInputStream(selectedFile)) {
                    panel.loadConfiguration(fileInputStream);
                }
            } catch (Exception ex) {
                MessageDialog.showErrorMessage(panel, ex);
            }
        }
    }

}
