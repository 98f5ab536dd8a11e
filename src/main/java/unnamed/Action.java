package unnamed;

// builds the screen of a menu entry and handles its commands
public interface Action {

    // fills entry.data (and its commands) for the requested title
    void process(MenuEntry entry) throws Exception;

    // handles entry.hint; returns the label of the next command or null
    String resolve(MenuEntry entry) throws Exception;
}
