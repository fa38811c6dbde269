package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a solution of the stochastic staffing problem SSARR (Stochastic Shift
 * Assignment with Random Requirements).
 * Specifically, it encapsulates a workforce, a recourse vector, and the cost of the solution.
 */
public class StochSolution implements Comparable<StochSolution> {
    
    private final int [] staffing;
    private final int [][] rPlus;                      // R+
    private final int [][] rMinus;                     // R-
	private final List<Integer> coveredScenarios;      // list of covered scenarios for this solution
	private final List<Integer> nonCoveredScenarios;   // list of non-covered scenarios
    private final double cost;
    private final int numGroups;
    private final int numScenarios;
    
    /**
     * Constructs a feasible solution with the given staffing vector and the recourse vectors.
     * All scenarios are considered covered by this solution.
     * @param staffing a vector specifying the number of agents for each shift
     * @param rPlus a matrix specifying the recourse workforce to hire in different scenarios
     * @param rMinus a matrix specifying the recourse workforce to shift out in different scenarios
     * @param cost the solution cost
     * @throws IllegalArgumentException when the input solution is not feasible
     *                                  because it has a negative staffing value
     */
    public StochSolution(int [] staffing, int[][] rPlus, int[][] rMinus, double cost) {
    	
    	// Each input array is copied, so later changes to the caller's arrays do not reach this
    	// solution. The scenario count comes from the first row of rPlus, so rPlus needs at least
    	// one row.
    	this.staffing = new int[staffing.length];
    	this.numGroups = staffing.length;
    	this.numScenarios = rPlus[0].length;
    	System.arraycopy(staffing, 0, this.staffing, 0, numGroups);
    	
    	this.rPlus = new int[numGroups][numScenarios];
    	// Every row of rPlus must hold at least numScenarios entries; entries past that count are
    	// dropped.
    	for (int i = 0; i < rPlus.length; i++)
            System.arraycopy(rPlus[i], 0, this.rPlus[i], 0, (int) numScenarios);

    	// rMinus rows are cut to the scenario count taken from rPlus, not from rMinus.
    	this.rMinus = new int[numGroups][numScenarios];
    	for (int i = 0; i < rMinus.length; i++)
            System.arraycopy(rMinus[i], 0, this.rMinus[i], 0, (int) numScenarios);
    	
    	this.cost = cost;
    	
    	// Scenarios are indexed 0 to numScenarios-1, and this constructor covers all of them.
    	coveredScenarios = new ArrayList<>();
        for (int m = 0; m < numScenarios; m++)
        	coveredScenarios.add(m);
    	
    	// This empty list is immutable, so callers of getNonCoveredScenarios cannot add to it.
    	nonCoveredScenarios = Collections.emptyList();
        // The check runs last because it reads coveredScenarios and both copied matrices.
        if (!isNonNegative())
            throw new IllegalArgumentException("Stochastic solution is invalid!"
            		+ " It has at least one negative effective staffing value.");
    }
    
    /**
     * Constructs a feasible solution with the given staffing vector, the recourse vectors,
     * and the list of scenarios that are covered by this solution.
     * @param staffing vector specifying the number of agents for each shift
     * @param rPlus matrix specifying the recourse workforce to hire in different scenarios
     * @param rMinus matrix specifying the recourse workforce to shift out in different scenarios
     * @param cost cost of the solution
     * @param coveredScenarios list of the scenarios covered by this solution
     * @throws IllegalArgumentException when a covered scenario has a negative effective staffing value
     */
    public StochSolution(int [] staffing, int[][] rPlus, int[][] rMinus, double cost, List<Integer> coveredScenarios) {
    	
    	this.staffing = new int[staffing.length];
    	this.numGroups = staffing.length;
    	this.numScenarios = rPlus[0].length;
    	System.arraycopy(staffing, 0, this.staffing, 0, numGroups);
    	
    	this.rPlus = new int[numGroups][numScenarios];
    	for (int i = 0; i < rPlus.length; i++)
            System.arraycopy(rPlus[i], 0, this.rPlus[i], 0, (int) numScenarios);
    	
    	this.rMinus = new int[numGroups][numScenarios];
    	for (int i = 0; i < rMinus.length; i++)
            System.arraycopy(rMinus[i], 0, this.rMinus[i], 0, (int) numScenarios);
    	
    	this.cost = cost;
    	
    	// Covered indices are kept as given. An index at or past numScenarios makes isNonNegative
    	// throw ArrayIndexOutOfBoundsException.
    	this.coveredScenarios = new ArrayList<>(coveredScenarios);
    	// If the list has more entries than there are scenarios, the capacity is negative and
    	// ArrayList throws IllegalArgumentException.
    	this.nonCoveredScenarios = new ArrayList<>(numScenarios - coveredScenarios.size());
        // contains is a linear search, so this loop costs numScenarios times the number of covered
        // scenarios.
        for (int s = 0; s < numScenarios; s++) 
        	if (!coveredScenarios.contains(s))
        		this.nonCoveredScenarios.add(s);
    	
        // Only covered scenarios are checked, so a non-covered scenario may have negative
        // effective staffing.
        if (!isNonNegative())
            throw new IllegalArgumentException("Stochastic solution is invalid!"
            		+ " It has at least one negative effective staffing value.");
    }
    
    /**
     * The constructor copies the arrays and list, so the new instance shares no arrays with sol.
     * Non-covered scenarios are recomputed from the covered list.
     */
    public static StochSolution newInstance(StochSolution sol) {
    	StochSolution newSol = new StochSolution(sol.getStaffing(),
    			sol.getRPlus(), sol.getRMinus(), sol.getCost(), sol.getCoveredScenarios());
    	return newSol;
    }
    
    /**
     * Verify if the staffing vector and the recourse vector are valid.
     * Check covered scenarios only
     * @return false when at least one shift has a negative staffing value for a scenario,
     *         true otherwise
     */
    private boolean isNonNegative() {
        // Effective staffing is staffing + R+ - R-. For example, 3 + 1 - 5 = -1 is rejected.
        for (int s : coveredScenarios)
            for (int i = 0; i < numGroups; i++)
                if(staffing[i] + rPlus[i][s] - rMinus[i][s] < 0)
                    return false;
        return true;
    }
    
    /**
     * The getters return the internal arrays and lists, so writes through them change this
     * solution and skip the non-negativity check.
     */
    public int[] getStaffing() {
        return staffing;
    }
    
    public int[][] getRPlus() {
        return rPlus;
    }
    
    public int[][] getRMinus() {
        return rMinus;
    }
    
    public double getCost() {
        return cost;
    }
    
    public List<Integer> getCoveredScenarios() {
    	return coveredScenarios;
    }
    
    public List<Integer> getNonCoveredScenarios () {
    	return nonCoveredScenarios;
    }
    
    public int getNumGroups() {
    	return numGroups;
    }
    
    public int getNumScenarios() {
    	return numScenarios;
    }

    /**
     * Ordering uses only the cost. A NaN cost compares equal to every cost.
     */
    @Override
    public int compareTo(StochSolution s) {
        if (cost < s.getCost())
            return -1;
        else if (cost > s.getCost())
            return 1;
        else
            return 0;
    }
    
    /**
     * The scenario must lie in 0 to numScenarios-1. Coverage is not checked, so a non-covered
     * scenario can yield negative entries.
     */
    public int [] getEffectiveStaffing (int scenario) {

    	int [] s = new int[numGroups];
    	for(int g = 0; g < numGroups; g++)
    		s[g] = staffing[g] + rPlus[g][scenario] - rMinus[g][scenario];

    	return s;
    }
    
    @Override
    public String toString() {
        // Reserves about five characters per recourse value plus fixed header text.
        StringBuilder sb = new StringBuilder(100 + numScenarios * staffing.length * 5);
        sb.append("Solution:\n");
        sb.append("Staffing: ").append(Arrays.toString(staffing)).append("\n");
        sb.append("Recourse:\n");
        for (int m = 0; m < numScenarios; m++) {
        	sb.append("Scenario ").append(m).append(":\n");
    		sb.append("R+: ").append(Arrays.toString(
    				UtilStochCP.getColumn(rPlus, m))).append("\n");
    		sb.append("R-: ").append(Arrays.toString(
    				UtilStochCP.getColumn(rMinus, m))).append("\n");
        }
        sb.append("Covered scenarios: ").append(coveredScenarios.toString()).append("\n");
        sb.append("Non-covered scenarios: ").append(nonCoveredScenarios.toString()).append("\n");
        sb.append("Cost: ").append(cost);
        return sb.toString();
    }
    
}
