// Stand-in for the structure table options of the outside beldetia library: what a new
// structure table is created with.
package beldetia.jchem.db;

import beldetia.sss.screen.StrucFPConfig;

public class StructureTableOptions {

    private final String name;
    private final int tableType;
    private int fpNumberOfInts;
    private int fpNumberOfOnes;
    private int fpNumberOfBonds;
    private String standardizerConfig;
    private boolean absoluteStereo;
    private StrucFPConfig structuralKeyConfig;
    private boolean tautomerDuplicateChecking;
    private boolean duplicateFiltering;
    private String chemTermColsConfig;

    public StructureTableOptions(String name, int tableType) {
        this.name = name;
        this.tableType = tableType;
    }

    public String getName() { return name; }
    public int getTableType() { return tableType; }
    public int getFpNumberOfInts() { return fpNumberOfInts; }
    public void setFpNumberOfInts(int fpNumberOfInts) { this.fpNumberOfInts = fpNumberOfInts; }
    public int getFpNumberOfOnes() { return fpNumberOfOnes; }
    public void setFpNumberOfOnes(int fpNumberOfOnes) { this.fpNumberOfOnes = fpNumberOfOnes; }
    public int getFpNumberOfBonds() { return fpNumberOfBonds; }
    public void setFpNumberOfBonds(int fpNumberOfBonds) { this.fpNumberOfBonds = fpNumberOfBonds; }
    public String getStandardizerConfig() { return standardizerConfig; }
    public void setStandardizerConfig(String standardizerConfig) { this.standardizerConfig = standardizerConfig; }
    public boolean isAbsoluteStereo() { return absoluteStereo; }
    public void setAbsoluteStereo(boolean absoluteStereo) { this.absoluteStereo = absoluteStereo; }
    public StrucFPConfig getStructuralKeyConfig() { return structuralKeyConfig; }
    public void setStructuralKeyConfig(StrucFPConfig structuralKeyConfig) { this.structuralKeyConfig = structuralKeyConfig; }
    public boolean isTautomerDuplicateChecking() { return tautomerDuplicateChecking; }
    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) { this.tautomerDuplicateChecking = tautomerDuplicateChecking; }
    public boolean isDuplicateFiltering() { return duplicateFiltering; }
    public void setDuplicateFiltering(boolean duplicateFiltering) { this.duplicateFiltering = duplicateFiltering; }
    public String getChemTermColsConfig() { return chemTermColsConfig; }
    public void setChemTermColsConfig(String chemTermColsConfig) { this.chemTermColsConfig = chemTermColsConfig; }
}
