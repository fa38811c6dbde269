/*
 * Alternates among four blocks of router settings for a call center simulation: priorities alone,
 * priorities with delays, priorities with minimum idle agents, and delays alone. Each round picks
 * one block and loads the best solution so far into the router and into the wrapped
 * MGAPriorityDelayMin as its starting point. It then runs that optimizer on the block and merges
 * the result into a running best. A short tabu list steers later rounds away from blocks that
 * recently failed to improve. The caller can then apply the best solution and export it back into
 * the call center XML.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.ccoptim.routing.MinIdleAgentsRouting;
import umontreal.iro.lecuyer.ccoptim.routing.MinIdleAgentsRouting.MinIdleAgentsRouter;
import umontreal.iro.lecuyer.ccoptim.routing.opt.MGAPriorityDelayMin.Delays;
import umontreal.iro.lecuyer.ccoptim.routing.opt.MGAPriorityDelayMin.MinIdleAgents;
import umontreal.iro.lecuyer.ccoptim.routing.opt.MGAPriorityDelayMin.PriorityRanks;
import umontreal.iro.lecuyer.ccoptim.routing.opt.MGAPriorityDelayMin.Results;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutObjFuncSLFeasible;
import umontreal.iro.lecuyer.ccoptim.routing.opt.obj.RoutingObjectiveFunc;
import umontreal.iro.lecuyer.ccoptim.util.Clock;
import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.ccoptim.util.RunTimeLimit;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;
import umontreal.iro.lecuyer.randvar.UniformIntGen;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.util.Pair;
import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.AbstractProperty;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * Contact center optimization of router priorities, delays and minimal idle
 * agents.
 */
public class MGAPriorityDelayMin2 implements RunTimeLimit
{
	/**
	 * Inner optimizer reused in every round; its flags and start values are set again before each
	 * of its optimize calls.
	 */
	private MGAPriorityDelayMin ce = null;
	private CallCenterSim sim = null;
	private CallCenter cc = null;	
	/**
	 * Best solution across rounds, where lower values are better; it is null until the first round
	 * finishes.
	 */
	private MGAPriorityDelayMin.Results bestResults = null;
	private int numTypes;
	private int numGroups;
	
	/**
	 * Caps how many recently failing components are barred from selection; with four components
	 * and a cap of 2, at least two always stay selectable.
	 */
	protected int maxTabuSize = 2;
	
	/**
	 * Component codes drawn at random in optimize; the generator yields 0 to 3 inclusive, one
	 * value per code.
	 */
	protected static final int OPT_PRIORITY = 0;
	protected static final int OPT_PRIORITY_DELAY = 1;
	protected static final int OPT_PRIORITY_MIN = 2;
	protected static final int OPT_DELAY = 3;
		
	/**
	 * Whole seconds taken by the last optimize call, rounded; 0 before any run.
	 */
	protected int lastRunTimeSec = 0;
	
	/**
	 * Integer.MAX_VALUE means no limit, and then none is passed to the inner optimizer.
	 */
	protected int optTimeLimitSec = Integer.MAX_VALUE;
	
	public MGAPriorityDelayMin2(MGAPriorityDelayMin mga, CallCenterSim sim)
	{
		this.ce = mga;
		this.sim = sim;
		
		this.cc = sim.getCallCenter();
		
		this.numTypes = cc.getNumInContactTypes();
		this.numGroups = cc.getNumAgentGroups();
	}
		
	/**
	 * Builds a baseline Results from the router's current settings with value +infinity. Any
	 * finite score from the first round therefore replaces it through updateBestResults, while
	 * parts that the round left null keep the router's values. Delays and idle agent minima are
	 * read only at the pairs of the skill index list, indexing the GT arrays as [first][second].
	 * The router must cast to AgentsPrefRouter, AgentsPrefRouterWithDelays and
	 * MinIdleAgentsRouter, or a ClassCastException is thrown.
	 */
	private void initBestResults()
    {
        ArrayList<Pair<Integer,Integer>> indexL = ce.getSkillIndexList();         
        
        // Get ranks :             
        double[][] ranksTG = ((AgentsPrefRouter) cc.getRouter()).getRanksTG();
        double[][] ranksGT = ((AgentsPrefRouter) cc.getRouter()).getRanksGT();               
        PriorityRanks pr = new PriorityRanks(numTypes, numGroups, ranksTG, ranksGT);
            
        // Get delays :
        double[][] initDelay = ((AgentsPrefRouterWithDelays) cc.getRouter()).getDelaysGT();
        double[] delayValues = new double[indexL.size()];
        for (int i=0; i<delayValues.length; i++) {            
            Pair<Integer,Integer> p = indexL.get(i);
            delayValues[i] = initDelay[p.getFirst()][p.getSecond()];
        }                
        Delays delays = new Delays(numTypes, numGroups, indexL, delayValues);
        
        // Get minIdleAgents :
        double[][] initMin = ((MinIdleAgentsRouter) cc.getRouter()).getMinIdleAgents();
        double[] minValues = new double[indexL.size()];
        for (int i=0; i<minValues.length; i++)
        {            
            Pair<Integer,Integer> p = indexL.get(i);
            minValues[i] = initMin[p.getFirst()][p.getSecond()];
        }                
        MinIdleAgents min = new MinIdleAgents(numTypes, numGroups, indexL, minValues);
                        
        bestResults = new Results(pr, delays, min, Double.POSITIVE_INFINITY);        
    }

    @Override
    public void setTimeLimitSec (int sec) {
        this.optTimeLimitSec = sec;
    }

    @Override
    public int getTimeLimitSec()
    {
        return optTimeLimitSec;
    }
    
    @Override
    public int getLastRunTimeSec () {
        return lastRunTimeSec;
    }
    
    /**
     * Runs exactly maxRound rounds, at least one, passing the last five arguments unchanged to
     * each inner run. A component counts as improving only when the inner best score is strictly
     * below the current best. The final printout reads all three parts of bestResults; the first
     * round seeds every part from the router, so none is null there.
     */
    public void optimize (int maxRound, int popSize, int popEliteSize, int maxIt, int maxNoImprIt, double tol)
    {        
        // Clearing the best makes round one start from the router's current settings and keeps
        // nothing from an earlier call.
        bestResults = null;
        
        // Yields integers 0 through 3 inclusive, one per component code.
        UniformIntGen rndGen = new UniformIntGen(new MRG32k3a(), 0, 3);
        LinkedList<Integer> tabuList = new LinkedList<>();
        
        Clock clock = new RealTimeClock();
                        
        // A set limit is split per round by integer division before rounding, so 100 s over 3
        // rounds gives 33 s each. maxRound must be positive here, or the division throws
        // ArithmeticException.
        if (optTimeLimitSec < Integer.MAX_VALUE)
        {
            int limit = Math.round(optTimeLimitSec / maxRound);
            ce.setTimeLimitSec(limit);
        }
                
        int numRound = 0;
        boolean finished = false;
        while (!finished)
        {
            numRound++;
            
            System.out.println("\nMain Round : " + numRound + " / " + maxRound + " ,\t elapsed time : " + clock.getSeconds() + " sec");
            System.out.println("Current best score : " + (bestResults == null ? Double.POSITIVE_INFINITY : bestResults.getValue()));
            
            System.out.println("Tabu list : " + Arrays.toString(tabuList.toArray()));
            
            // Select optimization component :
            boolean selected = false;            
            int component = 0;
            
            // Round one always optimizes priorities alone (component 0). Later rounds redraw until
            // a code outside the tabu list comes up, which ends as long as maxTabuSize stays below
            // 4.
            if (numRound > 1)
            {
                while (!selected) 
                {                        
                    component = rndGen.nextInt();

                    if (!tabuList.contains(component)) {
                        selected = true;
                    }
                }
            }
            
            // Init optimization :
            
            if (bestResults != null)
            {
                // The best solution is written back into the router first, so the parts held fixed
                // this round are simulated at their best known values.
                PriorityRanks pr = bestResults.getRanks();
                Delays d = bestResults.getDelays();
                MinIdleAgents min = bestResults.getMinIdleAgents();
                       
                // Set the best solutions : (if null then no change in simulation)

                if (pr != null)
                {        
                    AgentsPrefRouter r = (AgentsPrefRouter) cc.getRouter();; 

                    double[][] ranksTG = pr.getRanksTG();
                    double[][] ranksGT = pr.getRanksGT();

                    r.setRanksTG(ranksTG);
                    r.setRanksGT(ranksGT);
                }

                // Set the best delays
                if (d != null)
                {                        
                    AgentsPrefRouterWithDelays r = (AgentsPrefRouterWithDelays) cc.getRouter();               
                    double[][] delaysGT = d.getDelaysGT();                                        
                    r.setDelaysGT(delaysGT);                        
                }  
                
                if (min != null)
                {                        
                    MinIdleAgentsRouter minr = (MinIdleAgentsRouter) cc.getRouter();               
                    double[][] minIdleAgentsGT = min.getMinIdleAgentsGT();                                        
                    minr.setMinIdleAgents(minIdleAgentsGT);                        
                } 
            }
            
            // Find selected component :
            
            switch (component)
            {
                // Each case sets all three flags, so flags from the previous round never carry
                // over, and seeds the inner optimizer only with the parts it will search.
                case OPT_PRIORITY :
                {
                    System.out.println("Optimize component : Priority");
                    
                    ce.setOptimPriority(true);
                    ce.setOptimDelay(false);
                    ce.setOptimMinAgents(false);
                    
                    if (bestResults != null)
                    {
                        PriorityRanks pr = bestResults.getRanks();
                        
                        if (pr != null) {
                            ce.setInitPriority(pr.getRanksTG(), pr.getRanksGT()); 
                        }
                    }
                    break;
                }
                case OPT_PRIORITY_DELAY :
                {
                    System.out.println("Optimize component : Priority - Delay");
                    
                    ce.setOptimPriority(true);
                    ce.setOptimDelay(true);
                    ce.setOptimMinAgents(false);
                    
                    if (bestResults != null)
                    {
                        PriorityRanks pr = bestResults.getRanks();
                        Delays d = bestResults.getDelays();
                        
                        // Init priority :
                        if (pr != null) {
                            ce.setInitPriority(pr.getRanksTG(), pr.getRanksGT());      
                        }	
                        
                        // Init delays :
                        if (d != null) {
                            ce.setInitDelays(d.getDelaysGT());
                        }	
                    }
                    break;    
                }
                case OPT_PRIORITY_MIN :
                {
                    System.out.println("Optimize component : Priority - Min Idle Agents");
                    
                    ce.setOptimPriority(true);
                    ce.setOptimDelay(false);
                    ce.setOptimMinAgents(true);
                    
                    if (bestResults != null)
                    {
                        PriorityRanks pr = bestResults.getRanks();
                        MinIdleAgents min = bestResults.getMinIdleAgents();
                        
                        // Init priority :
                        if (pr != null) {
                            ce.setInitPriority(pr.getRanksTG(), pr.getRanksGT());      
                        }	
                        
                        // Init min idle agents :
                        if (min != null) {                            
                            ce.setInitMinIdleAgents(min.getMinIdleAgentsGT());                            
                        }	
                    }
                    break;    
                }
                case OPT_DELAY :
                {
                    System.out.println("Optimize component : Delay");
                    
                    ce.setOptimPriority(false);
                    ce.setOptimDelay(true);
                    ce.setOptimMinAgents(false);
                    
                    if (bestResults != null)
                    {
                        Delays d = bestResults.getDelays();
                        
                        // Init delays :
                        if (d != null) {                            
                            ce.setInitDelays(d.getDelaysGT());
                        }	
                    }
                    break;    
                }
                // Reached only if the generator's range no longer matches the four codes; the
                // round then fails with IllegalStateException.
                default : {
                    throw new IllegalStateException("Invalid optimization arguments !");
                }
            }
            
            // Searches only the flagged parts; its best score and results are read just below.
            ce.optimize (popSize, popEliteSize, maxIt, maxNoImprIt, tol);
            
            // First round: seed from the router, then merge, which yields a finite best whenever
            // the inner run scored finitely. No tabu bookkeeping happens in round one.
            if (bestResults == null)
            {
                // Init best results :
                initBestResults();
                bestResults = updateBestResults(bestResults, ce.getBestResults());
            }
            else 
            {            
                // The comparison is strict: a tie counts as no improvement and puts the component
                // on the tabu list.
                if (bestResults.getValue() > ce.getBestScore()) 
                {  
                    bestResults = updateBestResults(bestResults, ce.getBestResults());
                    
                    System.out.println("\nMain : Improved best solution : " + bestResults.getValue() + " ! \n");                
                    
                    // An improvement releases the oldest barred component, so a block barred after
                    // an earlier failure can be drawn again.
                    if (tabuList.size() > 0) {
                        tabuList.removeFirst();
                    }
                }
                else
                {
                    System.out.println("\nMain : Best solution has not improved ! Component : " + component + " \n");
                    // A failing component is appended, and the oldest entry is dropped once the
                    // size passes maxTabuSize. With a cap of 2, the list [1, 3] plus a failure of
                    // 0 becomes [1, 3, 0], trimmed to [3, 0].
                    tabuList.addLast(component);
                    
                    if (tabuList.size() > maxTabuSize) {
                        tabuList.removeFirst();
                    }
                }
            }
                        
            if (numRound >= maxRound)
            {
                System.out.println("Maximum round (" + maxRound + ") reached !");
                finished = true;
            }   
        } // end main round
        System.out.println("\n\n[ Main Results ]");
        
        System.out.println("Best ranksTG : ");
        for (int i=0; i<numTypes; i++) {
            System.out.println(Arrays.toString(bestResults.getRanks().getRanksTG()[i]));
        }
        System.out.println("Best ranksGT : ");
        for (int g=0; g<numGroups; g++) {
            System.out.println(Arrays.toString(bestResults.getRanks().getRanksGT()[g]));
        }
        System.out.println("Best delaysGT : ");
        for (int g=0; g<numGroups; g++) {
            System.out.println(Arrays.toString(bestResults.getDelays().getDelaysGT()[g]));
        }
        System.out.println("Best minIdleAgentsGT : ");
        for (int g=0; g<numGroups; g++) {
            System.out.println(Arrays.toString(bestResults.getMinIdleAgents().getMinIdleAgentsGT()[g]));
        }
        
        System.out.println("Best score = " + bestResults.getValue());
        
        // Wall clock time of the whole run, all rounds included, rounded to whole seconds.
        lastRunTimeSec = (int) Math.round(clock.getSeconds());
        System.out.println("Main optimization finished in : " + lastRunTimeSec + " sec\n");
    } // end optimize
    
    /**
     * Merges a new result into the current best. If either side is null, the other is returned; an
     * equal or worse new value keeps the current best as is. Otherwise the merged result takes the
     * new value and, part by part, the new ranks, delays or idle agent minima where present,
     * falling back on the current ones where the new part is null. For example, new results with
     * null ranks keep the previous ranks.
     */
    protected Results updateBestResults(Results currBest, Results newResults)
    {
        if (currBest == null) {
            return newResults;
        }    
        else if (newResults == null) {
            return currBest;
        }
        else if (currBest.getValue() <= newResults.getValue()) {
            return currBest;
        }
        
        PriorityRanks pr = null;
        Delays delay = null;
        MinIdleAgents min = null;
        
        if (newResults.getRanks() == null) {
            pr = currBest.getRanks();
        }
        else {
            pr = newResults.getRanks();
        }
        
        if (newResults.getDelays() == null) {
            delay = currBest.getDelays();
        }
        else {
            delay = newResults.getDelays();
        }
        
        if (newResults.getMinIdleAgents() == null) {
            min = currBest.getMinIdleAgents();
        }
        else {
            min = newResults.getMinIdleAgents();
        }
        
        return new Results(pr, delay, min, newResults.getValue());
    }
	    
    public Results getBestResults()
    {        
        return bestResults;
    }
            
    /**
     * Copies the best ranks, delays and idle agent minima into the simulator's loaded router
     * parameters, changing them in place, then writes the whole call center parameters to
     * outputFn. Throws IllegalStateException if optimize has not run.
     */
    public void exportSolution(String outputFn) {
	
        if (bestResults == null) {
            throw new IllegalStateException("Cannot export solution : optimization has not been executed !");
        }
        
        // Retrieve router params from simulation :
        RouterParams rp = sim.getCallCenter().getCallCenterParams().getRouter();
        
        // Overwrite ranks stored in XML with obtained solution :
        rp.setRanksTG(ArrayConverter.marshalArray(bestResults.getRanks().getRanksTG()));
        rp.setRanksGT(ArrayConverter.marshalArray(bestResults.getRanks().getRanksGT()));

        // Overwrite delays stored in XML with obtained solution :
        Duration[][] delaysGTD = new Duration[numGroups][numTypes];
        try
        {                
            DatatypeFactory df = DatatypeFactory.newInstance();

            double[][] delaysGT = bestResults.getDelays().getDelaysGT();

            // Rows are indexed by group, columns by type. Each delay is converted from the
            // simulator's default unit to milliseconds and truncated, so 2.5 seconds becomes 2500
            // ms and 0.0004 seconds becomes 0.
            for (int g=0; g<numGroups; g++) {
                for (int i=0; i<numTypes; i++) {
                    double delaysMS = TimeUnit.convert(delaysGT[g][i], sim.getDefaultUnit(), TimeUnit.MILLISECOND);
                    delaysGTD[g][i] = df.newDuration((long) delaysMS);
                }
            }
        }
        catch (DatatypeConfigurationException e)
        {
            // should not happen
            throw new IllegalAccessError();
        }                        
        cc.getCallCenterParams().getRouter().setDelaysGT(ArrayConverter.marshalArrayNonNegative(delaysGTD));                
                
        // Overwrite min idle agents stored in XML with obtained solution :                        
        double[][] min = bestResults.getMinIdleAgents().getMinIdleAgentsGT();   
        
        // The minima are stored as a generic router property named minIdleAgentsGT. The first
        // entry with that name is overwritten; if there is none, a new number array property is
        // appended to the list.
        List<AbstractProperty> l = sim.getCallCenter().getCallCenterParams().getRouter().getProperties().getPropertyList();
        
        boolean found = false;        
        for (AbstractProperty p : l)
        {
            // An entry with this name must be a NumberArrayProperty, or the cast throws
            // ClassCastException.
            if (p.getName().equals("minIdleAgentsGT")) {
                ((NumberArrayProperty)p).setValue(ArrayConverter.marshalArray(min));
                found = true;
                break;
            }
        }
        if (!found)
        {
            // Need to create new property in router params of XML :
            NumberArrayProperty p = new NumberArrayProperty();
            p.setName("minIdleAgentsGT");
            p.setValue(ArrayConverter.marshalArray(min));
            l.add(p);                                
        }
                                
        // The written file holds the full loaded configuration with the three router parts
        // replaced.
        CallCenterSim.write(sim.getCallCenter().getCallCenterParams(), outputFn);
    }     
	
    public static void main(String[] args) throws Exception 
    {
        // Six arguments are required and a seventh, the output path, is optional; any other count
        // prints usage and exits with status 2.
        if (args.length < 6 || args.length > 7) {
            System.out.println("Must enter in arguments: [call center params][sim params][num main rounds][max num iterations][pop size][pop elite]<[output xml]>");
            System.exit(2);
        }

        String mskParamsFilename = args[0];        
        String simParamsFilename = args[1];
        
        int maxRound = Integer.parseInt(args[2]);
        int maxIt = Integer.parseInt(args[3]);
        int popSize = Integer.parseInt(args[4]);
        int popEliteSize = Integer.parseInt(args[5]);
        
        String outputXML = null;
        
        if (args.length >= 7)
        {                
            outputXML = args[6];
            
            if (!outputXML.endsWith(".xml") && !outputXML.endsWith(".XML")) {
                throw new IllegalArgumentException("Output call center file must end with \".xml\" !");
            }
        }
        
        // Register new routers                 
        RouterManager.addRouterFactory(new MinIdleAgentsRouting.MinIdleAgentsRouterFactory());
        
        System.out.println("MGA priority delay minAgents routing 2");
        
        // Load parameters from XMLs
        
        CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
        CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));        
        
        SimParamsConverter cnvSim = new SimParamsConverter();
        SimParams simParams = (SimParams) cnvSim.unmarshalOrExit(new File(simParamsFilename));        
        
        CallCenterSim sim = new CallCenterSim(ccParams, simParams);

        int numTypes = sim.getCallCenter().getNumInContactTypes();
                
        // Priority target percentiles :
        int maxTypes = (numTypes > 1) ? (numTypes + 1) : numTypes;
        int numGroups = sim.getCallCenter().getNumAgentGroups();
        
        // One weight per contact type, plus a zeroed extra entry when there are several types: 3
        // types give [1, 1, 1, 0], one type gives [1].
        double[] s = new double[maxTypes];
        Arrays.fill(s, 1.0);
        
        if (s.length > numTypes) {
            s[s.length - 1] = 0.0;     
        }
                        
        // Create the objective function
        RoutingObjectiveFunc objFunc = new RoutObjFuncSLFeasible(sim, s);        
        
        // Init optimizers :
        MGAPriorityDelayMin ce = new MGAPriorityDelayMin(sim, objFunc);   
        // The wrapper drives this same inner optimizer, so settings given to ce here, such as the
        // equal slack probability, apply in every round.
        MGAPriorityDelayMin2 opt = new MGAPriorityDelayMin2(ce, sim);
                                        
        ce.setPriorityEqualSlackProb(5e-2);
         
        long startTime = System.currentTimeMillis();
                
        // The fixed values 3 and 0.1 go to maxNoImprIt and tol for each round's inner run.
        opt.optimize(maxRound, popSize, popEliteSize, maxIt, 3, 1e-1);
                        
        double optTimeSec = (System.currentTimeMillis() - startTime)*1e-3;
                        
        MGAPriorityDelayMin.Results res = opt.getBestResults();
        
        // Set the best solutions before running the sims :                
        if (res.getRanks() != null)
        {        
            double[][] bestRanksTG = res.getRanks().getRanksTG();
            double[][] bestRanksGT = res.getRanks().getRanksGT();
            
            AgentsPrefRouter apr = (AgentsPrefRouter) sim.getCallCenter().getRouter();        
            apr.setRanksTG(bestRanksTG);
            apr.setRanksGT(bestRanksGT);
        }
                
        // Set the best delays
        if (res.getDelays() != null)
        {                        
            AgentsPrefRouterWithDelays apr2 = (AgentsPrefRouterWithDelays) sim.getCallCenter().getRouter();                            
            double[][] bestDelaysGT = res.getDelays().getDelaysGT();                                        
            apr2.setDelaysGT(bestDelaysGT);                        
        }        
        
        // Set the best min agents
        if (res.getMinIdleAgents() != null)
        {                        
            MinIdleAgentsRouting.MinIdleAgentsRouter minr = (MinIdleAgentsRouting.MinIdleAgentsRouter) sim.getCallCenter().getRouter();                            
            double[][] bestMinAgentsGT = res.getMinIdleAgents().getMinIdleAgentsGT();                                        
            minr.setMinIdleAgents(bestMinAgentsGT);                        
        }        
        
        // Run one final simulations to check objective function.
        sim.eval();
        // These statistics come from one more simulation with the best solution applied.
        System.out.println(sim.formatStatistics());
                
        if (outputXML != null)
        {
            opt.exportSolution(outputXML);        
        }     
        
        System.out.println("\nOptimization time : " + optTimeSec + " sec");
    }    
}
