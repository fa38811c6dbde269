/*
 * Scores a simulation by abandonment: each weight s[i] multiplies the square of the abandonment
 * ratio, as a percentage, found in row i, column 0 of the simulator's measure, and the terms are
 * summed. Each constructor fills the weights through init, which relies on numTypes being set by
 * the base constructor, and prints the name and weights unless told not to. Each call to getScore
 * reads the measure afresh.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Abandonment ratio objective function.
 * <p>
 * {@code obj = sum_i s[i] (100*aban[i])^2}
 * <p>
 * {@code DoubleMatrix2D aban = eval.getPerformanceMeasure(PerformanceMeasureType.ABANDONMENTRATIO);}
 */
public class RoutObjFuncAbandon extends AbstractRoutingObjFunc {

    /**
     * Weight coefficients of the problem.
     */
    private double[] s = null;

    public RoutObjFuncAbandon(CallCenterSim eval) {
        super(eval);
        this.init(null);
        this.printFunctionName();
    }

    public RoutObjFuncAbandon(CallCenterSim eval,
            boolean printName) {
        super(eval);
        this.init(null);
        if (printName)
            this.printFunctionName();
    }

    public RoutObjFuncAbandon(CallCenterSim eval, double[] s) {
        super(eval);
        this.init(s);
        this.printFunctionName();
    }

    public RoutObjFuncAbandon(CallCenterSim eval, double[] s,
            boolean printName) {
        super(eval);
        this.init(s);
        if (printName)
            this.printFunctionName();
    }

    private void init(double[] s) {
        // With 3 contact types the vector has 4 entries, covering rows 0 to 3 of the measure
        // matrix; with 0 or 1 type it has a single entry for row 0.
        int maxTypes = numTypes<=1?1:numTypes+1;
        if (s == null) {
            this.s = new double[maxTypes];
            for (int i = 0; i < maxTypes; ++i)
                this.s[i] = 1.;
        } else {
            if (s.length != maxTypes)
                throw new IllegalArgumentException(
                        "Error : Invalid coefficient vector length for routing score function !");
            // The caller's array is copied, so later changes to it do not alter the weights.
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
        double score = 0.;
        DoubleMatrix2D aban = eval
                .getPerformanceMeasure(PerformanceMeasureType.ABANDONMENTRATIO);

        // For example a ratio of 0.05 with weight 2 adds 10000*2*0.0025 = 50, the same as
        // 2*(100*0.05)^2.
        for (int i = 0; i < s.length; ++i)
            score += (100 * 100 * s[i] * aban.get(i, 0) * aban.get(i, 0));

        return score;
    }

}
