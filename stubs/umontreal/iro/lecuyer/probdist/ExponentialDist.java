// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

/**
 * The exponential distribution with rate lambda (rate 0 gives +infinity).
 */
public class ExponentialDist implements Distribution {
    private double lambda;

    /**
     * Builds the exponential distribution with rate 1.
     */
    public ExponentialDist() {
        this(1.0);
    }

    /**
     * Builds the exponential distribution with rate lambda.
     */
    public ExponentialDist(double lambda) {
        setLambda(lambda);
    }

    public void setLambda(double lambda) {
        this.lambda = lambda;
    }

    public double inverseF(double u) {
        return -Math.log1p(-u) / lambda;
    }

    public double getMean() {
        return 1.0 / lambda;
    }
}
