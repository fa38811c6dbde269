/*
 * Scores a simulation by its largest weighted gap between service-level target and achievement.
 * The targets come from the call center's first service-level parameters, and the achieved levels
 * from column 0 of the simulator's measure. Unlike a clamped shortfall, a row that beats its
 * target contributes a negative value. The score can therefore drop below zero when every weighted
 * row meets its target. Rows with weight zero never set the maximum, and the result is scaled by
 * 100.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Fairness objective function that penalizes the maximal infeasibility in the
 * service level.
 * <p>
 * {@code obj = 100 * max over i   s[i] * (target[i] - sl[i])}
 * <p>
 * {@code DoubleMatrix2D sl=eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);}
 */
public class RoutObjFuncMaxInfeasibleSL2 extends AbstractRoutingObjFunc {

    /**
     * Weight coefficients of the problem.
     */
    private double[] s = null;

    public RoutObjFuncMaxInfeasibleSL2(CallCenterSim eval) {
        super(eval);
        this.init(null);
        this.printFunctionName();
    }

    public RoutObjFuncMaxInfeasibleSL2(CallCenterSim eval, boolean printName) {
        super(eval);
        this.init(null);
        if (printName)
            this.printFunctionName();
    }

    public RoutObjFuncMaxInfeasibleSL2(CallCenterSim eval, double[] s) {
        super(eval);
        this.init(s);
        this.printFunctionName();
    }

    public RoutObjFuncMaxInfeasibleSL2(CallCenterSim eval, double[] s,
            boolean printName) {
        super(eval);
        this.init(s);
        if (printName)
            this.printFunctionName();
    }

    private void init(double[] s) {
        // With 3 contact types this gives 4 weights for rows 0 to 3; with 0 or 1 type it gives
        // only row 0.
        int maxTypes = numTypes<=1?1:numTypes+1;
        if (s == null) {
            this.s = new double[maxTypes];
            for (int i = 0; i < maxTypes; ++i)
                this.s[i] = 1.;
        } else {
            if (s.length != maxTypes)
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
        ServiceLevelParamReadHelper slp = cc.getServiceLevelParams(0);
        DoubleMatrix2D sl = eval
                .getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        double score = 0.;
        // If every weight is zero no row passes the test below and negative infinity times 100 is
        // returned.
        double max = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < s.length; ++i) {
            // Example: target 0.8, achieved 0.9 and weight 1 give -0.1; if that is the largest
            // value, the score is -10.
            score = s[i] * (slp.getTarget(i, 0) - sl.get(i, 0));
            if (score > max && s[i] != 0.)
                max = score;
        }
        return max*100;

    }

}
