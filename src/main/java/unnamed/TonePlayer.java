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

    public final void playLimited(int mediaType, int dt) throws Exception {
        int saveDuration = duration;
        duration = Math.min(duration, dt);
        start();
        duration = saveDuration;
    }

    public final void start() throws Exception {
        long t0 = System.currentTimeMillis();
        Manager.playTone (frequency,duration, volume);
    }

    public final String toString() {
        return super.toString() + " " + duration + "ms";
    }
}
