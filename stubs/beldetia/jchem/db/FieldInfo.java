// Stand-in for a column of a structure table in the outside beldetia library, with the file
// field it is connected to at import.
package beldetia.jchem.db;

public class FieldInfo {

    private final String name;
    private final String typeName;
    private final int sqlType;
    private final boolean chemTermBased;
    private String otherName = "";

    FieldInfo(String name, String typeName, int sqlType, boolean chemTermBased) {
        this.name = name;
        this.typeName = typeName;
        this.sqlType = sqlType;
        this.chemTermBased = chemTermBased;
    }

    public String getName() { return name; }
    public String getTypeName() { return typeName; }
    public int getSqlType() { return sqlType; }

    /** The connected file field, "" when none. */
    public String getOtherName() { return otherName; }

    public void setOtherName(String otherName) {
        this.otherName = otherName == null ? "" : otherName;
    }

    private boolean is(CdTableField field) {
        return name.equalsIgnoreCase(field.getFieldName());
    }

    public boolean isStructure() { return is(CdTableField.CD_STRUCTURE); }
    public boolean isFingerprint() { return name.toLowerCase().matches("cd_fp[0-9]+"); }
    public boolean isSmiles() { return is(CdTableField.CD_SMILES); }
    public boolean isFormula() { return is(CdTableField.CD_FORMULA); }
    public boolean isSortableFormula() { return is(CdTableField.CD_SORTABLE_FORMULA); }
    public boolean isMolWeight() { return is(CdTableField.CD_MOLWEIGHT); }
    public boolean isHash() { return is(CdTableField.CD_HASH); }
    public boolean isFlags() { return is(CdTableField.CD_FLAGS); }
    public boolean isDate() { return is(CdTableField.CD_TIMESTAMP); }
    public boolean isPrecalculated() { return is(CdTableField.CD_PRE_CALCULATED); }
    public boolean isChemTermBased() { return chemTermBased; }
}
