package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractAction;

/**
 * Commits the edited configuration to the model and closes the editor.
 */
public class EditFinishedAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final StandardizationConfigEditorModel model;
    private final StandardizationConfigEditorView view;

    /**
     * Creates a new instance of this action with MVC support.
     *
     * @param controller MVC controller of the configuration editor
     */
    public EditFinishedAction(StandardizationConfigEditorController controller) {
        this.model = controller.getModel();
        this.view = controller.getView();
        putValue(NAME, "OK");
    }

    /**
     * Saves the current configuration of the view into a byte stream, then reads it
     * back and sets the configElements in the model.
     *
     * @param e time, source... etc. of the event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The panel's state is serialized and parsed back through a Standardizer, so the model
        // receives a parsed configuration object rather than the panel's own state.
        view.getConfigBuilderPanel().saveConfiguration(output);
        StandardizerConfiguration newConfig = new Standardizer(new ByteArrayInputStream(output.toByteArray()))
                .getConfiguration();
        // The model is updated before the dialog is disposed, so the new configuration is already
        // in place when the dialog closes.
        model.setConfigElements(newConfig);
        view.dispose();
    }

}
