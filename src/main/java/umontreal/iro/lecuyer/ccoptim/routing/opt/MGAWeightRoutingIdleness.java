/*
 * Tunes the parameters of a weight-based router with a cross-entropy-style search: it draws
 * candidate vectors from per-dimension normal distributions, scores each one by running the call
 * center simulation, and refits the means and standard deviations to the best candidates until a
 * stop rule fires. A candidate vector is cut into blocks of totalNumSkills entries: constant
 * weights at [0,n), time coefficients at [n,2n), idle-count coefficients at [2n,3n), and, when
 * optimIdleTime is set, group coefficients at [3n,4n). eval pushes these blocks into the shared
 * router before each simulation, and the block getters map entry i back to a (group, type) cell
 * through skillList. setOptimIdleTime must be called before optimize, because every array is sized
 * from numDimensions.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.ccoptim.routing.WeightRoutingIdleness;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLAbandon;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.randvar.NormalGen;
import umontreal.iro.lecuyer.stat.Tally;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;


public class MGAWeightRoutingIdleness extends MGAWeightRouting {

	/**
	 * Holds the call center's router cast to the idleness variant, so eval and optimize can write
	 * coefficient matrices into it.
	 */
	protected WeightRoutingIdleness.WeightRouterIdleness router = null; 
	protected boolean optimIdleTime = false;
	
	public MGAWeightRoutingIdleness(CallCenterSim sim,
			RoutingObjectiveFunc objFunc) {
		super(sim, objFunc);
		// Called again after super(...) because the "= null" field initializer runs only after the
		// superclass constructor returns, which would wipe any value set during it.
		setRouter();
	}

	@Override
	protected void setRouter() {
		this.router = (WeightRoutingIdleness.WeightRouterIdleness) cc.getRouter();
	}

	@Override
	protected int computeNumDimensions() {
		if (optimIdleTime){
			return totalNumSkills*4;
		}else{
			return totalNumSkills*3;
		}
	}

	@Override
	public void setInitConstStd(double s) {
		// A zero or negative value is rejected, since it becomes the sampling spread of the
		// constant-weight and idle-count blocks.
		if (s<=0){
			throw new IllegalArgumentException
			("The initial standard deviation must be greater than zero!");
		}
		this.initConstStd = s;
	}

	@Override
	public double getInitConstStd() {
		return initConstStd;
	}
	
	public void setOptimIdleTime(boolean s){
		this.optimIdleTime = s;
		// numDimensions is recomputed here, so a later optimize sizes its mean, std and candidate
		// arrays for three or four blocks.
		super.numDimensions = computeNumDimensions();
	}
	
	public boolean getOptimIdleTime(){
		return this.optimIdleTime;
	}

	@Override
	protected void printExtraInitialParameters() {
		super.printExtraInitialParameters();
		System.out.println("Optimize agent idle time coefficients: " + optimIdleTime);
	}
	
	@Override
	protected double[] initializeMean() {
		double[] mean=null;
		// Without user parameters the search starts from an all-zero mean.
		if (initUserParams==false){
			mean =new double[numDimensions];
		}else{
			mean = super.initializeMean();
			RouterManager rm = cc.getRouterManager();
			if (rm.getProperties().containsKey("numIdleCoeffsGT")==false){
				throw new IllegalArgumentException("Routing policy " +"WEIGHTROUTING"+" is missing double array parameter : numIdleCoeffsGT!");
			}
			DoubleArray da = (DoubleArray) rm.getProperties().get("numIdleCoeffsGT");
			double[][] initNumIdleCoeffs = (double[][])ArrayConverter.unmarshalArray(da) ;
			// The idle-count block starts at 2n. When group coefficients are optimized, the values
			// that super placed at [2n,3n) are first copied to [3n,4n), and then [2n,3n) is
			// overwritten from the numIdleCoeffsGT matrix.
			int offset = 2*totalNumSkills;
			if (optimIdleTime){
				System.arraycopy(mean, offset, mean, 3*totalNumSkills, totalNumSkills);
			}
			for (int i=0;i<totalNumSkills;i++){
				Pair<Integer,Integer> p = skillList.get(i);
				// numIdleCoeffsGT is indexed [group][type], so getSecond() is the group index and
				// getFirst() is the type index.
				mean[i+offset] = initNumIdleCoeffs[p.getSecond()][p.getFirst()];
			}
		}
		
		return mean;
	}

	@Override
	protected double[] initializeStd() {
		double[] std =new double[numDimensions];
		// Default spreads: constant weights get initConstStd, everything after them gets
		// initCoefStd, and then the last block is reset to initConstStd. For example, with n=5 and
		// three blocks, std[0..4] and std[10..14] are initConstStd and std[5..9] is initCoefStd.
		if (initUserParams==false){
			for (int i=0;i<totalNumSkills;i++){
				std[i] = initConstStd;
			}
			
			for (int i=totalNumSkills;i<numDimensions;i++){
				std[i] = initCoefStd;
			}
			
			for (int i=numDimensions-totalNumSkills;i<numDimensions;i++){
				std[i] = initConstStd;
			}
		}else{
			// With user parameters, each spread is a fixed ratio of the starting mean, floored at
			// normalDistMinStd so that zero-valued entries can still move. For example, a mean of
			// 200 with a ratio of 0.1 gives 20.
			double[] mean = initializeMean();
			for (int i=0;i<mean.length;i++){
				std[i] = Math.max(Math.abs(mean[i])*initUserParamsStdRatio,normalDistMinStd);
			}
		}
		return std;
	}

	@Override
	protected void printOptimalSolution(double[] x) {
		super.printOptimalSolution(x);
		double[][] bestNumIdleCoeffs = getNumIdleCoeffs(bestResults.getX());
		System.out.println("Best numIdleCoeffsGT parameter : ");
		for (int g=0;g<numGroups;g++){
			System.out.println(Arrays.toString(bestNumIdleCoeffs[g]));
		}
	}

	/**
	 * Each iteration screens every candidate with shortRep replications, then re-scores the
	 * numNormalSim best with normalRep replications. Only the re-scored list decides the elite,
	 * the best result and the quantile cost. The printing and refitting loops read popKeep entries
	 * from that list, so they rely on numNormalSim being at least popKeep.
	 */
	public void optimize(int popSize,int popKeep, int maxIt, int maxNoImprIt, double tol){
		
		if (popSize<=0 || popKeep<=0 || maxIt<=0 || maxNoImprIt<=0){
			throw new IllegalArgumentException("Pop size, Pop keep, max iter. and max no impr. iter. must be positive numbers !");
		}
		
		long startTime = System.currentTimeMillis();
		
		System.out.println("Optimization parameters : ");
		System.out.println("Pop size : "+ popSize + " , popKeep : "+popKeep + " , maxIt : " + maxIt + " , maxNoImprIt : " + maxNoImprIt + " , tol : "+tol);
		System.out.println("MGA smoothing : "+mgaSmoothing);
		if (mgaSmoothing){
			System.out.println("MGA smoothing ratio : "+mgaSmoothingRatio);
		}
		printExtraInitialParameters();
		if (timeLimitSec<Integer.MAX_VALUE){
			System.out.println("Time limit : "+timeLimitSec + " sec");
		}else{
			System.out.println("Time limit : no");
		}

		this.bestResults = null;
		
		double[][] x = new double[popSize][];
		double[] score =new double[popSize];
		double[] mean =initializeMean();
		double[] std =initializeStd();
		
		// When group coefficients are not part of the vector, the router's matrix is zeroed once
		// here, and eval then leaves it untouched.
		if (optimIdleTime==false){
			double[][] t = new double[numGroups][numTypes];
			router.setGroupCoeffsGT(t);
			System.out.println("Set groupCoeffsGT parameter to all-0 matrix.");
		}
		
		RepSimParams repsim = (RepSimParams)sim.getSimLogic().getSimParams();
		int normalRep = repsim.getMinReplications();
		int shortRep = (int)Math.ceil(normalRep*simRepRatio);
		int numNormalSim = (int)Math.min(popKeep*numNormalRatio,popSize);
		int bestSolCount =  (int)Math.ceil(popKeep*bestSolPopRatio);
		
		System.out.println("Normal replications : " + normalRep);
		System.out.println("Short replications : " + shortRep);
		System.out.println("number of normal sim : " + numNormalSim);
		
		// Fraction of full-length replications actually spent. For example, with popSize=100,
		// normalRep=1000, shortRep=100 and numNormalSim=20, the ratio is
		// (100*100+20*1000)/(1000*100) = 0.3.
		double saveRatio = (popSize*(double)shortRep + numNormalSim*(double)normalRep)/((double)normalRep*popSize);
		System.out.println("Effective rep sim ratio : " + saveRatio);
		
		int numIt = 0;
		int noImprItCount = 0; 
		double lowestQuantileCost = Double.POSITIVE_INFINITY;
		boolean finished = false;
		while (!finished){
			++numIt;
			System.out.println("\nExecuting iteration : " + numIt);
			System.out.println("No quantile improvement iteration count: " + noImprItCount + "/" + maxNoImprIt);
			System.out.println("Generating population of size : " + popSize);
			System.out.println("Means : "+Arrays.toString(mean));
			System.out.println("Stds : "+Arrays.toString(std));
			
			List<Diff<Integer, Double>> rList = new ArrayList<Diff<Integer, Double>>(popSize);
			repsim.setMinReplications(shortRep);
			System.out.println("Executing short simulation ...");
			int genCount =0;
			for (int i=0;i<popSize;++i){
				boolean isValid = false;
				double[] temp =null;
				// Draws are repeated until isSolutionValid accepts one, so genCount minus popSize
				// counts the rejected draws.
				do{
					temp = generateSolution(mean, std);
					isValid = isSolutionValid(temp);
					++genCount;
				}while(isValid ==false);
				x[i] = temp;
				score[i] = eval(x[i]);
				rList.add(new Diff(i,score[i]));
			}
			System.out.println("Number of bad solutions avoided : "+(genCount - popSize));
			Object[] objects = rList.toArray();
			// After sorting, the code takes the first element as the best score, so the ordering
			// of Diff must put the lowest cost first.
			Arrays.sort(objects);
			
			rList.clear();
			// The replication count is a setting shared on the simulation parameters, so it has to
			// be switched before each phase's evaluations.
			repsim.setMinReplications(normalRep);
			System.out.println("Executing normal simulations for "+numNormalSim +" solutions ...");
			for (int i=0;i<numNormalSim;++i){
				Diff<Integer,Double> d = (Diff<Integer,Double>)objects[i];
				int idx = d.getEntity();
				score[idx] = eval(x[idx]);
				rList.add(new Diff(idx,score[idx]));
			}
			objects = rList.toArray();
			Arrays.sort(objects);
			System.out.println("\nSorted best solutions (idx : score) : ");
			for (int i=0;i<popKeep;++i){
				Diff<Integer,Double> d = (Diff<Integer,Double>)objects[i];
				System.out.println(d.getEntity()+" : "+d.getValue());
			}
			
			// updateBestResults sees only the winner of the normal-length phase, never a short-run
			// score.
			int bestIdx = ((Diff<Integer,Double>)objects[0]).getEntity();
			if (updateBestResults(x[bestIdx],score[bestIdx])){
				System.out.println("Improved results, new solution : "+Arrays.toString(x[bestIdx]));
				System.out.println("Improved results, new score : "+score[bestIdx]);
			}
			// The quantile cost is the worst score among the re-scored solutions. The
			// no-improvement counter resets only when this worst score drops below its lowest
			// value so far.
			double quantileCost = ((Diff<Integer,Double>)objects[objects.length-1]).getValue();
			if (lowestQuantileCost > quantileCost){
				noImprItCount = 0;
				lowestQuantileCost = quantileCost;
			}else{
				++noImprItCount;
			}
			
			// The stop flags are set here, but the distribution update and the remaining checks
			// still run in this final iteration.
			if (numIt >= maxIt){
				System.out.println("\nMax number of iterations reached !");
				finished = true;
			}else if (noImprItCount>=maxNoImprIt){
				System.out.println("\nReached the max number ("+maxNoImprIt+") of iterations without improving the quantile cost");
				finished = true;
			}
			double complSmoothingRatio = 1 - mgaSmoothingRatio;
			for (int i=0;i<numDimensions;i++){
				Tally tally = new Tally();
				for (int j=0;j<popKeep;j++){
					Diff<Integer,Double> d = (Diff<Integer,Double>)objects[j];
					
					// The top-ranked solution is added bestSolCount times to give it extra weight.
					// For example, popKeep=10 and bestSolPopRatio=0.3 give bestSolCount=3, so the
					// tally holds 3 copies of the best plus 9 others, 12 values in all.
					if (j==0){
						for (int k=0;k<bestSolCount;k++){
							tally.add(x[d.getEntity()][i]);
						}
					}else{
						tally.add(x[d.getEntity()][i]);
					}
				}

				// Smoothing starts from the second iteration, so the first refit replaces the
				// initial guess outright. For example, with a ratio of 0.7, an elite average of 10
				// and a previous mean of 20, the new mean is 13.
				if (numIt>1 && mgaSmoothing){
					mean[i]= tally.average()*mgaSmoothingRatio+mean[i]*complSmoothingRatio;
					std[i]= tally.standardDeviation()*mgaSmoothingRatio+std[i]*complSmoothingRatio;
				}else{
					mean[i]= tally.average();
					std[i]= tally.standardDeviation();
				}
		}
			
			double maxStd = -1;
			for (int i=0;i<numDimensions;i++){
				if (maxStd < std[i]){
					maxStd = std[i];
				}
			}
			// Stops once every dimension's spread is below tol, meaning the sampling distribution
			// has collapsed.
			if (maxStd<tol){
				System.out.println("\nStandard deviation reached stopping criteria !");
				finished = true;
			}
			
			if (timeLimitSec < Integer.MAX_VALUE){
				long currentTime = System.currentTimeMillis();
				// Elapsed milliseconds are converted to seconds before being compared to the
				// limit. The check runs only at the end of an iteration, so the last iteration can
				// run past the limit.
				if (((currentTime-startTime)*0.001 > timeLimitSec)){
					System.out.println("\nTime limit ("+timeLimitSec+" sec) reached!");
					finished = true;
				}
			}
		}
		
		System.out.println("Optimization finished !");
		System.out.println("Best solution : "+Arrays.toString(bestResults.getX()));
		System.out.println();
		printOptimalSolution(bestResults.getX());
		System.out.println("Best score : "+ bestResults.getValue());
		lastRunTimeSec = (int)Math.round((System.currentTimeMillis()-startTime)*0.001);
		System.out.println("\nExecution time: " + lastRunTimeSec+" sec");
	}

	protected double[] generateSolution(double[] mean, double[] std) {
		double[] x = new double[numDimensions];
		for (int i=0;i<numDimensions;i++){
			// The spread is floored at normalDistMinStd, so a dimension whose elite values all
			// agree still gets perturbed.
			x[i] = NormalGen.nextDouble(rs, mean[i], Math.max(normalDistMinStd,std[i]));
		}
		if (positiveConstantWeights){
			for (int i=0;i<totalNumSkills;i++){
				if (x[i]<0){
					x[i] = 0;
				}
			}
		}
		
		// Clamps the time-coefficient block and, when present, the group block at 3n.
		if (positiveTimeCoeffs){
			int n = totalNumSkills;
			for (int i=0;i<totalNumSkills;i++){
				if (x[i+n]<0){
					x[i+n] = 0;
				}
			}

			if (optimIdleTime){
				n = totalNumSkills*3;
				for (int i=0;i<totalNumSkills;i++){
					if (x[i+n]<0){
						x[i+n] = 0;
					}
				}
			}
		}
		
		// The idle-count block at [2n,3n) is clamped to zero or more regardless of the flags.
		int n = totalNumSkills*2;
		for (int i=0;i<totalNumSkills;i++){
			if (x[i+n]<0){
				x[i+n] = 0;
			}
		}
		
		return x;
	}

	protected boolean isSolutionValid(double[] x){
		// Clamping in generateSolution already makes these blocks non-negative, so no pair can
		// fail here.
		if (positiveTimeCoeffs){
			return true;
		}
		
		int n = totalNumSkills;
		for (int i=0;i<totalNumSkills;i++){
			// A skill is rejected when its constant weight and its time coefficient are both
			// negative.
			if (x[i]<0 &&  x[i+n] <0){
					return false;
			}
		}

		if (optimIdleTime){
			n = totalNumSkills*3;
			for (int i=0;i<totalNumSkills;i++){
				// A skill is also rejected when its time coefficient and its group coefficient are
				// both negative.
				if (x[i+totalNumSkills]<0 &&  x[i+n] <0){
						return false;
				}
			}
		}
		
		return true;
		
	}

	public double[][] getNumIdleCoeffs(double[] x) {
		if (x.length!=numDimensions){
			throw new IllegalArgumentException("Vector x does not have the size dimension !");
		}
		// Cells with no entry in skillList stay at zero.
		double[][] c = new double[numGroups][numTypes];
		
		int offset = totalNumSkills*2;
		int p =0;
		for (int i=0;i<totalNumSkills;i++){
			p = offset+i;
			Pair<Integer,Integer> t = skillList.get(i);
			c[t.getSecond()][t.getFirst()] = x[p];
		}
		return c;
	}

	public double[][] getGroupCoeffs(double[] x) {
		if (optimIdleTime==false){
			// Without group coefficients in the vector, the length check is skipped and an
			// all-zero matrix is returned.
			return new double[numGroups][numTypes];
		}else{
			if (x.length!=numDimensions){
				throw new IllegalArgumentException("Vector x does not have the size dimension !");
			}
			
			double[][] c = new double[numGroups][numTypes];
			int offset = totalNumSkills*3;
			int p =0;
			for (int i=0;i<totalNumSkills;i++){
				p = offset+i;
				Pair<Integer,Integer> t = skillList.get(i);
				c[t.getSecond()][t.getFirst()] = x[p];
			}
			return c;
		}
	}
	
	@Override
	public double eval(double[] x) {
		// All coefficients must be written to the router before sim.eval, because
		// objFunc.getScore() reads the results of that same run.
		router.setConstWeightsTG(getConstWeights(x));
		router.setCallCoeffsTG(getCallCoeffs(x));
		router.setNumIdleCoeffsGT(getNumIdleCoeffs(x));
		if (optimIdleTime){
			router.setGroupCoeffsGT(getGroupCoeffs(x));
		}
		sim.eval();
		double score = objFunc.getScore();
		return score;
	}

	public double[][] getBestNumIdleCoeffs() {
		if (bestResults==null){
			throw new RuntimeException("Routing has not yet been optimized! No solution available!");
		}
		return getNumIdleCoeffs(bestResults.getX());
	}
	
	/**
	 * The router's properties are updated in place by name, and the whole call center parameter
	 * set is then written to outputFn. Without an optimization result, an IllegalStateException is
	 * thrown.
	 */
	public void exportSolution(String outputFn){
		if (bestResults!=null){
			List<AbstractProperty> l = sim.getCallCenter().getCallCenterParams().getRouter().getProperties().getPropertyList();
			for (AbstractProperty p : l){
					if (p.getName().equals("constWeightsTG")){
						((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(getBestConstWeights()));
					}
				
					if (p.getName().equals("callCoeffsTG")){
						((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(getBestCallCoeffs()));
					}
			
					if (p.getName().equals("groupCoeffsGT")){
						if (optimIdleTime){
							((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(getBestGroupCoeffs()));
						}else{
							((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(router.getGroupCoeffsGT()));
						}
					}
				
					if (p.getName().equals("numIdleCoeffsGT")){
						((NumberArrayProperty) p).setValue(ArrayConverter.marshalArray(getBestNumIdleCoeffs()));
					}
			}
		
			CallCenterSim.write(cc.getCallCenterParams(), outputFn);
		}else{
			throw new IllegalStateException("Cannot export solution : optimization has not been executed !");
		}
	}
	
	public static void main(String[] args) throws Exception {

		if (args.length<5 || args.length>6){
			System.out.println("Must enter in arguments: [call center parameters][simulation parameters][max num iterations][pop size][pop keep]<[output XML]>");
			System.exit(2);
		}		
		
		String mskParamsFilename = args[0];
		String simParamsFilename = args[1];
		int maxIt = Integer.parseInt(args[2]);
		int popSize = Integer.parseInt(args[3]);
		int popKeep = Integer.parseInt(args[4]);
		String outputXML = null;
		if (args.length>=6){
			outputXML = args[5];
			if (!((outputXML.endsWith(".xml"))||(outputXML.endsWith(".XML")))){
				throw new IllegalArgumentException("Output call center file must end with \".xml\" !");
			}
		}

		System.out.println("MGA Weight Routing Agent Idleness");
		
		CallCenterParamsConverter cnvCC=new CallCenterParamsConverter();
		CallCenterParams ccParams=(CallCenterParams)cnvCC.unmarshalOrExit(new File(mskParamsFilename));
		
		SimParamsConverter cnvSim=new SimParamsConverter();
		SimParams simParams=(SimParams)cnvSim.unmarshalOrExit(new File(simParamsFilename));

		// The router factory is registered before the simulator is built, because the constructor
		// below casts the call center's router to the idleness type.
		RouterManager.addRouterFactory(new WeightRoutingIdleness.WeightRouterIdlenessFactory());
		CallCenterSim sim = new CallCenterSim(ccParams, simParams);

		int numTypes = sim.getCallCenter().getNumInContactTypes();
		
		// One weight of 1.0 per contact type, plus a trailing entry of 0 when there are several
		// types. The same array is passed as both weight vectors of the objective.
		int maxTypes = (numTypes>1) ? numTypes+1 : numTypes;
		double[] s =new double[maxTypes];
		Arrays.fill(s, 1.0);
		if (s.length>numTypes){
			s[s.length-1]=0;
		}
		
		RoutingObjectiveFunc objFunc = new RoutObjFuncSLAbandon(sim, 1.0, 1.0, s, s);
		
		MGAWeightRoutingIdleness opt = new MGAWeightRoutingIdleness(sim, objFunc);
		
		
		boolean optimIdleTime = false;
		opt.setOptimIdleTime(optimIdleTime);
		
		opt.setPositiveConstantWeights(true);
		opt.setPositiveTimeCoeffs(true);

		opt.setInitCoefStd(10);
		opt.setInitConstStd(1000);
		opt.setInitUserParams(true);
		opt.setOptimIdleTime(false);
		long startTime = System.currentTimeMillis();
		// The search runs with 3 iterations without quantile improvement and a standard-deviation
		// tolerance of 0.1.
		opt.optimize(popSize,popKeep,maxIt,3,0.1);
		double optTimeSec = (System.currentTimeMillis() - startTime)*0.001;
				
		// The best coefficients are loaded back into the router so that the final simulation and
		// the printed statistics reflect the optimized policy.
		WeightRoutingIdleness.WeightRouterIdleness r = (WeightRoutingIdleness.WeightRouterIdleness) sim.getCallCenter().getRouter();
		r.setConstWeightsTG(opt.getBestConstWeights());
		r.setCallCoeffsTG(opt.getBestCallCoeffs());
		r.setNumIdleCoeffsGT(opt.getBestNumIdleCoeffs());
		r.setGroupCoeffsGT(opt.getBestGroupCoeffs());
		
		System.out.println("Simulating best solution : ");
		sim.eval();
		System.out.println(sim.formatStatistics());
		
		if (outputXML!=null){
			opt.exportSolution(outputXML);
		}
		System.out.println("\nOptimization time : " + optTimeSec + " sec");
	}

}
