/*
 * Chooses an agent staffing vector for one period of a multi-skill call center by nesting three
 * searches. optimize bounds the total number of agents with single-queue Erlang C or Erlang A
 * approximations. A golden-section search over that total then calls eval, which spreads the total
 * evenly over the groups and passes it to optimizeTotalNumberN. That method tunes a multiplier
 * beta on the aggregate service-level constraint, and for each beta localSearch moves agents
 * between groups to maximize beta times the service-level gap minus the staffing cost. Every
 * evaluation sets the staffing vector on the shared ContactCenterEval and rereads its
 * service-level matrix, and bestResults keeps the best result across eval calls.
 */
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
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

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
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

public class PbkStaffing implements NumFunction {

	private final CallCenter cc;
	private final ContactCenterEval eval;
	private final int numTypes, numGroups;
	private final PbkStaffingParams pbkParams;
	/**
	 * Cost of one agent in each group, filled once by the constructor and used by both the real
	 * staffing cost and the Lagrangian objective.
	 */
	private final double[] groupCosts;
	/**
	 * Best result seen by eval; optimize resets it before each search and eval reads it, so eval
	 * needs optimize to have set it first.
	 */
	private TotalNumberNResults bestResults = null;

    public PbkStaffing(CallCenter cc, ContactCenterEval eval,
            PbkStaffingParams pbkParams) {
		this.cc = cc;
		this.eval = eval;
		this.pbkParams = pbkParams;
		// Only evaluators that support a current period receive it, so later evaluations measure
		// pbkParams.currentPeriod.
		if(eval.hasEvalOption(EvalOptionType.CURRENTPERIOD))
			eval.setEvalOption(EvalOptionType.CURRENTPERIOD,
			                   pbkParams.currentPeriod);

		print("\nOptimize main period: " + pbkParams.currentPeriod);

		numTypes = cc.getNumInContactTypes();
		numGroups = cc.getNumAgentGroups();
		groupCosts = new double[numGroups];
		final Router r = cc.getRouter();
		
		// A non-negative skillCost prices an agent by how many call types its group can serve: 1
		// plus skillCost for each skill beyond the first, so with skillCost 0.2 a three-skill
		// group costs 1.4 and a one-skill group costs 1.0. A negative skillCost uses each group's
		// busy cost from the parameters instead.
		if(pbkParams.skillCost >= 0.0)
			for(int i = 0; i < numGroups; i++) {
				int skills = 0;
				for(int k = 0; k < numTypes; k++)
					if(r.canServe(i, k))
						skills++;
				groupCosts[i] = 1.0 + (skills-1)*pbkParams.skillCost;
			}
		else
			for(int i = 0; i < numGroups; i++)
				groupCosts[i] = ((AgentGroupParams)cc.getCallCenterParams().getAgentGroups().get(i)).getBusyCost();
		
		bestResults = null;
	}

	public TotalNumberNResults optimizeTotalNumberN(int n) {
		// Spread the n agents as evenly as possible over the groups
		final int[] numAgents = new int[numGroups];

		if(numAgents.length == 0)
			throw new IllegalArgumentException("There are no agent groups!");

		print("Optimizer for total number of agents: " + n);
		// The first n mod g groups get one extra agent: with n = 7 and 3 groups, perGroup is 2 and
		// the vector is [3, 2, 2], so the total is exactly n.
		final int perGroup = n/numAgents.length;
		for(int i = 0; i < numAgents.length; i++) {
			if(i < n%numAgents.length)
				numAgents[i] = perGroup + 1;
			else
				numAgents[i] = perGroup;
		}

		return optimizeTotalNumberN(numAgents);
	}

	/**
	 * Searches beta in [0, 10000] for one fixed total. Each round runs localSearch from the
	 * previous round's staffing, so the total set by the starting vector never changes. A round
	 * whose aggregate service level misses its target raises the low end, and any other round
	 * lowers the high end, until the interval is at most 0.001 wide.
	 */
	public TotalNumberNResults optimizeTotalNumberN(int[] staffing) {
		if(staffing.length != numGroups)
			throw new IllegalArgumentException("The staffing vector's length and the number of agent groups do not match!");

		// Set this vector as the first solution
		int[] numAgents = new int[numGroups];
		System.arraycopy(staffing, 0, numAgents, 0, numGroups);
		final int[] bestNumAgents = new int[numAgents.length];
		
		final double MAXBETA = 10000;
		double lowerBeta = 0, upperBeta = MAXBETA, fn = Double.POSITIVE_INFINITY,
				beta = MAXBETA, tol = 0.001;
		// With several call types the aggregate service level is row numTypes of the matrix; with
		// a single type, row 0 is both that type and the aggregate.
		final int maxTypes = numTypes > 1 ? numTypes : 0;
		LocalSearchResults feasResults = null;

		while(upperBeta - lowerBeta > tol) {
			final LocalSearchResults results = localSearch(numAgents, beta);
			numAgents = results.getStaffing();
			// Keeps the round with the smallest objective so far, and stores it as the feasible
			// result only when isFeasible accepts its service levels.
			if(results.getObjectiveCost() < fn) {
				fn = results.getObjectiveCost();
				System.arraycopy(numAgents, 0, bestNumAgents, 0, numAgents.length);
				if(isFeasible(results.getServiceLevel()))
					feasResults = new LocalSearchResults(bestNumAgents, fn, results.getServiceLevel());
			}

			if(results.getServiceLevel().get(maxTypes, 0) < cc.getServiceLevelParams(0).getTarget(maxTypes, pbkParams.currentPeriod))
				lowerBeta = beta;
			else
				upperBeta = beta;

			// The next beta lies a fraction 1/max(2, ln width) into the interval from its low end.
			// After a first round at 10000 that meets the target, the width is 10000 and ln is
			// about 9.21, so beta becomes about 1086. Once the width falls below e squared, each
			// step halves the interval.
			beta = lowerBeta + (upperBeta - lowerBeta)/Math.max(2.0, Math.log(upperBeta - lowerBeta));         
		}

		// A feasible round returns its staffing and objective. Otherwise the stored staffing comes
		// back with negative infinity, which eval turns into positive infinity so the
		// golden-section search moves away from that total.
		if(feasResults != null)
			return new TotalNumberNResults(feasResults.getStaffing(), feasResults.getObjectiveCost());
		else
			return new TotalNumberNResults(bestNumAgents, Double.NEGATIVE_INFINITY);
	}

	/**
	 * The constructor copies the vector, so later changes to the caller's array do not reach it;
	 * getStaffing returns the internal array itself.
	 */
	public static final class TotalNumberNResults {
		private final int[] staffing;
		private final double f;

		public TotalNumberNResults(int[] staffing, double f) {
			this.staffing = new int[staffing.length];
			System.arraycopy(staffing, 0, this.staffing, 0, staffing.length);
			this.f = f;
		}

		public int[] getStaffing() {
			return staffing;
		}

		public double getObjectiveCost() {
			return f;
		}
	}

	/**
	 * Steepest-ascent search. Each sweep tries moving one agent from every non-empty group i to
	 * every other group j, evaluating up to g(g-1) vectors, and applies the single move whose
	 * objective is highest above the current best. Moves keep the total fixed and the objective
	 * must rise strictly, so no vector repeats and the loop stops once a sweep finds no
	 * improvement.
	 */
	public LocalSearchResults localSearch(int[] staffing, double beta) {
		final int[] numAgents = new int[staffing.length];
		System.arraycopy(staffing, 0, numAgents, 0, staffing.length);
		final int maxTypes = numTypes > 1 ? numTypes : 0;

		print("Starting local search with beta: " + beta);
		printStaffing(numAgents);

		// Evaluates the starting vector to get the objective that any move must beat.
		ccEval(staffing);
		DoubleMatrix2D sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
		double f = getObjectiveCost(staffing, beta, sl.get(maxTypes, 0));
		boolean done = false;
		LocalSearchResults results = new LocalSearchResults(numAgents, f, sl);

		double bestf = f;
		DoubleMatrix2D bestSL = sl;

		// Move one agent from group i to group j, keeping the best move, until no move improves
		final int max = 1;
		int it = 0;
		while(!done) {
			it++;

			int besti = -1, bestj = -1;
			for(int i = 0; i < numGroups; i++) {
				if(numAgents[i] == 0)
					continue;
				// Each trial move is undone right after its evaluation, so numAgents holds the
				// current solution again when the best move is applied.
				numAgents[i]--;
				for(int j = 0; j < numGroups; j++) {
					if(i == j)
						continue;
					numAgents[j]++;
					ccEval(numAgents);
					sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);
					// The comparison is strict, so a move that only ties the current best is never
					// taken.
					if(getObjectiveCost(numAgents, beta, sl.get(maxTypes, 0)) > bestf) {
						bestf = getObjectiveCost(numAgents, beta, sl.get(maxTypes, 0));
						besti = i; bestj = j;
						bestSL = sl;
					}	
					numAgents[j]--;
				}
				numAgents[i]++;
			}

			// Applies the chosen move and rebuilds the results, which copy the staffing so later
			// trial moves cannot change them.
			if(besti >= 0) {
				numAgents[besti]--;
				numAgents[bestj]++;

				results = new LocalSearchResults(numAgents, bestf, bestSL);
				if(pbkParams.verbose) {
					System.out.print("It["+it+"]: ");
					System.out.printf("f cost: %.3f \t real cost: %.1f \t sl: %.3f \n", bestf, getStaffingCost(numAgents), results.getServiceLevel().get(maxTypes, 0));
				}

				// Do one move as long as improvement

				for(int i = 1; i < max && numAgents[besti] != 0; i++) {
					numAgents[besti]--;
					numAgents[bestj]++;
					ccEval(numAgents);
					sl = eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);

					// Still good!?
					if(getObjectiveCost(numAgents, beta, sl.get(maxTypes, 0)) > bestf) {
						bestf = getObjectiveCost(numAgents, beta, sl.get(maxTypes, 0));
						bestSL = sl;
						results = new LocalSearchResults(numAgents, bestf, bestSL);
					} else {
						// No...undo
						numAgents[besti]++;
						numAgents[bestj]--;
						i = max+1;
					}
				}
			} else {
				// No improvements								
				done = true;
			}
		}

		return results;
	}

	/**
	 * Holds a copied staffing vector, its objective and the service-level matrix reported for it;
	 * the matrix is kept by reference, not copied.
	 */
	public static final class LocalSearchResults {
		private final int[] staffing;
		private final double objectiveCost;
		private final DoubleMatrix2D sl;

		public LocalSearchResults(int[] staffing, double f, DoubleMatrix2D sl) {
			this.staffing = new int[staffing.length];
			System.arraycopy(staffing, 0, this.staffing, 0, staffing.length);
			this.objectiveCost = f;
			this.sl = sl;
		}

		public int[] getStaffing() {
			return staffing;
		}

		public double getObjectiveCost() {
			return objectiveCost;
		}

		public DoubleMatrix2D getServiceLevel() {
			return sl;
		}
	}

	private static final class Candidate implements Comparable<Candidate> {
		private final int i;
		private final int j;
		private final double f;
		
		private Candidate(int i, int j, double f) {
			this.i = i;
			this.j = j;
			this.f = f;		
		}
		
		int getGroupMoveFrom() {
			return i;
		}
		
		int getGroupMoveTo() {
			return j;
		}
		
		double getFunctionCost() {
			return f;
		}

		/**
		 * Orders candidates by ascending f; equal values compare as 0.
		 */
		public int compareTo(Candidate o) {
			if(f > o.getFunctionCost())
				return 1;
			else if(f < o.getFunctionCost())
				return -1;
			else return 0;
		}
	}

	/**
	 * Reads column 0 of the service-level matrix. The per-type rows 0 to numTypes-1 are checked
	 * only when ignoreSlPerCallType is false, while the aggregate row is always checked against
	 * its target.
	 */
	public boolean isFeasible(DoubleMatrix2D sl) {
		if(!pbkParams.ignoreSlPerCallType)
			for(int i = 0; i < numTypes; i++) {
				if(sl.get(i, 0) < cc.getServiceLevelParams(0).getTarget(i, pbkParams.currentPeriod))
					return false;
			}        

		final int maxTypes = numTypes > 1 ? numTypes : 0;
		if(sl.get(maxTypes, 0) < cc.getServiceLevelParams(0).getTarget(maxTypes, pbkParams.currentPeriod))
			return false;

		return true;
	}

	/**
	 * Weighted sum of agents by groupCosts: with costs [1.0, 1.4] and staffing [3, 2] the result
	 * is 3 + 2.8 = 5.8.
	 */
	public double getStaffingCost(int[] staffing) {
		if(staffing.length != numGroups)
			throw new IllegalArgumentException("The length of the staffing vector is not equal to the number of groups.");
		double cost = 0;
		for(int i = 0; i < numGroups; i++)
			cost += groupCosts[i]*staffing[i];

		return cost;
	}

	/**
	 * Lagrangian objective, to be maximized: beta times the aggregate service-level gap minus the
	 * staffing cost. With beta 100, gsl 0.85, target 0.80 and cost 5.8 it gives 5 - 5.8 = -0.8;
	 * with beta 0 it is just minus the cost.
	 */
	private double getObjectiveCost(int[] staffing, double beta, double gsl) {
		if(beta < 0)
			throw new IllegalArgumentException("The Lagrangian multiplier beta must be non-negative!");
		if(staffing.length != numGroups)
			throw new IllegalArgumentException("");

		double cost = 0;
		for(int i = 0; i < numGroups; i++)
			cost += groupCosts[i]*staffing[i];

		return beta*(gsl - cc.getServiceLevelParams(0).getTarget(numTypes > 1 ? numTypes : 0,
		                                                         pbkParams.currentPeriod))
		                                                         - cost;
	}

	/**
	 * Every service-level read must follow this call, because the evaluator reports on whichever
	 * vector it evaluated last.
	 */
	private void ccEval(int[] staffing) {		
		eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
		eval.eval();
	}

	/**
	 * The XML values match the constant names, which fromValue looks up case-insensitively,
	 * returning null when none match. toString gives the print name passed to the constructor,
	 * which differs from the name for the two KooleTalim constants.
	 */
	@XmlType(name="CCEvaluatorType")
	@XmlEnum(String.class)
	public enum EvaluatorType implements CCEvaluatorType {
		@XmlEnumValue("CallCenterSim")
		CallCenterSim("CallCenterSim"),
		@XmlEnumValue("LossDelayApprox")
		LossDelayApprox("LossDelayApprox"),
		@XmlEnumValue("KooleTalimApprox")
		KooleTalimApprox("KooleTalimeApprox"),
		@XmlEnumValue("KooleTalimApproxBSL")
		KooleTalimApproxBSL("KooleTalimeApproxBSL");

		private final String printName;

		EvaluatorType(String n) {
			printName = n;
		}

		public String toString() {
			return printName;
		}

		public static EvaluatorType fromValue(String name) {
			for(EvaluatorType t : EvaluatorType.values())
				if(t.name().equalsIgnoreCase(name))
					return t;

			return null;
		}	
	}


	/**
	 * Reads each generator at period currentPeriod + 1. For each call type it takes the arrival
	 * rate and the abandonment rate, which is 1 over the mean patience or infinity when that mean
	 * is not positive. It also takes a service rate of 1/mean for each group that has a
	 * service-time generator; groups without one keep rate 0.
	 */
	public int[] optimize() {                
		double[] lambda = new double[numTypes];
		double[] patience = new double[numTypes];
		double[][] mu = new double[numTypes][numGroups]; 
		double highestmu = Double.NEGATIVE_INFINITY, aggmu = 0, sumlambda = 0, avgpat = 0;
		final int maxTypes = numTypes > 1 ? numTypes : 0;
		MultiPeriodGen sr;		

		for(int i = 0; i < numTypes; i++) {
                    lambda[i] = cc.getArrivalProcess(i).getExpectedArrivalRate(pbkParams.currentPeriod+1);                    
                    sumlambda += lambda[i];
                    if(cc.getCallFactory(i).getPatienceTimeGen().getMean(pbkParams.currentPeriod+1) > 0)
            		patience[i] = 1.0/(cc.getCallFactory(i).getPatienceTimeGen().getMean(pbkParams.currentPeriod+1));
                    else
                            patience[i] = Double.POSITIVE_INFINITY;
                    avgpat += patience[i]*lambda[i];
                    highestmu = Double.NEGATIVE_INFINITY;
                    for(int j = 0; j < numGroups; j++) {
                            sr = cc.getCallFactory(i).getServiceTimesManager().getServiceTimeGen(j);
                            if(sr == null)
                                    continue;
                            
                            mu[i][j] = 1.0/sr.getMean(pbkParams.currentPeriod+1);
                            if(mu[i][j] > highestmu)
                                    highestmu = mu[i][j];
                    }
                    // The aggregate service rate is the arrival-weighted average of each type's
                    // fastest group rate, and avgpat is likewise the arrival-weighted average
                    // abandonment rate.
                    aggmu += lambda[i]*highestmu;
		}
		aggmu = aggmu/sumlambda;	
		avgpat = avgpat/sumlambda;
		
		// Lower bound: aggregated single-queue approximation
		int lowern, uppern = 0;		
		MMcDelay mmc;
		// A near-zero average abandonment rate selects Erlang C, otherwise Erlang A. The lower
		// bound is the number of servers one pooled queue at these aggregate rates needs for the
		// aggregate target, minus one and floored at 0.
		if(avgpat < 1e-10)
			mmc = new ErlangC(sumlambda, aggmu);
		else
			mmc = new ErlangA(sumlambda, aggmu, avgpat, (int)Math.max(Math.sqrt(sumlambda)*3,100));
		lowern = mmc.minServer(cc.getServiceLevelParams(0).getAwt(maxTypes, pbkParams.currentPeriod, cc.getDefaultUnit()),
		                       cc.getServiceLevelParams(0).getTarget(maxTypes, pbkParams.currentPeriod));
		lowern = Math.max(0, lowern-1);		

		double slowestmu;

		// Upper bound: each call type served separately at its slowest rate
		for(int i = 0; i < numTypes; i++) {
			slowestmu = Double.POSITIVE_INFINITY;
			for(int j = 0; j < numGroups; j++) {
				if(mu[i][j] > 0 && mu[i][j] < slowestmu) {
					slowestmu = mu[i][j];
				}
			}
			if(slowestmu == Double.POSITIVE_INFINITY)
				throw new IllegalArgumentException("There are no service rate for call type: " + i + " !");

			if(patience[i] < 1e-10)
				mmc = new ErlangC(lambda[i], slowestmu);
			else
				mmc = new ErlangA(lambda[i], slowestmu, patience[i], (int)Math.max(Math.sqrt(lambda[i])*2.0, 100));
			
			uppern += mmc.minServer(cc.getServiceLevelParams(0).getAwt(maxTypes, pbkParams.currentPeriod, cc.getDefaultUnit()),
			                        cc.getServiceLevelParams(0).getTarget(maxTypes, pbkParams.currentPeriod));
		}

		// Pads the upper bound by its rounded square root, so 100 becomes 110.
		uppern = uppern + (int)Math.round(Math.sqrt(uppern));

		// eval starts from an all-zero staffing with objective negative infinity; if no total
		// gives a feasible result, that zero vector is what optimize returns.
		bestResults = new TotalNumberNResults(new int[numGroups], Double.NEGATIVE_INFINITY);

		print("Lower bound n: " + lowern);
		print("Upper bound n: " + uppern);
		// Minimizes eval over integer totals in [lowern, uppern]. The returned staffing is the
		// best seen across all evaluated totals, not necessarily the one for res.
		GoldenSectionSearch.Result res = GoldenSectionSearch.minimizeInt(lowern, uppern, this, 1.0);
		print("Result: x = " + res.getX() + ", f(x) = " + res.getValue());

		return bestResults.getStaffing();
	}

	/**
	 * Truncates x to an int total, solves for that total and returns the negated objective, so the
	 * minimizer maximizes the objective; infeasible totals return positive infinity.
	 */
	@Override
	public double eval(double x) {
		if(x < 0)
			throw new IllegalArgumentException("Number of agents cannot be negative");

		TotalNumberNResults r = optimizeTotalNumberN((int)x);
		if(r.getObjectiveCost() > bestResults.getObjectiveCost())
			bestResults = r;
		print("x = " + x + " \t fcost = " +  -1.0*r.getObjectiveCost());
		return -1.0*r.getObjectiveCost();
	}

	private void print(String m) {
		if(pbkParams.verbose)
			System.out.println(m);
	}

	private void printStaffing(int[] staffing) {
		if(!pbkParams.verbose)
			return;
		System.out.print("Staffing: [");
		for(int i = 0; i < staffing.length; i++)
			System.out.printf("%d%s", staffing[i], i < staffing.length - 1 ? ", " : "]\n");        
	}

	/**
	 * Expects the call-center file, the evaluator parameters and the PBK XML parameters, in that
	 * order; the factory builds the evaluator from the first two, using the type named in the PBK
	 * parameters.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length != 3) {
			System.err.println("Must enter: <call center file>  <evaluator parameters> <PBK optimizer parameters>");
			System.exit(1);
		}

		String mskFilename = args[0];
		String evalFilename = args[1];
		String pbkFilename = args[2];

		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();        
		CallCenterParams mskccParams = (CallCenterParams)cnvCC.unmarshalOrExit(new File(mskFilename));

		JAXBContext context = JAXBContext.newInstance(PbkStaffingParams.class);
		Unmarshaller um = context.createUnmarshaller();
		PbkStaffingParams pbkParams = (PbkStaffingParams)um.unmarshal(new FileReader(pbkFilename));

		ContactCenterEval eval = CCEvaluatorFactory.getCCEvaluator(pbkParams.ccEvaluatorType, mskFilename, evalFilename);

		DateFormat date = DateFormat.getDateTimeInstance(
		                                                 DateFormat.LONG, DateFormat.LONG);
		System.out.println("\nStart time: " + date.format(new Date()));

		CallCenter cc = new CallCenter(mskccParams);
		cc.create();

		DecimalFormat df = new DecimalFormat("#.#");
		DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols();
		commaSymbol.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(commaSymbol);
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);        

		PbkStaffing pbk = new PbkStaffing(cc, eval, pbkParams);
		Clock clock = new CPUClock();
		int[] staffing = pbk.optimize();
		double cost = pbk.getStaffingCost(staffing);
		System.out.print("\nstaffing = [");
		for(int i = 0; i < staffing.length; i++)
			System.out.printf("%d%s", staffing[i], i < staffing.length - 1 ? ", " : "]\n");            
		System.out.println("cost: " + cost);

		// Re-evaluates the chosen vector so its aggregate service level can be printed.
		eval.setEvalOption(EvalOptionType.STAFFINGVECTOR, staffing);
		eval.eval();
		int numTypes = cc.getNumInContactTypes();

		System.out.println("SL: " + eval.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL).get(numTypes > 1 ? numTypes : 0, 0));

		System.out.println("\nTotal optimization time: " + clock.getSeconds() + " sec");            
	}
}
