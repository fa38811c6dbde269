package umontreal.iro.lecuyer.ccoptim.approx.test;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

/**
 * Variant where only the inter-arrival matrix changes. It divides by gamma, so gamma must be
 * nonzero.
 */
public class ErlangCWaitApprox3 extends ErlangCWaitApprox{

	
	/**
	 * Constructs a new Erlang C approximation using
	 * the given parameters.
	 * @param arrRate the arrival rate
	 * @param servRate the service rate
	 * @param numAgents the number of agents available
	 * @param capacity the call center capacity
	 * @param gamma the patience rate
	 */
	public ErlangCWaitApprox3(double arrRate, double servRate, int numAgents,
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
			
			double p = Math.exp(-1 * arrivalRate * i / gamma);			

			// Set first row
			prob.set(0, i, p);
		}
		
		// j goes down from i to 1 and prob is set
		for (int i=1 ; i<size ; ++i) {
			for (int j=i ; j>0 ; --j) {				
				// Prob is special here
				double k = i - j;
				
				// With k = i-j and a = arrivalRate/gamma, row j gets exp(-a k) - exp(-a(k+1)).
				// These telescope to 1 - exp(-a i), so together with row 0 each column sums to 1.
				// Example a = 0.5, column 1: row 0 is 0.607 and row 1 is 0.393.
				double p = Math.exp(-1.*arrivalRate * k / gamma) - 
						Math.exp(-1.*arrivalRate * (k+1) / gamma);
				prob.set(j, i, p);
			}
		}
		
		return prob;
	}
	
	
	public static void main(String[] args) {
		
		// Parameters
		double arr = 3.5;
		double serv = 1.0;
		double gamma = 20;
		int nbAgents = 4;
		int cap = 500;
		double awt = 5;	
		
		// Creates a new instant of erlang approx
		ErlangCWaitApprox3 approx = new ErlangCWaitApprox3(arr,serv,nbAgents,cap,gamma);
		
		// Set cplex to true !!
		approx.cplexSolve = true;
		
		// Service level given parameters and AWT
		double sl = approx.computeServiceLevel(awt);		
		System.out.println("Service level : " + sl);	
		
		double delay = approx.computeProbDelay();		
		System.out.println("Delay prob : " + delay);	
	}

}
