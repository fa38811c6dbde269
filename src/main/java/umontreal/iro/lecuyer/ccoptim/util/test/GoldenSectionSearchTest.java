/*
 * Minimizes a one-variable quadratic over integers with golden-section search, reading the
 * interval ends and tolerance from the command line and printing the x found with its value.
 */
package umontreal.iro.lecuyer.ccoptim.util.test;

import umontreal.iro.lecuyer.ccoptim.util.GoldenSectionSearch;
import umontreal.iro.lecuyer.ccoptim.util.NumFunction;

/**
 * 
 * test cases for the GoldenSearchSection method, used to minimize y = f(x)
 * 
 */

public class GoldenSectionSearchTest {

    public static class Function1 implements NumFunction {
        public double eval(double x) {
            return x * x - 2.0 * x - 1.0;
        }
    }

    public static class Function1a implements NumFunction {
        public double eval(double x) {
            // Rounding turns this into a step function matching Function1 at integer points.
            x = Math.round(x);
            return x * x - 2.0 * x - 1.0;
        }
    }

    /**
     * Fewer than three arguments exits with status -1; a and b are cast to int, truncating toward
     * zero, so 2.9 becomes 2. Function1 is (x - 1)^2 - 2, lowest at x = 1 with value -2.
     */
    public static void main(String[] args) throws Exception {

        // command line parameters
        if (args.length < 3) {
            System.out
                    .println("Must enter : <a> <b> <tolerance> , where the search interval is : ]a, b[ .");
            System.exit(-1);
        }
        double a = Double.parseDouble(args[0]);
        double b = Double.parseDouble(args[1]);
        double tol = Double.parseDouble(args[2]);

        // apply golden search minimization
        GoldenSectionSearch.Result res = GoldenSectionSearch.minimizeInt((int) a,
                (int) b, new Function1(), tol);

        // print result
        System.out.println("Result : x = " + res.getX() + ", f(x) = " + res.getValue());
    }
}
