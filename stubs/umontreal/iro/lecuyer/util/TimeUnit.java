// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.util;

/**
 * Units of time, with conversions between them.
 */
public enum TimeUnit {
    NANOSECOND(1.0), MICROSECOND(1e3), MILLISECOND(1e6), SECOND(1e9), MINUTE(6e10), HOUR(3.6e12), DAY(8.64e13),
    WEEK(6.048e14);

    private final double nanoseconds;

    private TimeUnit(double nanoseconds) {
        this.nanoseconds = nanoseconds;
    }

    /**
     * Converts time from the unit src to the unit dst.
     */
    public static double convert(double time, TimeUnit src, TimeUnit dst) {
        if (src == dst)
            return time;
        return time * src.nanoseconds / dst.nanoseconds;
    }
}
