/*
 * Makes closing the window act like its Cancel button: windowClosing runs an EditCancelledAction
 * built for the controller, passing a null event.
 */
package beldetia.jchem.gui.standardization.controller;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the editor window is the same as Cancel.
 */
public class WindowEventListener extends WindowAdapter {

    private final EditCancelledAction cancelAction;

    public WindowEventListener(StandardizationConfigEditorController controller) {
        this.cancelAction = new EditCancelledAction(controller);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        cancelAction.actionPerformed(null);
    }
}
