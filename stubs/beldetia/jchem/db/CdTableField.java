// Stand-in for the standard columns of a structure table in the outside beldetia library.
package beldetia.jchem.db;

public enum CdTableField {
    CD_ID, CD_STRUCTURE, CD_SMILES, CD_FORMULA, CD_SORTABLE_FORMULA, CD_MOLWEIGHT, CD_HASH, CD_FLAGS,
    CD_TIMESTAMP, CD_PRE_CALCULATED;

    /** The column name, in lower case; fingerprint columns are cd_fp1, cd_fp2 and so on. */
    public String getFieldName() {
        return name().toLowerCase();
    }
}
