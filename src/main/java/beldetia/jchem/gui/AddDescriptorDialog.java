/*
 * Modal dialog that collects a descriptor name, a descriptor type and an XML file path for one
 * table, then generates the descriptor on a background thread while a progress reporter tracks it.
 * The constructor lays out the form. The Add button starts addDescriptor on a new Thread, which
 * reads the fields back by their component names, validates them, and drives an MDUtilities
 * generator thread, polling its counter until the thread stops or the user cancels. After
 * generation the dialog closes itself, and getDescriptorName exposes the chosen name unless the
 * run was cancelled or reported errors.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.MDUtilities;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * for adding a molecular descriptor to a structure table
 */
public class AddDescriptorDialog extends JDialog {

    /**
     * Version UID
     */
    private static final long serialVersionUID = -3539874355374308429L;

    /**
     * The connection handler.
     */
    private final ConnectionHandler conh;
    
    /**
     * The table name.
     */
    private final String tableName;
    
    /**
     * Available molecular descriptors.
     */
    private final String[] componentTypes = {
    		"Chemical Fingerprint",
    		"ECFP Fingerprint",
    		"Pharmacophore Fingerprint",
    		"Reaction Fingerprint",
    		"BCUT descriptors",
    		"3D Shape descriptor",
    		"Hydrogen bond Donor count",
    		"Hydrogen bond Acceptor count",
    		"octanol-water distribution coefficient",
    		"octanol-water partition coefficient",
    		"Topological Polar Surface Area",
    		"Mass of molcule",
    		"number of Heavy atoms"
    		};

    /**
     * Mapping of molecular descriptor names.
     */
    private final String[] shortTypes = {
    		"CF",
    		"ECFP",
    		"PF",
    		"RF",
    		"BCUT",
    		"Shape",
    		"HDon",
    		"HAcc",
    		"LogD",
    		"LogP",
    		"TPSA",
    		"Mass",
    		"Heavy"
    		};

    /**
     * The name of the added descriptor.
     */
    private String descriptorName;

    /**
     * Constructor
     * @param parent  the parent frame
     * @param conh    the connection handler
     * @param tableName   the name of the table
     * @throws SQLException
     */
    public AddDescriptorDialog(Frame parent, ConnectionHandler conh, String tableName) throws SQLException {
        // Passing true makes the dialog modal, so a caller that shows it is blocked until the
        // dialog is disposed and can then read getDescriptorName.
        super(parent, true);
        this.setTitle("Add molecular descriptor");
        this.setResizable(false);
        // Closing the window hides and disposes the dialog without touching descriptorName, which
        // stays null unless addDescriptor has set it.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });

        this.conh = conh;
        this.tableName = tableName;

        // The form must be built before pack, since pack sizes the dialog from the preferred sizes
        // of the components added here.
        displayAddDescriptorPanel();
        pack();
    }

    /**
     * Returns the name of the new descriptor. Null is returned if no descriptor was
     * added.
     * @return the name of the new descriptor
     */
    public String getDescriptorName() {
        // Set on the worker thread once validation passes, and reset to null in addDescriptor when
        // the run is cancelled or reports errors; it is null if Add never got past validation.
        return this.descriptorName;
    }

    /**
     * Displays the panel for adding a new molecular descriptor.
     *
     * @throws SQLException
     */
    private void displayAddDescriptorPanel() throws SQLException {
        
        JPanel descPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();

        // Row 0 holds the name label at column 0, and the text field beside it spans three
        // columns; later rows reuse this same constraints object, so each field set here carries
        // over until it is changed again.
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth =  1;
        gc.gridheight = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(20, 10, 5, 5);
        descPanel.setLayout(new GridBagLayout());

        JLabel nameLabel = new JLabel("Name:");
        descPanel.add(nameLabel, gc);

        gc.gridx ++;
        gc.gridwidth = 3;
        JTextField nameTextField = new JTextField();
        // Clearing the drop target stops text from being dragged into the field.
        nameTextField.setDropTarget(null);
        // The names given with setName are the keys addDescriptor passes to
        // JChemFrame.getComponentByName, so renaming one here breaks the lookup there.
        nameTextField.setName("NameTextField");
        nameTextField.setToolTipText("Name of the descriptor");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(190, 20));
        descPanel.add(nameTextField, gc);

        gc.gridx = 0;
        gc.gridy ++;
        gc.gridwidth =  1;
        gc.insets = new Insets(10, 10, 5, 5);
        JLabel typeLabel = new JLabel("Type:");
        descPanel.add(typeLabel, gc);

        gc.gridx ++;
        gc.gridwidth = 3;
        JComboBox<String> descTypeComboBox = new JComboBox<>();
        descTypeComboBox.setName("DescTypeComboBox");
        descTypeComboBox.setToolTipText("Select type");
        descTypeComboBox.setPreferredSize(new Dimension(200, 25));

        // Items are added in componentTypes order, so the selected index also indexes shortTypes;
        // for example index 9, the partition coefficient entry, maps to "LogP". The two arrays
        // must keep the same length and order.
        for (String type:componentTypes) {
        	descTypeComboBox.addItem(type);
        }
        descTypeComboBox.setSelectedItem(componentTypes[0]);
        descPanel.add(descTypeComboBox, gc);

        // Row 2 holds the file label across two columns; row 3 then holds the path field at column
        // 0, with gridwidth still 2, and the Browse button at column 2.
        gc.gridy ++;
        gc.gridx = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(20, 10, 5, 5);
        JLabel fileLabel = new JLabel("Descriptor XML file:");
        descPanel.add(fileLabel, gc);

        gc.insets = new Insets(5, 10, 5, 5);
        gc.gridy ++;
        JTextField fileNameTextField = new JTextField();
        fileNameTextField.setDropTarget(null);
        fileNameTextField.setName("FileNameTextField");
        fileNameTextField.setToolTipText("Path of molecular descriptor file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(150, 20));
        // The path field is disabled, so the Browse button is the only way to fill it.
        fileNameTextField.setEnabled(false);
        descPanel.add(fileNameTextField, gc);

        gc.gridx = 2;
        gc.anchor = GridBagConstraints.WEST;
        JButton browseButton = new JButton();
        browseButton.setName("BrowseButton");
        browseButton.setText("Browse");
        browseButton.setPreferredSize(new Dimension(80, 25));
        // Each click builds a fresh chooser limited to files with the xml extension; the path
        // field changes only when a file was selected, otherwise its previous text remains.
        browseButton.addActionListener(evt -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            StructureFileFilter filter = new StructureFileFilter(
                    new String[]{"xml"}, "Molecular descriptor files");
            fc.addChoosableFileFilter(filter);
            try {
                fc.setAcceptAllFileFilterUsed(false);
            } catch (Exception ex) {
            }
            fc.showOpenDialog(null);
            if (fc.getSelectedFile() != null) {
                fileNameTextField.setText(fc.getSelectedFile().getPath());
            }
        });
        descPanel.add(browseButton, gc);

        gc.gridy ++;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(40, 5, 5, 5);
        JButton addButton = new JButton();
        addButton.setName("AddButton");
        addButton.setText("Add");
        addButton.setPreferredSize(new Dimension(60, 25));
        // addDescriptor runs on its own thread so the polling loop and database work do not block
        // the Swing event thread that delivered the click.
        addButton.addActionListener(evt -> {
            new Thread(this::addDescriptor).start();
        });
        descPanel.add(addButton, gc);

        this.getContentPane().add(descPanel, BorderLayout.NORTH);
    }

    /**
     * Validates the inputs, then generates the descriptor and reports the outcome. An empty name
     * or path shows a message and returns before the try block, leaving the dialog open; every
     * path past validation ends in the finally block, which closes the generator, shows a result
     * message and disposes the dialog.
     */
    private void addDescriptor() {
        Component comp = JChemFrame.getComponentByName(this, "NameTextField");
        String descName = ((JTextField) comp).getText();
        // Validation errors are shown, and the dialog stays open.
        if (descName.equals("")) {
            MessageDialog.showMessage(this, "Descriptor name is empty");
            return;
        }

        comp = JChemFrame.getComponentByName(this, "DescTypeComboBox");
        int descType = ((JComboBox<?>) comp).getSelectedIndex();

        comp = JChemFrame.getComponentByName(this, "FileNameTextField");
        String filePath = ((JTextField) comp).getText();
        if (filePath.equals("")) {
            MessageDialog.showMessage(this, "Descriptor file is not given");
            return;
        }

        // Recorded before generation starts; the finally block clears it again on cancellation or
        // error.
        descriptorName = descName;

        ProgressReporter pr = new ProgressReporter(this,
                "Adding Molecular Descriptors ...", "", true, 1L, 1L);
        MDUtilities.GeneratorThread gt = null;
        try {
            // The table's row count is used as the progress maximum for the generator's molecule
            // counter.
            int molNumber = DBUtil.getRowCount(conh.getConnection(), tableName);
            pr.reset();
            pr.setMaximum(molNumber);

            MDUtilities mdu = new MDUtilities(conh, tableName);
            gt = mdu.getThreadForAddingDescriptor(shortTypes[descType],
                    descriptorName, filePath, pr);
            // Set before start, so the loop below runs until the thread clears the flag, even when
            // the thread ends before the loop is reached.
            gt.isRunning = true;
            gt.start();

            int count;
            // Reads the generator counter repeatedly until the thread clears isRunning or the user
            // cancels; cancelling ends this loop, and the generator is then closed in the finally
            // block.
            while (gt.isRunning && !pr.isCanceled()) {
                count = gt.generator.getCounter();
                pr.setProgress(count);
                pr.setNote("Molecule count: " + count);
            }
        } catch (MDGeneratorException | SQLException exc) {
            exc.printStackTrace();
            MessageDialog.showMessage(this, exc.getMessage());
            return;
        } finally {

            // The generator is closed whether generation ended, was cancelled or failed; a failure
            // while closing is shown but does not stop the result message.
            if (gt != null) {
                try {
                    gt.generator.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    MessageDialog.showMessage(this, exc.getMessage());
                }
            }
            String msg = "";
            // Cancellation is checked first, so a cancelled run is reported as cancelled whatever
            // the thread's error flag says; success needs a generator thread that ended without
            // setting wasError.
            if (pr.isCanceled()) {
                descriptorName = null;
                msg = "Molecular Descriptor generation has been cancelled.";
            } else if ((gt != null) && (!gt.wasError)) {
                msg = "Molecular Descriptor has been generated successfully.";
            } else {
                descriptorName = null;
                msg = "Errors have occurred during the descriptor generation. "
                        + "Please, check the console output.";
            }
            MessageDialog.showMessage(this, msg);
            pr.close();
            this.setVisible(false);
            this.dispose();
        }
    }
}
