/*
 * Defines several test functions of one to four variables and runs the cross-entropy minimizer on
 * the Rosenbrock one, starting at the origin with a spread of 100 per coordinate, then prints the
 * best point and its value. Each function reports its own dimension count, which main uses to size
 * the mean and deviation arrays, so another function can be swapped in by changing only the object
 * created in main.
 */
package umontreal.iro.lecuyer.ccoptim.util.test;

import java.util.Arrays;

import umontreal.iro.lecuyer.ccoptim.util.BasicCrossEntropyOpt;
import umontreal.iro.lecuyer.ccoptim.util.MultiDimNumFunction;

/**
 * 
 * Tests of Cross-Entropy Optimization
 * 
 */
public class BasicCrossEntropyOptTest {

    public static class Function1 implements MultiDimNumFunction {
        public double eval(double[] x) {
            // Separable quadratic: 2x0^2 + 40x0 is lowest at x0 = -10, 4(x1^2 + 20x1 - 384) at x1
            // = -10 and 3(x2^2 + 5x2) at x2 = -2.5, so the minimum lies at (-10, -10, -2.5).
            return (2 * x[0] * (x[0] + 20) + 4 * (x[1] - 12) * (x[1] + 32) + 3 * (x[2] + 5) * x[2]);
        }

        public int getNumDimensions() {
            return 3;
        }
    }

    public static class Function2 implements MultiDimNumFunction {
        public double eval(double[] x) {
            // Lowest value 0 at x0 = 30.
            return (x[0] - 30.0) * (x[0] - 30.0);
        }

        public int getNumDimensions() {
            return 1;
        }
    }

    public static class RosenbrockFunction1 implements MultiDimNumFunction {
        public double eval(double[] x) {
            // global minimum for 1,1, the parameters a,b can vary
            double a = 1;
            double b = 100;
            // At (1, 1) both squared terms vanish, so the smallest value is the added 0.0001
            // rather than 0.
            return b * Math.pow(x[1] - x[0] * x[0], 2) + (a - x[0]) * (a - x[0])
                    + 0.0001;
        }

        public int getNumDimensions() {
            return 2;
        }
    }

    public static class MieleFunction1 implements MultiDimNumFunction {
        public double eval(double[] x) {
            // At (0, 1, 1, 1) every term is zero: exp(0) - 1, 1 - 1, tan(0), 0^8 and (1 - 1)^2.
            return Math.pow(Math.exp(x[0]) - x[1], 4) + 100
                    * Math.pow(x[1] - x[2], 6) + Math.pow(Math.tan(x[2] - x[3]), 4)
                    + Math.pow(x[0], 8) + (x[3] - 1) * (x[3] - 1) + 0.0;
        }

        public int getNumDimensions() {
            return 4;
        }
    }

    public static class Dejong5Function implements MultiDimNumFunction {
        public double eval(double[] x) {
            // aj1 steps through -32, -16, 0, 16, 32 five times while aj2 holds each of those
            // values for five entries, so the 25 pairs form a 5 by 5 grid.
            double[] aj1 = new double[] { -32.0, -16.0, 0.0, 16.0, 32.0,
                    -32.0, -16.0, 0.0, 16.0, 32.0, -32.0, -16.0, 0.0, 16.0,
                    32.0, -32.0, -16.0, 0.0, 16.0, 32.0, -32.0, -16.0, 0.0,
                    16.0, 32.0 };
            double[] aj2 = new double[] { -32.0, -32.0, -32.0, -32.0, -32.0,
                    -16.0, -16.0, -16.0, -16.0, -16.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    16.0, 16.0, 16.0, 16.0, 16.0, 32.0, 32.0, 32.0, 32.0, 32.0 };

            double sum = 0.0;
            for (int j = 1; j <= 25; j++) {
                double s = 0.0;
                s = j;
                // Each term is j plus sixth powers of the distance to grid point j, so near (-32,
                // -32) the j = 1 term 1/1 dominates and 1/(0.002 + sum) comes out close to 1.
                s += Math.pow(x[0] - aj1[j - 1], 6.0);
                s += Math.pow(x[1] - aj2[j - 1], 6.0);
                sum += 1.0 / s;
            }
            return 1.0 / (0.002 + sum); // min = 0.998
        }

        public int getNumDimensions() {
            return 2;
        }
    }

    public static void main(String[] args) {

        // define object to optimize
        MultiDimNumFunction f = new RosenbrockFunction1();
        // create the object
        BasicCrossEntropyOpt ce = new BasicCrossEntropyOpt(f);

        // set flag for display on output, very useful
        ce.setVerbose(true);

        // define initial guess torus
        double[] means = new double[f.getNumDimensions()];
        // means keeps Java's zero default, so sampling starts centred on the origin.
        double[] stds = new double[f.getNumDimensions()];

        // set high standard deviation
        for (int i = 0; i < stds.length; i++) {
            stds[i] = 100;
        }

        // define parameters
        // for a tested function, you can not put the population size
        // too small, otherwise, it won't successfully find the minimum
        int popSize = 1000;
        int elitePopSize = 20;
        int maxIt = 1000;
        int maxItNoImpr = 10;
        double epsilon = 0.00001;
        int maxCPUsec = 999999;

        // set parameters
        ce.setPopSize(popSize);
        ce.setElitePopSize(elitePopSize);
        ce.setMaxItNoImpr(maxItNoImpr);
        ce.setEpsilon(epsilon);
        ce.setSmoothValue(1);
        ce.setUseCovariance(true);

        // start optimization
        BasicCrossEntropyOpt.Solution results = ce.optimize(means, stds, maxIt,
                maxCPUsec);

        // display results
        System.out.println("\nResults :");
        System.out.println("Solution : " + Arrays.toString(results.getSolution()));
        System.out.println("Value : " + results.getValue());

    }
}
