package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the editor without writing anything to the model, so the model keeps its earlier
 * configuration.
 */
public class EditCancelledAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final StandardizationConfigEditorView view;

    /**
     * Creates a new instance of this action with MVC support.
     *
     * @param controller MVC controller of the configuration editor
     */
    public EditCancelledAction(StandardizationConfigEditorController controller) {
        this.view = controller.getView();
        putValue(NAME, "Cancel");
    }

    /**
     * Disposes the configuration editor dialog.
     *
     * @param e time, source... etc. of the event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Disposing the dialog discards any edits made in the panel.
        view.dispose();
    }

}
