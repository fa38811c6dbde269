// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.stat;

/**
 * Collects observations and gives their number, average, sample variance (with n - 1), standard deviation,
 * minimum and maximum. Statistics that need more observations than collected are NaN.
 */
public class Tally {
    private int n;
    private double mean;
    private double sumSqDev;
    private double min;
    private double max;

    public Tally() {
        this(null);
    }

    /**
     * Builds an empty tally; its name is not kept.
     */
    public Tally(String name) {
        init();
    }

    /**
     * Removes all the observations.
     */
    public void init() {
        n = 0;
        mean = 0;
        sumSqDev = 0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /**
     * Adds the observation x.
     */
    public void add(double x) {
        n++;
        double delta = x - mean;
        mean += delta / n;
        sumSqDev += delta * (x - mean);
        if (x < min)
            min = x;
        if (x > max)
            max = x;
    }

    public int numberObs() {
        return n;
    }

    public double average() {
        return n > 0 ? mean : Double.NaN;
    }

    public double variance() {
        return n > 1 ? sumSqDev / (n - 1) : Double.NaN;
    }

    public double standardDeviation() {
        return Math.sqrt(variance());
    }

    public double min() {
        return n > 0 ? min : Double.NaN;
    }

    public double max() {
        return n > 0 ? max : Double.NaN;
    }
}
