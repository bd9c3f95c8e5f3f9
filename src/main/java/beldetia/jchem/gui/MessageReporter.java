/*
 * Keeps one parent component and shows each message over it through MessageDialog; getParent
 * returns that same component.
 */
package beldetia.jchem.gui;

import java.awt.Component;

/**
 * Shows messages over a parent component through MessageDialog.
 */
public class MessageReporter {

    private final Component parent;

    public MessageReporter(Component parent) {
        this.parent = parent;
    }

    public Component getParent() {
        return parent;
    }

    public void showMessage(String msg) {
        MessageDialog.showMessage(parent, msg);
    }
}
