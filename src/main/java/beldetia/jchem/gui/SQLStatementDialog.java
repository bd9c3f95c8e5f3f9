/*
 * Builds a modal dialog once in the constructor. The caller sets the title and SQL with setData,
 * shows the dialog, and after it closes reads getData and getChemTermColsCfg. OK and Cancel both
 * hide and dispose the dialog and record which button was used in ok. Because the dialog is modal,
 * showing it blocks until one of them is pressed.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog that shows an SQL statement for editing, with a second area for the Chemical Terms
 * columns that the statement adds, one "COLUMN=expression" a line.
 */
public class SQLStatementDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTextArea sqlTextArea = new JTextArea(18, 60);
    private final JTextArea chemTermTextArea = new JTextArea(4, 60);
    /**
     * Stays false unless OK is pressed, so closing the window by other means also makes getData
     * return null.
     */
    private boolean ok;

    public SQLStatementDialog(Frame parent) {
        // true makes the dialog modal.
        super(parent, true);
        sqlTextArea.setName("sqlTextArea");
        chemTermTextArea.setName("chemTermTextArea");
        JPanel areas = new JPanel(new BorderLayout(5, 5));
        areas.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        areas.add(new JScrollPane(sqlTextArea), BorderLayout.CENTER);
        JPanel ctPanel = new JPanel(new BorderLayout());
        ctPanel.add(new JLabel("Chemical Terms columns (COLUMN=expression, one a line):"), BorderLayout.NORTH);
        ctPanel.add(new JScrollPane(chemTermTextArea), BorderLayout.CENTER);
        areas.add(ctPanel, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel grid = new JPanel(new GridLayout(1, 2, 5, 5));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> close(true));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close(false));
        grid.add(okButton);
        grid.add(cancelButton);
        buttons.add(grid);
        getContentPane().add(areas, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack sizes the dialog from the text areas' row and column counts.
        pack();
        setLocationRelativeTo(parent);
    }

    private void close(boolean ok) {
        this.ok = ok;
        setVisible(false);
        dispose();
    }

    public void setData(String title, String sql) {
        setTitle(title);
        sqlTextArea.setText(sql);
    }

    /** The edited SQL, or null when the dialog was cancelled. */
    public String getData() {
        return ok ? sqlTextArea.getText() : null;
    }

    /**
     * Returns the text even after Cancel; only getData reflects whether OK was pressed.
     */
    public String getChemTermColsCfg() {
        return chemTermTextArea.getText();
    }
}
