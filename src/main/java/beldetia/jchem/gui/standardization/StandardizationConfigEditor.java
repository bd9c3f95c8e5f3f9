/*
 * Wires up a standardization configuration editor. The constructor builds the dialog view over the
 * given model, then creates a controller whose hookActions attaches the view's actions, so the
 * dialog is fully wired before show makes it visible.
 */
package beldetia.jchem.gui.standardization;

import beldetia.jchem.gui.standardization.controller.StandardizationConfigEditorController;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

import java.awt.Window;
import java.io.FileNotFoundException;

import javax.swing.JDialog;

public class StandardizationConfigEditor {

    private final StandardizationConfigEditorView view;

    public StandardizationConfigEditor(Window owner, StandardizationConfigEditorModel model)
            throws FileNotFoundException {
        this.view = new StandardizationConfigEditorView(owner, model);
        StandardizationConfigEditorController controller = new StandardizationConfigEditorController(view, model);
        controller.hookActions();
    }

    /**
     * Exposes the view as a JDialog so callers can use the dialog directly instead of calling
     * show.
     */
    public JDialog getView() {
        return view;
    }

    public void show() {
        view.setVisible(true);
    }

}
