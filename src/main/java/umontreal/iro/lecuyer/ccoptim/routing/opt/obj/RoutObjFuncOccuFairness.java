/*
 * Scores how unevenly agent groups are occupied. It averages the groups' occupancies from column 0
 * of the occupancy measure, then sums each group's squared deviation from that average, in
 * percentage points and weighted by s[i]. Unlike the per-type functions, the weights here are one
 * per agent group, and init checks their length against numGroups.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Fairness objective function that penalizes the square of the occupancy rate
 * difference between groups and the average occupancy
 * <p>
 * {@code obj = sum_i (s[i] * (100*(occ[i] - (sum_j occ[j]/ng)))^2)}
 * <br>
 * where ng is the number of agent groups
 * <p>
 * {@code DoubleMatrix2D occ=eval.getPerformanceMeasure(PerformanceMeasureType.OCCUPANCY);}
 */
public class RoutObjFuncOccuFairness extends AbstractRoutingObjFunc {

    /**
     * Weight coefficients of the problem.
     */
    private double[] s = null;

    public RoutObjFuncOccuFairness(CallCenterSim eval) {
        super(eval);
        this.init(null);
        this.printFunctionName();
    }

    public RoutObjFuncOccuFairness(CallCenterSim eval,
            boolean printName) {
        super(eval);
        this.init(null);
        if (printName)
            this.printFunctionName();
    }

    public RoutObjFuncOccuFairness(CallCenterSim eval,
            double[] s) {
        super(eval);
        this.init(s);
        this.printFunctionName();
    }

    public RoutObjFuncOccuFairness(CallCenterSim eval,
            double[] s, boolean printName) {
        super(eval);
        this.init(s);
        if (printName)
            this.printFunctionName();
    }

    private void init(double[] s) {
        if (s == null) {
            this.s = new double[numGroups];
            for (int i = 0; i < numGroups; ++i)
                this.s[i] = 1.;
        } else {
            // A supplied weight vector must match the number of agent groups exactly; any other
            // length throws.
            if (s.length != numGroups)
                throw new IllegalArgumentException(
                        "Error : Invalid coefficient vector length for routing score function !");
            this.s = new double[s.length];
            for (int i = 0; i < s.length; ++i)
                this.s[i] = s[i];
        }
    }

    @Override
    public void printFunctionName() {
        System.out.println("Obj Func : " + getClass().getName());
        System.out.println("s = " + Arrays.toString(s) + "\n");
    }

    @Override
    public double getScore() {
        DoubleMatrix2D occu = eval
                .getPerformanceMeasure(PerformanceMeasureType.OCCUPANCY);
        // The average is unweighted across groups; for example, occupancies 0.9 and 0.7 give 0.8.
        double avg = 0.;
        for (int i = 0; i < numGroups; ++i)
            avg += occu.get(i, 0);
        avg /= numGroups;
        double score = 0.;
        // Continuing the example, each group deviates by 0.1, so each adds 10000*1*0.01 = 100 at
        // unit weight, for a total of 200.
        for (int i = 0; i < numGroups; ++i)
            score += (100*100*s[i] * Math.pow(occu.get(i, 0) - avg, 2.));

        return score;
    }

}
