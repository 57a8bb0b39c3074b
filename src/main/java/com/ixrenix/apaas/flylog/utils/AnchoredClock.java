/*
 * Gives wall-clock time in nanoseconds and milliseconds from one shared anchor, so readings move
 * only with the monotonic clock.
 */
package com.ixrenix.apaas.flylog.utils;

public class AnchoredClock {

    public static final AnchoredClock clock = new AnchoredClock();

    // The wall clock is read once; later times advance by the monotonic clock from that anchor.
    private final long epochNanos = System.currentTimeMillis() * 1000000L;
    private final long nanoTime = System.nanoTime();

    public long getNowNS() {
        return epochNanos + (System.nanoTime() - nanoTime);
    }

    public long getNow() {
        // For example, an anchor of 1,000 ms with 2,500,000 ns elapsed gives getNowNS
        // 1,002,500,000 and getNow 1,002, because the division truncates.
        return getNowNS() / 1000000L;
    }

}
