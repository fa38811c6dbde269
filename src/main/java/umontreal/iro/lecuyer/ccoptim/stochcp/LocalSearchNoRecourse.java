package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.Diff;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.util.Pair;

/**
 * Stochastic staffing local search without recourse, using {@link CallCenterSim}
 * to evaluate the service levels of each scenario.
 */
public class LocalSearchNoRecourse extends AbstractLocalSearchStoch{

	/**
	 * Passed to UtilStochCP.increaseSimLength after every iteration of optimize that does not stop
	 * the search.
	 */
	protected double incrSimFactor = 1.2;

	/**
	 * Stays 0 where group g cannot serve type k, so any division by it for such a pair has a zero
	 * divisor.
	 */
	protected final double serviceRates[][];//serviceRates[k][g]

	protected final List<Set<Integer>> skillSetList;//skillSetList[g] is set of CT can be answered by g
	protected final List<Set<Integer>> callGroups;//callGroups[k] contains g with a skill for k
	
	/**
	 * Indicates if the current best found solution is feasible or not
	 */
	private boolean isBestSolFeasible = false;
	
	/**
	 * Creates the local search from the simulation parameters of each scenario.
	 */
	public LocalSearchNoRecourse(ScenariosParams scenParams,	List<SimParams> simpList, double[] staffCost){
		super(scenParams,simpList,staffCost);
	
		//Prepare precomputed quantities/data structures
		CallCenter cc = simList.get(0).getCallCenter();//assumes simLists all have same structure
		Router r = cc.getRouter();

		skillSetList = new ArrayList<>(numGroups);
		for(int g=0;g<numGroups;++g){
			Set<Integer> set = new TreeSet<>();
			for(int k=0;k<numTypes;++k){
				if(r.canServe(g, k)){
					set.add(k);
				}
			}
			skillSetList.add(set);
		}
		callGroups = new ArrayList<>(numTypes);
		for(int i=0;i<numTypes;++i){
			Set<Integer> list = new TreeSet<>();
			for(int j=0;j<numGroups;++j){
				if(r.canServe(j, i)){
					list.add(j);
				}	
			}
			callGroups.add(list);
		}

		//serviceRates_kg
		serviceRates = new double[numTypes][numGroups];
		for(int k=0;k<numTypes;++k){
			for(int g=0;g<numGroups;++g){
				if(r.canServe(g, k)){
					// A group-specific service time generator is used when present; otherwise the
					// call type's generator is used.
					MultiPeriodGen gen = cc.getCallFactory(k).getServiceTimesManager().getServiceTimeGen(g);
					if(gen==null){
						gen = cc.getCallFactory(k).getServiceTimeGen();
					}
					//by i+1 if 0-based for currPeriod or currPeriod if 1-based
					serviceRates[k][g] = 1.0/gen.getMean(currPeriod+1);
				}	
			}
		}	
	}
	
	/**
	 * Creates the local search from already built simulators, one per scenario.
	 * The recourse parameters are not imposed on the constructor; they are taken from the
	 * parameter initSol of {@link #optimize(StochSolution, int, int)}.
	 */
	public LocalSearchNoRecourse(ScenariosParams scenParams,	double[] staffCost, List<? extends CallCenterSim> simList){
		super(scenParams,staffCost,simList);
	
		//Prepare precomputed quantities/data structures
		CallCenter cc = simList.get(0).getCallCenter();//assumes simLists all have same structure
		Router r = cc.getRouter();

		skillSetList = new ArrayList<>(numGroups);
		for(int g=0;g<numGroups;++g){
			Set<Integer> set = new TreeSet<>();
			for(int k=0;k<numTypes;++k){
				if(r.canServe(g, k)){
					set.add(k);
				}
			}
			skillSetList.add(set);
		}
		callGroups = new ArrayList<>(numTypes);
		for(int i=0;i<numTypes;++i){
			Set<Integer> list = new TreeSet<>();
			for(int j=0;j<numGroups;++j){
				if(r.canServe(j, i)){
					list.add(j);
				}	
			}
			callGroups.add(list);
		}

		//serviceRates_kg
		serviceRates = new double[numTypes][numGroups];
		for(int k=0;k<numTypes;++k){
			for(int g=0;g<numGroups;++g){
				if(r.canServe(g, k)){
					MultiPeriodGen gen = cc.getCallFactory(k).getServiceTimesManager().getServiceTimeGen(g);
					if(gen==null){
						gen = cc.getCallFactory(k).getServiceTimeGen();
					}
					//by i+1 if 0-based for currPeriod or currPeriod if 1-based
					serviceRates[k][g] = 1.0/gen.getMean(currPeriod+1);
				}	
			}
		}	
	}
	
	
	/**
	 * Adds agents one at a time until the service levels of all covered scenarios are feasible.
	 * @param initSol
	 * @return 
	 */
	protected StochSolution add(StochSolution initSol){
		//The scenario list is presumed to never change in the local search.
		int [] staffing = new int[numGroups];
		// Works on a copy so initSol keeps its staffing.
		System.arraycopy(initSol.getStaffing(), 0, staffing, 0, numGroups);
		
		List<Integer> scenList = initSol.getCoveredScenarios();
		
		
		//Here we make sure that the stored values are consistent with the staffing
		List<DoubleMatrix2D> slList = evalSL(staffing,scenList);	
		List<DoubleMatrix2D> servedList = new ArrayList<>(slList.size());
		for(int s:scenList){
			servedList.add(simList.get(s).getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES));
		}
		//servedList must be consistent for currStaffing and scenList
		
		verbosePrintln("Starting service levels:");
		for(int i=0;i<slList.size();++i){
			verbosePrintln("Scenario: "+scenList.get(i));
			verbosePrintln(UtilStochCP.formatSL(slList.get(i), currPeriod));	
		}
		

		// Each pass adds exactly one agent and simulates again; the loop exits only once every
		// covered scenario is feasible.
		while(!isFeasible(slList)){	
			//find most under target of any skill
			int scenIndex=-1;
			// Null when no call type is below its target in any scenario, even though the solution
			// is still infeasible.
			Pair<Integer,Integer> pair = findMaxDiffIndex(slList);
			int groupAdd = -1;//where to add
			
			if(pair!=null){ //some CT below target, see which can go to one of those
				scenIndex =pair.getFirst();
				int type = pair.getSecond();

				Set<Integer> cSet = new TreeSet<>(); //get groups that serve this type and have 1 or more agents
				for(Integer g:callGroups.get(type)){
					// Requiring at least one agent keeps the per-agent ratio below from dividing
					// by zero.
					if(staffing[g]>=1){//agents in group go to this type only if staffing at least 1 agent
						cSet.add(g);
					}	
				}
				//if some agents in these groups
				double maxValue = -1;
				for(Integer g:cSet){
					if(staffing[g]<=0){//cSet only holds staffed groups
						continue;
					}
					//value
					double value = servedList.get(scenIndex).get(type, g)/(staffing[g]*staffCost[g]);
					if(value>maxValue){
						maxValue = value;
						groupAdd = g;
					}
				}
				
				// No staffed group serves this type, so the cheapest group able to serve it gets
				// the agent.
				if(groupAdd==-1){//no agent staffed from any group that can serve CT
					//find cheapest group that serves CT and add one agent there
					int minG = -1;
                                        double minCost = Double.POSITIVE_INFINITY;
					for(Integer g:callGroups.get(type)){
						if(staffCost[g]<minCost){
							minCost = staffCost[g];
							minG = g;
						}
					}	
					// Reached only when the router lets no group serve the type.
					if(minG<0){//error, no group can answer, impossible! Abort
						throw new IllegalStateException("Cannot find any group that can serve call type "+type);
					}
					groupAdd = minG;
					verbosePrintln("Add: Warning! No staffed group can answer call type "+type+". Adding 1 agent to cheapest group "+groupAdd);
				}
			
			}else{// all CT meet targets, but service level not feasible, find worst scenario				
				double maxGap = 0;
				for(int i=0;i<slList.size();++i){
					// Row numTypes holds the aggregate service level, which is compared with its
					// own target.
					double gap = simList.get(0).getCallCenter().getServiceLevelParams(0).getTarget(numTypes, currPeriod)-slList.get(i).get(numTypes, currPeriod);
					if(gap>maxGap){
						maxGap = gap;
						scenIndex = i;
					}	
				}	

				//add to group with best rel increment
				double maxValue = -1;
				for(int g=0;g<numGroups;++g){
					double value = 0;
					for(int k=0;k<numTypes;++k){
						if(skillSetList.get(g).contains(k)){
							// Served rate divided by service rate is the busy time this group
							// spends on type k.
							value+=servedList.get(scenIndex).get(k,g)/serviceRates[k][g];
						}
					}
					value/=staffing[g]*staffCost[g];
					if(value>maxValue){
						maxValue = value;
						groupAdd = g;

					}	
				}			
			}

			//increment group_add
			staffing[groupAdd]+=1;
			verbosePrintln("Increment group: "+groupAdd);
			
			//print and compute cost
			double cost = UtilStochCP.computeCost(staffing, initSol.getRPlus(), initSol.getRMinus(),
                                    staffCost, scenParams, scenList);
			printSolution(staffing,cost);
			
			//update extras: 
			slList = evalSL(staffing,scenList);
			
			servedList.clear();
			for(int s:scenList){
				servedList.add(simList.get(s).getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES));
			}
			
			verbosePrintln("Service levels:");
			for(int i=0;i<slList.size();++i){
				verbosePrintln("Scenario: "+scenList.get(i));
				verbosePrintln(UtilStochCP.formatSL(slList.get(i), currPeriod));	
			}
		}

		double cost = UtilStochCP.computeCost(staffing, initSol.getRPlus(), initSol.getRMinus(),
                    staffCost, scenParams, scenList);
		return new StochSolution(staffing, initSol.getRPlus(), initSol.getRMinus(), cost, scenList);
	}

	
	/**
	 * Finds the call type with the maximum difference between its service level target and its service level.
	 * If all have non positive value (enough or over call type meets is ok), then returns null.
	 * @param sl
	 * @return Diff<maxCType,maxValue> maxValue>0
	 */
	private Diff<Integer,Double> maxDiffSL(DoubleMatrix2D sl){
		int type=-1;
		double maxDiff = 0;

		for(int k=0;k<numTypes;++k){
			double diff = simList.get(0).getCallCenter().getServiceLevelParams(0).getTarget(k, currPeriod)-sl.get(k, currPeriod);
			if(diff>maxDiff){
				maxDiff=diff;
				type=k;
			}
		}
		if(type<0){
			return null;
		}		
		return new Diff<>(type,maxDiff);
	}

	/**
	 * 
	 * @param slList
	 * @return Pair<scenario,CT> with max diffSL to target 
	 */
	private Pair<Integer,Integer> findMaxDiffIndex(List<DoubleMatrix2D> slList){
		int index=-1;
		int type=-1;
		double maxGap = 0;
		for(int i=0;i<slList.size();++i){
			Diff<Integer,Double> diff = maxDiffSL(slList.get(i));
			if(diff!=null && diff.getValue()>maxGap){
				maxGap = diff.getValue();
				type = diff.getEntity();
				index = i;
			}	
		}
		if(index<0){
			return null;
		}	
		return new Pair<>(index,type);
	}
	
	/**
	 * Removes agents one at a time while the service levels of all covered scenarios stay feasible.
	 * Groups are tried in decreasing order of a score built from the busy fractions, the scenario
	 * probabilities, the service level excess over target and the staffing cost.
	 * @param initSol
	 * @return 
	 */
	protected StochSolution remove(StochSolution initSol){
		//The scenario list is presumed to never change in the local search.
		int [] staffing = new int[numGroups];
		System.arraycopy(initSol.getStaffing(), 0, staffing, 0, numGroups);
		
		List<Integer> scenList = initSol.getCoveredScenarios();
		
		
		//Here we make sure that the stored values are consistent with the staffing
		List<DoubleMatrix2D> slList = evalSL(staffing,scenList);	
		List<DoubleMatrix2D> servedList = new ArrayList<>(slList.size());
		for(int s:scenList){
			servedList.add(simList.get(s).getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES));
		}
		//servedList must be consistent for currStaffing and scenList
		
		verbosePrintln("Starting service levels:");
		for(int i=0;i<slList.size();++i){
			verbosePrintln("Scenario: "+scenList.get(i));
			verbosePrintln(UtilStochCP.formatSL(slList.get(i), currPeriod));	
		}
		
		// Candidates for removal are only groups with at least one agent, so staffing never goes
		// below zero.
		Set<Integer> setL = new TreeSet<>();
		for(int i=0;i<numGroups;++i){
			if(staffing[i]>=1){
				setL.add(i);
			}	
		}
		
		ServiceLevelParamReadHelper slh = simList.get(0).getCallCenter().getServiceLevelParams(0);
		
		int iter = 0; //to print iteration
		// The loop also ends once every candidate has been rejected, since slList then holds the
		// infeasible levels of the last staffing tried.
		while(isFeasible(slList)&&!setL.isEmpty()){
			iter++;
			
			//Next see cost multiplier
			List<double[][]> busyList = getBusyFrac(servedList,this.serviceRates);
			List<Diff<Integer,Double>> costMultList = new ArrayList<>(setL.size());
			for(Integer g:setL){
				double score = 0;
				
				for(int m=0;m<slList.size();++m){
					double[][] busyMatrix = busyList.get(m);
					DoubleMatrix2D sl = slList.get(m);

					for(Integer type:this.skillSetList.get(g)){
						// Sum over scenarios of probability × busy fraction of g on the type ×
						// (service level − target); surplus service on expensive groups makes
						// removing from g more attractive.
						score+=scenParams.getScenarioList().get(scenList.get(m)).getProbability()
								*busyMatrix[g][type]*(sl.get(type, currPeriod)-slh.getTarget(type, currPeriod));
					}	
				}	
				// With a score of 0.1, a staff cost of 3 gives 0.3.
				score*=staffCost[g];
				costMultList.add(new Diff<>(g,score));		
			}
			//sort
			Collections.sort(costMultList);
			Collections.reverse(costMultList);
			//objGain matrix
			double [] costmulti = new double[costMultList.size()];
			int[] index = new int[costMultList.size()];
			for(int i=0;i<costMultList.size();++i){
				Diff<Integer,Double> d = costMultList.get(i);
				index[i] = d.getEntity();
				costmulti[i] = d.getValue();
			}
				
			//try groups in decreasing score order
			for(Diff<Integer,Double> d:costMultList){
				int group = d.getEntity();
				
				// Trial removal, kept only if every scenario stays feasible.
				staffing[group]-=1;
				//after changes compute SL again
				slList = evalSL(staffing,scenList);
				
				//update served
				servedList.clear();
				for(int s:scenList){
					servedList.add(simList.get(s).getPerformanceMeasure(PerformanceMeasureType.SERVEDRATES));
				}

				if(isFeasible(slList)){
					double cost = UtilStochCP.computeCost(staffing, initSol.getRPlus(), initSol.getRMinus(),
                                                staffCost, scenParams, scenList);
					verbosePrintln("It["+iter+"] Remove from group: "+group);

					//update extras: 
					printSolution(staffing,cost);
					verbosePrintln("Service levels:");
					for(int i=0;i<slList.size();++i){
						verbosePrintln("Scenario: "+scenList.get(i));
						verbosePrintln(UtilStochCP.formatSL(slList.get(i), currPeriod));	
					}
								
					// An emptied group leaves the candidate set so it is not decremented again.
					if(staffing[group]==0){
						setL.remove(group);
					}

				// One removal per pass, so scores are rebuilt from the new service levels and
				// served rates.
				break;
				}	

				//undo staffing change, 
				setL.remove(group);
				staffing[group]+=1;
			}		
		}

		double cost = UtilStochCP.computeCost(staffing, initSol.getRPlus(), initSol.getRMinus(),
                        staffCost, scenParams, scenList);
		printSolution(staffing,cost);
		return new StochSolution(staffing, initSol.getRPlus(), initSol.getRMinus(), cost, scenList);
	}

	/**
	 * Retrieves busy fraction for each simulation in servedList.
	 * @param servedList
	 * @param serviceRates
	 * @return 
	 */
	protected List<double[][]> getBusyFrac(List<DoubleMatrix2D> servedList,double[][] serviceRates){
		List<double[][]> l = new ArrayList<>(servedList.size());
		for(DoubleMatrix2D served:servedList){
			l.add(getBusyFrac(served,serviceRates));
		}
		return l;
	}

	/**
	 * Computes, for each agent group, the fraction of its busy time spent on each call type.
	 * @param served
	 * @param serviceRates
	 * @return double[group][type] busy fraction of the group on the call type
	 */
	protected double[][] getBusyFrac(DoubleMatrix2D served, double[][] serviceRates){
		// busyfrac[g][k] is g's busy time on k over its total busy time; served 10 at rate 0.5 and
		// 5 at rate 1 give 20 and 5, so 0.8 and 0.2.
		double [][] busyfrac = new double[numGroups][numTypes];

		for(int i=0;i<numGroups;++i){
			double den = 0;
			for(int j=0;j<numTypes;++j){
				if(skillSetList.get(i).contains(j)){
					den+=served.get(j, i)/serviceRates[j][i];
				}	
			}
			// Entries for types outside g's skill set divide by a zero rate; remove reads only
			// skill-set entries.
			for(int k=0;k<numTypes;++k){
				double num = served.get(k, i)/serviceRates[k][i];
				busyfrac[i][k] = num/den;
			}		
		}
		return busyfrac;
	}
		
	/**
	 * By default waits for simulation threads up to 9999 min
	 * @param initSol
	 * @param maxIter
	 * @param maxCPUSec
	 */
	@Override
	public StochSolution optimize(StochSolution initSol,final int maxIter,final int maxCPUSec){
		final Clock clock = new RealTimeClock();
		// Resetting feasibility lets the first solution returned by add become the best one.
		bestSolution = initSol;
		isBestSolFeasible = false;
		List<Integer> scenList = initSol.getCoveredScenarios();

		// Only all-zero recourse is accepted, apart from the last row and column.
		if(!checkNoRecourse(initSol.getRPlus())){
			throw new IllegalArgumentException("Recourse vector rPlus must be all-0s!");
		}
		if(!checkNoRecourse(initSol.getRMinus())){
			throw new IllegalArgumentException("Recourse vector rMinus must be all-0s!");
		}


		StochSolution currSol = StochSolution.newInstance(initSol);
		int it = 0;	
		boolean finished=false;
		do{
			it++;
			verbosePrintln("\nIteration: "+it);
			verbosePrintln("Best solution: ");
			printSolution(bestSolution.getStaffing(), bestSolution.getCost());
			
			//check best sol feasibility
			List<DoubleMatrix2D> slList = evalSL(bestSolution.getStaffing(),scenList);
			isBestSolFeasible = isFeasible(slList);
			verbosePrintln("Is best solution feasible: "+isBestSolFeasible);
			
			verbosePrintln("Current solution:");
			printSolution(currSol.getStaffing(), currSol.getCost());
			
			verbosePrintln("\n--- Start adding ---");
			currSol = add(currSol);
			// add returns only once its solution is feasible, which updateBestSolution relies on.
			updateBestSolution(currSol);

			verbosePrintln("\n--- Start removing ---");
			currSol = remove(currSol);
			updateBestSolution(currSol);

			    // Limits are checked only after a full add and remove pass, so the time limit can
			    // be exceeded; time comes from RealTimeClock.
			    if (it >= maxIter){
					verbosePrintln("Reached maximum iterations! Stopping local search.");
					finished=true;
			    }else if(clock.getSeconds() >= maxCPUSec){
					verbosePrintln("Reached maximum CPU time! Stopping local search.");
					finished=true;
			    }else{
					//Increase simulation length for the next iteration
					for(CallCenterSim sim:simList){
						UtilStochCP.increaseSimLength(sim, incrSimFactor, verbose);
					}
				}
			//end do-while loop
		}while(!finished);
		verbosePrintln("\nStochastic staffing local search finished!\n");
		verbosePrintln("Local search time: "+clock.getSeconds()+" sec.");
		return bestSolution;
	}
	
	
	
	/**
	 * Runs a simulation for each scenario in <tt>scenList</tt> with <tt>numCPU</tt> threads.
	 * The actual simulation instances used correspond to each <tt>scenario</tt> in <tt>scenList</tt>
	 * The simulation is performed on the real staffing vector <tt>realStaffing</tt>.
	 * 
	 * @param realStaffing
	 * @param scenList
	 * @return SL matrices for each scenario in <tt>scenList</tt>
	 */
	
	protected List<DoubleMatrix2D> evalSL(int [] realStaffing,List<Integer> scenList){
		List<SimWorker> workList = new ArrayList<>(scenList.size());
		for(Integer s:scenList){
			workList.add(new SimWorker(s, simList.get(s), realStaffing));
		}
		
		// A new pool for each call, with at most numCPU scenarios simulated at once.
		ExecutorService executor = Executors.newFixedThreadPool(numCPU);
		
		// Staffing was already set on each simulator when its worker was built, on this thread.
		for(Runnable worker:workList){
			executor.execute(worker);
		}
		// No more tasks are accepted, and awaitTermination then waits for the running ones.
		executor.shutdown();
		
		try{
			executor.awaitTermination(9999, TimeUnit.MINUTES);
		} catch(InterruptedException ex){
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error while simulating in parallel during the local search", ex);
			// An interrupt ends the whole program with exit status 6.
			System.exit(6);
		}
		
		List<DoubleMatrix2D> slList = new ArrayList<>(scenList.size());
		// Results follow the order of scenList, matching the indices used by add and remove.
		for(SimWorker worker:workList){
			slList.add(worker.getSL());
		}
		return slList;
	}
	/**
	 * Checks that the service levels of every scenario are feasible.
	 * @param slList
	 * @return 
	 */
	protected boolean isFeasible(List<DoubleMatrix2D> slList){
		final CallCenter cc = simList.get(0).getCallCenter();//assume the same for all simulators
		// An empty list counts as feasible.
		for(DoubleMatrix2D sl:slList){
			if(!UtilStochCP.isSLFeasible(cc, sl,currPeriod)){
				return false;
			}	
		}
		return true;
	}
	

	/**
	 * Replaces the best solution by <tt>sol</tt> if the best one is not feasible
	 * or if <tt>sol</tt> is cheaper.
	 * @param sol 
	 * @return whether best solution updated or not
	 */
	protected boolean updateBestSolution(StochSolution sol){
		//if best sol infeasible, the given sol becomes the best sol
		if(!isBestSolFeasible){
			// Feasibility is not checked here; sol must already be feasible.
			bestSolution = StochSolution.newInstance(sol);
			isBestSolFeasible = true;
			verbosePrintln("Found better (feasible) solution. Cost: "+sol.getCost());
			return true;
		}else{//here there was already a feasible solution
			// Ties keep the current best.
			if(sol.getCost()<bestSolution.getCost()){
				bestSolution = StochSolution.newInstance(sol);
				verbosePrintln("Found better solution. Cost: "+sol.getCost());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Neater print of solution if verbose
	 * @param staffing 
	 * @param cost 
	 */
	public void printSolution(int[] staffing, double cost){	
		if(!verbose){
			return;
		}
		System.out.println("Solution:"); 
		System.out.println("Staffing: "+Arrays.toString(staffing));
		System.out.println("Cost: "+cost);
	}	

	/**
	 * Ensures that the recourse matrix has values that are all 0, except its last row and column;
	 * Used to ensure no recourse necessary.
	 * @param m
	 * @return 
	 */
	private boolean checkNoRecourse(int [][] m){
		// The last row and column are skipped; with int entries the ±1e-20 test rejects any
		// nonzero value, and an empty matrix passes.
		for(int i=0;i<m.length-1;++i){
			for(int j=0;j<m[i].length-1;++j){
				if(m[i][j]>1e-20 || m[i][j]<-1e-20){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Simulates one scenario with a given staffing vector.
	 */
	private class SimWorker implements Runnable{
		private final int scenNum;
		private final CallCenterSim sim;
		/**
		 * Null until run has finished.
		 */
		private DoubleMatrix2D sl = null;
		
		private SimWorker(int scenNum,CallCenterSim sim,int [] staffing){
			this.scenNum = scenNum;
			this.sim=sim;
			
			//no recourse: only the staffing vector is set
			sim.setEvalOption(EvalOptionType.STAFFINGVECTOR,staffing);
		}

		@Override
		public void run(){
			sim.eval();
			sl=sim.getPerformanceMeasure(PerformanceMeasureType.SERVICELEVEL);	
		}
		
		private DoubleMatrix2D getSL(){
			return sl;
		}	
	}
}
