package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

/**
 * Holds the model and view so the actions can reach them; the actions read both through the
 * getters at construction time.
 */
public class StandardizationConfigEditorController {

    private final StandardizationConfigEditorModel model;
    private final StandardizationConfigEditorView   view;

    /**
     * Creates the controller and sets its fields.
     *
     * @param view  the configuration editor view of the MVC
     * @param model the configuration editor model of the MVC
     */
    public StandardizationConfigEditorController(StandardizationConfigEditorView view,
                                                 StandardizationConfigEditorModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * Hooks the actions and the window event listener to the view.
     */
    public void hookActions() {
        // Each action captures the view and model in its constructor, so this controller's fields
        // must be set before these calls.
        view.setSaveFileAction(new ExportConfigurationAction(this));
        view.setOpenFileAction(new ImportConfigurationAction(this));
        view.setOKAction(new EditFinishedAction(this));
        view.setCancelAction(new EditCancelledAction(this));
        view.registerWindowEventListener(new WindowEventListener(this));
    }

    public StandardizationConfigEditorModel getModel() {
        return model;
    }

    public StandardizationConfigEditorView getView() {
        return view;
    }

}
