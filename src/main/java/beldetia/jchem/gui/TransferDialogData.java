/*
 * Carries the options of transfer dialogs: import, export, delete, regenerate and table options,
 * coded 0 to 4. A subset of the options persists in a Properties object under keys prefixed by the
 * type's name, such as import.fileName. getFromSettings builds an instance with defaults and
 * overlays stored values; save writes back only the fields its type uses. For table options only
 * selectedTable is persisted, and the caller fills the table list and settings.
 */
package beldetia.jchem.gui;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class TransferDialogData {
	/** Table according to the data is related to */
	public String selectedTable;
	/** File according to the data is related to */
	public String fileName;
	/** Number of records */
	public int numberOfRecords;
	/** Halt at erroneous lines or not */
	public boolean isHaltAtError;
	/** Set import "Calculate chiral flag" option */
	public boolean setChiralFlag;
	/** Set import "Allow empty structures" option */
	public boolean allowEmptyStructures;
	/** All the tables */
	public Vector<String> tables;
	/** Drop checked */
	public boolean isDrop;
	/** Delete condition */
	public String deleteWhereString;
	/** Regenerate all */
	public boolean regenerateAll;
	/** Regenerate options */
	public Map<Integer, Boolean> regenerationOptions;
	/**
	 * Edited settings for type 4, with oldTableSettings holding the pre-edit snapshot; both stay
	 * null until a caller fills them.
	 */
	public TableSettings tableSettings;
	public TableSettings oldTableSettings;

	static final int DEFAULT_NUMBER_OF_RECORDS = 100;
	static final boolean DEFAULT_IS_HALT_AT_ERROR = true;
	static final boolean DEFAULT_SET_CHIRAL_FLAG = false;
	static final boolean DEFAULT_ALLOW_EMPTY = true; 

	/**
	 * Fixed at construction; it picks the key prefix and which fields save writes.
	 */
	private final int type;

	public TransferDialogData(int type) {
		selectedTable = null;
		fileName = null;
		numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
		isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
		setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
		allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
		isDrop = false;
		this.type = type;
		tables = new Vector<>();
		deleteWhereString = "";
		regenerateAll = false;
		tableSettings = null;
		oldTableSettings = null;
	}
    /**
     * Maps the type code to the key prefix; any other code returns null, and string concatenation
     * then yields keys starting with "null".
     */
    static String typeToString( int type ){
    	String transfer = null;
		switch (type) {
		case 0:
			transfer = "import";
			break;
		case 1:
			transfer = "export";
			break;
		case 2:
			transfer = "delete";
			break;
		case 3:
			transfer = "regenerate";
			break;
		case 4:
			transfer = "table_options";
			break;
		default:
			break;
		}
		return transfer; 
    }
	
	public static TransferDialogData getFromSettings(Properties settings, int type) {
		String transfer = typeToString(type);
		TransferDialogData tdd = new TransferDialogData(type);
		// Read for every type; a missing key leaves it null.
		tdd.selectedTable = settings.getProperty(transfer + ".selectedTable");
		// import or export
		if (type == 0 || type == 1) {
			tdd.fileName = settings.getProperty(transfer + ".fileName");
		}
		// import only
		if (type == 0) {
			String s = settings.getProperty(transfer + ".numberOfRecords");
			if (s == null) {
				tdd.numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
			} else {
				// A non-numeric stored value makes Integer.parseInt throw NumberFormatException.
				tdd.numberOfRecords = Integer.parseInt(s);
			}
			s = settings.getProperty(transfer + ".isHaltAtError");
			if (s == null) {
				tdd.isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
			} else {
				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// stored text reads as false.
				tdd.isHaltAtError = Boolean.parseBoolean(s);
			}
			s = settings.getProperty(transfer + ".setChiralFlag");
			if (s == null) {
				tdd.setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
			} else {
				tdd.setChiralFlag = Boolean.parseBoolean(s);
			}
			s = settings.getProperty(transfer + ".areEmptyStructuresAllowed");
			if (s == null) {
				tdd.allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
			} else {
				tdd.allowEmptyStructures = Boolean.parseBoolean(s);
			}
		}
		return tdd;
	}

	public void save(Properties settings) {
		String transfer = typeToString(type);
		// A null selectedTable leaves any stored value in place instead of removing it.
		if (selectedTable != null) settings.put(transfer + ".selectedTable", selectedTable);
		// import or export
		if (type == 0 ||type == 1 ) {
			// Properties, being a Hashtable, rejects null values, so fileName must be set for
			// import and export before saving.
			settings.put(transfer + ".fileName", fileName);
		}
		// import only
		if (type == 0) {
			// Zero removes the key, so the next getFromSettings falls back to the default: saving
			// 0 and then loading gives 100.
			if (numberOfRecords == 0) {
				settings.remove(transfer + ".numberOfRecords");
			} else {
				settings.put(transfer + ".numberOfRecords", Integer.toString(numberOfRecords));
			}
			settings.put(transfer + ".isHaltAtError", Boolean.toString(isHaltAtError));
			settings.put(transfer + ".setChiralFlag", Boolean.toString(setChiralFlag));
			settings.put(transfer + ".areEmptyStructuresAllowed", Boolean.toString(allowEmptyStructures));
		}
	}
}
