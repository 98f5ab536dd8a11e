package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound that can be picked for an Interval, played through a media player where it has one.
 */
public abstract class Option {
	public String label;
	public boolean enabled = true;
	public int volume = 100;
	public PlayerListener listener;
	public Player mediaPlayer;

	public Option(String label) {
		this.label = label;
	}

	// the media player of this sound; none by default
	public Player createPlayer() throws Exception {
		return null;
	}

	// creates, realizes and prefetches the player once
	public void prepare() throws Exception {
		if (mediaPlayer == null) {
			Player player = createPlayer();
			if (player != null) {
				if (listener != null) {
					player.addPlayerListener(listener);
				}
				player.realize();
				player.prefetch();
				mediaPlayer = player;
				handleByte((byte) volume);
			}
		}
	}

	public void start() throws Exception {
		prepare();
		if (mediaPlayer != null) {
			if (mediaPlayer.getState() != Player.STARTED) {
				try {
					mediaPlayer.setMediaTime(0);
				} catch (MediaException e) {
				}
			}
			mediaPlayer.start();
		}
	}

	public void stop() throws MediaException {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	public void deallocate() {
		if (mediaPlayer != null) {
			mediaPlayer.deallocate();
		}
	}

	public void close() {
		Player player = mediaPlayer;
		mediaPlayer = null;
		if (player != null) {
			player.close();
		}
	}

	// sets the volume in percent; true when the player's VolumeControl took it
	public boolean handleByte(byte level) {
		volume = level;
		VolumeControl control;
		if (mediaPlayer != null && (control = (VolumeControl) mediaPlayer.getControl("VolumeControl")) != null) {
			control.setLevel(level);
			return true;
		}
		return false;
	}

	// a player that reported an error is dropped and created again on the next prepare
	public void handlePlayerError() {
		close();
	}

	public void playLimited(int level, int limit) throws Exception {
		start();
	}

	public static boolean play(Option option, int level, int limit) throws Exception {
		option.handleByte((byte) level);
		option.playLimited(level, limit);
		return true;
	}

	public String toString() {
		return label;
	}

	// MIDI volume 0..127 from a percentage
	public static byte toMidiVolume(int percent) {
		return (byte) (Math.max(0, Math.min(percent, 100)) * 127 / 100);
	}
}
