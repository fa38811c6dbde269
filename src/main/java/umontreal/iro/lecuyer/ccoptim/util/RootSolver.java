package umontreal.iro.lecuyer.ccoptim.util;

import umontreal.iro.lecuyer.functions.MathFunction;
import umontreal.iro.lecuyer.util.RootFinder;

/**
 * 
 * Provides service to find x in R such as f(x) = 0, for a real function
 * 
 * This class uses the classes MathFunction and RootFinder developped in the
 * contributions
 * 
 * This is not thread-safe
 */

public class RootSolver {
    /**
     * Absolute tolerance passed to brentDekker; the setters below may change it between calls.
     */
    private double tol = 0.00001;

    private NumFunction f = null;

    private RootFunction rf = null;

    private static class RootFunction implements MathFunction {
        NumFunction f = null;

        RootFunction(NumFunction f) {
            this.f = f;
        }

        public double evaluate(double x) {
            return f.eval(x);
        }
    }

    public RootSolver(NumFunction f) {
        this.f = f;
        this.rf = new RootFunction(f);
    }

    public RootSolver(NumFunction f, double tol) {
        this(f);
        this.tol = tol;
    }

    public void setCovergenceTol(double t) {
        this.tol = t;
    }

    public double getCovergenceTol() {
        return tol;
    }

    /**
     * Initial guess
     */
    public double findRoot(double x0) {
        double f = rf.evaluate(x0);
        if (f == 0.0)
            return x0;

        double step; // initial step
        // A negative x0 gives a negative step, which puts x1 above x2. The two-point findRoot
        // reorders them for this. Example: x0 = 50 gives step 0.5, and the first pass widens it to
        // 0.75, trying [49.25, 50.75].
        if (x0 != 0)
            step = x0 / 100;
        else
            step = 0.01;

        // useful variables

        double factor = 1.5;
        double x1 = x0;
        double x2 = x0;
        double f1 = f, f2 = f;

        // try to find x1 and x2 such that : f(x1) * f(x2) <= 0

        while (f1 * f2 > 0) {
            step *= factor;
            x1 = x0 - step;
            x2 = x0 + step;
            f1 = rf.evaluate(x1);
            f2 = rf.evaluate(x2);

            // Stops the search once values or the step overflow. Without this the loop could run
            // forever.
            if (Math.abs(f1) == Double.POSITIVE_INFINITY
                    || Math.abs(f2) == Double.POSITIVE_INFINITY
                    || Double.isInfinite(step))
                return Double.NaN; // the guess has failed
        }

        // we have now to call the normal root finder
        return findRoot(x1, x2);
    }

    /**
     * We search the root in the interval [a, b]
     */
    public double findRoot(double x0, double x1) {
        double fa = rf.evaluate(x0);
        double fb = rf.evaluate(x1);
        // A product of exactly zero means an endpoint is a root, so it is still accepted as a
        // bracket.
        if (fa * fb > 0)
            return Double.NaN; // f(a) and f(b) have the same sign
        if (x0 <= x1)
            return RootFinder.brentDekker(x0, x1, rf, tol);
        else
            return RootFinder.brentDekker(x1, x0, rf, tol);
    }
}
