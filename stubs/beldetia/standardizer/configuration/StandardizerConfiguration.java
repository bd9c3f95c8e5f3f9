// Stand-in for the standardizer configuration of the outside beldetia library: the ordered list
// of standardization actions, kept as a small XML form.
package beldetia.standardizer.configuration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandardizerConfiguration {

    /** The actions known here, in the order they run. */
    public static final String[] ACTIONS = { "removeExplicitH", "clearStereo", "dearomatize", "aromatize" };

    private final List<String> actions = new ArrayList<>();

    public StandardizerConfiguration(List<String> actions) {
        for (String action : ACTIONS) {
            if (actions.contains(action)) {
                this.actions.add(action);
            }
        }
    }

    /** Reads the XML form; an unknown action is refused. */
    public static StandardizerConfiguration parse(InputStream in) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("Action");
            List<String> actions = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                String id = ((Element) nodes.item(i)).getAttribute("ID");
                if (!List.of(ACTIONS).contains(id)) {
                    throw new IllegalArgumentException("Unknown standardizer action: " + id);
                }
                actions.add(id);
            }
            return new StandardizerConfiguration(actions);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a standardizer configuration: " + e.getMessage(), e);
        }
    }

    public static StandardizerConfiguration parse(String xml) {
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public List<String> getActions() {
        return actions;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<StandardizerConfiguration>\n");
        for (String action : actions) {
            sb.append("  <Action ID=\"").append(action).append("\"/>\n");
        }
        return sb.append("</StandardizerConfiguration>\n").toString();
    }
}
