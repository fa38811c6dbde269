/*
 * Tunes the four parameter arrays of a weight-based call router through a simulation-driven search
 * run by the superclass. Each candidate is one flat vector, sampled from per-dimension means and
 * standard deviations and optionally clipped at zero. The vector is split into constant call
 * weights, call coefficients, constant group weights and group coefficients, pushed into the
 * router, and scored by one simulation run. The router reference is taken once at construction, so
 * eval and the command-line driver both change the router held by the simulated call center. After
 * optimization the best vector can be read back array by array, or written into the router
 * properties of a call-center parameter file.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingVector;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberListProperty;

public class MGAWeightRoutingVector extends AbstractMGAWeightRouting {

    /**
     * Set by setRouter from the constructor; the cast throws ClassCastException if the call
     * center's router is not a WeightRouterVector.
     */
    protected WeightRoutingVector.WeightRouterVector router = null;
    /**
     * Initial sampling spread for the constant-weight slots (call and group); the coefficient
     * slots use initCoefStd instead.
     */
    protected double initConstStd = 10;
    protected double initCoefStd = 100;
    /**
     * When true, generateSolution clips negative call and group coefficients to zero, and
     * isSolutionValid accepts every vector.
     */
    protected boolean positiveTimeCoeffs = false;
    protected boolean positiveConstantWeights = false;

    public MGAWeightRoutingVector(CallCenterSim sim,
            RoutingObjectiveFunc objFunc) {
        super(sim, objFunc);
        setRouter();
    }

    protected void setRouter() {
        router = (WeightRoutingVector.WeightRouterVector) cc.getRouter();
    }

    @Override
    protected int computeNumDimensions() {
        // Two values per contact type and two per agent group; for example 3 types and 2 groups
        // give 10 dimensions.
        return 2 * (numTypes + numGroups);
    }

    public void setPositiveConstantWeights(boolean b) {
        this.positiveConstantWeights = b;
    }

    public boolean getPositiveConstantWeights() {
        return positiveConstantWeights;
    }

    public void setPositiveTimeCoeffs(boolean b) {
        this.positiveTimeCoeffs = b;
    }

    public boolean getPositiveTimeCoeffs() {
        return positiveTimeCoeffs;
    }

    public void setInitConstStd(double s) {
        // Zero or negative spreads are rejected so that sampling always has a positive width.
        if (s <= 0) {
            throw new IllegalArgumentException("Standard deviation must be"
                    + " greater than zero!");
        }
        initConstStd = s;
    }

    public double getInitConstStd() {
        return initConstStd;
    }

    public void setInitCoefStd(double s) {
        if (s <= 0) {
            throw new IllegalArgumentException("Standard deviation must be"
                    + " greater than zero!");
        }
        initCoefStd = s;
    }

    public double getInitCoefStd() {
        return initCoefStd;
    }

    @Override
    protected void printExtraInitialParameters() {
        System.out.println("Init constant standard deviation : " + initConstStd);
        System.out.println("Init coefficient standard deviation : " + initCoefStd);
        System.out.println("Positive constant weights : " + positiveConstantWeights);
        System.out.println("Restrict positive time coefficients : " + positiveTimeCoeffs);
    }

    @Override
    protected double[] initializeMean() {
        // Java zero-fills new arrays, so the search starts centred on all-zero weights and
        // coefficients.
        final double[] mean = new double[numDimensions];
        return mean;
    }

    @Override
    protected double[] initializeStd() {
        final double[] std = new double[numDimensions];
        // Fills the call block: with 3 types, slots 0..2 get initConstStd and slots 3..5 get
        // initCoefStd.
        for (int i = 0; i < numTypes; i++) {
            std[i] = initConstStd;
            std[numTypes + i] = initCoefStd;
        }
        // The group block starts after the two call arrays; with 3 types and 2 groups, slots 6..7
        // are constant group weights and 8..9 are group coefficients.
        int t = 2 * numTypes;
        int t2 = t + numGroups;
        for (int i = 0; i < numGroups; i++) {
            std[t + i] = initConstStd;
            std[t2 + i] = initCoefStd;
        }
        return std;
    }

    @Override
    protected void printOptimalSolution(double[] x) {
        System.out.println("Best constCallWeights parameter : ");
        // Splits the best stored vector into its four arrays with the same accessors used by eval,
        // and prints each one.
        System.out.println(Arrays.toString(getConstCallWeights(bestResults.getX())));
        System.out.println("Best callCoeffs parameter : ");
        System.out.println(Arrays.toString(getCallCoeffs(bestResults.getX())));
        System.out.println("Best constGroupWeights parameter : ");
        System.out.println(Arrays.toString(getConstGroupWeights(bestResults.getX())));
        System.out.println("Best groupCoeffs parameter : ");
        System.out.println(Arrays.toString(getGroupCoeffs(bestResults.getX())));
    }

    @Override
    protected double[] generateSolution(double[] mean, double[] std) {
        // Return a random vector, setting to zero constant weights and time
        // coefficients which go below zero if required
        double[] x = super.generateSolution(mean, std);
        // Negative samples are set to 0 rather than redrawn, so all sampled mass below zero lands
        // exactly on zero.
        if (positiveConstantWeights) {
            for (int i = 0; i < numTypes; i++) {
                if (x[i] < 0) {
                    x[i] = 0;
                }
            }
            // Start of the constant group weights, just after the call weights and call
            // coefficients.
            int n = numTypes * 2;
            for (int i = 0; i < numGroups; i++) {
                if (x[i + n] < 0) {
                    x[i + n] = 0;
                }
            }
        }
        if (positiveTimeCoeffs) {
            for (int i = 0; i < numTypes; i++) {
                if (x[i + numTypes] < 0) {
                    x[i + numTypes] = 0;
                }
            }
            // Start of the group coefficients, the last block of the vector.
            int n = numTypes * 2 + numGroups;
            for (int i = 0; i < numGroups; i++) {
                if (x[i + n] < 0) {
                    x[i + n] = 0;
                }
            }
        }
        return x;
    }

    @Override
    protected boolean isSolutionValid(double[] x) {
        // With the coefficients clipped at zero by generateSolution, the all-negative condition
        // below cannot hold for a generated vector, so the scan is skipped.
        if (positiveTimeCoeffs) {
            return true;
        }
        int offset = 2 * numTypes;
        int offset2 = offset + numGroups;
        // A vector is rejected when, for any skill pair (type, group) in skillList, all four
        // values that apply to that pair are negative. For example, type 1 and group 0 with 3
        // types and 2 groups check slots 1, 4, 6 and 8.
        for (int i = 0; i < totalNumSkills; i++) {
            Pair<Integer, Integer> p = skillList.get(i);
            int type = p.getFirst();
            int group = p.getSecond();
            if (x[type] < 0 && x[numTypes + type] < 0 &&
                    x[offset + group] < 0 && x[offset2 + group] < 0) {
                return false;
            }
        }
        return true;
    }

    public double[] getConstCallWeights(double[] x) {
        // Every accessor checks the full length first, so a short vector fails here instead of
        // with an index error or a silent partial split.
        if (x.length != numDimensions) {
            throw new IllegalArgumentException("Vector x does not have the right dimension !");
        }
        final double[] w = new double[numTypes];
        for (int i = 0; i < numTypes; i++) {
            w[i] = x[i];
        }
        return w;
    }

    public double[] getConstGroupWeights(double[] x) {
        if (x.length != numDimensions) {
            throw new IllegalArgumentException("Vector x does not have the right dimension !");
        }
        final double[] w = new double[numGroups];
        int offset = 2 * numTypes;
        for (int i = 0; i < numGroups; i++) {
            w[i] = x[offset + i];
        }
        return w;
    }

    public double[] getCallCoeffs(double[] x) {
        if (x.length != numDimensions) {
            throw new IllegalArgumentException("Vector x does not have the right dimension !");
        }
        final double[] c = new double[numTypes];
        for (int i = 0; i < numTypes; i++) {
            c[i] = x[i + numTypes];
        }
        return c;
    }

    public double[] getGroupCoeffs(double[] x) {
        if (x.length != numDimensions) {
            throw new IllegalArgumentException("Vector x does not have the right dimension !");
        }
        final double[] c = new double[numGroups];
        // Group coefficients take the last numGroups slots, after both call arrays and the
        // constant group weights.
        int offset = numGroups + 2 * numTypes;
        for (int i = 0; i < numGroups; i++) {
            c[i] = x[i + offset];
        }
        return c;
    }

    @Override
    public double eval(double[] x) {
        // All four arrays must be in the router before sim.eval runs, so the simulation routes
        // with this candidate; the score is read only after the run.
        router.setConstCallWeights(getConstCallWeights(x));
        router.setCallCoeffs(getCallCoeffs(x));
        router.setConstGroupWeights(getConstGroupWeights(x));
        router.setGroupCoeffs(getGroupCoeffs(x));
        sim.eval();
        final double score = objFunc.getScore();
        return score;
    }

    public double[] getBestConstCallWeights() {
        // bestResults stays null until optimization has stored a result, so calling this earlier
        // fails.
        if (bestResults == null) {
            throw new RuntimeException("Routing has not yet been optimized!"
                    + " No solution available!");
        }
        return getConstCallWeights(bestResults.getX());
    }

    public double[] getBestConstGroupWeights() {
        if (bestResults == null) {
            throw new RuntimeException("Routing has not yet been optimized!"
                    + " No solution available!");
        }
        return getConstGroupWeights(bestResults.getX());
    }

    public double[] getBestCallCoeffs() {
        if (bestResults == null) {
            throw new RuntimeException("Routing has not yet been optimized!"
                    + " No solution available!");
        }
        return getCallCoeffs(bestResults.getX());
    }

    public double[] getBestGroupCoeffs() {
        if (bestResults == null) {
            throw new RuntimeException("Routing has not yet been optimized!"
                    + " No solution available!");
        }
        return getGroupCoeffs(bestResults.getX());
    }

    @Override
    public void exportSolution(String outputFn) {
        if (bestResults == null) {
            throw new IllegalStateException("Cannot export solution :"
                    + " optimization has not been executed !");
        }
        // Only router properties named after the four arrays are overwritten with the best values;
        // each is cast to NumberListProperty, and all other properties are left unchanged.
        List<AbstractProperty> l = sim.getCallCenter().getCallCenterParams()
                .getRouter().getProperties().getPropertyList();
        for (AbstractProperty p : l) {
            if (p.getName().equals("constCallWeights")) {
                ((NumberListProperty) p).setValue(getBestConstCallWeights());
            }
            if (p.getName().equals("callCoeffs")) {
                ((NumberListProperty) p).setValue(getBestCallCoeffs());
            }
            if (p.getName().equals("constGroupWeights")) {
                ((NumberListProperty) p).setValue(getBestConstGroupWeights());
            }
            if (p.getName().equals("groupCoeffs")) {
                ((NumberListProperty) p).setValue(getBestGroupCoeffs());
            }
        }
        // The call-center parameters held by cc are then written to outputFn as XML.
        CallCenterSim.write(cc.getCallCenterParams(), outputFn);
    }

    public static void main(String[] args) throws Exception {
        // Needs five arguments plus an optional output file; any other count prints usage and
        // exits with status 2.
        if (args.length < 5 || args.length > 6) {
            System.out.println("Must enter in arguments: [call center parameters][simulation parameters][max num iterations][pop size][pop keep]<[output XML]>");
            System.exit(2);
        }

        // read command-line arguments
        final String mskParamsFilename = args[0];
        final String simParamsFilename = args[1];
        final int maxIt = Integer.parseInt(args[2]);
        final int popSize = Integer.parseInt(args[3]);
        final int popKeep = Integer.parseInt(args[4]);
        String outputXML = null;
        if (args.length >= 6) {
            outputXML = args[5];
            // Accepts only lower-case or upper-case ".xml"; any other extension fails before any
            // simulation work begins.
            if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML")) {
                throw new IllegalArgumentException("Output call center"
                        + " file must end with \".xml\" !");
            }
        }

        System.out.println("MGA Weight Routing Vector");

        // parse call center params
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));
        SimParamsConverter cnvSim = new SimParamsConverter();
        SimParams simParams = (SimParams) cnvSim.unmarshalOrExit(new File(simParamsFilename));

        // prepare CallCenterSim (create the components from the params)
        RouterManager.addRouterFactory(new WeightRoutingVector.WeightRouterVectorFactory());
        final CallCenterSim sim = new CallCenterSim(ccParams, simParams);

        // create objective function
        // weight 1 for each inbound contact type; with more than one type,
        // an extra last entry gets weight 0
        final int numTypes = sim.getCallCenter().getNumInContactTypes();
        // For example 3 types give s = [1, 1, 1, 0], while a single type gives s = [1].
        final int maxTypes = (numTypes > 1) ? numTypes+1 : numTypes;
        final double[] s = new double[maxTypes];
        Arrays.fill(s, 1d);
        if (s.length > numTypes) {
            s[s.length - 1] = 0d;
        }
        final RoutingObjectiveFunc objFunc
                = new RoutObjFuncSLFeasible(sim, s);
        
        // create optimizer
        final MGAWeightRoutingVector opt
                = new MGAWeightRoutingVector(sim, objFunc);

        // optimize
        long startTime = System.currentTimeMillis();
        // Only the optimize call is timed; the milliseconds are turned into seconds by multiplying
        // by 1e-3.
        opt.optimize(popSize, popKeep, maxIt, 3, 0.1);
        final double optTimeSec = (System.currentTimeMillis() - startTime)*1e-3;

        // set the best solution in the call center and do a final evaluation
        final WeightRoutingVector.WeightRouterVector r
                = (WeightRoutingVector.WeightRouterVector) sim.getCallCenter().getRouter();
        // Copies the best arrays into the live router so that the next sim.eval simulates the best
        // solution rather than the last candidate tried.
        r.setConstCallWeights(opt.getBestConstCallWeights());
        r.setCallCoeffs(opt.getBestCallCoeffs());
        r.setConstGroupWeights(opt.getBestConstGroupWeights());
        r.setGroupCoeffs(opt.getBestGroupCoeffs());

        System.out.println("Simulating best solution : ");
        sim.eval();
        // Print statistics collector values
        System.out.println(sim.formatStatistics());
        // The solution is exported only when a sixth argument was given.
        if (outputXML != null) {
            opt.exportSolution(outputXML);
        }
        System.out.println("\nOptimization time : " + optTimeSec + " sec");
    }
}
