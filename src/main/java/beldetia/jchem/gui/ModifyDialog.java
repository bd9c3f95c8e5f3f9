/*
 * Builds a modal dialog for changing one structure table at a time: dropping custom columns and
 * adding or removing molecular descriptors and their configurations. The constructor lays out a
 * fixed top panel for choosing a table and adding a column, and a lower panel that is rebuilt for
 * each table choice. Rebuilding works by removing the lower panel by its component name and laying
 * it out again. The static map AddColumnDialog.ctColumns is shared state: column deletion prunes
 * it, and the Done action reads it to offer recalculation of new Chemical Terms columns in a
 * background thread.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDUtilities;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This dialog allows configuring Chemical Terms and MDs.
 */
class ModifyDialog extends JDialog {
    
    private static final long serialVersionUID = 1L;

    /**
     * Shared with every child dialog and with DBUtil, UpdateHandler and MDUtilities, so all work
     * goes through the same connection.
     */
    private final ConnectionHandler conh;
    private final DatabaseProperties dbProps;
    /**
     * Structure table names read once in the constructor; the combo box is filled from this list
     * and it is never reloaded.
     */
    private Vector<String> tables;
    /**
     * Caller-supplied properties; the key modify.selectedTable is read here and written on each
     * combo box change, so the last chosen table is preselected the next time the dialog opens.
     */
    private final Properties settings;
    private final Frame parent;
    
    /**
     * Descriptor tree nodes are labelled with this prefix, and the add and remove handlers recover
     * the bare name with substring(MD_PREFIX.length()), so labels and the stripping must use the
     * same constant.
     */
    public static final String MD_PREFIX       = "Descriptor: ";
    /**
     * Same labelling contract as MD_PREFIX, for configuration leaves under a descriptor node.
     */
    public static final String MDCONFIG_PREFIX = "Configuration: ";
    
    ModifyDialog(Frame parent, ConnectionHandler conh, Properties settings) throws SQLException {
        // The dialog is modal, so callers block until it is disposed.
        super(parent, true);
        setTitle("Modify");
        setResizable(false);
        
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        
        
        this.parent = parent;
        this.conh = conh;
        this.dbProps = new DatabaseProperties(conh, false);
        this.settings = settings;
        
        try {
            tables = dbProps.getStructureTableNames();

            // A remembered table that no longer exists, or no remembered table at all, falls back
            // to the first table in the list.
            String tableName = settings.getProperty("modify.selectedTable");

            // With no tables only a message label is shown, so the table combo box, the lower
            // panel and the Done button are never built; the window can then only be closed
            // through the window frame.
            if (tables.isEmpty()) {
                JLabel label = new JLabel("There are no JChem tables in the database.");
                GridBagConstraints gc = new GridBagConstraints();
                setLayout(new GridBagLayout());
                gc.insets = new Insets(50,20,50,20);
                add(label,gc);
            } else {
                if (tableName == null || !tables.contains(tableName)) {
                    tableName = tables.get(0);
                }
                
                displayStaticComponents(tableName);
                displayDynamicComponents(tableName);
            }
        } catch (Exception e) {
            MessageDialog.showErrorMessage(this, e);
        }
        pack();
    }
    
    /**
     * This builds up the main panel that stays unchanged in every state of the GUI.
     * 
     * @param tableName The name of the currently selected table
     * @exception SQLException will be thrown when some error occurs with the database connection.
     */
    private void displayStaticComponents(final String tableName) throws SQLException {
        
        JPanel staticPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        
        /* Display the table name parameter part */
        staticPanel.setLayout(new GridBagLayout());

        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = 2;
        gc.insets = new Insets(10,10,5,10);
        JLabel label = new JLabel("Database table:");
        staticPanel.add(label, gc);
        gc.gridy++;
        gc.gridwidth = 1;
        gc.insets = new Insets(0,10,0,10);
        // Filled from the tables field, so it lists the same tables the constructor validated
        // tableName against.
        final JComboBox<String> tableComboBox = new JComboBox<>();
        tableComboBox.setName("TableComboBox");
        tableComboBox.setToolTipText("Select table");
        tableComboBox.setPreferredSize(new Dimension(200,25));
        tableComboBox.setEditable(false);
        Iterator<String> iterator = tables.iterator();
        while (iterator.hasNext()) {
            tableComboBox.addItem(iterator.next());
        }
        // The selection is set before the listener is attached; otherwise setSelectedItem would
        // fire an action event and refreshPane would try to remove a lower panel that has not been
        // built yet.
        tableComboBox.setSelectedItem(tableName);

        // Each selection change saves the table into settings and rebuilds only the lower panel
        // for it.
        tableComboBox.addActionListener(evt -> {
            String selectedTable = (String) ((JComboBox<?>)evt.getSource()).getSelectedItem();
            settings.put("modify.selectedTable", selectedTable);
            refreshPane(selectedTable);
        });

        staticPanel.add(tableComboBox, gc);

        gc.insets = new Insets(0,0,0,10);
        gc.gridx = 1;
        JButton addButton = new JButton();
        addButton.setText("Add column");
        addButton.addActionListener(evt -> {
            String selectedTable = (String)tableComboBox.getSelectedItem();
            try {
                // The add-column dialog is shown before the refresh; the pane is rebuilt even when
                // opening that dialog fails, after the error is shown.
                new AddColumnDialog(parent, conh, selectedTable).setVisible(true);
            } catch (SQLException e) {
                MessageDialog.showSQLMessage(parent, e);
            }
            // The lower panel is rebuilt so a newly added column shows up in the custom field
            // list.
            refreshPane(selectedTable);
        });
        staticPanel.add(addButton, gc);
        getContentPane().add(staticPanel, BorderLayout.NORTH);
    }
    
    /**
     * Helper method which is used to build the lower panel of the dialog.
     * For example, the table or field list can be refreshed using this method.
     * 
     * @param tableName The name of the currently selected table
     * @exception SQLException will be thrown when some error occurs with the database connection.
     */
    private void displayDynamicComponents(String tableName) throws SQLException {
        JPanel mainPanel = new JPanel();
        // refreshPane finds this panel by this exact name to remove it, so renaming it breaks
        // table switching.
        mainPanel.setName("modifyCustomPanel");
        GridBagConstraints gc = new GridBagConstraints();
        mainPanel.setLayout(new GridBagLayout());
        gc.insets = new Insets(20,10,10,10);
        
        JPanel customPanel = new JPanel(); 
        customPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        customPanel.setLayout(new GridBagLayout());
       
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(5,5,5,165);
        JLabel label = new JLabel("Custom fields in the table");
        customPanel.add(label, gc);
        
        // Final copy captured by the delete button handler, so that handler always acts on the
        // table this panel was built for.
        final String tableToModify = tableName;        
        List<String> fieldNames = DatabaseTools.getFieldNames(conh, tableName, null);
        int[] fieldTypes = DatabaseTools.getFieldTypes(conh, tableName);
        TypeConverter typeConverter = new TypeConverter(conh.getConnection());
        // fn and ft are parallel lists: index i of each describes the same field, and index i is
        // also row i of the JTable, which lets the delete handler turn selected row numbers back
        // into column names.
        final ArrayList<String> fn = new ArrayList<String>();
        final ArrayList<String> ft = new ArrayList<String>();
        
        /* Only non-standard fields here please */
        for (int i=0;i<fieldNames.size();++i) {
            String value = fieldNames.get(i);
            // Fields whose names start with cd_ in any letter case are left out. For fields CD_ID,
            // cd_structure and logp, only logp is listed. Its type is found at the same index i in
            // fieldTypes, which assumes both DatabaseTools calls return columns in the same order.
            if (!(value.toLowerCase().startsWith("cd_"))) {
                fn.add(value);
                ft.add(typeConverter.getLocalTypeByCode(fieldTypes[i]));
            }
        }
       
        // Read-only two-column model over fn and ft; no isCellEditable override is present, so the
        // inherited AbstractTableModel default applies.
        TableModel dataModel = new AbstractTableModel() {
            private static final long serialVersionUID = 1L;
            private ArrayList<String> fieldNames = fn;
            private ArrayList<String> fieldTypes = ft;
            @Override
            public String getColumnName(int col) {
                return col == 0 ? "Field Name" : "Field Type";
            }
            
            @Override
            public int getColumnCount() {
                return 2;
            }
            
            @Override
            public int getRowCount() {
                return fieldNames.size();
            }
            
            @Override
            public Object getValueAt(int row, int col) {
                if (col == 0) {
                    return fieldNames.get(row);
                } else {
                    return fieldTypes.get(row);
                }
            }
        };
        
        gc.gridy++;
        JTable table = new JTable(dataModel);
        // The table is not inside a scroll pane, so its header has to be added to the panel on its
        // own row above the table.
        if (fn.size() > 0) {
            TableColumn column = table.getColumnModel().getColumn(0);
            column.setPreferredWidth(140); //first column's cells
            column = table.getColumnModel().getColumn(1);
            column.setPreferredWidth(140); //second column's cells

            gc.insets = new Insets(1,10,0,1);
            customPanel.add(table.getTableHeader(),gc);
            gc.gridy++;
            gc.insets = new Insets(0,10,10,1);
            customPanel.add(table,gc);
         } else {
            gc.insets = new Insets(1,10,15,10);
            gc.anchor = GridBagConstraints.CENTER;
            JLabel noneLabel = new JLabel("- None -");
            customPanel.add(noneLabel, gc);
         }
        
        gc.gridy++;
        // The delete button exists only when there is at least one custom field to select.
        if (fn.size() > 0) {
            gc.gridwidth = 2;
            gc.gridx = 0;
            gc.gridy++;
            gc.anchor = GridBagConstraints.CENTER;
            JButton deleteButton = new JButton();
            deleteButton.setText("Delete selected columns");
            customPanel.add(deleteButton,gc);
            deleteButton.addActionListener(evt -> {
                // Row numbers index fn directly, which holds because the table is neither sorted
                // nor filtered. For example, selected rows {0, 2} delete fn.get(0) and fn.get(2).
                int[] selected = table.getSelectedRows();
                if (selected.length > 0) {
                    ArrayList<String> markedForRemoval = new ArrayList<String>();
                    for (int i=0;i<selected.length;++i) {
                        markedForRemoval.add(fn.get(selected[i]));
                    }
                    try {
                        deleteCustomColumns(tableToModify,markedForRemoval);
                        MessageDialog.showMessage(getParent(), "Columns have been removed successfully.");
                    } catch (Exception e) {
                        MessageDialog.showErrorMessage(getParent(), e);
                    }
                    // The panel is rebuilt whether or not the deletion succeeded, so the list
                    // shows the columns that actually remain.
                    refreshPane(tableToModify);
                }
            });
            gc.gridx = 1;
        }
        
        
        // The constraints object is shared with the custom panel, so it is reset here before
        // placing that panel in row 0 of the main panel.
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(20,10,10,10);
        mainPanel.add(customPanel, gc);
                
        JPanel mdPanel = new JPanel();
        mdPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        mdPanel.setLayout(new GridBagLayout());
        gc.insets = new Insets(5,5,5,5);
        gc.anchor = GridBagConstraints.WEST;
        label = new JLabel("Molecular descriptors");
        mdPanel.add(label, gc);
        gc.gridy++;
        // Added with gridy 1 inside mdPanel, below the label.
        mdPanel.add(getTree(tableToModify), gc);
        gc.gridx = 0;
        // mdPanel takes row 1 of the main panel; the gridy++ that follows puts Done in row 2.
        gc.gridy = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(10,10,10,10);
        gc.anchor = GridBagConstraints.CENTER;
        mainPanel.add(mdPanel,gc);
                
        gc.gridy++;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(20,10,10,10);
        JButton doneButton = new JButton();
        doneButton.setText("Done");
        doneButton.addActionListener(evt -> doneAction());
        mainPanel.add(doneButton, gc);
         
        // The top panel sits at NORTH and this one at SOUTH, so removing and re-adding this one
        // leaves the table selector untouched.
        getContentPane().add(mainPanel, BorderLayout.SOUTH);
    }


    /**
     * This method creates the JTree of existing molecular descriptors for the current table
     * 
     * @param treeRootName The name of the current table
     * @return A JPanel containing the JTree and some buttons to add and remove tree nodes
     * @throws SQLException will be thrown when some error occurs with the database connection.
     */
    private JPanel getTree(final String treeRootName) throws SQLException {
        // Tree nodes have three levels: the root (level 0), one node per descriptor (level 1) and
        // one leaf per configuration (level 2). The add and remove handlers choose their action
        // from these levels.
        String[] mds = dbProps.getMolecularDescriptors(treeRootName);
        // table type 3: Markush table
        if (dbProps.getTableType(treeRootName) == 3) {
            // Descriptors named in MarkushTableInfo are hidden for this table type; further down,
            // Add and Remove are disabled for the same type.
            mds = filterOutMarkushDescriptors(mds);
        }
        
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Molecular Descriptors");
        DefaultMutableTreeNode desc = null;
        DefaultMutableTreeNode conf = null;
        final DefaultTreeModel treeModel = new DefaultTreeModel(root);
                
        for (String mdName : mds) {
            desc = new DefaultMutableTreeNode(MD_PREFIX + mdName);
            for (String configName : dbProps.getMDConfigs(treeRootName, mdName)) {
                conf = new DefaultMutableTreeNode(MDCONFIG_PREFIX + configName);
                conf.setAllowsChildren(false);
                desc.add(conf);
            }
            root.add(desc);            
        }
        
        final JTree tree = new JTree(treeModel);
        
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode
        (TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        
        // getRowCount is re-read on each pass, and each expansion adds the child rows just after
        // row i, so the loop also reaches rows it has just revealed and ends with every descriptor
        // node expanded.
        for (int i=0;i<tree.getRowCount();++i) {
            tree.expandRow(i);
        }
        
        JScrollPane treeView = new JScrollPane(tree);
        treeView.setPreferredSize(new Dimension(280,100));
        
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(treeView, BorderLayout.NORTH);
        
        final JButton addButton = new JButton("Add");
        if (dbProps.getTableType(treeRootName) == 3) {
            addButton.setEnabled(false);
        }
        final Frame frame = (Frame)getParent();
        // What gets added depends on the selected node. No selection, or the root, adds a
        // descriptor. A descriptor node adds a configuration to that descriptor. A configuration
        // leaf matches neither level, so nothing is added.
        addButton.addActionListener(evt -> {
            DefaultMutableTreeNode parent = null;
            TreePath parentPath = tree.getSelectionPath();
            
            if (parentPath == null) {
                parent = root;
            } else {
                parent = (DefaultMutableTreeNode)parentPath.getLastPathComponent();
            }

            String newNodeName = null;
            try {
                if (parent.getLevel() == 0) {
                    AddDescriptorDialog add = new AddDescriptorDialog(frame, conh, treeRootName);
                    add.setVisible(true);
                    newNodeName = add.getDescriptorName();
                    // A null name from the dialog means no node is inserted; otherwise the prefix
                    // is added back so the label matches the nodes built above.
                    if (newNodeName != null) newNodeName = MD_PREFIX + newNodeName;
                } else if (parent.getLevel() == 1) {
                    // The descriptor name is taken from the selected node's label by cutting off
                    // MD_PREFIX.
                    AddMDConfigDialog configDialog = new AddMDConfigDialog(frame, conh, treeRootName, parent.toString().substring(MD_PREFIX.length()));
                    configDialog.setVisible(true);
                    newNodeName = configDialog.getConfigurationName();
                    if (newNodeName != null) newNodeName = MDCONFIG_PREFIX + newNodeName;
                }
            } catch (Exception e) {
                MessageDialog.showErrorMessage(frame, e);
            }
            
            if (newNodeName != null) {
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(newNodeName);
                // The new node is appended as the last child and scrolled into view, without
                // rebuilding the tree from the database.
                treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
                tree.scrollPathToVisible(new TreePath(childNode.getPath()));
            }
        });

        JButton removeButton = new JButton("Remove");
        if (dbProps.getTableType(treeRootName) == 3) {
            removeButton.setEnabled(false);
        }
        // Removal uses the level of the selected node. A descriptor node removes that descriptor.
        // A configuration leaf removes that configuration, naming its parent descriptor by the
        // parent's label without MD_PREFIX.
        removeButton.addActionListener(evt -> {
            TreePath currentSelection = tree.getSelectionPath();
            if (currentSelection != null) {
                DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)(currentSelection.getLastPathComponent());
                
                try {
                    MDUtilities mdu = new MDUtilities(conh, treeRootName);
                    
                    if (currentNode.getLevel() == 1) {
                        mdu.removeDescriptor(currentNode.toString().substring(MD_PREFIX.length()));
                    } else if (currentNode.getLevel() == 2) {
                        mdu.removeConfiguration(currentNode.getParent().toString().substring(MD_PREFIX.length()),
                                                currentNode.toString().substring(MDCONFIG_PREFIX.length()));
                    }
                } catch (MDGeneratorException | SQLException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(getParent(), e.getMessage());
                }

                // The tree node is removed after the database call. The root has no parent, so
                // selecting it and pressing Remove changes nothing.
                MutableTreeNode parent = (MutableTreeNode)(currentNode.getParent());
                if (parent != null) {
                    treeModel.removeNodeFromParent(currentNode);
                }
            }
        });

        JPanel panel = new JPanel(new GridLayout(0,2));
        panel.add(addButton);
        panel.add(removeButton);
        
        treePanel.add(panel, BorderLayout.SOUTH);
        
        return treePanel;
    }
    
    /**
     * Keeps the order of the input and drops any name that matches a Markush descriptor name,
     * ignoring case. With inputs {A, m1, B} and Markush names {M1}, the result is {A, B}. An empty
     * input gives an empty array.
     */
    private String[] filterOutMarkushDescriptors(String[] originalStrings) {
        String[] markushDescriptors = MarkushTableInfo.getMarkushDescriptorNames();
        Vector<String> ret = new Vector<String>();
        for (String value:originalStrings) {
            boolean add = true;
            for (String descName:markushDescriptors) {
                if (value.equalsIgnoreCase(descName)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                ret.add(value);
            }
        }
        String[] names = new String[ret.size()];
        for (int i=0;i<names.length;++i) {
            names[i] = ret.get(i);
        }
        return names;
    }
    
    /**
     * Drops the specified columns from the table.
     * 
     * @param tableName the name of the table to modify
     * @param columns the columns to delete
     * @throws SQLException will be thrown when some error occurs with the database connection.
     */
    private void deleteCustomColumns(String tableName, ArrayList<String> columns) throws SQLException {
        // An empty list does nothing. Otherwise, each column goes through the same sequence: its
        // Chemical Terms record is deleted if one exists, the column is dropped, and then the
        // shared pending map is updated.
        if (columns.size() > 0) {
            Iterator<String> iterator = columns.iterator();
            while (iterator.hasNext()) {
                String columnName = iterator.next();
                if (dbProps.getChemTermForColumn(tableName, columnName) != null) {
                    dbProps.deleteChemTermForColumn(tableName, columnName);
                }
                DBUtil.dropColumn(conh.getConnection(), tableName, columnName);
                // Pending Chemical Terms columns are stored in lower case, so the dropped name is
                // lower-cased before it is looked up and removed.
                if (AddColumnDialog.ctColumns.containsKey(tableName) &&
                        AddColumnDialog.ctColumns.get(tableName).contains(columnName.toLowerCase())) {
                    ArrayList<String> newColumns = AddColumnDialog.ctColumns.get(tableName);
                    newColumns.remove(columnName.toLowerCase());
                    // The table's entry is removed once its list is empty, so the size check in
                    // doneAction does not count a table with nothing left to generate.
                    if (newColumns.isEmpty()) {
                        AddColumnDialog.ctColumns.remove(tableName);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the lower panel of the dialog
     * 
     * @param selectedTable the name of the table to modify from now on
     */
    private void refreshPane(String selectedTable) {
        // Removes the lower panel found by the name set in displayDynamicComponents and builds it
        // again for the new table.
        getContentPane().remove(JChemFrame.getComponentByName(this, "modifyCustomPanel"));
        try {
            displayDynamicComponents(selectedTable);
        } catch (Exception e) {
            MessageDialog.showErrorMessage(this, e);
        }
        // The dialog is not resizable, so pack is what fits the window to the rebuilt panel.
        pack();
        repaint();
    }    
    
    /**
     * Runs on a new thread so the recalculation does not hold up the caller. If no Chemical Terms
     * columns are pending, the dialog just closes.
     */
    private void doneAction() {
        new Thread() {
            @Override
            public void run() {
                if (AddColumnDialog.ctColumns.size() > 0) {
                    // The message lists each pending table in upper case, followed by its columns
                    // indented by four spaces.
                    StringBuffer text = new StringBuffer("The following Chemical Terms columns have \n" +
                            "been created and need to be generated \n" +
                            "to contain the appropriate values.\n" +
                    "Do you want to generate them?\n\n");
                    Iterator<String> tables = AddColumnDialog.ctColumns.keySet().iterator();
                    while (tables.hasNext()) {
                        String tableName = tables.next();
                        text.append(tableName.toUpperCase() + ":\n");
                        Iterator<String> columns = AddColumnDialog.ctColumns.get(tableName).iterator();
                        while (columns.hasNext())
                            text.append("    ").append(columns.next()).append("\n");
                    }
                    
                    int choice = JOptionPane.showConfirmDialog(parent, text, "", JOptionPane.YES_NO_OPTION);
                    // The dialog is closed whatever the answer. After No, the entries stay in the
                    // shared map, so the same question appears the next time Done is pressed.
                    setVisible(false);
                    dispose();
                    
                    if (choice == JOptionPane.YES_OPTION) {
                        // recount Chemical Terms for these columns
                        setPriority(MIN_PRIORITY);
                        ProgressReporter pr = new ProgressReporter(parent, "", "", true, 1, 1);
                        boolean success = true;
                        try {
                            // Iteration runs over a copy of the map because each finished table is
                            // removed from AddColumnDialog.ctColumns inside the loop; removing
                            // entries from the map being iterated would make the iterator fail.
                            Map<String,ArrayList<String>> set = new HashMap<String,ArrayList<String>>();
                            set.putAll(AddColumnDialog.ctColumns);

                            Iterator<String> copiedTables = set.keySet().iterator();
                            while (copiedTables.hasNext()) {
                                String tableName = copiedTables.next();
                                pr.reset();
                                pr.setText("Counting new Chemical Terms of " + tableName + "...\n");
                                // Column names are still read from the shared map for the current
                                // table. A false result marks the run as failed but does not stop
                                // the following tables.
                                if (!UpdateHandler.recalculateCTColumns(conh, tableName,
                                        AddColumnDialog.ctColumns.get(tableName).toArray(new String[AddColumnDialog.ctColumns.get(tableName).size()]), pr))
                                    success = false;
                                // Cancelling stops the loop with the current table and any later
                                // tables still pending. The finally block still closes the
                                // progress reporter before the method returns.
                                if (pr != null && pr.isCanceled()) {
                                    if (success)
                                        MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled");
                                    else
                                        MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled. Please, check the console output because errors have occurred during recalculation");
                                    return;
                                }
                                AddColumnDialog.ctColumns.remove(tableName);
                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                            success = false;
                        } finally {
                            pr.close();
                        }
                        if (success)
                            MessageDialog.showMessage(parent, "Chemical Terms columns have been recalculated successfully");
                        else
                            MessageDialog.showMessage(parent, "Errors have occurred during Chermical Terms recalculation, please, check the console output for details");
                        // Returns so the Yes path does not reach the second close below; the
                        // dialog was already disposed before the recalculation.
                        return;
                    }
                }
                setVisible(false);
                dispose();
            }
        }.start();
    }
}
