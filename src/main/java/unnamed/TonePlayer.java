package unnamed;

import javax.microedition.media.Manager;

public final class TonePlayer extends Option {
    private int frequency;
    private int duration;

    public TonePlayer(String s, int newfrequency, int newduration) {
        super(s);
        frequency = newfrequency;
        duration = newduration;
    }

    public final void playLimited(int level, int limit) throws Exception {
        int saveDuration = duration;
        duration = Math.min(duration, limit);
        start();
        duration = saveDuration;
    }

    public final void start() throws Exception {
        Manager.playTone (frequency,duration, volume);
    }

    public final String toString() {
        return super.toString() + " " + duration + "ms";
    }
}
