// Replaces SSJ 2 (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.util;

import org.apache.commons.math3.analysis.solvers.BrentSolver;

import umontreal.iro.lecuyer.functions.MathFunction;

/**
 * Finds roots of real functions.
 */
public class RootFinder {
    private static final int MAX_EVAL = 1000;

    /**
     * Returns a root of f in [a, b], found by the Brent-Dekker method to within tol, where f(a) and f(b) do not
     * have the same sign.
     */
    public static double brentDekker(double a, double b, MathFunction f, double tol) {
        if (f.evaluate(a) == 0)
            return a;
        if (f.evaluate(b) == 0)
            return b;
        return new BrentSolver(tol).solve(MAX_EVAL, f::evaluate, a, b);
    }
}
