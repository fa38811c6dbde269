// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.probdist;

import org.apache.commons.math3.special.Gamma;

/**
 * The Erlang distribution: the sum of k independent exponentials of rate lambda.
 */
public class ErlangDist {

    /**
     * Returns P[X <= x] for the Erlang distribution with shape k and rate lambda. The argument d (a number of
     * decimal digits of precision) is not used: the value comes from the regularised incomplete gamma function.
     */
    public static double cdf(int k, double lambda, int d, double x) {
        if (x <= 0)
            return 0.0;
        return Gamma.regularizedGammaP(k, lambda * x);
    }
}
