package umontreal.iro.lecuyer.ccoptim.bkp;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.approx.LossDelayApprox;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayParams;
import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangA;
import umontreal.iro.lecuyer.ccoptim.approx.mmc.ErlangC;
import umontreal.iro.lecuyer.ccoptim.approx.mmc.MMcDelay;
import umontreal.iro.lecuyer.ccoptim.util.CPUClock;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.GoldenSectionSearch;
import umontreal.iro.lecuyer.ccoptim.util.NumFunction;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * This methods search for an optimal staffing vector using the Bhulai & Koole sub gradient procedure.
 * When the number of servers is fixed, we use a local search to find the best staffing to minimize the cost.
 * We then use a golden section search to find the optimal number of servers. 
 * 
 */
public class BhulaiKoolePotStaffing implements NumFunction {

    private final CallCenter cc;
    private final ContactCenterEval eval;
    private int numTypes;
    private int numGroups;
    private double[] groupCosts;
    private double costPremium = 0.05; //salary premium for crosstrained agents (5%)
    
    private TotalNumberNResults bestResults = null;
    private int currentPeriod = -1;
    
    /****** Constructors ******/
    
    public BhulaiKoolePotStaffing(CallCenter cc, ContactCenterEval eval) 
    {
        this.cc = cc;
        this.eval = eval;
        currentPeriod = (Integer)eval.getEvalOption (EvalOptionType.CURRENTPERIOD);
        System.out.println ("\nOptimize main period : " + currentPeriod);
        numTypes = cc.getNumInContactTypes();
        numGroups = cc.getNumAgentGroups();
        groupCosts = new double[numGroups];
        Router r = cc.getRouter();
        for (int i = 0; i < numGroups; i++) {
            //The group cost is still not defined we compute the cost with our method
            if (cc.getAgentGroupManager(i).getBusyCost(currentPeriod) <= 0) {
                
                int skills = 0;
                for (int k = 0; k < numTypes; k++) 
                    if (r.canServe(i, k)) skills++;
                // A group's cost is 1 plus the premium for each skill beyond the first. Three
                // skills at 0.05 give 1.10, and a group that serves no type gets 0.95. Costs are
                // fixed here, so a later call to setCostPremium does not change them.
                groupCosts[i] = 1 + (skills - 1) * costPremium;
            } else //Group cost is defined, we use it.
                groupCosts[i] = cc.getCallCenterParams().getAgentGroups().get(i).getBusyCost();
        }
        bestResults = null;
    }

    /**
     * This method returns an optimal staffing vector for a fixed target number of agents (N). 
     * The algorithm never exceed the target number of agents.
     * 
     * @param n Target number of agents 
     * @return  Optimal staffing
     */    
    public TotalNumberNResults optimizeTotalNumberN(int n)
    {
        int[] numAgents = new int[numGroups];
        if (numAgents.length == 0) throw new IllegalArgumentException("There are no agent groups !");
        System.out.println ("Optimizer for total number of agents : " + n);
        // Agents are split evenly, and the first n % groups groups get one extra. For example, n =
        // 10 over 3 groups gives [4, 3, 3].
        int a = n/numAgents.length;
        for (int i = 0; i < numAgents.length; i++)
            if (i < n % numAgents.length)
                numAgents[i] = a + 1;
            else
                numAgents[i] = a;
        return optimizeTotalNumberN(numAgents);
    }
    
    /**
     * This method returns an optimal staffing vector based on the call center parameters and the number
     * of agents contained in the staffing vector.
     * 
     * @param staffing  A staffing vector to start the optimization.
     * @return          The best staffing found and its objective cost
     */
    public TotalNumberNResults optimizeTotalNumberN(int[] staffing)
    {
        if (staffing.length != numGroups)
            throw new IllegalArgumentException ("The staffing vector's length and the number of agent groups do not match !");
        int[] numAgents = new int[numGroups];
        System.arraycopy (staffing, 0, numAgents, 0, numGroups);
        LocalSearchResults results;
        int[] bestNumAgents = new int[numAgents.length];

        double MAXBETA = 10000;
        double lowerBeta = 0, upperBeta = MAXBETA;
        //objective function cost
        double fn = Double.POSITIVE_INFINITY;
        double tol = 0.001;
        LocalSearchResults feasResults = null; // best feasible solution

        double beta = MAXBETA;

        while (upperBeta - lowerBeta > tol) {
            results = localSearch (numAgents, beta);
            // Each new multiplier starts its local search from the previous local optimum.
            numAgents = results.getStaffing();
            // This keeps the smallest objective value seen across the multipliers tried. A
            // feasible staffing is recorded only when it also sets such a new value.
            if (results.getObjectiveCost() < fn) {
                fn = results.getObjectiveCost();
                // The copy is needed because numAgents is replaced on the next pass and must not
                // alias the recorded best.
                System.arraycopy (numAgents, 0, bestNumAgents, 0, numAgents.length);
                if (isFeasible (results.getQOS ())) {
                    feasResults = new LocalSearchResults (bestNumAgents, fn, results.getQOS ());
                }
            }
            // Row numTypes of the service-level matrix is the aggregate over all call types.
            // Missing its target raises the lower bound on beta; meeting it lowers the upper
            // bound. Beta starts at MAXBETA, so if the first search misses the target, lowerBeta
            // equals upperBeta and the loop ends after one pass.
            if (results.getQOS ().get (numTypes, 0) < cc.getServiceLevelParams (0)
                    .getTarget (numTypes, currentPeriod))
                lowerBeta = beta;
            else
                upperBeta = beta;

            // The next multiplier is placed a fraction 1/max(2, ln width) into the current
            // interval, not always at the midpoint. For the first step, width 10000 gives ln 10000
            // ≈ 9.21, so beta ≈ 1086. Once the width drops below e² ≈ 7.39 the step is plain
            // bisection, and the loop stops at a width of 0.001.
            beta = lowerBeta + (upperBeta - lowerBeta)/Math.max (2, Math.log (upperBeta - lowerBeta));
        }

        // With no feasible staffing the cost is negative infinity. eval then returns positive
        // infinity for this n, and that result never replaces bestResults.
        if (feasResults != null)
            return new TotalNumberNResults (feasResults.getStaffing(), feasResults.getObjectiveCost());
        else
            return new TotalNumberNResults (bestNumAgents, Double.NEGATIVE_INFINITY);

    }

    public static final class TotalNumberNResults
    {
        private final int[] staffing;
        private final double f;
        
        public TotalNumberNResults(int[] staffing, double f) 
        {
            // The staffing is copied on construction, but the getter returns the internal array,
            // so changes made by callers alter this result.
            this.staffing = new int[staffing.length];
            System.arraycopy(staffing, 0, this.staffing, 0, staffing.length);
            this.f = f;
        }
        
        public int[] getStaffing() 
        {
            return staffing;
        }
        
        public double getObjectiveCost()
        {
            return f;
        }
    }
    
    
    /**
     * This method conducts a local search using the objective cost function. 
     *  
     * @param staffing  Staffing vector to start the local search
     * @param beta      Langrangian multiplier
     * @return          The best staffing found, its objective cost and its service levels
     */
    public LocalSearchResults localSearch (int[] staffing, double beta)
    {
        int[] numAgents = new int[staffing.length];
        System.arraycopy (staffing, 0, numAgents, 0, staffing.length);
        System.out.println ("Starting local search with beta : " + beta);
        printStaffing (numAgents);
        ccEval (staffing);
        DoubleMatrix2D qos = eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL);
        double f = getObjectiveCost (staffing, beta, qos.get (numTypes, 0));
        boolean done = false;
        LocalSearchResults results = new LocalSearchResults (numAgents, f, qos);
        double bestf = f;
        DoubleMatrix2D bestqos = qos;
        // With max at 1, the repeat loop after an accepted move never runs, so each iteration
        // moves exactly one agent.
        int max = 1; // maximum number consecutive moves in a specific direction
        int it = 0;
        while (!done) {
            it++;
            int besti = -1;
            int bestj = -1;
            for (int i = 0; i < numGroups; i++) {
                // A group with no agents cannot give one up, so counts never go negative. Every
                // move keeps the total number of agents unchanged.
                if (numAgents[i] != 0) {
                    numAgents[i]--;
                    for (int j = 0; j < numGroups; j++) {
                        if (i != j) {
                            numAgents[j]++;
                            // Each evaluation overwrites the evaluator's state, so the service
                            // level must be read right after it.
                            ccEval (numAgents);
                            qos = eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL);
                            // A move is kept only if it strictly beats the best value so far. The
                            // search therefore stops after finitely many improving steps, once no
                            // single transfer improves the value.
                            if (getObjectiveCost (numAgents, beta, qos.get (numTypes, 0)) > bestf) {
                                bestf = getObjectiveCost (numAgents, beta, qos.get (numTypes, 0));
                                besti = i;
                                bestj = j;
                                bestqos = qos;
                            }
                            numAgents[j]--;
                        }
                    }
                    numAgents[i]++;
                }
            }
            if (besti >= 0) {
                numAgents[besti]--;
                numAgents[bestj]++;
                results = new LocalSearchResults (numAgents, bestf, bestqos);
                System.out.print ("It[" + it + "] : ");
                System.out.printf ("f cost : %.3f \t real cost : %.1f \t qos : %.3f \n", bestf,
                        getStaffingCost (numAgents), results.getQOS ().get (numTypes, 0));

                for (int i = 1; i < max && numAgents[besti] != 0; i++) {
                    numAgents[besti]--;
                    numAgents[bestj]++;
                    ccEval (numAgents);
                    qos = eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL);
                    if (getObjectiveCost (numAgents, beta, qos.get (numTypes, 0)) > bestf) {
                        bestf = getObjectiveCost (numAgents, beta, qos.get (numTypes, 0));
                        bestqos = qos;
                        results = new LocalSearchResults (numAgents, bestf, bestqos);
                    } else {
                        numAgents[besti]++;
                        numAgents[bestj]--;
                        // Setting i past max leaves the repeat loop after undoing the first
                        // repeated move that fails to improve.
                        i = max + 1;
                    }
                }
                continue;
            } else
                done = true;
        }
        return results;
    }
    
    
    
    
    
    public static final class LocalSearchResults 
    {
        private final int[] staffing;
        private final double objectiveCost;
        private final DoubleMatrix2D qos;
        
        public LocalSearchResults(int[] staffing, double f, DoubleMatrix2D qos) 
        {
            // The staffing is copied on construction, but the service-level matrix is kept by
            // reference.
            this.staffing = new int[staffing.length];
            System.arraycopy(staffing, 0, this.staffing, 0, staffing.length);
            this.objectiveCost = f;
            this.qos = qos;
        }
        
        public int[] getStaffing() 
        {
            return staffing;
        }
        
        public double getObjectiveCost()
        {
            return objectiveCost;
        }
        
        public DoubleMatrix2D getQOS ()
        {
            return qos;
        }
        
    }
    
    
    /**
     * Class to compare a series of candidates agents moves
     * 
     */
    private static final class Candidate implements Comparable<Candidate>
    {
        private final int i, j; //move agent from group i to group j
        private final double f; //objective cost f(i,j)
        
        private Candidate (int i, int j, double f)
        {
            this.i = i;
            this.j = j;
            this.f = f;
        }
        
        int getGroupMoveFrom ()
        {
            return i;
        }
        
        int getGroupMoveTo ()
        {
            return j;
        }
        
        double getFunctionCost ()
        {
            return f;
        }

        /**
         * Candidates are ordered by ascending objective value. Equal values, and any comparison
         * involving NaN, count as equal.
         */
        public int compareTo (Candidate o)
        {
            if (f > o.getFunctionCost ())
                return 1;
            else if (f < o.getFunctionCost ())
                return -1;
            else return 0;
        }
        
    }
  
    
    /**
     * Print a staffing vector.
     * 
     * @param staffing  Staffing vector to print
     */
    private void printStaffing (int[] staffing)
    {
        System.out.print ("Staffing : [");
        for (int i = 0; i < staffing.length; i++) 
            System.out.printf ("%d%s", staffing[i], (i < staffing.length - 1) ? ", " : "]\n");
    }
    
    
    
    
    
    /**
     * Every row must meet its target for the current period, including the aggregate row numTypes.
     * Only column 0 is checked.
     */
    public boolean isFeasible(DoubleMatrix2D qos){
    	for(int i=0; i<qos.rows(); i++)
    		if(qos.get(i, 0) < this.cc.getServiceLevelParams(0).getTarget(i,currentPeriod))
    			return false;
    	return true;
    }
    
    /**
     * Returns a staffing vector cost based on the group costs and using the number of agents contained
     * in the staffing vector. 
     * 
     * @param staffing  Staffing vector
     * @return          Staffing vector cost
     */
    public double getStaffingCost (int[] staffing)
    {
        if (staffing.length != numGroups) 
            throw new IllegalArgumentException ("");
        double cost = 0;
        for (int i = 0; i < numGroups; i++)
            cost += groupCosts[i] * staffing[i];
        return cost;
    }
    
    
    
    
    /**
     * Computes the value of the objective cost function
     * 
     * @param staffing  Staffing vector
     * @param beta      Lagrangian multiplier
     * @param gsl       Global service level
     * 
     * @return  The objective cost 
     */
    private double getObjectiveCost (int[] staffing, double beta, double gsl)
    {
        if (beta < 0) throw new IllegalArgumentException ("The Lagrangian multiplier beta must be non-negative !");
        if (staffing.length != numGroups) 
            throw new IllegalArgumentException ("");
        double cost = 0;
        for (int i = 0; i < numGroups; i++)
            cost += groupCosts[i] * staffing[i];
        
        // This value is maximized by the local search. Example: beta 100, global service level
        // 0.85, target 0.80, staffing cost 10 gives 100 * 0.05 - 10 = -5. Beta must be
        // non-negative so that a higher service level never lowers the value.
        return beta * (gsl - cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod)) - cost;
    }
    
    
   
    /**
     * Will define the cost of crosstrained agents
     * 
     * @param p a positive double (0.12 = 12% more agents cost)
     */
    public void setCostPremium (double p)
    {
        costPremium = p;
    }
    
    public double getCostPremium ()
    {
        return costPremium;
    }
    
    
    /**
     * Sets eval options and executes an evaluation
     * 
     * @param staffing  Staffing vector to evaluate
     */
    private void ccEval (int[] staffing)
    {
        eval.setEvalOption (EvalOptionType.STAFFINGVECTOR, staffing);
        eval.eval (); 
    }
    
    
    
    
    /**
     * This method uses the sub gradient search to find an optimal staffing. 
     * Search bounds on the number of agents come from Erlang C and Erlang A approximations. 
     * We then use a golden section search of the optimal cost.
     * 
     * @return An optimal staffing vector
     */
    public int[] optimize ()
    {

        double[] lambda = new double[numTypes];
        double[] patience = new double[numTypes];
        double[][] mu = new double[numTypes][numGroups];
        double highestmu = Double.NEGATIVE_INFINITY;

        double aggmu = 0;
        double sumlambda = 0;
        double avgpat = 0;
        for (int i = 0; i < numTypes; i++) {
            // All generators are queried at period index currentPeriod + 1, and the same offset is
            // used for every rate below.
            lambda[i] = cc.getArrivalProcess (i).getExpectedArrivalRate (currentPeriod + 1);
            sumlambda += lambda[i];
            // Patience is stored as an abandonment rate, 1 / mean. A non-positive mean gives an
            // infinite rate, which makes the weighted average infinite as well.
            if (cc.getCallFactory (i).getPatienceTimeGen ().getMean (currentPeriod + 1) > 0)
                patience[i] = 1 / cc.getCallFactory (i).getPatienceTimeGen ().getMean (currentPeriod + 1);
            else patience[i] = Double.POSITIVE_INFINITY;
            avgpat += patience[i] * lambda[i]; 
            
            highestmu = Double.NEGATIVE_INFINITY;
            for (int j = 0; j < numGroups; j++) {
                MultiPeriodGen sr = cc.getCallFactory (i).getServiceTimesManager ().getServiceTimeGen (j);
                if (sr != null) {
                    mu[i][j] = 1 / sr.getMean (currentPeriod + 1);
                    if (mu[i][j] > highestmu) {
                        highestmu = mu[i][j];
                    }
                }
            }

            // aggmu is the arrival-weighted fastest service rate. For example, rates 2 and 1 with
            // fastest mu 0.5 and 0.2 give (1 + 0.2) / 3 = 0.4.
            aggmu += lambda[i] * highestmu;
        }
        aggmu /= sumlambda;
        avgpat /= sumlambda;
        
        MMcDelay mmc;
        // Below an average abandonment rate of 0.1, abandonment is ignored and Erlang C is used.
        if (avgpat < 0.100)
            mmc = new ErlangC (sumlambda, aggmu);
        else
            mmc = new ErlangA (sumlambda, aggmu, avgpat, (int)Math.max (Math.sqrt (sumlambda)*3, 100));
        // Pooling all calls on the fastest servers gives the lower bound on n. It is then reduced
        // by one and kept at zero or above.
        int lowern = mmc.minServer (cc.getServiceLevelParams (0).getAwt (numTypes, currentPeriod, cc.getDefaultUnit()),
                cc.getServiceLevelParams (0).getTarget (numTypes, currentPeriod));
        lowern = Math.max (0, lowern - 1);

        int uppern = 0;
        for (int i = 0; i < numTypes; i++) {
            double slowestmu = Double.POSITIVE_INFINITY;
            for (int j = 0; j < numGroups; j++)
                if (mu[i][j] > 0 && mu[i][j] < slowestmu)
                    slowestmu = mu[i][j];
            if (slowestmu == Double.POSITIVE_INFINITY)
                throw new IllegalArgumentException ("There are no service rate for call type : " + i + " !");
            if (patience[i] < 0.100)
                mmc = new ErlangC (lambda[i], slowestmu);
            else
                mmc = new ErlangA (lambda[i], slowestmu, patience[i], (int)Math.max (Math.sqrt (lambda[i])*2, 20));
            // Each type, served alone at its slowest rate, adds to the upper bound. Every type is
            // sized against the aggregate waiting-time threshold and target.
            uppern += mmc.minServer (cc.getServiceLevelParams (0).getAwt (numTypes, currentPeriod, cc.getDefaultUnit()),
                    cc.getServiceLevelParams (0).getTarget (numTypes, currentPeriod));
        }
        uppern++;
        // bestResults is reset so that results from an earlier optimization cannot leak into this
        // one.
        bestResults = new TotalNumberNResults (new int[numGroups], Double.NEGATIVE_INFINITY); 
        System.out.println ("Lower bound n : " + lowern);
        System.out.println ("Upper bound n : " + uppern);
        GoldenSectionSearch.Result res = GoldenSectionSearch.minimizeInt (lowern, uppern, this, 1);
        System.out.println ("Result : x = " + res.getX () + ", f(x) = " + res.getValue ());
        // The staffing returned is the best one found by eval during the search, not one rebuilt
        // from the returned x.
        return bestResults.getStaffing();
    }
    
    
    
    /**
     * This method is used by the golden search to get f(n) when n is fixed. 
     */
    public double eval (double x)
    {
        if (x < 0) throw new IllegalArgumentException ("Number of agents cannot be negative");
        // x is truncated to an integer. Each call runs a full multiplier search and keeps the best
        // result as a side effect.
        TotalNumberNResults r = optimizeTotalNumberN ((int)x);
        if(r.getObjectiveCost() > bestResults.getObjectiveCost())
            bestResults = r;
        System.out.println("x = " + x + " \t fcost = " + (-1 * r.getObjectiveCost()));
        // The sign is flipped because the golden section search minimizes, while the objective is
        // maximized.
        return (-1 * r.getObjectiveCost());
    }
    

    

    
    
    
    /***
     * Main method used to test the BhulaiKoolePotStaffing algorithm. 
     * 
     * @param args 
     *    args[0] the call center file, args[1] the simulation file, args[2] the loss delay approximation file
     */
    public static void main (String[] args) throws Exception
    {
        if (args.length < 3) {
            System.err.println ("Must enter the call center file, the simulation file and loss delay approximation.");
            System.exit (-1);
        }

        String mskParamsFilename = args[0];
        String batchSimParamsFilename = args[1];
        String lossDelayParamsFilename = args[2];

        //Importing call center parameters
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter ();
        CallCenterParams mskccParams = (CallCenterParams)cnvCC.unmarshalOrExit (new File (mskParamsFilename));
        
        //Importing simulation parameters
        SimParamsConverter cnvSim = new SimParamsConverter ();
        BatchSimParams batchParams = (BatchSimParams)cnvSim.unmarshalOrExit (new File (batchSimParamsFilename));

        //Print some information
        DateFormat date = DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG);
        System.out.println ("\nStart time : " + date.format (new Date ()));
        System.out.println ("Sim batchsize : " + batchParams.getBatchSize ().toString ());
        System.out.println ("Sim minbatches : " + batchParams.getMinBatches ());
        System.out.println ("Sim warmupbatches : " + batchParams.getWarmupBatches ());

        CallCenter cc = new CallCenter (mskccParams);
        cc.create ();

        ContactCenterEval eval = null;
        
        
        //df <=> Always use '.' in java code
        DecimalFormat df = new DecimalFormat ("#.#");
        DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols ();
        commaSymbol.setDecimalSeparator ('.');
        df.setDecimalFormatSymbols (commaSymbol);
        df.setMinimumFractionDigits (2);
        df.setMaximumFractionDigits (2);

        // Unmarshal the loss delay approximation parameters
        JAXBContext context = JAXBContext.newInstance (LossDelayParams.class);
        Unmarshaller um = context.createUnmarshaller ();
        LossDelayParams ldParams = (LossDelayParams)um.unmarshal (new FileReader (lossDelayParamsFilename));
        eval = new LossDelayApprox (mskccParams, ldParams);


        BhulaiKoolePotStaffing bkp = new BhulaiKoolePotStaffing (cc, eval);
        // The clock starts after the model is built, so the reported time covers the optimization
        // and the final evaluation.
        Clock clock = new CPUClock ();

        int[] staffing = bkp.optimize ();
        double cost = bkp.getStaffingCost (staffing);
        
        
        System.out.print ("\nstaffing = [");
        for (int i = 0; i < staffing.length; i++) 
            System.out.printf ("%d%s", staffing[i], (i < staffing.length - 1) ? ", " : "]\n");
        System.out.println ("cost : " + cost);
        
        // The final evaluation recomputes the service level for the chosen staffing, because the
        // evaluator still holds the state of the last candidate tried.
        eval.setEvalOption (EvalOptionType.STAFFINGVECTOR, staffing);
        eval.eval ();
        System.out.println ("QoS : "
                + eval.getPerformanceMeasure (PerformanceMeasureType.SERVICELEVEL).get (cc.getNumInContactTypes (), 0));
        System.out.println ("\nTotal optimization time : " + clock.getSeconds () + " sec");

    }

    
}
