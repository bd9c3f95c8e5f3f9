// Stand-in for the code assist of the outside beldetia library: a text pane for Chemical Terms,
// toolbars that insert the stand-in's functions and operators, and a label that says whether
// the text compiles.
package beldetia.marvin.util.codeassist;

import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class CodeAssistFactory {

    public static JTextPane createChemicalTermsTextPane(boolean editable) {
        JTextPane pane = new JTextPane();
        pane.setEditable(editable);
        return pane;
    }

    private static JToolBar toolBar(JTextPane pane, String[] texts, String suffix) {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        for (String text : texts) {
            JButton button = new JButton(text);
            button.addActionListener(e -> {
                try {
                    pane.getDocument().insertString(pane.getCaretPosition(), text + suffix, null);
                } catch (BadLocationException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            bar.add(button);
        }
        return bar;
    }

    /** A button for each function; it inserts the call at the caret. */
    public static JToolBar getToolBar(JTextPane pane) {
        String[] names = new String[Evaluator.FUNCTIONS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = Evaluator.FUNCTIONS[i][0];
        }
        return toolBar(pane, names, "()");
    }

    public static JToolBar getOperatorToolBar(JTextPane pane) {
        return toolBar(pane, Evaluator.OPERATORS, "");
    }

    /** A label kept up to date with whether the pane's text compiles. */
    public static JLabel getValidationResultLabel(JTextPane pane) {
        JLabel label = new JLabel(" ");
        pane.getDocument().addDocumentListener(new DocumentListener() {
            private void check() {
                String text = pane.getText();
                try {
                    if (!text.isBlank()) {
                        new Evaluator().compile(text, MolContext.class);
                    }
                    label.setText(text.isBlank() ? " " : "Expression OK");
                } catch (ParseException e) {
                    label.setText("Error: " + e.getMessage().trim());
                }
            }

            public void insertUpdate(DocumentEvent e) { check(); }
            public void removeUpdate(DocumentEvent e) { check(); }
            public void changedUpdate(DocumentEvent e) { check(); }
        });
        return label;
    }
}
