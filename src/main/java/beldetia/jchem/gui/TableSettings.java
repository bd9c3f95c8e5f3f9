/*
 * Holds per-table option values keyed by table name. TableOptionsSetter keeps two of these, one
 * edited and one cloned snapshot, and compares them field by field.
 */
package beldetia.jchem.gui;

import java.util.HashMap;

public class TableSettings {
	/**
	 * Every accessor dereferences the lookup result without a check, so a name never passed to
	 * addTable makes the getters and setters throw NullPointerException.
	 */
	private final HashMap<String, TableSetting> tables = new HashMap<>();
	
	public void addTable(String tableName, TableSetting settings) {
		// Adding an existing name replaces its previous setting.
		tables.put(tableName, settings);
	}
	
	@Override
	public TableSettings clone() {
		// The copy gets its own map filled with each entry's clone result, so putting or replacing
		// entries in one leaves the other unaffected.
		TableSettings clone = new TableSettings();
		for (String key : tables.keySet()) {
			TableSetting value = tables.get(key);
			clone.tables.put(key, value.clone());
		}
		return clone;
	}
	
	public void setAbsoluteStereoFlag(String tableName, boolean absStereo) {
		TableSetting setting = tables.get(tableName);
		setting.absoluteStereo = absStereo;
	}
	public boolean getAbsoluteStereoFlag(String tableName) {
		TableSetting setting = tables.get(tableName);
		return setting.absoluteStereo;
	}
	
	public void setTautomerDuplicateFiltering(String tableName, boolean useTautomers) {
		TableSetting setting = tables.get(tableName);
		setting.tautomerDuplicateFiltering = useTautomers;
	}
	
	public void setDuplicateFiltering(String tableName, boolean duplicateFiltering) {
		TableSetting setting = tables.get(tableName);
		setting.duplicateFiltering = duplicateFiltering;
	}
	
	public boolean getTautomerDuplicateFiltering(String tableName) {
		TableSetting setting = tables.get(tableName);
		return setting.tautomerDuplicateFiltering;
	}
	
	public boolean getDuplicateFiltering(String tableName) {
		TableSetting setting = tables.get(tableName);
		return setting.duplicateFiltering;
	}

	public void setStandardization(String tableName, String stdConfig) {
		TableSetting setting = tables.get(tableName);
		setting.stdConfig = stdConfig;
	}
	
	public String getStandardization(String tableName) {
		TableSetting setting = tables.get(tableName);
		return setting.stdConfig;
	}
}
