/*
 * Scores a simulation by the weighted sum of waiting times taken from column 0 of the simulator's
 * waiting-time measure, one weight per row. The rows run from 0 to numTypes when there are several
 * types, and row 0 alone otherwise. During construction, init also fills arrivalRates from each
 * type's arrival process, adding their sum as a final entry when there are several types. Printing
 * the name and weights is optional, depending on the constructor.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Mean waiting time routing objective function.
 * <p>
 * {@code obj = sum_i s[i] * w[i]}
 * <p>
 * {@code DoubleMatrix2D wait = eval.getPerformanceMeasure(PerformanceMeasureType.WAITINGTIME);}
 */
public class RoutObjFuncMeanWait extends AbstractRoutingObjFunc {

    /**
     * Weight coefficients of the problem for each contact type.
     */
    private double[] s = null;

    /**
     * Expected arrival rate for each contact type, with the total as last entry
     * when there are several types.
     */
    private double[] arrivalRates = null;

    public RoutObjFuncMeanWait(CallCenterSim eval) {
        super(eval);
        this.init(null);
        this.printFunctionName();
    }

    public RoutObjFuncMeanWait(CallCenterSim eval, boolean printName) {
        super(eval);
        this.init(null);
        if (printName)
            this.printFunctionName();
    }

    public RoutObjFuncMeanWait(CallCenterSim eval, double[] s) {
        super(eval);
        this.init(s);
        this.printFunctionName();
    }

    public RoutObjFuncMeanWait(CallCenterSim eval, double[] s, 
            boolean printName) {

        super(eval);
        this.init(s);
        if (printName)
            this.printFunctionName();
    }

    private void init(double[] s) {

        // With 3 contact types this gives 4 entries for rows 0 to 3; with 0 or 1 type it gives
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

        // Java zero-fills the new array, so the last entry starts at 0 before the types are added
        // into it.
        arrivalRates = new double[maxTypes];
        for (int i = 0; i < numTypes; ++i) {
            arrivalRates[i] = cc.getArrivalProcess(i).getExpectedArrivalRateB(1);
        }
        // This holds only for two or more types; for example, rates 2 and 3 give a last entry of
        // 5.
        if (maxTypes > numTypes) {
            for (int i = 0; i < numTypes; ++i) {
                arrivalRates[numTypes] += arrivalRates[i];
            }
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
        DoubleMatrix2D wait = eval
                .getPerformanceMeasure(PerformanceMeasureType.WAITINGTIME);
        // Example: unit weights with waits of 10, 20 and 15 give a score of 45.
        for (int i = 0; i < s.length; ++i)
            score += (s[i] * wait.get(i, 0));

        return score;
    }

}
