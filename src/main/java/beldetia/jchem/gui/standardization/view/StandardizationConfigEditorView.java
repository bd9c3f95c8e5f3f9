/*
 * Builds the modal standardizer configuration dialog around a ConfigBuilderPanel loaded from the
 * model's configuration as XML. The Load, Save, OK and Cancel buttons start empty, and the setters
 * give each one its Action. The panel and the single reused file chooser are exposed for the code
 * that handles those actions, and registerWindowEventListener attaches the close handling.
 */
package beldetia.jchem.gui.standardization.view;

import beldetia.jchem.gui.standardization.controller.WindowEventListener;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Modal editor of a standardizer configuration: the configuration panel, loaded from the model,
 * and the Load, Save, OK and Cancel buttons, whose actions the controller sets.
 */
public class StandardizationConfigEditorView extends JDialog {

    private static final long serialVersionUID = 1L;

    private final ConfigBuilderPanel configBuilderPanel = new ConfigBuilderPanel();
    private final JFileChooser fileChooser = new JFileChooser();
    private final JButton openButton = new JButton();
    private final JButton saveButton = new JButton();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();

    public StandardizationConfigEditorView(Window owner, StandardizationConfigEditorModel model) {
        super(owner, "Standardizer configuration", ModalityType.APPLICATION_MODAL);
        // A close from the window frame does nothing by itself; a registered WindowEventListener
        // turns it into Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // The configuration reaches the panel as its XML text encoded in UTF-8. It is read from
        // the model only once, so later changes to the model do not reload the panel.
        configBuilderPanel.loadConfiguration(new ByteArrayInputStream(
                model.getConfigElements().toXML().getBytes(StandardCharsets.UTF_8)));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(openButton);
        buttons.add(saveButton);
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(configBuilderPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    public ConfigBuilderPanel getConfigBuilderPanel() {
        return configBuilderPanel;
    }

    public JFileChooser getFileChooser() {
        return fileChooser;
    }

    public void setSaveFileAction(Action action) {
        // Setting the action gives the button its text, so the dialog is packed again to fit it.
        // The other three setters repack for the same reason.
        saveButton.setAction(action);
        pack();
    }

    public void setOpenFileAction(Action action) {
        openButton.setAction(action);
        pack();
    }

    public void setOKAction(Action action) {
        okButton.setAction(action);
        pack();
    }

    public void setCancelAction(Action action) {
        cancelButton.setAction(action);
        pack();
    }

    public void registerWindowEventListener(WindowEventListener listener) {
        addWindowListener(listener);
    }
}
