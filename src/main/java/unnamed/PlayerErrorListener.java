/*
 * Forwards Player events to an Option: an ERROR event calls handlePlayerError, and every event
 * then wakes one thread waiting on the owner's monitor.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Player error listener
 */
public final class PlayerErrorListener implements PlayerListener {
	private Option owner;
	public PlayerErrorListener(Option owner) {
		this.owner = owner;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event==PlayerListener.ERROR) {
			owner.handlePlayerError();
		}
		// notify needs the owner's monitor, and it runs for every event type, not only errors.
		synchronized (owner) {
			owner.notify();
		}
	}
}
