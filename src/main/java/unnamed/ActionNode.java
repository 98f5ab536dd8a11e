/*
 * Base menu action that stores its label, the MenuController obtained for the given
 * LicenceManager, and that manager's midlet; process does nothing and resolve returns null.
 */
package unnamed;

/**
 * MenuEntry actions.
 * 
 */
public class ActionNode implements Action {

    public String label;
    public MenuController context;
    public AppContext session;


    public ActionNode(LicenceManager displayManager, String label) {
        this.label = label;
        this.context = MenuController.getInstance(displayManager);
        this.session = displayManager.midlet;
    }

    public void process(MenuEntry parent) throws Exception {}

    public String resolve(MenuEntry parent) throws Exception {
        return null;
    }

}
