package umontreal.iro.lecuyer.ccoptim.approx.test;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import umontreal.iro.lecuyer.probdist.ErlangDist;

/**
 * Variant where queue states move up at rate arrivalRate+gamma and the service level uses that
 * same rate.
 */
public class ErlangCWaitApprox2 extends ErlangCWaitApprox{

	
	/**
	 * Constructs a new Erlang C approximation using
	 * the given parameters.
	 * @param arrRate the arrival rate
	 * @param servRate the service rate
	 * @param numAgents the number of agents available
	 * @param capacity the call center capacity
	 * @param gamma the patience rate
	 */
	public ErlangCWaitApprox2(double arrRate, double servRate, int numAgents,
			int capacity, double gamma) {
		super(arrRate, servRate, numAgents, capacity, gamma);
		
	}

	
	
	/**
	 * Returns the inter-arrival probability matrix.
	 * Should have dimension (capacity+1) x (capacity+1).	 
	 * @return the inter-arrival probability matrix.
	 */	
	@Override
	protected DoubleMatrix2D computeInterArrivalProb() {		
		// (j,i) class probability
		// i-th column is used when we are in state i
		int size = capacity + 1;
		DoubleMatrix2D prob = new DenseDoubleMatrix2D(size, size);
		
		// Sets probs
		for (int i=1 ; i<size ; ++i) {
			
			// j goes down from i-1 to 1 and prob is set
			double sum = 0;
			// Rows run from i-1 down to 1, so the diagonal entry stays zero and row 0 takes more.
			// Example with arrivalRate = gamma = 1: column 2 holds 0.5 at row 1 and 0.5 at row 0,
			// and column 1 holds only row 0 = 1.
			double p = arrivalRate / (arrivalRate + gamma);
			for (int j=i-1 ; j>0 ; --j) {				
				prob.set(j, i, p);
				sum += p;
				p *= gamma / (arrivalRate+gamma);
			}

			// Set first to 1-sum p
			prob.set(0, i, 1-sum);
		}
		
		return prob;
	}
	
	/**
	 * Computes and returns the vector of steady-state probabilities.
	 * @param interArrivalProb the inter-arrival probability matrix
	 * @return the vector of steady-state probs
	 */
	@Override
	protected DoubleMatrix1D computeSteadyStateProb(DoubleMatrix2D interArrivalProb) {
		
		// Generate the generator matrix G
		int size = numAgents+1+capacity;
		// The build and solve match the parent's except for the upward rate of queue states.
		SparseDoubleMatrix2D g = new SparseDoubleMatrix2D(size, size + 1);
		
		// First states : [0,n]
		// i != j --> no loss
		for (int i=0 ; i<=numAgents ; ++i) {
			g.set(i, i+1, arrivalRate);
		}
		
		// Gamma states : [n+1,N-1]
		for (int i=numAgents+1 ; i<size-1 ; ++i) {
			// The upward rate is arrivalRate+gamma instead of gamma. The last state still has no
			// upward transition.
			g.set(i, i+1, arrivalRate+gamma);
		}
		
		// i != j -->
		for (int i=1 ; i<=numAgents ; ++i) {
			g.set(i, i-1, serviceRate * i);
		}
		
		// i != j and 1 <= i < j <= ...
		double nmu = numAgents*serviceRate;
		for (int i=numAgents+1 ; i<size; ++i) {
			for (int j=numAgents ; j<i ; ++j) {
				g.set(i, j, nmu * interArrivalProb.get(j-numAgents,i-numAgents));
			}
		}
		
		// Diagonal = -1 * sum of other elems in the row
		for (int i=0 ; i<size ; ++i) {
			
			double sum = 0;
			for (int j=0 ; j<size ; ++j) {
				if (i != j) sum += g.get(i,j);
			}			
			g.set(i,i,-1*sum);
		}
		
		// Last column is only ones
		for (int i=0 ; i<size ; ++i) {
			g.set(i,size, 1);
		}
		
		DoubleMatrix1D probs = null;
		
		// If CPLEX should be used
		if (cplexSolve) {
			if (verbose) System.out.println("Using Cplex to solve steady-state probabilities...");
			probs = solveSteadyStateCplex(g);
		}
		// use linear algebra methods
		else {
			if (verbose) System.out.println("Using Colt to solve steady-state probabilities...");
			DoubleMatrix2D B = new DenseDoubleMatrix2D(1,size+1);
			B.set(0, size, 1);
			
			Algebra alg = new Algebra();
			DoubleMatrix2D X = alg.solveTranspose(g, B);
			
			probs = new DenseDoubleMatrix1D(size);
			for (int i=0 ; i<size ; ++i) {
				probs.set(i, X.get(i, 0));
			}			
		}
		
		// Verbose
		if (verbose)
			System.out.println("Last state prob : " + probs.get(size-1));
		
		// Set the steady-state prob to matrix
		steadyStateProb = probs;
		return probs;
	}


	/**
	 * Returns the service level of the approximation.
	 * @param awt the announced wait time
	 * @param alpha the steady-state distribution
	 * @return the service level of the approximation <b>*not using the normal or erlang(n, n*gamma) approx !</b>
	 */
	@Override
	protected double computeServiceLevel(double awt, DoubleMatrix1D alpha) {
		double sl = 0;
		
		// Erlang C part
		for (int i=0 ; i<numAgents ; ++i) {
			sl += alpha.get(i);
		}
		
		// Erlang A part
		for (int i=numAgents+1 ; i<alpha.size() ; ++i) {
			// The Erlang rate is arrivalRate+gamma, matching the upward rate set for queue states
			// in the generator.
			sl += ErlangDist.cdf(i-numAgents, arrivalRate+gamma, 10, awt)*alpha.get(i);
		}
		
		// Make sure no machine precision errors for SL
		if (sl > 1) sl = 1;
		else if (sl < 0) sl = 0;
		
		return sl;
	}

	
	
	
	public static void main(String[] args) {
		
		// Parameters
		double arr = 3.5;
		double serv = 1.0;
		double gamma = 110;
		int nbAgents = 4;
		int cap = 2000;
		double awt = 4;	
		
		// Creates a new instant of erlang approx
		ErlangCWaitApprox2 approx = new ErlangCWaitApprox2(arr,serv,nbAgents,cap,gamma);
		
		// Set cplex to true !!
		approx.cplexSolve = true;
		
		// Service level given parameters and AWT
		double sl = approx.computeServiceLevel(awt);		
		System.out.println("Service level : " + sl);	
		
		double delay = approx.computeProbDelay();		
		System.out.println("Delay prob : " + delay);	
	}

}
