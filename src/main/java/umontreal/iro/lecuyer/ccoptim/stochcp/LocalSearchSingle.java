package umontreal.iro.lecuyer.ccoptim.stochcp;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

/**
 * Interface for local search methods for one staffing vector and one scenario.
 *
 * <p>
 * The solver receives as input a staffing vector, excess staffing vector, missing staffing
 * vector and returns a {@link Solution }.
 *
 * <p>
 * To access the best solution found during the search use {@link #getBestSolution() }.
 */
public interface LocalSearchSingle{

    
  /**
   * Class that represents a local search solution.
   * Instances are immutable.
   */
    public class Solution{
	private final int[] staffing;
	private final int[] rPlus;
	private final int[] rMinus;
	private final double cost;
	
	public Solution(final int[] staffing,final int[] rPlus,final int[] rMinus,double cost){
	    // All three vectors must have one entry per group; null arrays fail here.
	    if(staffing.length!=rPlus.length || staffing.length!=rMinus.length){
		throw new IllegalArgumentException("Error: Trying to create a solution entry with different vector lengths!");
	    }
	    // Stored vectors are copies, so later changes to the caller's arrays do not affect this
	    // solution.
	    this.staffing = new int[staffing.length];
	    System.arraycopy(staffing, 0, this.staffing, 0, staffing.length);
	    this.rPlus = new int[rPlus.length];
	    System.arraycopy(rPlus, 0, this.rPlus, 0, rPlus.length);
	    this.rMinus = new int[rMinus.length];
	    System.arraycopy(rMinus, 0, this.rMinus, 0, rMinus.length);
	    this.cost = cost;
	    // Checked on the caller's arrays, which hold the same values as the copies.
	    if(!AbstractLocalSearchSingle.isStaffingNonNegative(staffing, rPlus, rMinus)){
		throw new IllegalArgumentException("Error: Trying to create a solution with negative effective staffing!");
	    }
	}
	
	public int[] getStaffing(){
	    return staffing;
	}

	public int[] getRPlus(){
	    return rPlus;
	}

	public int[] getRMinus(){
	    return rMinus;
	}

	public double getCost(){
	    return cost;
	}
	
	public String toString(){
	    // Capacity guess of 50 characters plus 5 per group, so 10 groups reserve 100.
	    StringBuilder sb = new StringBuilder(50+staffing.length*5);
	    sb.append("Solution:").append("\n");
	    sb.append("Staffing: ").append(Arrays.toString(staffing)).append("\n");
	    sb.append("rPlus: ").append(Arrays.toString(rPlus)).append("\n");
	    sb.append("rMinus: ").append(Arrays.toString(rMinus)).append("\n");
	    sb.append("Cost: ").append(cost);
	    return sb.toString();
	}
    }
 
	
	/**
	 * Sets the verbose mode. In this case messages 
	 * are printed.
	 * @param verbose 
	 */
	public void setVerbose(boolean verbose);
	
	/**
	 * Returns the mode last set by setVerbose.
	 */
	public boolean getVerbose();
	
	
	/**
	 * Evaluates the service levels of the <tt>staffing</tt> vector
	 * with the recourse parameters <tt>rPlus</tt>, <tt>rMinus</tt>.
	 * @param staffing staffing before the recourse is applied
	 * @param rPlus
	 * @param rMinus
	 * @return 
	 */
	public DoubleMatrix2D evalSL(int [] staffing,int[] rPlus,int[] rMinus);
	

	/**
	 * Evaluates the service levels of the <tt>staffing</tt> vector.
	 * @param staffing
	 * @return 
	 */
	public DoubleMatrix2D evalSL(int[] staffing);
	
	/**
	 * Calculates cost of a given solution: staffing vector considered together with
	 * the recourse parameters <tt>rPlus</tt> and <tt>rMinus</tt>.
	 * @param staffing
	 * @param rPlus
	 * @param rMinus
	 * @return 
	 */
	public double computeCost(int [] staffing,int [] rPlus,int [] rMinus);
	
	
	/**
	 * Runs the local search from the given starting solution.
	 *
	 * @param staffing
	 * @param rPlus
	 * @param rMinus
	 * @param maxIter
	 * @param maxCPUSec
	 * @return
	 */
	public Solution optimize(int staffing[], int[] rPlus, int[] rMinus, final int maxIter, final int maxCPUSec);

	/**
	 *
	 * @return The best solution found since construction of the object so far.
	 */
	public Solution getBestSolution();
}
