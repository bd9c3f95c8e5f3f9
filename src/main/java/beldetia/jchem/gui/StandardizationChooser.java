/*
 * Builds a panel with Default and Custom radio buttons and an Edit button. customConfig keeps the
 * last custom XML even while Default is selected, so choosing Custom again reuses it without
 * opening the editor. getConfig returns that XML only while Custom is selected, otherwise null.
 * category selects which default configuration the editor starts from when there is no custom one
 * yet.
 */
package beldetia.jchem.gui;

import beldetia.jchem.gui.standardization.StandardizationConfigEditor;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.awt.FlowLayout;
import java.awt.Window;
import java.io.FileNotFoundException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Chooses between the default standardization of a category ("molecule", "query", "reaction")
 * and a custom configuration made in the standardizer configuration editor.
 */
public class StandardizationChooser {

    private final Window owner;
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JRadioButton defaultButton = new JRadioButton("Default", true);
    private final JRadioButton customButton = new JRadioButton("Custom");
    private String category = "molecule";
    private String customConfig;

    public StandardizationChooser(Window owner) {
        this.owner = owner;
        panel.setBorder(BorderFactory.createTitledBorder("Standardization"));
        defaultButton.setName("defaultStandardizationRadioButton");
        customButton.setName("customStandardizationRadioButton");
        ButtonGroup group = new ButtonGroup();
        group.add(defaultButton);
        group.add(customButton);
        customButton.addActionListener(e -> {
            // The first switch to Custom, with no configuration yet, opens the editor; if the
            // editor returns no new configuration, edit selects Default again.
            if (customConfig == null) {
                edit();
            }
        });
        JButton editButton = new JButton("Edit...");
        editButton.setName("editStandardizationButton");
        editButton.addActionListener(e -> edit());
        panel.add(defaultButton);
        panel.add(customButton);
        panel.add(editButton);
    }

    public JPanel getPanel() {
        return panel;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** Null for the category's default standardization, else the custom configuration XML. */
    public String getConfig() {
        return customButton.isSelected() ? customConfig : null;
    }

    /** Shows a stored configuration; null shows the default. */
    public void setConfig(String config) {
        customConfig = config;
        (config == null ? defaultButton : customButton).setSelected(true);
    }

    private void edit() {
        StandardizationConfigEditorModel model = new StandardizationConfigEditorModel();
        // The editor starts from the stored custom XML, parsed, or else from the default
        // configuration for the current category.
        model.setConfigElements(customConfig != null ? StandardizerConfiguration.parse(customConfig)
                : Standardizer.getDefaultConfiguration(category));
        // The reference is kept so the check below can tell whether the editor replaced the
        // configuration object.
        StandardizerConfiguration before = model.getConfigElements();
        try {
            new StandardizationConfigEditor(owner, model).show();
        } catch (FileNotFoundException e) {
            // The error is shown over the panel, and the change check below still runs.
            MessageDialog.showErrorMessage(panel, e);
        }
        // Compared by reference: a different configuration object is taken as a change and stored
        // as XML, with Custom selected.
        if (model.getConfigElements() != before) {
            customConfig = model.getConfigElements().toXML();
            customButton.setSelected(true);
        } else if (customConfig == null) {
            defaultButton.setSelected(true);
        }
    }
}
