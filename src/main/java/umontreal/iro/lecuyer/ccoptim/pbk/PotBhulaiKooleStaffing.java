package umontreal.iro.lecuyer.ccoptim.pbk;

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
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Class implementing Pot, Bhulai, Koole staffing algorithm between queue and 
 * cost function.
 * <p>
 * <b>References: </b>
 * <p>
 * [1] - Pot, Bhulai, Koole - "A simple staffing method for multiskill call centers"
 * 
 */
public class PotBhulaiKooleStaffing implements NumFunction
{
    private final CallCenter cc;   // Call center
    private final ContactCenterEval eval;   // Method of evaluation
    private final int numTypes;    // Number of customer types
    private final int numGroups;   // Number of agent groups
    private final double[] groupCosts;   // Hiring cost for a agent group
    /**
     * Read only in the constructor, so setCostPremium after construction does not change
     * groupCosts.
     */
    private double costPremium = 0.05;   // Cost premium for agents with multiple skills
    private TotalNumberNResults bestResults = null;
    private int currentPeriod = -1;   // Current period to build for

    /**
     * Constructor
     * 
     * @param cc
     * @param eval
     */
    public PotBhulaiKooleStaffing(CallCenter cc, ContactCenterEval eval)
    {
        this.cc = cc;
        this.eval = eval;
        // The evaluator must already have CURRENTPERIOD set to an Integer.
        this.currentPeriod = (Integer)eval.getEvalOption(EvalOptionType.CURRENTPERIOD);
        System.out.println("\nOptimize main period: " + this.currentPeriod);

        numTypes = cc.getNumInContactTypes();
        numGroups = cc.getNumAgentGroups();
        groupCosts = new double[numGroups];

        // Compute the cost for each agent from each agent group, scaling by skills
        Router r = cc.getRouter();
        for (int i = 0; i < numGroups; i++) {
            if (cc.getAgentGroupManager(i).getBusyCost(currentPeriod) <= 0) {
                int skills = 0;
                for (int k = 0; k < numTypes; k++) {
                    if (r.canServe(i, k))
                        skills++;
                }
                // Used only when the group has no positive busy cost. For example, 3 skills at
                // premium 0.05 give 1 + 2*0.05 = 1.10, and a group with one skill costs 1.
                groupCosts[i] = 1 + (skills - 1) * costPremium;
            } else
                // Busy cost is > 0
                groupCosts[i] = ((AgentGroupParams)cc.getCallCenterParams().getAgentGroups().get(i)).getBusyCost();
        }

        // eval() reads bestResults, so it must only run inside optimize(), which sets it first.
        bestResults = null;
    }    // constructor
    
    /**
     * Inner class to hold results from optimizing c_n staffing
     *
     */
    public final static class TotalNumberNResults
    {
        private final int[] staffing;
        private final double f;

        public TotalNumberNResults(int[] staffing, double f)
        {
            // The staffing is copied, but getStaffing hands out this internal array, so callers
            // that modify it change the stored result.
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
     * Optimize the allocation of agents to groups, optimizing across the total number of agents.
     * 
     * @param n         Number of agents
     * @return
     */
    public TotalNumberNResults optimizeTotalNumberN(int n)
    {
        // Construct the staffing vector
        int[] numAgents = new int[numGroups];
        // Checked before dividing by the number of groups.
        if (numAgents.length == 0)
            throw new IllegalArgumentException("There are no agent groups!");

        System.out.println("Optimizer for total number of agents: " + n);
        // Spread n as evenly as possible, the first n % groups groups taking one extra. For
        // example, n = 10 over 3 groups gives [4, 3, 3].
        int a = n / numAgents.length;
        for (int i = 0; i < numAgents.length; i++)
            if (i < (n % numAgents.length))
                numAgents[i] = a + 1;
            else
                numAgents[i] = a;

        return optimizeTotalNumberN(numAgents);
    }   // optimizeTotalNumberN

    /**
     * Optimize allocation of agents to groups, optimizing across the total number of agents and with an initial staffing vector.
     * 
     * @param staffing
     * @return
     */
    public TotalNumberNResults optimizeTotalNumberN(int[] staffing)
    {
        if (staffing.length != numGroups) 
            throw new IllegalArgumentException("The staffing vector's length and the number of agent groups do not match!");

        int[] numAgents = new int[numGroups];
        System.arraycopy(staffing, 0, numAgents, 0, numGroups);
        int[] bestNumAgents = new int[numAgents.length];

        final double MAXBETA = 10000.0;   // Default value for first optimization of beta
        double lowerBeta = 0.0;   // Default lower bound on beta
        double upperBeta = MAXBETA;   // Default upper bound on beta
        double fn = Double.POSITIVE_INFINITY;   // Optimal value holding the minimal cost subject to 
                                                // the aggregate service level constraint
        final double tol = 0.001;   // Default tolerance for the root-finding methods
        LocalSearchResults results;
        LocalSearchResults feasResults = null;      // Results holding the staffing that are feasible

        // First solve beta = MAXBETA
        double beta = MAXBETA;

        // Search over beta: a pass that misses the aggregate target raises the lower bound,
        // otherwise the upper bound drops. If the very first pass at MAXBETA misses the target,
        // lowerBeta becomes 10000, the width becomes 0 and the loop stops after one pass.
        while ((upperBeta - lowerBeta) > tol)
        {
            // Each pass starts from the staffing reached by the previous beta, so the total number
            // of agents stays the one given by the caller.
            results = localSearch(numAgents, beta);
            numAgents = results.getStaffing();

            // fn keeps the lowest local-search objective seen over all beta values. A feasible
            // result is recorded only when it is also a new lowest value, and a later infeasible
            // one never replaces it.
            if (results.getObjectiveCost() < fn) {
                fn = results.getObjectiveCost();
                // The copy is needed because bestNumAgents is reused on later passes, while
                // numAgents is replaced by each pass's result array.
                System.arraycopy(numAgents, 0, bestNumAgents, 0, numAgents.length);

                if (isFeasible(results.getQOS()))
                    feasResults = new LocalSearchResults(bestNumAgents, fn, results.getQOS());
            }

            // Row numTypes is the aggregate service level. It is compared with the aggregate
            // target of the first service-level definition in the current period.
            if (results.getQOS().get(numTypes, 0) < cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod))
                lowerBeta = beta;
            else
                upperBeta = beta;

            // The next beta is placed a fraction 1/max(2, ln(width)) into the interval. For
            // example, with bounds 0 and 10000, ln(10000) is about 9.21, so beta is about 1085.7.
            // Once the width is below e^2 (about 7.39), this is plain bisection.
            beta = lowerBeta + (upperBeta - lowerBeta)/Math.max(2.0, Math.log(upperBeta - lowerBeta));
        }

        if (feasResults != null)
            return new TotalNumberNResults(feasResults.getStaffing(), feasResults.getObjectiveCost());
        else
            return new TotalNumberNResults(bestNumAgents, Double.NEGATIVE_INFINITY);
    } //  optimizeTotalNumberN
    
    /**
     * Inner class to hold results from the localSearch method. Holds the
     * staffing at the local optima, the function cost and the QOS at the optima.
     */
    public final static class LocalSearchResults
    {
        private final int[] staffing;
        private final double objectiveCost;
        private final DoubleMatrix2D qos;

        public LocalSearchResults(int[] staffing, double f, DoubleMatrix2D qos)
        {
            // The staffing is copied so later moves in localSearch do not alter stored results.
            // The qos matrix is kept as given.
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
        
        public DoubleMatrix2D getQOS()
        {
            return qos;
        }
    }
    
    /**
     * Find a locally optimal staffing vector within a improvement neighborhood, starting
     * with a specific staffing vector for a specific beta > 0. Return the LocalSearchResults.
     * 
     * @param staffing
     * @param beta
     * @return
     */
    public LocalSearchResults localSearch(int[] staffing, double beta)
    {
        int[] numAgents = new int[staffing.length];
        System.arraycopy(staffing, 0, numAgents, 0, staffing.length);


        System.out.println("Starting local search with beta: " + beta);
        printStaffing(numAgents);
        // At this point staffing and numAgents hold the same values.
        ccEval(staffing);
        DoubleMatrix2D qos = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
        double f = getObjectiveCost(staffing, beta, qos.get(numTypes, 0));
        boolean done = false;
        LocalSearchResults results = new LocalSearchResults(numAgents, f, qos);
        double bestf = f;

        DoubleMatrix2D bestqos = qos;
        int max = 1;
        int it = 0;
        // Steepest-ascent search: each iteration tries every move of one agent from group i to
        // group j, which keeps the total fixed. Only the move with the highest objective is
        // applied.
        while (!done)
        {
            it++;
            // For each new staffing vector, simulate and compute its cost
            int besti = -1;
            int bestj = -1;
            for (int i = 0; i < numGroups; i++) {              
                // Initialize staffing vectors
                if (numAgents[i] != 0) {
                    // The removal and the matching add-back keep numAgents at the current point
                    // while neighbours are probed. Groups with no agents cannot give one up, so no
                    // count goes negative.
                    numAgents[i]--;
                    for (int j = 0; j < numGroups; j++) {
                        // Move agents from group A to group B while there are still agents left in group A
                        if (i != j) {
                            numAgents[j]++;
                            ccEval(numAgents);
                            qos = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

                            // The comparison is strict, so a tie with the current value is not a
                            // move, and the search stops when no neighbour is strictly better.
                            if (getObjectiveCost(numAgents, beta, qos.get(numTypes, 0)) > bestf) {
                                bestf = getObjectiveCost(numAgents, beta, qos.get(numTypes, 0));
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

            if (besti >= 0)
            {
                numAgents[besti]--;
                numAgents[bestj]++;

                // Now save the best solution for beta case
                results = new LocalSearchResults(numAgents, bestf, bestqos);

                // Print the current results to console
                System.out.print("It[" + it + "] : ");
                System.out.printf("f cost : %.3f \t real cost : %.1f \t qos : %.3f \n", bestf, getStaffingCost(numAgents), results.getQOS().get(numTypes, 0));
                
                // max bounds how often the chosen move is repeated within one iteration. On the
                // first repeat that does not improve, the move is undone and setting i past max
                // ends the loop.
                for (int i = 1; i < max && numAgents[besti] != 0; i++)
                {
                    numAgents[besti]--;
                    numAgents[bestj]++;
                    ccEval(numAgents);
                    qos = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
                    if (getObjectiveCost(numAgents, beta, qos.get(numTypes, 0)) > bestf)
                    {
                        bestf = getObjectiveCost(numAgents, beta, qos.get(numTypes, 0));
                        bestqos = qos;
                        results = new LocalSearchResults(numAgents, bestf, bestqos);  
                    }
                    else
                    {
                        numAgents[besti]++;
                        numAgents[bestj]--;
                        i = max+1;
                    }
                }
            } else
                done = true;
        }
        return results;
    }
    
    /**
     * Class used to store candidate solutions.
     *
     */
    private final static class Candidate implements Comparable<Candidate>
    {
        private final int i;
        private final int j;
        private final double f;
        
        private Candidate(int i, int j, double f)
        {
            this.i = i;
            this.j = j;
            this.f = f;
        }
        
        int getGroupMoveFrom()
        {
            return i;
        }
        
        int getGroupMoveTo()
        {
            return j;
        }
        
        double getFunctionCost()
        {
            return f;
        }
        
        @Override
        public int compareTo(Candidate o)
        {
            // Orders candidates by ascending f. NaN compares equal to any value.
            if (f > o.getFunctionCost())
                return 1;
            else if (f < o.getFunctionCost())
                return -1;
            else
                return 0;
        }
        
    }
    
    /**
     * Print a staffing vector to the console.
     * 
     * @param staffing  Staffing vector
     */
    private void printStaffing(int[] staffing)
    {
        System.out.print("Staffing: [");
        for (int i = 0; i < staffing.length; i++)
            System.out.printf("%d%s", staffing[i], i < staffing.length-1 ? ", " : "]\n");
    }
    
    /**
     * Check if a specific qos vector is considered feasible, i.e., whether or not
     * it meets all service level requirements defined by the parameters of the call center.
     * 
     * @param qos   The inputted qos vector
     * @return      True or false if the qos is considered "feasible"
     */
    public boolean isFeasible(DoubleMatrix2D qos)
    {
        // Every row, the aggregate row included, must reach its target in column 0.
        for (int i = 0; i < qos.rows(); i++)
            if (qos.get(i, 0) < cc.getServiceLevelParams(0).getTarget(i, currentPeriod))
                return false;
        return true;
    }
    
    /**
     * Get the objective cost using a specific staffing vector, not explicitly considered the
     * service level constraint.
     * @param staffing  The inputted staffing vector
     * @return          The objective cost
     */
    public double getStaffingCost(int[] staffing)
    {
        if (staffing.length != numGroups)
            throw new IllegalArgumentException("");
        
        double cost = 0.0;
        for (int i = 0; i < numGroups; i++)
            cost += groupCosts[i] * staffing[i];
        
        return cost;
    }

    /**
     * Returns the modified objective cost function
     * 
     * F(beta, c) = beta*(aggregateSL - target) - sum(groupCosts *  staffingVector)
     * 
     * where groupCosts = [cost, cost*(1+premium), cost*(1+2*premium), ...]
     * @param staffing      The staffing vector
     * @param beta          The beta value used in the cost function
     * @param gsl    The qos for the staffing
     * @return              The modified objective cost function value
     */
    private double getObjectiveCost(int[] staffing, double beta, double gsl)
    {
        // beta weights the service-level gap. A negative beta would reward missing the target.
        if (beta < 0.0)
            throw new IllegalArgumentException("The Lagrangian multiplier beta must be non-negative!");

        if (staffing.length != numGroups)
            throw new IllegalArgumentException("");
        
        double cost = 0.0;
        for (int i = 0; i < numGroups; i++)
            cost += groupCosts[i] * staffing[i];
        
        // Higher is better. For example, beta 100, aggregate SL 0.85, target 0.80 and staffing
        // cost 20 give 100*0.05 - 20 = -15.
        return beta * (gsl - cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod)) - cost;
    }
    
    /**
     * Set the cost premium for each agent's additional skills
     * @param p
     */
    public void setCostPremium(double p)
    {
        // groupCosts were already computed in the constructor, so the new premium affects only
        // later instances' costs through getCostPremium.
        costPremium = p;
    }
    
    /**
     * Get the cost premium for the agents that have multiple skills
     * @return
     */
    public double getCostPremium()
    {
        return costPremium;
    }
    
    /**
     * Evaluates a call center's performance using a determined method of evaluation.
     * 
     * @param staffing  The staffing vector to evaluate
     */
    private void ccEval(int[] staffing)
    {
        eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
        eval.eval();
    }
    
    public int[] optimize()
    {
        int lowern, uppern;

        // Compute lowern / uppern from queueing approximations
        double[] lambda = new double[numTypes];
        double[] patience = new double[numTypes];
        double[][] mu = new double[numTypes][numGroups];
        double  highestmu = Double.NEGATIVE_INFINITY;
        double aggmu = 0, sumlambda = 0, avgpat = 0;

        // obtain the aggregate lambda
        for (int i = 0; i < numTypes; i++) {
            // Arrival, patience and service generators are read at currentPeriod+1, while costs
            // and service-level targets use currentPeriod. Keep this offset when changing period
            // handling.
            lambda[i] = cc.getArrivalProcess(i).getExpectedArrivalRate(currentPeriod+1);
            sumlambda += lambda[i];
            // Patience is turned into an abandonment rate. A non-positive mean gives an infinite
            // rate.
            if(cc.getCallFactory(i).getPatienceTimeGen().getMean(currentPeriod+1) > 0.0)
                patience[i] = 1.0 / cc.getCallFactory(i).getPatienceTimeGen().getMean(currentPeriod+1);
            else
                patience[i] = Double.POSITIVE_INFINITY;
            
            // avgpat and aggmu are arrival-weighted averages over types. For aggmu, each type
            // contributes its fastest group's rate.
            avgpat += patience[i]*lambda[i];

            // obtain the highest mu for each type
            highestmu = Double.NEGATIVE_INFINITY;
            for (int j = 0; j < numGroups; j++) {
                MultiPeriodGen sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(j);
                if (sr != null) {
                    mu[i][j] = 1.0/sr.getMean(currentPeriod+1);

                    if (mu[i][j] > highestmu)
                        highestmu = mu[i][j];
                }
            } 
            
            // using highest group mu for each type to get general aggmu
            aggmu += lambda[i] * highestmu;
        }

        aggmu /= sumlambda;
        avgpat /= sumlambda;

        MMcDelay mmc;
        // When the weighted abandonment rate is below 0.1, abandonment is ignored and Erlang C is
        // used instead of Erlang A.
        if (avgpat < 0.1)   // Nearly 0
            mmc = new ErlangC(sumlambda, aggmu);
        else
            mmc = new ErlangA(sumlambda, aggmu, avgpat, (int) Math.max(Math.sqrt(sumlambda)*3.0, 100));
            
                    
        // from the aggregate mu and lambda, find lowern using the Erlang formula
        lowern = mmc.minServer(cc.getServiceLevelParams(0).getAwt(numTypes, currentPeriod, cc.getDefaultUnit()),
                cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod));
        // The pooled system with each type's fastest rate is optimistic, so its Erlang minimum,
        // less one, serves as the lower bound. It is floored at zero.
        lowern = Math.max(0, lowern - 1);

        // from the specific lambda and mu for each type, find uppern by summing over all types        
        uppern = 0;
        // Each type is sized as if served alone at its slowest rate, a pessimistic count. The sum,
        // plus one, is the upper bound. Every type uses the aggregate AWT and target, not per-type
        // ones.
        for (int i = 0; i < numTypes; i++) {
            double slowestmu  = Double.POSITIVE_INFINITY;
            for (int j = 0; j < numGroups; j++) {
                if (mu[i][j] > 0 && mu[i][j] < slowestmu)
                    slowestmu = mu[i][j];
            }

            if (slowestmu == Double.POSITIVE_INFINITY)
                // Agent cannot service call type
                throw new IllegalArgumentException("There are no service rate for call type: " + i + " !");

            if (patience[i] < 0.1)
                mmc = new ErlangC(lambda[i], slowestmu);
            else
                mmc = new ErlangA(lambda[i], slowestmu, patience[i], (int) Math.max(Math.sqrt(lambda[i])*2.0, 20));

            uppern += mmc.minServer(cc.getServiceLevelParams(0).getAwt(numTypes, currentPeriod, cc.getDefaultUnit()),
                    cc.getServiceLevelParams(0).getTarget(numTypes, currentPeriod));
        }

        uppern += 1;
        // bestResults starts at negative infinity and eval() replaces it only on a strictly higher
        // cost. If no evaluated n is feasible, the all-zero staffing is returned.
        bestResults = new TotalNumberNResults(new int[numGroups], Double.NEGATIVE_INFINITY);

        System.out.println("Lower bound n: " + lowern);
        System.out.println("Upper bound n: " + uppern);

        // The search minimizes the negated objective over integers from lowern to uppern. The
        // staffing returned comes from bestResults, which is updated on every evaluation, not from
        // res.
        GoldenSectionSearch.Result res = GoldenSectionSearch.minimizeInt(lowern, uppern, this, 1.0);
                
        System.out.println("Result: x = " + res.getX() + ", f(x) = " + res.getValue());

        return bestResults.getStaffing();
    }

    @Override
    public double eval(double x)
    {
        if (x < 0)
            throw new IllegalArgumentException("Number of agents cannot be negative");

        // The total is truncated to an integer, so fractional points from the search map to the
        // lower integer.
        TotalNumberNResults r = optimizeTotalNumberN((int)x);

        if (r.getObjectiveCost() > bestResults.getObjectiveCost())
            bestResults = r;

        System.out.println("x" + " = " + x + " \t fcost = " + (-1.0 * r.getObjectiveCost()));

        // Negated because the golden-section search minimizes while the objective is to be
        // maximized.
        return -1.0*r.getObjectiveCost();
    }
    
    /**
     * The main method.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("Must enter: <call center file>  <simulation file> <loss delay parameter>.");
            System.exit(-1);
        }

        // Get model parameters.
        String mskParamsFilename = args[0];
        String batchSimParamsFilename = args[1];
        String lossDelayParamsFilename = args[2];
        
        // Read MSK model params.
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        CallCenterParams mskccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));
        
        // Read SIM model params.
        SimParamsConverter cnvSim = new SimParamsConverter();
        BatchSimParams batchParams = (BatchSimParams) cnvSim.unmarshalOrExit(new File(batchSimParamsFilename));

        // Output some information to the console.
        DateFormat date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        System.out.println("\nStart time: " + date.format(new Date()));
        System.out.println("Sim batchsize: " + batchParams.getBatchSize().toString());
        System.out.println("Sim minbatches: " + batchParams.getMinBatches());
        System.out.println("Sim warmupbatches: " + batchParams.getWarmupBatches());
        
       
        CallCenter cc = new CallCenter(mskccParams);
        cc.create();   
        
        // --- Set up Service Level evaluator
        ContactCenterEval eval = null;

        // --- Establish data format
        DecimalFormat df = new DecimalFormat("#.#");
        DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols();
        commaSymbol.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(commaSymbol);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
             
        JAXBContext context = JAXBContext.newInstance(LossDelayParams.class);
        /** Unmarshaller. */
        Unmarshaller um = context.createUnmarshaller();
        LossDelayParams ldParams = (LossDelayParams) um.unmarshal(new FileReader(lossDelayParamsFilename));

        eval = new LossDelayApprox(mskccParams, ldParams);
       
        PotBhulaiKooleStaffing bkp = new PotBhulaiKooleStaffing(cc, eval);

        // The clock starts after all files are read, so the time printed covers optimization and
        // the final evaluation.
        Clock clock = new CPUClock();

        int[] staffing = bkp.optimize();
        double cost = bkp.getStaffingCost(staffing);
        System.out.print("\nstaffing = [");
        for (int i = 0; i < staffing.length; i++)
            System.out.printf("%d%s", staffing[i], i < staffing.length-1 ? ", " : "]\n");
        System.out.println("cost: " + cost);
        // Re-evaluate the chosen staffing so that the printed aggregate service level belongs to
        // it and not to the last probe.
        eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
        eval.eval();
        System.out.println("SL: " + eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL).get(cc.getNumInContactTypes(), 0));

        System.out.println("\nTotal optimization time: " + clock.getSeconds() + " sec");
    }    // main
}
