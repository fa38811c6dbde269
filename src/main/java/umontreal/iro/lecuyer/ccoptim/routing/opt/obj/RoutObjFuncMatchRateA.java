package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;

/**
 * Match rate objective function.
 * <p>
 * {@code obj = sum_i sum_j   s[i][j] * pow(100*max(0, mr_target[i][j] - mr[i][j]),2)}
 * <br>
 * where
 * {@code mr} is the match rate matrix (served rates divided by arrival rates) and
 * {@code mr_target} is the matrix of the desired values to be achieved. Note that
 * this objective function increases the score when the {@code mr} is less than
 * desired (negative difference).
 * <p>
 * {@code DoubleMatrix2D served=eval.getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);}
 * <br>
 * {@code DoubleMatrix2D arrivals=eval.getPerformanceMeasure(PerformanceMeasureType.RATEOFARRIVALS);}
 */
public class RoutObjFuncMatchRateA extends AbstractRoutingObjFunc {

    /**
     * Weight coefficients of the problem. Coefficients are broken down for each
     * contact groups and contact types.
     */
    protected double[][] s = (double[][]) null;
    
    /**
     * Shape is numTypes x numGroups. It is read in init from the call center property
     * matchRatesTarget.
     */
    protected double[][] target = (double[][]) null;

    public RoutObjFuncMatchRateA(CallCenterSim eval) {
        super(eval);
        this.init((double[][])null);
        this.printFunctionName();
    }

    public RoutObjFuncMatchRateA(CallCenterSim eval, boolean printName) {
        super(eval);
        this.init((double[][])null);
        if (printName)
            this.printFunctionName();
    }

    public RoutObjFuncMatchRateA(CallCenterSim eval, double[][] s) {
        super(eval);
        this.init(s);
        this.printFunctionName();
    }

    public RoutObjFuncMatchRateA(CallCenterSim eval, double[][] s,
            boolean printName) {
        super(eval);
        this.init(s);
        if (printName)
            this.printFunctionName();
    }

    /**
     * A null matrix gives a weight of 1 for every type and group pair. A supplied matrix is copied
     * into a fresh numTypes x numGroups array. The target is loaded afterwards and must hold a
     * DoubleArray of the same shape, or init throws.
     */
    private void init(double[][] s) {
        if (s == null) {
            this.s = new double[numTypes][numGroups];
            for (int i = 0; i < numTypes; ++i)
                for (int j = 0; j < numGroups; ++j)
                    this.s[i][j] = 1.;
        } else {
            if (s.length != numTypes || s[0].length != numGroups)
                throw new IllegalArgumentException(
                        "Error : Invalid coefficient matrix size for routing score function !");
            this.s = new double[numTypes][numGroups];
            for (int i = 0; i < numTypes; ++i)
                for (int j = 0; j < numGroups; ++j)
                    this.s[i][j] = s[i][j];
        }
        
        this.target = (double[][]) ArrayConverter.unmarshalArray((DoubleArray) cc.getProperties().get("matchRatesTarget"));
        if(this.target.length != numTypes || this.target[0].length != numGroups)
            throw new IllegalArgumentException("Error : Invalid match rate target matrix size for routing score function !");
    }

    @Override
    public void printFunctionName() {
        System.out.println("Obj Func : " + getClass().getName());
        System.out.println("Match rate coeffs:");
        for(int i=0;i<numTypes;++i)
            System.out.println("Type["+i+"] = " + Arrays.toString(s[i]));
        System.out.println("Match rate targets:");
        for(int i=0;i<numTypes;++i)
            System.out.println("Type["+i+"] = " + Arrays.toString(target[i]));
        System.out.println();
    }

    /**
     * Same penalty as RoutObjFuncMatchRate, but the divisor is the last column of the arrival-rate
     * row for type i, not of the served row. Types whose divisor is not positive are skipped.
     * Example: served 0.3 over arrivals 0.5 gives 0.6. Against a target of 0.8, that adds weight *
     * (100*0.2)^2 = 400 * weight.
     */
    @Override
    public double getScore() {
        double score = 0.;
        DoubleMatrix2D served = eval
                .getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES);
        DoubleMatrix2D arrivals = eval
                .getPerformanceMeasure(PerformanceMeasureType.RATEOFARRIVALS);

        for (int i = 0; i < numTypes; ++i){
            if(arrivals.get(i, arrivals.columns()-1) > 0){
                for (int j = 0; j < numGroups; ++j)
                   score += s[i][j] * Math.pow(100*Math.max(0.,target[i][j] - served.get(i, j) / arrivals.get(i, arrivals.columns()-1)), 2.);
            }
        }

        return score;
    }

}
