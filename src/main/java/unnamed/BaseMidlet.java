/*
 * Passes the MIDlet lifecycle to a LicenceManager core that the subclass builds from a
 * DisplayAdapter context. Each lifecycle callback takes the same private lock, so start, pause and
 * destroy never run at once.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// base MIDlet that forwards the lifecycle calls to the core
public abstract class BaseMidlet extends MIDlet {
    private Object lock = new Object();
    public LicenceManager core;
    public BaseMidlet() {
        // createCore runs inside this constructor, before any field initialisers of the subclass,
        // so it must not rely on the subclass's own fields.
        this.core = createCore(createContext());
    }
    public abstract LicenceManager createCore(AppContext context);
    public AppContext createContext() {
        AppContext result;
        result = new DisplayAdapter(this);
        return result;
    }
    public final void startApp() throws MIDletStateChangeException {
        synchronized (this.lock) {
            try {
                // Any Throwable from checkLicence goes to reportError and is not rethrown, so
                // startApp does not fail for that cause.
                this.core.checkLicence();
            } catch (Throwable x) {
                this.core.reportError("startApp", x);
            }
        }
    }
    public final void pauseApp() {
        synchronized (this.lock) {
            this.core.pause();
        }
    }
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        synchronized (this.lock) {
            // A false result from shutdown is turned into a MIDletStateChangeException.
            if (!this.core.shutdown(unconditional)) {
                throw new MIDletStateChangeException();
            }
        }
    }
}
