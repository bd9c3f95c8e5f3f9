/*
 * Shows a modal dialog that adds one column to a given database table, optionally with a Chemical
 * Terms expression bound to it. displayAddColumnPanel builds the form and fills the type box from
 * the connection's local type names, replacing each name with the DBMS-specific variants that
 * SQLDataType finds for it. Pressing OK runs addCustomColumn, which finds the form controls again
 * by the names set while building them. It validates the input, creates the column and an optional
 * index, and records any expression both in the database properties and in the shared ctColumns
 * map. Validation and database errors are reported in a message and leave the dialog open.
 */
package beldetia.jchem.gui;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JdbcDbNameConstants;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

class AddColumnDialog extends JDialog {

    private static final long serialVersionUID = 3608024572433812941L;

    /**
     * Supplies the connection used to read type names and the DBMS type, and for every change made
     * on OK.
     */
    private final ConnectionHandler conh;

    /**
     * Table that receives the new column; it is also the key under which ctColumns records it.
     */
    private final String tableName;

    /**
     * Shared by all dialogs: maps a table name to the lower-cased names of the columns added here
     * with a Chemical Terms expression.
     */
    public static final Map<String, ArrayList<String>> ctColumns =
            new HashMap<String, ArrayList<String>>();

    /**
     * Contains SQL data types of some well-known DBMS's, types with various length/precision values.
     */
    public static class SQLDataType {

        /** Types of the default (fall back) entry which is used when the type of the current database could not been recognized. */
        public static final String[] DEFAULT = { "CHAR", "CHAR(10)", "VARCHAR(10)" };

        /** Oracle types. */
        public static final String[] ORACLE = {
               "NUMBER","NUMBER(10)","NUMBER(10,2)","FLOAT","FLOAT(5)",
               "VARCHAR2(255)"};

        /** MySQL types. */
        public static final String[] MYSQL = {
               "BIGINT","BIGINT(20)","DECIMAL","DECIMAL(10)","DECIMAL(10,2)","FLOAT","FLOAT(3,1)","INTEGER","INTEGER(10)","NUMERIC","NUMERIC(10)","NUMERIC(10,2)","SMALLINT","SMALLINT(5)","TINYINT","TINYINT(1)",
               "VARBINARY(255)"};

        /** PostgreSQL types. */
        public static final String[] POSTGRESQL = {
            "NUMERIC","NUMERIC(10)","NUMERIC(10,2)","TIME","TIME(5)","TIMESTAMP","TIMESTAMP(5)"};

        /** SQL Server types. */
        public static final String[] MSSQLSERVER = {
               "BINARY","BINARY(255)","DECIMAL","DECIMAL(10)","DECIMAL(10,2)","FLOAT","FLOAT(5)","NUMERIC","NUMERIC(10)","NUMERIC(10,2)",
               "NVARCHAR","NVARCHAR(255)","VARBINARY","VARBINARY(255)"};

        /** Derby types. */
        public static final String[] DERBY = {
               "BLOB","BLOB(255)","CLOB","CLOB(255)",
               "DECIMAL","DECIMAL(10)","DECIMAL(10,2)","FLOAT","FLOAT(5)","NUMERIC","NUMERIC(10)","NUMERIC(10,2)",
               "CHAR (100) FOR BIT DATA","VARCHAR (100) FOR BIT DATA"
        };

        /** Chooses the SQL data type matching the databa type by using the actual JDBC type name (given as parameter computed from the JDBC type code), and the database type. */
        public static List<String> getNewTexts(Connection con, String typeText) throws SQLException {
            // Codes other than those handled below leave the list null, so only the default list
            // is searched.
            final int dbmsType = DatabaseOptions.getDBMSType(con);
            String[] newDataTypeList = null;
            switch (dbmsType) {
            case 1: // DBMSType.ORACLE
                newDataTypeList = ORACLE;
                break;
            case 2: // DBMSType.MSSQLSERVER
                newDataTypeList = MSSQLSERVER;
                break;
            case 3: // DBMSType.MYSQL
                newDataTypeList = MYSQL;
                break;
            // Code 7 selects the PostgreSQL list.
            case 7:
                newDataTypeList = POSTGRESQL;
                break;
            case 9: // DBMSType.DERBY
                newDataTypeList = DERBY;
            }
            // If the DBMS list has no variant of this type, the default list is tried, and that
            // may itself yield an empty list.
            if (newDataTypeList != null) {
                final List<String> newTypes = getNewVariants(typeText, newDataTypeList);
                if (newTypes.size() > 0) {
                    return newTypes;
                }
            }
            return getNewVariants(typeText, DEFAULT);
        }

        /** Returns any of the optional data type alternatives from the given new type list corresponding to the given old type name. */
        private static List<String> getNewVariants(String typeText, String[] newTypeList) {
            // Only the given name is upper-cased, since the type lists are already upper case; for
            // "char", the DEFAULT list yields "CHAR" by equality and "CHAR(10)" by the "CHAR("
            // prefix, but not "VARCHAR(10)".
            typeText = typeText.toUpperCase();
            final List<String> variants = new ArrayList<>();
            for (String newType: newTypeList) {
                // exact type or exact type folowed by length specifier or exact type with numeric length values deleted
                if ( newType.equals(typeText) || newType.startsWith(typeText + "(") || newType.replaceAll("[0-9,]+", "").equals(typeText) ) {
                    variants.add(newType);
                }
            }
            return variants;
        }

    }

    /** Constructs a modal dialog with the specified parent. */
    AddColumnDialog(Frame parent, ConnectionHandler conh,
            String tableName) throws SQLException {
        // Modal, so showing the dialog blocks the caller until the dialog is hidden.
        super(parent, true);
        setTitle("Add column");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        this.conh = conh;
        this.tableName = tableName;
        // The panel must be built before pack so the dialog is sized to it; an SQLException from
        // reading type names propagates out of the constructor.
        displayAddColumnPanel();
        pack();
    }

    /**
     * Builds the whole form with one GridBagConstraints object that is changed between adds, so
     * each add uses whatever position and insets the preceding assignments left; reordering those
     * assignments moves controls.
     */
    private void displayAddColumnPanel() throws SQLException {
        final JPanel addColumnPanel = new JPanel();
        final GridBagConstraints gc = new GridBagConstraints();

        // Column 1
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(20, 5, 5, 5);

        addColumnPanel.setLayout(new GridBagLayout());

        // Name Label
        final JLabel nameLabel = new JLabel("Name:");

        addColumnPanel.add(nameLabel, gc);
        gc.gridx = 1;
        gc.gridwidth = 3;

        // Name TextField
        final JTextField nameTextField = new JTextField();

        nameTextField.setDropTarget(null);
        // addCustomColumn finds the controls by these setName values, so the names must stay in
        // step with it.
        nameTextField.setName("NameTextField");
        nameTextField.setToolTipText("Name of the field");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(190, 20));
        addColumnPanel.add(nameTextField, gc);
        gc.insets = new Insets(5, 5, 5, 5);

        // Type Label
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;

        final JLabel typeLabel = new JLabel("Type:");

        addColumnPanel.add(typeLabel, gc);

        // Type ComboBox
        gc.gridx = 1;
        gc.gridwidth = 3;
        final JComboBox<String> fieldTypeComboBox = new JComboBox<String>();

        fieldTypeComboBox.setName("FieldTypeComboBox");
        fieldTypeComboBox.setToolTipText("Select type");
        fieldTypeComboBox.setPreferredSize(new Dimension(190, 25));
        fieldTypeComboBox.setEditable(true);

        // Keys are the type names the database reports; the map values are not used here.
        final Map<String, Integer> fieldTypeMap = TypeConverter.getLocalTypes(conh.getConnection());
        final Connection con = conh.getConnection();
        for (String key : fieldTypeMap.keySet()) {
            final List<String> newTexts = SQLDataType.getNewTexts(con, key);
            // A type with no known variant is offered under its own name.
            if (newTexts.size() > 0) {
                for (String newText: newTexts) {
                    fieldTypeComboBox.addItem(newText);
                }
            } else {
                fieldTypeComboBox.addItem(key);
            }
        }
        if (fieldTypeMap.size() > 0) {
            // The box is editable, so JComboBox accepts this first key as the selection even when
            // only its variants were added to the list.
            fieldTypeComboBox.setSelectedItem(fieldTypeMap.keySet().iterator().next());
        }
        addColumnPanel.add(fieldTypeComboBox, gc);

        // IsNull CheckBox
        gc.gridx = 1;
        gc.gridy++;
        gc.gridwidth = 2;

        final JCheckBox isNullCheckbox = new JCheckBox();

        isNullCheckbox.setName("IsNullCheckbox");
        isNullCheckbox.setText("Can be NULL");
        isNullCheckbox.setSelected(true);
        // Shown as checked and cannot be changed by the user.
        isNullCheckbox.setEnabled(false);
        addColumnPanel.add(isNullCheckbox, gc);

        // Create Index CheckBox
        gc.gridx = 3;
        gc.gridwidth = 3;

        final JCheckBox addIndexCheckbox = new JCheckBox();

        addIndexCheckbox.setName("AddIndexCheckbox");
        addIndexCheckbox.setText("Create index");
        addIndexCheckbox.setSelected(false);
        addColumnPanel.add(addIndexCheckbox, gc);

        final JPanel ctPanel = new JPanel();

        ctPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        ctPanel.setLayout(new GridBagLayout());
        gc.gridx = 0;
        // The row counter is reset for the inner panel; because gc is shared, the rows counted
        // here later decide where ctPanel sits in the outer panel.
        gc.gridy = 0;
        gc.gridwidth = 3;

        // advanced query panel
        final JLabel ctLabel = new JLabel("Chemical Terms expression");

        ctPanel.add(ctLabel, gc);
        gc.gridx = 1;
        // The text pane goes to row 2, leaving row 1 for the toolbar that is added above it next.
        gc.gridy += 2;
        gc.gridwidth = 2;
        gc.insets = new Insets(1, 5, 1, 5);

        final JTextPane ctTextPane =
                CodeAssistFactory.createChemicalTermsTextPane(true);

        ctTextPane.setName("CtTextPane");
        ctTextPane.setToolTipText("Chemical Terms expression (optional)");
        ctTextPane.setPreferredSize(new Dimension(300, 90));
        ctPanel.add(ctTextPane, gc);

        // Back to row 1 in the same column for the code-assist toolbar.
        gc.gridy--;

        final JToolBar ctToolBar = CodeAssistFactory.getToolBar(ctTextPane);

        ctPanel.add(ctToolBar, gc);

        gc.gridx = 0;
        // Row 2, column 0: the vertical operator toolbar sits to the left of the text pane.
        gc.gridy++;
        gc.gridwidth = 1;

        final JToolBar ctOperatorToolBar =
                CodeAssistFactory.getOperatorToolBar(ctTextPane);

        ctOperatorToolBar.setOrientation(SwingConstants.VERTICAL);
        ctPanel.add(ctOperatorToolBar, gc);
        gc.gridx = 0;
        gc.gridy++;

        // add an empty label
        final JLabel emptyCell = new JLabel("");

        emptyCell.setPreferredSize(new Dimension(20, 20));
        ctPanel.add(emptyCell, gc);
        gc.gridx = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(1, 5, 5, 5);

        final JLabel ctCheckLabel =
                CodeAssistFactory.getValidationResultLabel(ctTextPane);

        ctPanel.add(ctCheckLabel, gc);
        gc.gridx = 0;
        // Inner rows ended at 3, so ctPanel lands on outer row 4 and spans 4 rows; outer row 3
        // stays empty and takes no space.
        gc.gridy++;
        gc.gridwidth = 6;
        gc.gridheight = 4;
        gc.insets = new Insets(5, 5, 5, 5);
        addColumnPanel.add(ctPanel, gc);

        gc.gridx = 4;
        // The buttons go below the expression panel, at row 8.
        gc.gridy += 4;
        gc.gridwidth = 1;
        gc.insets = new Insets(15, 0, 20, 5);

        //OK Button
        final JButton okButton = new JButton();

        okButton.setText("OK");
        // Success closes the dialog; every failure path shows a message and leaves the dialog open
        // so the input can be corrected.
        okButton.addActionListener(evt -> {
                try {
                    addCustomColumn();
                    MessageDialog.showMessage(getParent(),
                            "Column has been added successfully.");
                    setVisible(false);
                    dispose();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // DBMSNAMES is indexed by the DBMS type code to name the database in the
                    // message.
                    MessageDialog.showMessage(getParent(),
                            "An error occurred\n\nPossible causes:\n"
                            + "1. Illegal characters in column name\n"
                            + "2. Length is wrong or not given\n"
                            + "3. Chosen type does not exist in "
                            + JdbcDbNameConstants.DBMSNAMES[DatabaseOptions.getDBMSType(conh)]);
                }
                catch (IllegalArgumentException e) {
                    // Carries the name validation messages raised by addCustomColumn.
                    MessageDialog.showMessage(getParent(),
                    e.getMessage());
                }
                catch (Exception e) {
                    // ParseException and MolFormatException from the expression check land here,
                    // as does any other unexpected exception.
                    MessageDialog.showErrorMessage(getParent(), e);
                    return;
                }
        });
        addColumnPanel.add(okButton, gc);

        // Cancel Button
        gc.gridx = 5;

        final JButton cancelButton = new JButton();

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(evt -> {
                setVisible(false);
                dispose();
        });
        addColumnPanel.add(cancelButton, gc);

        getContentPane().add(addColumnPanel, BorderLayout.NORTH);
    }

    /**
     * Reads the form and validates it before changing the database: the column is created first,
     * then the index, then the stored expression, since the later steps refer to the new column.
     */
    private void addCustomColumn() throws SQLException, ParseException,
            MolFormatException {
        Component comp =
                JChemFrame.getComponentByName(this, "NameTextField");

        String columnName = ((JTextField) comp).getText();

        // The name checks run before any database call, so a rejected name changes nothing.
        if (columnName.equals("")) {
            throw new IllegalArgumentException("Column name is empty");
        }
        // The check ignores case, so "CD_x" is refused too.
        if (columnName.toLowerCase().startsWith("cd_")) {
            throw new IllegalArgumentException(
                    "Column name may not start with \"cd_\"");
        }

        comp = JChemFrame.getComponentByName(this, "FieldTypeComboBox");

        // The box is editable, so this may be text typed by the user rather than one of the listed
        // types.
        String columnType = (String) ((JComboBox<?>) comp).getSelectedItem();

        comp = JChemFrame.getComponentByName(this, "AddIndexCheckbox");

        boolean addIndex = ((JCheckBox) comp).isSelected();

        comp = JChemFrame.getComponentByName(this, "CtTextPane");

        String ctExpression = ((JTextPane) comp).getText();

        // check Chemical Terms expression
        if (!ctExpression.equals("")) {
            final Evaluator evaluator = new Evaluator();
            final ChemJEP<MolContext> chemJEP =
                    evaluator.compile(ctExpression, MolContext.class);
            final MolContext molContext = new MolContext();

            molContext.setMolecule(MolImporter.importMol("CCN"));
            chemJEP.evaluate(molContext);
        }
        DBUtil.addColumn(conh.getConnection(), tableName, columnName, columnType);
        if (addIndex) {
            DBUtil.addIndex(conh.getConnection(), tableName, columnName);
        }
        if (!ctExpression.equals("")) {
            // The expression is stored under the upper-cased column name, while ctColumns below
            // keeps the name lower-cased.
            new DatabaseProperties(conh, false).setChemTermForColumn(tableName
                    , columnName.toUpperCase(), ctExpression);
            ArrayList<String> columns = new ArrayList<String>();
            // Creates the table's list on first use; an existing list is extended in place.
            if (ctColumns.containsKey(tableName)) {
                columns = ctColumns.get(tableName);
            }
            columns.add(columnName.toLowerCase());
            ctColumns.put(tableName, columns);
        }
    }
}
