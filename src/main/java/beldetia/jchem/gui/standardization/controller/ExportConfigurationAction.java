/*
 * Saves the editor panel's current standardizer configuration to a file the user picks, then
 * refreshes the model from that same panel state. The action takes the file chooser and config
 * builder panel from the view and writes the configuration twice, once to the file and once to
 * memory. The in-memory copy is parsed through a Standardizer to get the configuration the model
 * stores. Errors caught as IOException are shown in a dialog over the panel.
 */
package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.MessageDialog;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;
import beldetia.standardizer.Standardizer;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public final class ExportConfigurationAction extends AbstractAction {

    private static final long         serialVersionUID = 1L;
	private final        StandardizationConfigEditorModel model;
    private final        StandardizationConfigEditorView   view;

    /**
     * Creates a new instance of this action with MVC support.
     *
     * @param controller MVC controller of the configuration editor
     */
    public ExportConfigurationAction(StandardizationConfigEditorController controller) {
        this.view = controller.getView();
        this.model = controller.getModel();
        putValue(SHORT_DESCRIPTION, "Export configuration XML to file");
        putValue(NAME, "Save");
    }

    /**
     * Exports the standardization configuration XML to a file.
     *
     * @param e time, source... etc. of the event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = view.getFileChooser();
        ConfigBuilderPanel panel = view.getConfigBuilderPanel();
        fc.setDialogTitle("Save Standardizer configuration");
        // Nothing is written and the model is unchanged when the user cancels or closes the
        // chooser.
        if (fc.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(fc.getSelectedFile())) {
                panel.saveConfiguration(fileOutputStream);
                // A second in-memory copy is needed because the model takes a parsed
                // configuration, not raw bytes. The model is updated only after the file write has
                // returned.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                panel.saveConfiguration(output);
                model.setConfigElements(
                    new Standardizer(new ByteArrayInputStream(output.toByteArray())).getConfiguration());
            } catch (IOException e1) {
                MessageDialog.showErrorMessage(panel, e1);
            }
        }
    }

}
