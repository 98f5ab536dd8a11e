package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public final class HelpMap extends Hashtable {
    
    public HelpMap() {
        put("Main Help", "Main application menu.");

        put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
    }

    /**
     * Obtain help text that describes a screen or a labelled key. Used on screen and menu items.
     * 
     * @param key screen name or menu command
     * @return the labelled help text, or null if there is none
     */

    public final String getHelpFor(Object key) {
        String helpText = null;
        if (key instanceof Command) key = ((Command)key).getLabel();
        if ((helpText = (String)get(key)) != null)
            helpText = key + ": " + helpText;
        return helpText;
    }

}
