/*
 * Computes a root function h of a trial service rate mu for a NumFunction root solver, along with
 * the pb, pd and EW measures at that mu. eval reads the stored fields and calls fLD. fLD first
 * overwrites those fields and the shared h, then builds pb from total arrivals lam1+lam2 and
 * derives h from it.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import umontreal.iro.lecuyer.ccoptim.util.NumFunction;

public class NumFunctionLD implements NumFunction {
    double h = 0;

	double numAgent = -1.0;
    double lam1     = -1.0;
    double lam2     = -1.0;
    double mu1      = -1.0;
    double mu2      = -1.0;
    double t        = -1.0;
    NumFunctionLDResults ldResults = null;

    public NumFunctionLD(double numAgent, double lam1, double lam2, double mu1, double mu2, double t ) {
       	this.numAgent     = numAgent;
        this.lam1         = lam1;
        this.lam2         = lam2;
        this.mu1          = mu1;
        this.mu2          = mu2;
        this.t            = t;
    }

    /** The h function to be solved for mu */
	public double eval(double mu) {
	    // Only the sign of the product is tested, so an odd count of negative parameters throws
	    // while any zero passes.
	    if ((numAgent * lam1 * lam2 * mu1 * mu2  * t) < 0) {
		    throw new IllegalArgumentException("Wrong number of arguments given to NumFunctionH !");
	    }
	   	NumFunctionLDResults res = fLD(mu, numAgent, lam1, lam2, mu1, mu2, t);
	    return res.h;
    }

    public NumFunctionLDResults fLD( double mu, double numAgent, double lam1, double lam2,
            double mu1, double mu2, double t) {
        this.numAgent = numAgent;
        this.lam1    = lam1;
        this.lam2    = lam2;
        this.mu1     = mu1;
        this.mu2     = mu2;
        this.t        = t;
        double pb        = 0.0;
        double eff_load = lam1/mu;
        double rho  = 0.0;
        double birth = lam1 + lam2;
        double death = mu;
        int n = (int) Math.floor(numAgent);
        if (n <= 0) n = 1;
	    double[] beta = new double[n];
	    double sumBeta = 0.0;
	    double load = birth / death;

	    beta[0] = numAgent / load;
	    sumBeta = beta[0];
	    for(int i = 1; i < n; i++) {
	    	beta[i] = beta[i-1] * (numAgent-i) / load;
	    	sumBeta += beta[i];
	    }
	    // Probability of blocking

	    rho = eff_load / numAgent;
        // Example: numAgent=2, lam1=lam2=1, mu=2 gives load=1, beta={2,2}, sumBeta=4, rho=0.25, so
        // pb=1/(1+0.75*4)=0.25.
        pb = 1.0 / (1.0 + (1.0 - rho) * sumBeta);

    	if ((pb < 0.0) || (pb > 1.0))
    		throw new ArithmeticException("pb is not in [0.0, 1.0] interval !");
    	double frac_loss = lam1 / (lam1 + lam2 * (1 - pb));
        // h is zero when 1/mu equals the frac_loss-weighted mean of 1/mu1 and 1/mu2. With the
        // values above, mu1=1 and mu2=4 give frac_loss=4/7 and h≈0.179.
        h = frac_loss / mu1 + (1.0 - frac_loss) / mu2 - 1.0 / mu;
        double pd = pb * Math.exp(-t * mu * (numAgent-eff_load)) ;
        double EW = pb / (mu * (numAgent-eff_load));
		return new NumFunctionLDResults(h, pb, pd, 0.0, EW);
    }
    public final class NumFunctionLDResults{
		public final double h;
		public final double pb;
		public final double pd;
		public final double ab;
		public final double EW;
		public NumFunctionLDResults(double h, double pb, double pd, double ab, double EW){
			this.h = h;
			this.pb = pb;
			this.pd = pd;
			this.ab = ab;
			this.EW = EW;
		}
    }
}
