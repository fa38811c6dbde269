package umontreal.iro.lecuyer.ccoptim.approx.test;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import umontreal.iro.lecuyer.probdist.ErlangDist;

/**
 * Models the system as a continuous-time Markov chain with numAgents+capacity+1 states. States
 * above numAgents hold a queue. Results are cached after the first computation, so changes to the
 * public fields afterwards are not picked up.
 */
public class ErlangCWaitApprox {

	// Parameters of the approximation
	public double gamma;
	public double arrivalRate;
	public double serviceRate;
	public int numAgents;
	public int capacity;
	
	// Vector of steady-state alpha approximation
	protected DoubleMatrix1D alphaDist;
	
	// Steady-state probabilities
	protected DoubleMatrix1D steadyStateProb;
	
	// if true, uses CPLEX methods to solve steady-state probabilities
	public boolean cplexSolve;
	
	// Verbose mode
	public boolean verbose;
	
	/**
	 * Constructs a new Erlang C approximation using
	 * the given parameters.
	 * @param arrRate the arrival rate
	 * @param servRate the service rate
	 * @param numAgents the number of agents available
	 * @param capacity the call center capacity
	 * @param gamma the patience rate
	 */
	public ErlangCWaitApprox(double arrRate, double servRate, int numAgents, int capacity,
			double gamma) {
		
		// Set all parameters except cplexSolve
		this.gamma = 1.0;
		this.arrivalRate = 1.0;
		this.serviceRate = 1.0;
		this.numAgents = 1;
		this.capacity = 1;
		this.steadyStateProb = null;
		this.alphaDist = null;		
		this.cplexSolve = false;
		this.verbose = true;
		
		// Check if every parameters are non-negative
		if (arrRate < 0 || servRate < 0 || numAgents < 0 || capacity < 0 || gamma < 0)
			throw new IllegalArgumentException(
					"Error : Erlang C approximation parameters cannot be negative !"
					);
		// Fields take the given values only after every check has passed. Zero values are
		// accepted.
		this.arrivalRate = arrRate;
		this.serviceRate = servRate;
		this.numAgents = numAgents;
		this.capacity = capacity;
		this.gamma = gamma;
	}
	
	
	/**
	 * Returns the inter-arrival probability matrix.
	 * Should have dimension (capacity+1) x (capacity+1).	 
	 * @return the inter-arrival probability matrix.
	 */	
	protected DoubleMatrix2D computeInterArrivalProb() {		
		// (j,i) class probability
		// i-th column is used when we are in state i
		int size = capacity + 1;
		// Column 0 stays all zero. Each column i from 1 up sums to 1, with row 0 taking what rows
		// i..1 leave. Example with arrivalRate = gamma = 1: column 2 holds 0.5 at row 2, 0.25 at
		// row 1 and 0.25 at row 0.
		DoubleMatrix2D prob = new DenseDoubleMatrix2D(size, size);
		
		// Sets probs
		for (int i=1 ; i<size ; ++i) {
			
			// j goes down from i to 1 and prob is set
			double p = arrivalRate / (arrivalRate + gamma);
			double sum = 0;
			for (int j=i ; j>0 ; --j) {				
				sum += p;
				prob.set(j, i, p);
				// Each row further below i is multiplied by gamma/(arrivalRate+gamma), so the rows
				// form a geometric sequence.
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
	protected DoubleMatrix1D computeSteadyStateProb(DoubleMatrix2D interArrivalProb) {
		
		// Generate the generator matrix G
		int size = numAgents+1+capacity;
		// There is one more column than there are states. That extra last column becomes the
		// all-ones normalization column, and the diagonal is built from the first size columns
		// only.
		SparseDoubleMatrix2D g = new SparseDoubleMatrix2D(size, size + 1);
		
		// First states : [0,n]
		// i != j --> no loss
		for (int i=0 ; i<=numAgents ; ++i) {
			g.set(i, i+1, arrivalRate);
		}
		
		// Gamma states : [n+1,N-1]
		for (int i=numAgents+1 ; i<size-1 ; ++i) {
			// The last state gets no upward transition, which truncates the chain at capacity.
			g.set(i, i+1, gamma);
		}
		
		// i != j -->
		for (int i=1 ; i<=numAgents ; ++i) {
			g.set(i, i-1, serviceRate * i);
		}
		
		// i != j and 1 <= i < j <= ...
		double nmu = numAgents*serviceRate;
		for (int i=numAgents+1 ; i<size; ++i) {
			for (int j=numAgents ; j<i ; ++j) {
				// From state i above numAgents, the chain jumps down to any j from numAgents to
				// i-1. The matrix is read at row j-numAgents of column i-numAgents, so its
				// diagonal entry is never used here.
				g.set(i, j, nmu * interArrivalProb.get(j-numAgents,i-numAgents));
			}
		}
		
		// Diagonal = -1 * sum of other elems in the row
		for (int i=0 ; i<size ; ++i) {
			
			double sum = 0;
			for (int j=0 ; j<size ; ++j) {
				if (i != j) sum += g.get(i,j);
			}			
			// Makes each row of the square part sum to zero, as a generator requires.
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
			// Solves g' x = B'. There is one balance equation per state column plus the
			// ones-column equation, which makes probabilities sum to 1. That gives size+1
			// equations for size unknowns, and the result is size x 1.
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
	 * Returns the vector of steady-state alphas.
	 * It is computed from the steady-state probabilities.
	 * @param steadyStateProb the steady-state probabilities (vector)
	 * @return the vector of steady-state alphas
	 */
	protected DoubleMatrix1D computeAlpha(DoubleMatrix1D steadyStateProb) {
		int size = numAgents+capacity+1;
		if (steadyStateProb.size() != size) 
			throw new IllegalArgumentException(
					"steady-state prob matrix has wrong size when computing alpha vector !"
					);
		// States below numAgents are weighted by arrivalRate, numAgents by zero, and states above
		// by numAgents*serviceRate. Example with numAgents = 1, both rates 1 and probabilities
		// (0.5, 0.3, 0.2): the weights (0.5, 0, 0.2) normalize to (0.714, 0, 0.286).
		DoubleMatrix1D alphas = new DenseDoubleMatrix1D(size); 
		
		// Erlang C normally here, so queue prob is set to zero
		double nmu = numAgents*serviceRate;		
		double sum = 0;
		
		// For each state
		double p;
		for (int i=0 ; i<size ; ++i) {
						
			// Prob of arrival in i
			p = steadyStateProb.get(i);
			
			// Erlang C case
			if (i < numAgents) {
				p = p * arrivalRate;
			}
			// Queue prob is set to 0 !
			else if (i == numAgents) {
				p = 0;
			}
			// ===== Queue cases
			else {
				p = p * nmu;
			}
			alphas.set(i, p);			
			sum += p;
		}
		
		// Normalize alpha dist (sum to 1)
		for (int i=0 ; i<size ; ++i) {
			// If every weight is zero, the division yields NaN in every entry.
			alphas.set(i,alphas.get(i) / sum);
		}
		
		return alphas;
	}
	
	
	/**
	 * Computes the Erlang CDF, scaling the terms to avoid underflow and overflow.
	 * @param t the point at which the CDF is evaluated
	 * @param k the number of phases of the Erlang random variable
	 * @param gamma the rate of each exponential phase
	 * @return the CDF of the Erlang(k, gamma) evaluated at t
	 */
	protected double computeErlangCDF(double t, int k, double gamma) {
		double x = gamma*t;
		// Computes 1 - sum over i < k of e^-x x^i / i!. The factor e^-x is split into scExp equal
		// pieces, so the first term does not underflow and the partial sum does not overflow.
		double scExp = 1;
		
		// Test if underflow occured !
		while (Math.exp(-1*x/scExp) <= 1e-80) {
			// Doubles the split until one piece exceeds 1e-80. For x = 200, exp(-200) is about
			// 1.4e-87, so scExp becomes 2 and each piece is about 3.7e-44.
			scExp *= 2;
		}

		// Variables for scaling method
		double scExpCount = scExp;
		
		// Now, set first prob
		double p = Math.exp(-1*x/scExp);
		double sum = p;
		for (int i=1 ; i<k ; ++i) {
			p *= x / i;
			sum += p;
			
			// Dezooming !
			if (sum > 1e80 && scExpCount > 1) {
				sum *= Math.exp(-1*x/scExp);
				p *= Math.exp(-1*x/scExp);
				scExpCount--;
			}
		}
		
		// adjust coefficient
		if (scExpCount > 1) {
			// Applies the remaining pieces, so exactly scExp pieces, that is e^-x, are used in
			// total. If that factor underflows to 0, sum is set to 0 directly so that an infinite
			// sum cannot turn into NaN.
			if (Math.exp(-1*x*(scExpCount-1)/scExp) <= 0)
				sum = 0;
			else sum *= Math.exp(-1*x*(scExpCount-1)/scExp);
		}
		return 1-sum;
	}
	
	
	/**
	 * Returns the service level of the approximation.
	 * @param awt the announced wait time
	 * @param alpha the steady-state distribution
	 * @return the service level of the approximation <b>*not using the normal or erlang(n, n*gamma) approx !</b>
	 */
	protected double computeServiceLevel(double awt, DoubleMatrix1D alpha) {
		// States below numAgents count as answered at once and state numAgents adds nothing. A
		// state i above numAgents contributes P(Erlang(i-numAgents, gamma) <= awt).
		double sl = 0;
		
		// Erlang C part
		for (int i=0 ; i<numAgents ; ++i) {
			sl += alpha.get(i);
		}
		
		// Erlang A part
		for (int i=numAgents+1 ; i<alpha.size() ; ++i) {
			sl += ErlangDist.cdf(i-numAgents, gamma, 10, awt)*alpha.get(i);
		}
		
		// Make sure no machine precision errors for SL
		if (sl > 1) sl = 1;
		else if (sl < 0) sl = 0;
		
		return sl;
	}

	
	/**
	 * Returns the service level of the approximation.
	 * @param awt the announced wait time
	 * @return the service level of the approximation
	 */
	public double computeServiceLevel(double awt) {
		
		// Compute if necessary
		if (alphaDist == null) {
			
			// Compute join probs
			DoubleMatrix2D interArrivalProb = computeInterArrivalProb();
			
			// compute steady-state probs
			if (steadyStateProb == null)
				computeSteadyStateProb(interArrivalProb);

			// Alpha dist
			alphaDist = computeAlpha(steadyStateProb);
		}
		
		// Compute the service level
		double sl = computeServiceLevel(awt, alphaDist);
		return sl;
	}

	
	/**
	 * Returns the probability of delay from the call center approximation.
	 * Only the Erlang C model is used in this case.
	 * @return the prob of delay
	 */
	public double computeProbDelay() {
				
		// Compute join probs
		if (steadyStateProb == null) {			
			DoubleMatrix2D interArrivalProb = computeInterArrivalProb();		
			// Compute the steady-state probabilities
			computeSteadyStateProb(interArrivalProb);
		}

		// Compute prob of delay
		double sum = 0;
		// Only states 0..numAgents-1 are summed, so state numAgents counts as delayed. Reuses
		// steadyStateProb if computeServiceLevel already produced it.
		for (int i=0 ; i<numAgents ; ++i) {
			sum += steadyStateProb.get(i);
		}
		
		return 1-sum;
	}
	
	
	/**
	 * Solves the steady-state balance equations using standard CPLEX methods.
	 * @param G the matrix of balance equations
	 * @return a vector solution of the balance equations.
	 */
	protected DoubleMatrix1D solveSteadyStateCplex(DoubleMatrix2D G) {
		
		// One variable per state. The extra ones column of G is never read, because the loops stop
		// at n = G.rows().
		int n = G.rows();
		DoubleMatrix1D x = null;
		
		try {
			
			// Numvar
			IloCplex cplex = new IloCplex();
			if (!verbose) {
				cplex.setOut(null);
			}
			IloNumVar[] X = new IloNumVar[n];
			for (int j=0 ; j < n ; j++) {
				// The bounds keep each probability in [0, 1]. With the sum-to-1 equation and the
				// zero objective, the LP only has to find a feasible point.
				X[j] = cplex.numVar(0, 1);				
			}
			
			// Adds constraints on X
			for (int i = 0 ; i < n ; i++) {	
				// Expr for each eq.
				IloLinearNumExpr lin = cplex.linearNumExpr();
				
				for (int j=0 ; j<n ; ++j) {
					// Constraint i uses column i of G, so the flow into state i equals the flow
					// out of it.
					if (G.get(j,i) != 0)
						lin.addTerm(G.get(j, i), X[j]);
				}
				
				cplex.addEq( lin, 0.0);
			}
			
			// Sums to 1 constraint
			IloLinearNumExpr lin = cplex.linearNumExpr();
			for (int j=0 ; j < n ; ++j) {
				lin.addTerm(1, X[j]);
			}
			cplex.addEq( lin, 1.0);
			
			// Minimize the 0 function
			lin = cplex.linearNumExpr();
			for (int j=0 ; j < n ; ++j) {
				lin.addTerm(0, X[j]);
			}
			cplex.addMinimize(lin);
			
			// Disable the pre-processing
			cplex.setParam(IloCplex.BooleanParam.PreInd, false);
			
			// Solution of the LP !!
			cplex.solve();
			
			// Results
			x = new DenseDoubleMatrix1D(n);
			for (int j=0 ; j<n ; ++j) {
				x.set(j, cplex.getValue(X[j]));
			}
			
		} catch (IloException exc) {
			System.err.println("Error occured while trying to solve the " +
					"steady-state probability distribution with CPLEX !");
			exc.printStackTrace();
			// Any CPLEX error ends the whole JVM instead of returning to the caller.
			System.exit(1);
		}
		return x;
		
	}
		
	
	/**
	 * Demo run that uses CPLEX, so the CPLEX library must be available. The chain has 4 + 1 + 2000
	 * = 2005 states.
	 */
	public static void main(String[] args) {
		
		// Parameters
		double arr = 3.5;
		double serv = 1.0;
		double gamma = 110;
		int nbAgents = 4;
		int cap = 2000;
		double awt = 4;	
		
		// Creates a new instant of erlang approx
		ErlangCWaitApprox approx = new ErlangCWaitApprox(arr,serv,nbAgents,cap,gamma);
		
		// Set cplex to true !!
		approx.cplexSolve = true;
		
		// Service level given parameters and AWT
		double sl = approx.computeServiceLevel(awt);		
		System.out.println("Service level : " + sl);	
		
		double delay = approx.computeProbDelay();		
		System.out.println("Delay prob : " + delay);	
	}

}
