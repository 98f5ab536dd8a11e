package unnamed;

/**
 * Regulates processing speeds in waitForDeadline()
 */
public final class FrameThrottle {
    private int targetDelay;
    private long averageLag;
    private long sampleCount;
    public int delay;
    private int maxDelay;
    private long deadline;

    static {
        // Spin until the system clock has moved on from its first reading
        long t0 = System.currentTimeMillis();
        int i = 0;
        while (i < 10) {
            Thread.yield();
            if (System.currentTimeMillis() != t0) {
                i++;
            }
        }
    }

    public FrameThrottle(int newDelay, int max) {
        targetDelay = 10;
        delay = 0;
        averageLag = 0;
        sampleCount = 0;
        delay = newDelay;
        maxDelay = max;
    }

    public final int scheduleDeadline(long timestamp) {
        deadline = timestamp;
        return (int)(timestamp - System.currentTimeMillis() - delay);
    }

    private long slackUntil(long anchor) {
        return deadline - delay - anchor;
    }

    public final int waitForDeadline() {
        int lag = 0;
        if (deadline != 0) {
            long start = System.currentTimeMillis();
            sampleCount++;
            if (sampleCount > 100) {
                sampleCount = 100;
            }
            int delta = 0;
            lag = (int)(start - deadline);
            if (lag <= 0) {
                long opportunityInterval = slackUntil(start);
                if (opportunityInterval > 0) {
                    try {
                        Thread.sleep(opportunityInterval);
                    } catch (Exception e) {
                    }
                    start = System.currentTimeMillis();
                } else if (-lag > delay / 2) {
                    delta = -1;
                }
                while (start < deadline) {
                    Thread.yield();
                    start = System.currentTimeMillis();
                }
                lag = (int)(start - deadline);
            } else if (lag <= 1000) {
                averageLag = (averageLag * (sampleCount - 1) + (long)lag) / sampleCount;
                if (averageLag > targetDelay) {
                    if (delay < maxDelay) {
                        delta = 50;
                    }
                } else {
                    delta = 1;
                }
            }
            if (delta != 0) {
                adjustDelay(delta);
            }
            deadline = 0;
        }
        return lag;
    }

    private void adjustDelay(int d) {
        long prevDelay = delay;
        delay += d;
        if (delay > maxDelay) {
            delay = maxDelay;
        } else if (delay < 10) {
            delay = 10;
        }
        averageLag = averageLag * prevDelay / delay;
    }

    public final String toString() {
        return "av:" + averageLag + " y:" + delay;
    }
}
