package umontreal.iro.lecuyer.ccoptim.approx.test;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

/**
 * Variant where only the inter-arrival matrix changes.
 */
public class ErlangCWaitApprox4 extends ErlangCWaitApprox{

	
	/**
	 * Constructs a new Erlang C approximation using
	 * the given parameters.
	 * @param arrRate the arrival rate
	 * @param servRate the service rate
	 * @param numAgents the number of agents available
	 * @param capacity the call center capacity
	 * @param gamma the patience rate
	 */
	public ErlangCWaitApprox4(double arrRate, double servRate, int numAgents,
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
		
		// Geometric decay factor
		double pc = (gamma-arrivalRate)/gamma;
		
		// Sets probs
		for (int i=1 ; i<size ; ++i) {
			
			// j goes down from i-1 to 1 and prob is set
			// sums to 1
			double sum = 0;
			// Row j of column i gets (arrivalRate/gamma) * pc^(i-1-j), which leaves pc^(i-1) for
			// row 0. Example with arrivalRate = 1 and gamma = 4: column 3 holds 0.25, 0.1875 and
			// 0.5625. Entries stay in [0, 1] only when 0 <= arrivalRate <= gamma and gamma > 0.
			double p = arrivalRate/gamma;
			for (int j=i-1 ; j>0 ; --j) { 
								
				prob.set(j, i, p);
				sum += p;
				
				// Updates the new prob
				p *= pc;
			}

			// Set first to 1-sum p
			prob.set(0, i, 1-sum);
			
			
		}
		
		return prob;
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
		ErlangCWaitApprox4 approx = new ErlangCWaitApprox4(arr,serv,nbAgents,cap,gamma);
		
		// Set cplex to true !!
		approx.cplexSolve = true;
		
		// Service level given parameters and AWT
		double sl = approx.computeServiceLevel(awt);		
		System.out.println("Service level : " + sl);	
		
		double delay = approx.computeProbDelay();		
		System.out.println("Delay prob : " + delay);	
	}

}
