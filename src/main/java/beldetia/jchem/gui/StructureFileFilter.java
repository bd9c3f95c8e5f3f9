/*
 * Acts as a file chooser filter that lets folders through, matches the given extensions without
 * regard to case, and lists them in its description.
 */
package beldetia.jchem.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files with one of the given extensions; a null file is not accepted.
 */
public class StructureFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;

    public StructureFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    public StructureFileFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    @Override
    public boolean accept(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            // The dot is added before comparing, so "mol" matches "a.MOL" but not "amol".
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        // For example, {"sdf", "mol"} with "Structures" gives "Structures (*.sdf, *.mol)".
        return description + " (*." + String.join(", *.", extensions) + ")";
    }
}
