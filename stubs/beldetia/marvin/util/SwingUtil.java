// Stand-in for the Swing utilities of the outside beldetia library: a read-only HTML message pane.
package beldetia.marvin.util;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class SwingUtil {

    public static JComponent createMessagePane(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(420, 220));
        return scroll;
    }
}
