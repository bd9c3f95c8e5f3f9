/*
 * Modal dialog that adds a named configuration, read from an XML file, to an existing descriptor
 * of one table. The constructor builds the form. The Add button calls addConfiguration on the
 * event thread, which reads the fields by component name, rejects empty input with
 * IllegalArgumentException, and stores the configuration through MDUtilities. The button handler
 * turns each exception into a message and keeps the dialog open, while success shows a
 * confirmation and disposes the dialog, after which getConfigurationName returns the new name.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.MDUtilities;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public class AddMDConfigDialog extends JDialog {
    
    /**
     * Version UID
     */
    private static final long serialVersionUID = 5067775309073114562L;
    
    private final ConnectionHandler conh;
    private final String tableName;
    /**
     * The descriptor the new configuration is attached to; fixed for the life of the dialog.
     */
    private final String descName;
    /**
     * Stays null until addConfiguration succeeds, so closing the window or a failed Add leaves
     * getConfigurationName returning null.
     */
    private String confName;
    
    /**
     * Creates the dialog for adding a descriptor configuration.
     * @param parent
     * @param conh
     * @param tableName
     * @param descName
     * @throws SQLException
     */
    public AddMDConfigDialog(Frame parent, ConnectionHandler conh, String tableName, String descName) throws SQLException {
        // Modal, so the caller is blocked until the dialog is disposed and can then read
        // getConfigurationName.
        super (parent, true);
        this.setTitle("Add configuration");
        this.setResizable(false);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        
        this.conh = conh;
        this.tableName = tableName;
        this.descName = descName;
        
        displayAddConfigPanel();
        this.pack();
    }
    
    /**
     * Returns the name of the added configuration. Null is returned if no configuration was added.
     * @return the name of the added configuration.
     */
    public String getConfigurationName() {
        return this.confName;
    }
    
    private void displayAddConfigPanel() throws SQLException {
        JPanel addConfigPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        
        addConfigPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        addConfigPanel.setLayout(new GridBagLayout());
        
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth =  1;
        gc.anchor = GridBagConstraints.WEST;
        
        gc.insets = new Insets(20,10,5,5);
        JLabel confNameLabel = new JLabel("Configuration Name:");
        addConfigPanel.add(confNameLabel, gc);
        
        gc.gridx ++;
        gc.gridwidth = 3;
        
        JTextField nameTextField = new JTextField();
        nameTextField.setDropTarget(null);
        // The names given with setName must match the lookups in addConfiguration.
        nameTextField.setName("ConfigNameTextField");
        nameTextField.setToolTipText("Name of the configuration");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(130, 20));
        addConfigPanel.add(nameTextField, gc);
        
        // Row 1 holds the file label over two columns; row 2 has the disabled path field at column
        // 0 and the Browse button at column 2; row 3 has the Add button at column 2, spanning
        // three columns and anchored east.
        gc.gridy ++;
        gc.gridx = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(10,10,5,5);
        JLabel fileLabel = new JLabel("Configuration XML file:");
        addConfigPanel.add(fileLabel, gc);
        
        gc.insets = new Insets(5,10,5,5);
        gc.gridy ++;
        JTextField fileNameTextField = new JTextField();
        fileNameTextField.setDropTarget(null);
        fileNameTextField.setName("ConfigFileNameTextField");
        fileNameTextField.setToolTipText("Path of configuration file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(150, 20));
        // Disabled so the path can only be set through the Browse chooser.
        fileNameTextField.setEnabled(false);
        addConfigPanel.add(fileNameTextField, gc);
        
        gc.gridx = 2;
        gc.anchor = GridBagConstraints.WEST;
        JButton browseButton = new JButton();
        browseButton.setName("BrowseButton");
        browseButton.setText("Browse");
        browseButton.setPreferredSize(new Dimension(80, 25));
        browseButton.addActionListener(evt -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            StructureFileFilter filter = new StructureFileFilter(new String[]{"xml"}, "Molecular descriptor configurtation files");
            fc.addChoosableFileFilter(filter);
            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch (java.lang.Exception ex) {}
            fc.showOpenDialog(null);
            if (fc.getSelectedFile() != null) {
                fileNameTextField.setText(fc.getSelectedFile().getPath());
            }
        });
        addConfigPanel.add(browseButton, gc);
        
        gc.gridy ++;
        gc.gridwidth = 3;
        gc.anchor= GridBagConstraints.EAST;
        gc.insets = new Insets(25,5,5,5);
        JButton addButton = new JButton();
        addButton.setName("AddButton");
        addButton.setText("Add");
        addButton.setPreferredSize(new Dimension(60, 25));
        // Runs on the event thread, so the dialog does not respond while the configuration is
        // being stored.
        addButton.addActionListener(evt -> {
            try {
                addConfiguration();
                MessageDialog.showMessage(getParent(), "Configuration has been added successfully.");
                setVisible(false);
                dispose();
            } catch (MDGeneratorException | SQLException exc) {
                exc.printStackTrace();
                MessageDialog.showMessage(getParent(), exc.getMessage());
            } catch (IllegalArgumentException exc) {
                MessageDialog.showMessage(getParent(), exc.getMessage());
            } catch (Exception exc) {
                MessageDialog.showErrorMessage(getParent(), exc);
            }
        });
        addConfigPanel.add(addButton, gc);

        this.getContentPane().add(addConfigPanel, BorderLayout.NORTH);
    }
    
    /**
     * Both fields are checked before any database work, so empty input never reaches MDUtilities;
     * confName is assigned only after mdu.addConfiguration returns, so an exception from it leaves
     * confName unchanged.
     */
    private void addConfiguration() throws MDGeneratorException, SQLException, IOException {    
        Component comp = JChemFrame.getComponentByName(this, "ConfigNameTextField");
        String configName = ((JTextField) comp).getText();
        if (configName.equals("")) {
            throw new IllegalArgumentException("Configuration name is empty");
        }

        comp = JChemFrame.getComponentByName(this, "ConfigFileNameTextField"); 
        String filePath = ((JTextField) comp).getText();
        if (filePath.equals("")) {
            throw new IllegalArgumentException("Descriptor file is not given");
        }
        
        MDUtilities mdu = new MDUtilities(conh, tableName);
        mdu.addConfiguration(descName, configName, filePath);
        
        this.confName = configName;
    }
}
