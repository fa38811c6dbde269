package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;

/**
 * Speed of answer and abandonment ratio combined routing objective function.
 * <p>
 * {@code obj = sum_i s[i] (c*asa[i])^p + t[i] (100*aban[i])^2}
 * <br>
 * where c is the scaling factor and p the exponent for the waiting time.
 * <p>
 * {@code DoubleMatrix2D asa = eval.getPerformanceMeasure(PerformanceMeasureType.SPEEDOFANSWER);}
 * <br>
 * {@code DoubleMatrix2D aban = eval.getPerformanceMeasure(PerformanceMeasureType.ABANDONMENTRATIO);}
 */
public class RoutObjFuncAsaAban extends
        AbstractRoutingObjFunc {

    /**
     * Weight coefficients of the first term in the objective function for each
     * contact type.
     */
    private double[] s = null;

    /**
     * Weight coefficients of the second term in the objective function for each
     * contact type.
     */
    private double[] t = null;
    
    /**
     * Scaling factor for the exponentiated waiting time. By default,
     * {@code asaScalingFactor = 1.}.
     */
    private double asaScalingFactor = 1.;

    /**
     * Exponent for the exponentiated waiting time. By default,
     * {@code asaExponent = 1.2}
     */
    private double asaExponent = 1.2;

    /**
     * The field defaults (1 and 1.2) are passed back into init, so they stay unchanged.
     */
    public RoutObjFuncAsaAban(CallCenterSim eval) {
        super(eval);
        this.init(null, null, asaScalingFactor, asaExponent);
        this.printFunctionName();
    }

    public RoutObjFuncAsaAban(CallCenterSim eval, boolean printName) {
        super(eval);
        this.init(null, null, asaScalingFactor, asaExponent);
        if (printName)
            this.printFunctionName();
    }

    public RoutObjFuncAsaAban(CallCenterSim eval, double[] s, 
            double[] t, double asaScaling, double asaExponent) {
        super(eval);
        this.init(s, t, asaScaling, asaExponent);
        this.printFunctionName();
    }

    public RoutObjFuncAsaAban(CallCenterSim eval, double[] s,
            double[] t, double asaScaling, double asaExponent,
            boolean printName) {

        super(eval);
        this.init(s, t, asaScaling, asaExponent);
        if (printName)
            this.printFunctionName();
    }

    /**
     * Scaling and exponent are stored first. Then s and t are each sized like the other routing
     * weights: numTypes+1 when there are several types, else 1. A null vector means a weight of 1
     * for every row. A supplied vector of another length throws IllegalArgumentException. Because
     * s and t always end up the same length, getScore can index t by s.length.
     */
    private void init(double[] s, double[] t,
            double asaScaling, double asaExponent) {

        this.asaScalingFactor = asaScaling;
        this.asaExponent = asaExponent;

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

        if (t == null) {
            this.t = new double[maxTypes];
            for (int i = 0; i < maxTypes; ++i)
                this.t[i] = 1.;
        } else {
            if (t.length != maxTypes)
                throw new IllegalArgumentException(
                        "Error : Invalid coefficient vector length for routing score function !");
            this.t = new double[t.length];
            for (int i = 0; i < t.length; ++i)
                this.t[i] = t[i];
        }
    }

    @Override
    public void printFunctionName() {
        System.out.println("Obj Func : " + getClass().getName());
        System.out.println("s = " + Arrays.toString(s) + "\n");
        System.out.println("t = " + Arrays.toString(t) + "\n");
    }

    /**
     * Waiting term example: asa 20 with c = 1 and p = 1.2 gives about 36.4. Abandonment term
     * example: a ratio of 0.1 with t = 1 adds 100. Only column 0 of each matrix is read.
     */
    @Override
    public double getScore() {
        double score = 0.;
        DoubleMatrix2D asa = eval
                .getPerformanceMeasure(PerformanceMeasureType.SPEEDOFANSWER);
        DoubleMatrix2D aban = eval
                .getPerformanceMeasure(PerformanceMeasureType.ABANDONMENTRATIO);

        for (int i = 0; i < s.length; ++i)
            score += (s[i] * Math.pow(asaScalingFactor * asa.get(i, 0), asaExponent) + t[i] * 100 * 100 * 
                    aban.get(i, 0) * aban.get(i, 0));

        return score;
    }

}
