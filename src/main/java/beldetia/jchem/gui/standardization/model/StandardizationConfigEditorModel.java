/*
 * Holds the single StandardizerConfiguration the editor works on; the editor view's constructor
 * calls toXML on it, so it must be set before that view is built.
 */
package beldetia.jchem.gui.standardization.model;

import beldetia.standardizer.configuration.StandardizerConfiguration;

/**
 * The configuration that the standardizer configuration editor works on.
 */
public class StandardizationConfigEditorModel {

    private StandardizerConfiguration configElements;

    public StandardizerConfiguration getConfigElements() {
        return configElements;
    }

    public void setConfigElements(StandardizerConfiguration configElements) {
        this.configElements = configElements;
    }
}
