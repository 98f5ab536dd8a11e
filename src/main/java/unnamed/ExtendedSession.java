/*
 * Adds no members to AppContext; any ExtendedSession is usable wherever an AppContext is expected.
 */
package unnamed;

public interface ExtendedSession extends AppContext {
    


}
