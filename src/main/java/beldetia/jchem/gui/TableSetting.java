package beldetia.jchem.gui;

/**
 * The options of one structure table that the Table Options dialog edits.
 */
public class TableSetting implements Cloneable {
    public boolean absoluteStereo;
    public boolean tautomerDuplicateFiltering;
    public boolean duplicateFiltering;
    public String stdConfig;

    @Override
    public TableSetting clone() {
        try {
            return (TableSetting) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
