// Stand-in for the configuration builder panel of the outside beldetia library: one check box
// for each standardizer action, loaded from and saved to the configuration XML.
package com.beldetia.alchemist.configbuilder.ui;

import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ConfigBuilderPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final List<JCheckBox> boxes = new ArrayList<>();

    public ConfigBuilderPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (String action : StandardizerConfiguration.ACTIONS) {
            JCheckBox box = new JCheckBox(action);
            box.setName(action);
            boxes.add(box);
            add(box);
        }
    }

    public void loadConfiguration(InputStream in) {
        List<String> actions = StandardizerConfiguration.parse(in).getActions();
        for (JCheckBox box : boxes) {
            box.setSelected(actions.contains(box.getName()));
        }
    }

    public void saveConfiguration(OutputStream out) {
        List<String> actions = new ArrayList<>();
        for (JCheckBox box : boxes) {
            if (box.isSelected()) {
                actions.add(box.getName());
            }
        }
        try {
            out.write(new StandardizerConfiguration(actions).toXML().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
