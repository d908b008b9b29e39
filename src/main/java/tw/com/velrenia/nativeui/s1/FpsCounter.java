/*
 * Estimates frames per second: tick counts frames and, every eighth call, divides the count by the
 * real time elapsed since start or the previous update; getFpsText formats the latest value to one
 * decimal.
 */
package tw.com.velrenia.nativeui.s1;

import java.text.DecimalFormat;

public class FpsCounter {
    public static long ONE_SECOND_NANOS = 1000000000L;
    private double fps = 0.0;
    private long frameAccumulator = 0;
    private long frameCount = 0;
    private long lastTimeNanos;
    private DecimalFormat formatter = new DecimalFormat("0.0");
    public void start(long nowNanos) {
        lastTimeNanos = nowNanos;
    }
    public void tick() {
        frameCount++;
        // Each tick adds a fixed 0.125 s, so the update runs on every eighth tick whatever the
        // real frame time; for example, 8 ticks over 0.5 s give 8 / 5e8 * 1e9 = 16.0.
        frameAccumulator += 125000000L;
        if (frameAccumulator >= ONE_SECOND_NANOS) {
            final long nowNanos = System.nanoTime();
            final long intervalNanos = nowNanos - lastTimeNanos;
            fps = (double) frameCount / intervalNanos * ONE_SECOND_NANOS;
            frameCount = 0;
            frameAccumulator = 0;
            lastTimeNanos = nowNanos;
        }
    }
    public void setFps(double fps) {
    	this.fps = fps;
    }
    public String getFpsText() {
        return formatter.format(fps);
    }
}
