// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures the CPU time used by one thread since the last {@link #init()}.
 */
public class Chrono {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private final long threadId;
    private long start;

    private Chrono(long threadId) {
        this.threadId = threadId;
        init();
    }

    /**
     * Returns a chronometer of the CPU time of the calling thread.
     */
    public static Chrono createForSingleThread() {
        return new Chrono(Thread.currentThread().getId());
    }

    /**
     * Starts counting from now.
     */
    public void init() {
        start = THREADS.getThreadCpuTime(threadId);
    }

    public double getSeconds() {
        return (THREADS.getThreadCpuTime(threadId) - start) * 1e-9;
    }

    public double getMinutes() {
        return getSeconds() / 60.0;
    }

    public double getHours() {
        return getSeconds() / 3600.0;
    }

    /**
     * Returns the CPU time as h:mm:ss.ss.
     */
    public String format() {
        double s = getSeconds();
        int h = (int) (s / 3600);
        int m = (int) (s / 60) % 60;
        return String.format("%d:%02d:%05.2f", h, m, s - 3600.0 * h - 60.0 * m);
    }
}
