/*
 * Lets the user choose a name, fingerprint sizes, stereo, duplicate, structural-key,
 * standardization and table-type options for a new structure table, then packs them into a
 * StructureTableOptions object. The constructor builds all widgets, selects table type 0 and fills
 * the fingerprint controls for it. Picking another table-type radio button refills the
 * fingerprint-length list and resets the tautomer checkbox and standardization category to match.
 * OK, Cancel or closing the window sets returnStatus and disposes the dialog; the caller then
 * reads getReturnStatus and calls getData, which returns null unless OK was pressed.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
* Dialog to set parameters for creating a structure table.
*/
public class TableCreateDialog extends JDialog implements TableTypeConstants {

  private static final long serialVersionUID = 1L;
  public static final int RET_CANCEL = 0;
  public static final int RET_OK = 1;  
  /**
   * Indexed by table type. For each type, the fingerprint-length list offers the values from
   * min*multiplier to max*multiplier in steps of multiplier; for type 1 that is 2*16=32 up to
   * 16*16=256 in steps of 16.
   */
  public static final int[] FP_MIN_UNITS = { 8, 2, 8, 8, 8 };
  public static final int[] FP_MAX_UNITS = { 64, 16, 64, 64, 64 };
  public static final int[] FP_UNIT_MULIPLIER = { 1, 16, 1, 8, 1 };
  
  /**
   * Static, so every instance reads the handler passed to the most recent constructor call;
   * getDBMS returns -1 while it is null.
   */
  private static ConnectionHandler conh = null;
  /**
   * Holds a parsed structural-key file only while structuralKeysCheckBox is checked; it is null
   * whenever the box is unchecked, and getData passes it on as is.
   */
  private StrucFPConfig structuralKeyConfig = null;

  /**
   * initComponents must run before pack so the layout has its final widgets. The handler is stored
   * first because initComponents queries the DBMS type through it when building the table-type
   * buttons.
   */
  public TableCreateDialog(Frame parent, boolean modal,
                           ConnectionHandler connHandler) {
    super(parent, modal);
    conh = connHandler;
    initComponents();
    setTitle("Create a Table");
        
    // The dialog is sized once to its preferred layout and then locked, since the grid has fixed
    // preferred widths.
    this.pack();    
    this.setResizable(false);    
  }
  
  /**
   * Returns the DBMS identifier as given by {@link DatabaseOptions},
   * or -1 if there is no connection.
   */
  private int getDBMS() {
    if (conh != null)
      return DatabaseOptions.getDBMSType(conh);
    return -1;
  }
  
  /**
   * RET_CANCEL unless OK was the last way the dialog closed.
   */
  public int getReturnStatus() {
    return returnStatus;
  }


  /**
   * Shared by every enabled table-type button. It finds the selected button by scanning, so it
   * never relies on which button fired the event.
   */
  private final ActionListener tableModeListener = 
    new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The three calls all take the button's tableType, which is also the index into the FP_*
        // arrays and the UpdateHandler default arrays.
        for (int x = 0; x < tableModeButtons.length; x++) {
          if (tableModeButtons[x].isSelected()) {
            int type = tableModeButtons[x].tableType;
            setFingerprintsForTableMode(type);
            tautomerDuplicateCheckDisabler(type);
            setStandardizationCategory(type);
            break;
          }
        }
      }
    };

  private JPanel buttonPanel;
  private JPanel optionsPanel;
  private java.awt.Panel eastPanel;
  private java.awt.Panel westPanel;
  private java.awt.Panel northPanel;
  private JButton okButton;
  private JButton cancelButton;
  private JLabel tableNameLabel;
  private JTextField tableNameTextField;
  private JLabel expertFeaturesLabel;
  private JLabel fingerprintLengthLabel;
  private JComboBox<String> numberOfIntsComboBox;
  private JLabel bytesLabel;
  private JLabel bitsLabel;
  private JComboBox<String> numberOfOnesComboBox;
  private JLabel patternLengthLabel;
  private JComboBox<String> numberOfEdgesComboBox;
  private JLabel bondsLabel;
  private JLabel tableTypeLabel;
  private JCheckBox structuralKeysCheckBox;
  private JCheckBox absoluteStereoCheckBox;
  private JCheckBox tautomerDuplicateCheckCheckBox;
  private JCheckBox duplicateFilteringCheckBox;
  private StandardizationChooser stChooser;
  private TableModeRadioButton[] tableModeButtons;

  /**
   * Types 4 and 1 get their own categories and all other types fall back to "molecule".
   */
  void setStandardizationCategory(int tableType) {
    String category = "molecule";
    if (tableType == 4) {
      category = "query";
    } else if (tableType == 1) {
      category = "reaction";
    }
    stChooser.setCategory(category);
  }

  /**
   * For types 4 and 3 the box is both disabled and cleared, so getData reports false for them;
   * other types re-enable it but keep whatever state it had.
   */
  void tautomerDuplicateCheckDisabler(int tableType) {
    if (tableType == 4 ||
        tableType == 3) {
      tautomerDuplicateCheckCheckBox.setEnabled(false);
      tautomerDuplicateCheckCheckBox.setSelected(false);
    } else {
      tautomerDuplicateCheckCheckBox.setEnabled(true);
    }        
  }  
  
  /**
   * Inverse of indexToIntCount for the same mode. Example: mode 1, 64 ints gives 64/16 - 2 = 2,
   * the third list entry "64". Counts that are not a multiple of the mode's multiplier are rounded
   * down by the integer division.
   */
  public static int intCountToIndex(int mode, int intCount) {
    int minUnits = FP_MIN_UNITS[mode];
    int multiplier = FP_UNIT_MULIPLIER[mode];
    return (intCount / multiplier) - minUnits;
  }
  
  /**
   * Maps a list position back to an integer count. Example: mode 1, index 2 gives (2 + 2) * 16 =
   * 64; mode 0, index 0 gives 8.
   */
  public static int indexToIntCount(int mode, int index) {
    int minUnits = FP_MIN_UNITS[mode];
    int multiplier = FP_UNIT_MULIPLIER[mode];    
    return (index + minUnits) * multiplier;
  }
  
  /**
   * Rebuilds the length list from scratch because each mode has its own range and step, then
   * selects that mode's defaults in all three fingerprint lists.
   */
  private void setFingerprintsForTableMode(int mode) {
    numberOfIntsComboBox.removeAllItems();
    int minUnits = FP_MIN_UNITS[mode];
    int maxUnits = FP_MAX_UNITS[mode];
    int multiplier = FP_UNIT_MULIPLIER[mode];
    for (int i = minUnits; i <= maxUnits; i++) {
      numberOfIntsComboBox.addItem(Integer.toString(i * multiplier));      
    }
    // The default count is turned into a position with intCountToIndex, so it must lie within the
    // mode's min and max range to select a valid entry.
    numberOfIntsComboBox.setSelectedIndex(
        intCountToIndex(mode, 
                        UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[mode]));
    // Subtracting 1 turns a value into a position because the bond and bit lists hold "1" through
    // "19" starting at index 0; they must already be filled, which is why initComponents calls
    // this only after building them.
    numberOfEdgesComboBox.setSelectedIndex(
        UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[mode] - 1);
    numberOfOnesComboBox.setSelectedIndex(
        UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[mode] - 1);    
  }

  private void initComponents() {

    // Closing the window goes through the same path as Cancel, so returnStatus is RET_CANCEL.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog();
      }
    });
    getContentPane().setLayout(new BorderLayout(20, 20));

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    okButton = new JButton();
    okButton.setText("OK");
    okButton.addActionListener(evt -> okButtonActionPerformed());
    buttonPanel.add(okButton);
    cancelButton = new JButton();
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(evt -> cancelButtonActionPerformed());
    buttonPanel.add(cancelButton);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    optionsPanel = new JPanel();
    optionsPanel.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    
    tableNameLabel = new JLabel();
    tableNameLabel.setText("Name of new table: ");
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.EAST;
    optionsPanel.add(tableNameLabel, gc);
    
    tableNameTextField = new JTextField();
    // Removing the drop target keeps dragged content from being dropped into the name field.
    tableNameTextField.setDropTarget(null);
    tableNameTextField.setPreferredSize(new java.awt.Dimension(200, 20));
    tableNameTextField.setToolTipText("Name of table to be created");
    tableNameTextField.addActionListener(
      evt -> tableNameTextFieldActionPerformed());
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(tableNameTextField, gc);
    
    JSeparator sep = new JSeparator();
    sep.setMinimumSize(new Dimension(1, 1));
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(10, 0, 5, 0);
    gc.gridy = 2;
    optionsPanel.add(sep, gc);
    
    expertFeaturesLabel = new JLabel();
    expertFeaturesLabel.setText("Expert features");
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(expertFeaturesLabel, gc);
    gc = new GridBagConstraints();
    optionsPanel.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gc);
    
    fingerprintLengthLabel = new JLabel();
    fingerprintLengthLabel.setText("Fingerprint length: ");
    gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(fingerprintLengthLabel, gc);
    
    numberOfIntsComboBox = new JComboBox<>();
    numberOfIntsComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
    numberOfIntsComboBox.setName("Length of fingerprint in INTEGER units");
    numberOfIntsComboBox.setToolTipText("Length of fingerprints in INTEGER" +
                                        " size units");
    gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(numberOfIntsComboBox, gc);
    
    bytesLabel = new JLabel();
    bytesLabel.setText(" X 4 bytes");
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.VERTICAL;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(bytesLabel, gc);
    
    bitsLabel = new JLabel();
    bitsLabel.setText("Bits to be set for patterns: ");
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.EAST;
    optionsPanel.add(bitsLabel, gc);
    
    numberOfOnesComboBox = new JComboBox<>();
    numberOfOnesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
    numberOfOnesComboBox.setToolTipText("Number of bits set to 1 in the" +
                                        " fingerprint of patterns");
    // Fills "1" to "19"; getData parses the selected string back to an int, so the entries must
    // stay numeric.
    for (int i = 1; i < 20; i++)
      numberOfOnesComboBox.addItem(Integer.toString(i));
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.VERTICAL;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(numberOfOnesComboBox, gc);
    
    patternLengthLabel = new JLabel();
    patternLengthLabel.setText("Maximum pattern length: ");
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(patternLengthLabel, gc);
    
    numberOfEdgesComboBox = new JComboBox<>();
    numberOfEdgesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
    numberOfEdgesComboBox.setToolTipText("Size of the longest patterns used" +
                                         " for the creation of fingerprints");
    for (int i = 1; i < 20; i++)
        numberOfEdgesComboBox.addItem(Integer.toString(i));
    gc = new GridBagConstraints();
    optionsPanel.add(numberOfEdgesComboBox, gc);
    
    bondsLabel = new JLabel();
    bondsLabel.setText(" bonds");
    gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(bondsLabel, gc);
    
    absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag", true);
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(absoluteStereoCheckBox, gc);

    structuralKeysCheckBox = new JCheckBox("Structural keys", false);
    // A key file that cannot be read is reported inside; any other exception is only printed
    // here, and the checkbox keeps its new state.
    structuralKeysCheckBox.addActionListener(event-> {
      try { structuralFingerprintCheckBoxActionPerformed(); }
      catch (Exception e) { e.printStackTrace(); }
    });
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(structuralKeysCheckBox, gc);

    duplicateFilteringCheckBox = 
      new JCheckBox("Filter out duplicate structures", false);
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(duplicateFilteringCheckBox, gc);

    tautomerDuplicateCheckCheckBox = 
      new JCheckBox("Duplicate search uses tautomers", false);
    gc = new GridBagConstraints();
    gc.gridx = 1;
    gc.anchor = GridBagConstraints.WEST;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(tautomerDuplicateCheckCheckBox, gc);
    
    // Reuses the constraints from the tautomer checkbox but overrides row, column, width and
    // anchor, placing the standardization panel on row 11 across four columns.
    gc.gridy = 11;    
    gc.gridx = 0;
    gc.gridwidth = 4;
    gc.anchor = GridBagConstraints.CENTER;
    stChooser = new StandardizationChooser(this);
    optionsPanel.add(stChooser.getPanel(), gc);
    
    // Row 12, directly below the standardization panel.
    gc.gridy++;    
    gc.gridx = 0;
    sep = new JSeparator();
    sep.setMinimumSize(new Dimension(1, 1));
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(10, 0, 5, 0);
    optionsPanel.add(sep, gc);
    
    tableTypeLabel = new JLabel();
    tableTypeLabel.setText("Table type");
    gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.anchor = GridBagConstraints.WEST;
    optionsPanel.add(tableTypeLabel, gc);
    gc = new GridBagConstraints();
    optionsPanel.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gc);
    
    // One radio button per table type; its position in TABLE_TYPE_NAMES becomes its tableType.
    int tableTypeCount = UpdateHandler.TABLE_TYPE_NAMES.length;
    tableModeButtons = new TableModeRadioButton[tableTypeCount];
    ButtonGroup tableModeButtonGroup = new ButtonGroup();
    for (int x = 0; x < tableTypeCount; ++x) {
      tableModeButtons[x] = 
        new TableModeRadioButton(UpdateHandler.TABLE_TYPE_NAMES[x], x);

      // DBMS type 4 is MS Access, which does not support Markush libraries
      if (getDBMS() == 4 &&
          TABLE_TYPE_NAMES[x].equals("Markush libraries")) {
        tableModeButtons[x].setToolTipText("This table type is not allowed" +
                                           " for MS Access");
        tableModeButtons[x].setEnabled(false);
      } else {
        tableModeButtons[x].setToolTipText(
          UpdateHandler.TABLE_TYPE_EXPLANATIONS[x]);
        tableModeButtons[x].addActionListener(tableModeListener);
        // Only enabled buttons join the group and get the listener, so a disabled type is never
        // selectable and never drives the other controls.
        tableModeButtonGroup.add(tableModeButtons[x]);
      }
    }
    // Setting the selection in code does not fire an action event, so the fingerprint lists for
    // type 0 are filled by the explicit call that follows.
    tableModeButtons[0].setSelected(true);
    setFingerprintsForTableMode(0);
    
    // The first button follows the rigid indent in the label's row; later buttons use column 1 so
    // they line up beneath it.
    for (int x = 0; x < tableTypeCount; ++x) {
      gc = new GridBagConstraints();
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.anchor = GridBagConstraints.WEST;
      if (x > 0)
        gc.gridx = 1;
      optionsPanel.add(tableModeButtons[x], gc);
    }
    
    getContentPane().add(optionsPanel, BorderLayout.CENTER);

    // These three empty panels only occupy the east, west and north regions of the border layout.
    eastPanel = new java.awt.Panel();
    eastPanel.setLayout(new FlowLayout());
    getContentPane().add(eastPanel, BorderLayout.EAST);

    westPanel = new java.awt.Panel();
    westPanel.setLayout(new FlowLayout());
    getContentPane().add(westPanel, BorderLayout.WEST);

    northPanel = new java.awt.Panel();
    northPanel.setLayout(new FlowLayout());
    getContentPane().add(northPanel, BorderLayout.NORTH);
  }

    
  
  private void structuralFingerprintCheckBoxActionPerformed() {
    if (structuralKeysCheckBox.isSelected()) {
      // Runs only when the box has just been checked; unchecking goes to the else branch and drops
      // any loaded keys.
      JFileChooser fc = new JFileChooser();
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // Stays null, so each accept check below receives null.
      File file = null;
            
      fc.setName("FileChooser");
      StructureFileFilter filter, def;
      filter = new StructureFileFilter(new String[]{
          "sd", "sdf", "smi", "mol", "rd", "rdf", "rxn", "mrv" }, 
            "All structure files");
      fc.addChoosableFileFilter(filter);
      def = filter;

      filter = new StructureFileFilter(new String[]{ "sd", "sdf" }, 
                                       "MDL SDfiles");
      fc.addChoosableFileFilter(filter);
      
      filter = new StructureFileFilter(new String[]{ "sma", "smarts" }, 
                                       "Daylight SMARTS files");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file))
        def = filter;
      filter = new StructureFileFilter("smi", "Daylight SMILES files");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file))
        def = filter;
      filter = new StructureFileFilter("mol", "MDL Molfiles");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file))
        def = filter;

      filter = new StructureFileFilter(new String[]{ "rd", "rdf" }, 
                                       "MDL RDfiles");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file))
        def = filter;
      filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file))
        def = filter;
      filter = new StructureFileFilter("mrv", "Marvin document");
      fc.addChoosableFileFilter(filter);
      if (filter.accept(file))
        def = filter;
      // The initial filter is "All structure files" unless one of the accept checks above chose
      // another, and the generic all-files filter is removed.
      fc.setFileFilter(def);
      fc.addChoosableFileFilter(filter);
      fc.setAcceptAllFileFilterUsed(false);
      fc.showOpenDialog(null);
      File structureFile = fc.getSelectedFile();
            
      if (structureFile != null) {
        try {
          String filename = structureFile.getName();
          // Takes the text after the last dot; "keys.smarts" gives "smarts". A name with no dot
          // gives the whole name, since lastIndexOf returns -1 and +1 makes it 0.
          String extension = filename.substring(filename.lastIndexOf('.') + 1);

          StrucFPConfig sc = new StrucFPConfig();
          // Both "sma" and "smarts" extensions make the file be read as SMARTS queries; every
          // other extension is read as ordinary structures.
          boolean structuralKeySmartsMode = extension.startsWith("sma");
          try (FileInputStream in = new FileInputStream(structureFile)) {
            sc.readMolecules(in, structuralKeySmartsMode);
          }
          int count = sc.getNumberOfKeys();
          int integers = sc.getNumberOfIntegersNeeded();
          MessageDialog.showMessage(
            this, "Structures : " + count + "\n" + 
                  "Number of extra fingerpint columns to be used : " + 
                  integers);
          // Set only after the file was read and the count shown, so a failed read never leaves a
          // half-filled config.
          structuralKeyConfig = sc;
        }
        catch (IOException | RuntimeException e) {
          e.printStackTrace();
          MessageDialog.showMessage(this, "Error while reading custom" +
                                          " structural key structures from" +
            " file.");
          structuralKeyConfig = null;
        }
      }
            
      // Covers both a failed read and a cancelled chooser: the config was cleared when the box was
      // last unchecked, so it is still null and the box is unchecked again.
      if (structuralKeyConfig == null)
        structuralKeysCheckBox.setSelected(false);
    } else {
      structuralKeyConfig = null;
    }
  }

  private void tableNameTextFieldActionPerformed() {
        
  }

  private void okButtonActionPerformed() {
    doClose(RET_OK);
  }

  private void cancelButtonActionPerformed() {
    doClose(RET_CANCEL);
  }

  private void closeDialog() {
    doClose(RET_CANCEL);
  }

  /**
   * The status is stored before hiding, so a caller blocked in setVisible on a modal dialog sees
   * the final value once that call returns.
   */
  private void doClose(int retStatus) {
    returnStatus = retStatus;
    setVisible(false);
    dispose();
  }
  /**
   * Radio button that carries its table-type index, letting the listener and findTableType read
   * the type without mapping labels.
   */
  private static class TableModeRadioButton extends JRadioButton {

    private static final long serialVersionUID = 1L;

    TableModeRadioButton(String text, int tableType) {
      super(text);
      this.tableType = tableType;
    }

    public int tableType = 0;
  }
  /**
   * Starts as RET_CANCEL, so getData yields null unless the OK button was used.
   */
  private int returnStatus = RET_CANCEL;


  /**
   * Must be called after the dialog has closed; it reads the widget values, which are still held
   * after dispose.
   */
  public StructureTableOptions getData() {
    StructureTableOptions data = null;
    if (returnStatus == RET_OK) {
      int tableType = findTableType();
      data = new StructureTableOptions(
              tableNameTextField.getText().trim(),
              tableType);
      // Uses the current table type, the same mode that filled the length list, so the position
      // maps back to the count that was shown; for type 1, position 2 yields 64.
      data.setFpNumberOfInts(indexToIntCount(
        tableType, numberOfIntsComboBox.getSelectedIndex()));
      // The bit and bond lists hold plain integers, so parsing the selected text gives the chosen
      // value directly.
      data.setFpNumberOfOnes(
                          Integer.parseInt(
                          (String) numberOfOnesComboBox.getSelectedItem()));
      data.setFpNumberOfBonds(
                          Integer.parseInt(
                          (String) numberOfEdgesComboBox.getSelectedItem()));
      data.setStandardizerConfig(stChooser.getConfig());
      data.setAbsoluteStereo(absoluteStereoCheckBox.isSelected());
      data.setStructuralKeyConfig(structuralKeyConfig);
      data.setTautomerDuplicateChecking(
        tautomerDuplicateCheckCheckBox.isSelected());
      data.setDuplicateFiltering(duplicateFilteringCheckBox.isSelected());
    }
    return data;
  }

  /**
   * Returns the tableType of the selected radio button. It throws IllegalArgumentException if none
   * is selected, which cannot happen after initComponents selects button 0 unless that button was
   * left outside the group.
   */
  private int findTableType() {
    for (int i = 0; i < tableModeButtons.length; ++i) {
      if (tableModeButtons[i].isSelected()) {
        return tableModeButtons[i].tableType;
      }
    }
    throw new IllegalArgumentException("Not found.");
  }
}
