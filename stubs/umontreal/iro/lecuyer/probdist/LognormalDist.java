// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

/**
 * The lognormal distribution: exp(Y) where Y is normal with mean mu and standard deviation sigma.
 */
public class LognormalDist implements Distribution {
    private final NormalDist normal;
    private final double mu;
    private final double sigma;

    public LognormalDist(double mu, double sigma) {
        this.normal = new NormalDist(mu, sigma);
        this.mu = mu;
        this.sigma = sigma;
    }

    public double cdf(double x) {
        return x <= 0 ? 0.0 : normal.cdf(Math.log(x));
    }

    public double inverseF(double u) {
        return Math.exp(normal.inverseF(u));
    }

    public double getMean() {
        return Math.exp(mu + 0.5 * sigma * sigma);
    }
}
