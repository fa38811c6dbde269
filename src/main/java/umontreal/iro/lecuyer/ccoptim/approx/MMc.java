package umontreal.iro.lecuyer.ccoptim.approx;

import umontreal.iro.lecuyer.ccoptim.util.RootSolver;

/**
 * Static Erlang formulas for M/M/c variants, plus the loss-delay fixed-point approximations built
 * on them. No method keeps state.
 */
public class MMc {
    /**
     * Computes the probability of blocking in an Erlang-B model with
     * <tt>nserv</tt> servers and traffic intensity <tt>load</tt>.
     * @param nserv number of servers
     * @param load traffic intensity
     * @return the probability of blocking in an Erlang-B model with <tt>nserv</tt>
     * servers
     */
	public static double erlangB(double nserv, double load) {
        return erlangB(nserv, load, false).bp;
	}
    /**
     * Computes the probability of blocking in an Erlang-B model with
     * <tt>nserv</tt> servers and traffic intensity <tt>load</tt>, and
     * optionally its derivative with respect to the load.
     * @param nserv number of servers
     * @param load traffic intensity
     * @param doDeriv whether to compute the derivative
     * @return the blocking probability and its derivative
     */
	public static ErlangBResults erlangB (double nserv, double load, boolean doDeriv) {
		int n;   /*  integer number of servers */
	    double rem;     /*  nserv - n  (remaining fraction)*/
	    double sumBeta; /*  Summation of beta[k] */
	    double[] beta;
	    double bpceil; /*  bp for the ceiling of nserv servers*/
	    double bpflo;  /*  bp for the floor of nserv servers*/
	    double bp = 0.0;  /*  blocking probability */
	    double deriv = 0.0; /* derivative wrt load for now */

	    // Zero load returns before any division by load, so bp is 0 even with zero servers.
	    if (load == 0) {
	    	bp = 0.0;
	    	deriv = 0.0;
	    	return new ErlangBResults(bp, deriv);
	    }

	    // rem =  nserv - int nserv
	    rem = nserv - Math.floor(nserv);
	    // The 1e-6 tolerance sends a value such as 3.0000001 to the integer branch, which still
	    // uses the exact nserv in its recursion.
	    if (Math.abs(rem) > 1E-6) {
		    // fractional number of servers: interpolate geometrically between
		    // floor(nserv) and ceiling(nserv) servers
		    n = (int) Math.ceil(nserv);
		    beta = new double[n];

		    /* first solve for ceiling( nserv ) servers in system */
		    beta[0] = n / load;
		    sumBeta = beta[0];
		    for(int i = 1; i < n; i++) {
		    	beta[i] = beta[i-1] * (n-i) / load;
		    	sumBeta += beta[i];
		    }
		    // sumBeta/beta[0] equals 1/B(n-1), so bpflo is the blocking for floor(nserv) servers.
		    // With n = 1 that floor is zero servers, which block everything.
		    if (n > 1) bpflo = beta[0] / sumBeta; else bpflo = 1.0;
		    bpceil = 1.0 / (1.0 + sumBeta);
		    // This is tested before the pow so that bpceil/bpflo never divides by zero.
		    if (bpflo == 0.0) {
		    	// underflow
		    	bp = 0.0;
		    	System.out.println("ErlangB : underflow: \n" +
		                "nserv = " + nserv + "\n" +
		                "load = " + load + "\n" +
		                "bpflo = " + bpflo + "\n" +
		                "bpceil = " + bpceil + "\n" +
		                "bp = " + bp);
		    	for (int i = 0; i < n ; i++)
		    		System.out.println("beta["+i+"] = " + beta[i]);
		    } else {
		    	// This is bpflo^(1-rem) * bpceil^rem. Example: nserv = 1.5, load = 1 gives bpflo =
		    	// 0.5, bpceil = 0.2 and bp = 0.5 * 0.4^0.5 ≈ 0.316.
		    	bp = bpflo * Math.pow(bpceil/bpflo, rem);
		    }

	    } else {
	    	n = (int) nserv;
	    	// Zero or negative servers still get one array slot. With nserv = 0, beta[0] = 0 and
	    	// bp = 1.
	    	if (n <= 0) n = 1;
	    	beta = new double[n];
		    sumBeta = 0.0;
		    beta[0] = nserv / load;
		    sumBeta = beta[0];
		    for(int i = 1; i < n; i++) {
		    	beta[i] = beta[i-1] * (nserv-i) / load;
		    	sumBeta += beta[i];
		    }
		    bp = 1.0 / (1.0 + sumBeta);
		    // Only the integer branch computes deriv. A fractional nserv returns deriv = 0
		    // whatever doDeriv says.
		    if (doDeriv) {
			    //Compute the derivative
			    deriv = 0.0;
			    // dbeta[i] is the derivative of beta[i] with respect to nserv, by the product
			    // rule, so deriv below is d bp / d nserv.
			    double[] dbeta = new double[n];
			    dbeta[0] = 1 / load;
			    double sumDBeta = dbeta[0];
			    for (int i=1; i < n; i++) {
			    	dbeta[i] = (dbeta[i-1] * (nserv-i) + beta[i-1])/load;
			    	sumDBeta = sumDBeta + dbeta[i];
			    }
			    deriv = - sumDBeta/Math.pow(1.0 + sumBeta,2.0);
		    }
	    }

	    return new ErlangBResults(bp, deriv);
	}
	/**
	 * The Erlang-C formula: returns the probability that a customer waits longer than <tt>time</tt>
	 * @param nserv number of servers
	 * @param load traffic intensity, lambda/mu
	 * @param svcRate service rate mu
	 * @param time time t
	 * @return probability of a delay greater than <tt>time</tt>
	 */
	public static double erlangC (double nserv, double load,
	                           double svcRate, double time) {
		return erlangC(nserv, load, svcRate, time, false).pd;
	}
	/**
	 * The Erlang-C formula: returns the probability that a customer waits longer than <tt>time</tt>
	 * @param nserv number of servers
	 * @param load traffic intensity, lambda/mu
	 * @param svcRate service rate mu
	 * @param time time t
	 * @param doDeriv whether to compute the derivative of pd
	 * @return the waiting probabilities, expected wait and stability flag
	 */
	public static ErlangCResults erlangC (double nserv, double load,
	                           double svcRate, double time, boolean doDeriv) {
        double pb = 0.0;       // probability that all servers are busy
        double pd = 0.0;
        boolean unstable = false;
        double d_pd = 0.0;
        double EW = 0.0;
        // Zero load returns all zeros, so no division by load occurs and the stability test is
        // skipped.
        if (load == 0) {
        	pb = 0.0;
        	pd = 0.0;
        	unstable = false;
        	d_pd = 0.0;
        	EW = 0.0;
            return new ErlangCResults(pb, pd, 0.0, unstable, d_pd, EW);
        }
        	
        // The system is stable only when load is strictly below nserv. Otherwise pb and pd are 1
        // and EW is infinite.
        if (load < nserv) {
	        double rho = 0.0;

            // Probability of waiting

	        int n = (int) nserv;
	        if (n <= 0) n = 1;
		    double[] beta = new double[n];
		    double sumBeta = 0.0;

		    beta[0] = nserv / load;
		    sumBeta = beta[0];
		    for(int i = 1; i < n; i++) {
		    	beta[i] = beta[i-1] * (nserv-i) / load;
		    	sumBeta += beta[i];
		    }
		    // rho = load / nserv. Example: nserv = 2, load = 1 gives sumBeta = 4, rho = 0.5 and pb
		    // = 1/(1 + 0.5*4) = 1/3.
		    rho = 1 / beta[0];
	    	pb = 1.0 / (1.0 + (1.0 - rho) * sumBeta);

            // Probability of delay > time

	    	unstable = false;
	    	// Once all servers are busy, the wait is exponential with rate svcRate*(nserv - load).
	    	// That rate gives both the tail pd and the mean EW.
	    	pd = pb * Math.exp(-time * svcRate * (nserv-load)) ;
	        EW = pb / (svcRate * (nserv-load));
	        d_pd = 0.0;
	        double d_pb = 0.0;
	        if (doDeriv) {
			    // Compute the derivative for pb
			    double[] dbeta = new double[n];
			    dbeta[0] = 1 / load;
			    double sumDBeta = dbeta[0];
			    for (int i=1; i < n; i++) {
			    	dbeta[i] = (dbeta[i-1] * (nserv-i) + beta[i-1])/load;
			    	sumDBeta = sumDBeta + dbeta[i];
			    }
			    // This is also a derivative with respect to nserv: d rho/d nserv = -load/nserv^2,
			    // and the exponent contributes the factor -time*svcRate.
			    d_pb = (-load/Math.pow(nserv,2) * sumBeta - (1 - rho) * sumDBeta) / Math.pow(1.0 + (1.0 - rho) * sumBeta, 2);
			    d_pd = d_pb * Math.exp(-time * svcRate * (nserv-load)) +
			    	   pb * Math.exp(-time * svcRate * (nserv-load)) * (-time * svcRate);
	        }

	    } else {
	    	unstable = true;
	    	pb = 1.0;
	    	pd = 1.0;
	        d_pd = 0.0;
	        EW = Double.POSITIVE_INFINITY;
	    }

	    return new ErlangCResults(pb, pd, 0.0, unstable, d_pd, EW);
	}

	/**
	 * The Erlang-C formula for M/M/n + M queues with delay and loss customers:
	 * @param nserv     number of servers
	 * @param lamDelay  arrival rate of delay customers
	 * @param lamLoss   arrival rate of loss customers
	 * @param svcRate   service rate mu
	 * @param patRate   patience (abandonment) rate
	 * @param time      time t
	 * @param capacity  queue capacity, computed from <tt>delta</tt> when negative
	 * @param delta     factor for the default queue capacity
	 * @return pd (probability a customer experiences a delay > t), pb, ab and the effective delay arrival rate
	 */
        public static ErlangCResults erlangCAb(double nserv, double lamDelay, double lamLoss,
        double             svcRate, double patRate, double time, int capacity, double delta) {
	        double pb = 0.0;       // probability that all servers are busy
	        double pd = 0.0;
	        double ab = 0.0;
	        boolean unstable = false;
	        double d_pd = 0.0;
	        double EW = 0.0;

	        // nserv is rounded so the birth-death chain below has an integer server count. Every
	        // later (int) cast relies on this.
	        nserv = Math.round(nserv);

	        // With no servers, every arrival counts as both blocked and delayed.
	        if (nserv <= 0) {
	        	pb = 1.0;
	        	pd = 1.0;
	        	unstable = false;
	        	d_pd = 0.0;
	        	EW = 0.0;
	        	ab = 0.0;
	            return new ErlangCResults(pb, pd, ab, unstable, d_pd, EW);
	        }


	        if ((lamDelay+lamLoss) == 0) {
	        	pb = 0.0;
	        	pd = 0.0;
	        	unstable = false;
	        	d_pd = 0.0;
	        	EW = 0.0;
	        	ab = 0.0;
	            return new ErlangCResults(pb, pd, ab, unstable, d_pd, EW);
	        }

	        // With only loss traffic the model reduces to Erlang B. On this return and the ones
	        // above, newDelayLambda keeps its default of -1.
	        if ((lamDelay == 0) && (lamLoss > 0)) {
	        	ErlangBResults results = erlangB(nserv, lamLoss/svcRate, false);
	            return new ErlangCResults(results.bp, 0.0, 0.0, false, 0.0, 0.0);
	        }


	        // compute the queue capacity when none is given.
	        if (capacity < 0)
                capacity = (int) Math.max(10, Math.ceil(delta * Math.sqrt(nserv)));

	        // compute input for later use.
	        double sumLoad    = 0.0;
	        double tempLoad   = 1.0;   // computed probability of state i with tempload[i-1]
	        // These are the unnormalized weights of states 1..maxclient. Below nserv, both classes
	        // arrive and k servers work. From nserv up, only delay customers join, and each
	        // waiting customer abandons at patRate.
	        int maxclient = (int) (nserv + capacity);

            // Compute sum load       act.load = sum{lamda_(i-1)/mu_i}
        	for (int k = 1; k <= (int) nserv; k++) {
        		tempLoad = tempLoad * (lamDelay + lamLoss) / (k * svcRate);
        		sumLoad += tempLoad;
        	}
        	for (int k = ((int) nserv + 1); k <= maxclient; k++) {
        		tempLoad = tempLoad * lamDelay / (nserv * svcRate + (k - nserv) * patRate);
        		sumLoad += tempLoad;
        	}

            /** Compute the probability of (state "k" = nserv+i) */
        	sumLoad += 1;
        	double pi0 = 1 / sumLoad;
        	double tempPi = pi0;

        	// Compute probability up to k = nserv - 1
        	for (int k = 1; k < nserv; k++) {
        		tempPi = tempPi * (lamDelay + lamLoss) / (k * svcRate);
        	}
            // At this point tempPi holds pi(nserv-1), and tempPiLambda starts at pi(nserv).
            double tempPiLambda       = tempPi * (lamDelay + lamLoss) / (nserv * svcRate); // this gives state k = nserv
        	double newDelayLambda = 0.0;
            // Compute the new lambda_delay using little's law.
        	for (int k = (int) nserv + 1; k < maxclient; k++)	{
            	tempPiLambda *= lamDelay / (nserv * svcRate + (k - nserv) * patRate);	// this gives state k
            	newDelayLambda += (k - nserv) * tempPiLambda;
        	}
        	newDelayLambda *= patRate;
            // This extends to pi(maxclient), where delay arrivals are turned away. The result is
            // the admitted delay rate minus abandonments.
            tempPiLambda *= lamDelay / (nserv * svcRate + (maxclient-nserv)*patRate);
            newDelayLambda = lamDelay * (1.0 - tempPiLambda) - newDelayLambda;
        
        	double phi    = nserv * svcRate / patRate;
            // temp1 = exp(-nserv*svcRate*time).
            double temp1  = Math.pow(Math.exp(-patRate * time), phi);
            double temp2  = 0.0;
            double power;
            // Below 1e-4, a cubic Taylor series replaces 1 - exp(-x) to avoid cancellation.
            if (patRate * time > 1e-04)
            	power = 1 - Math.exp(-patRate * time);
            else {
            	double lambda = patRate * time;
            	power = lambda - lambda * lambda / 2 + lambda * lambda * lambda / 6;
            }

            pd            = 0.0;
            // comb holds the negative-binomial term with parameters phi and power, and temp2
            // accumulates these terms. temp1*temp2 is then the delay tail for an arrival that
            // finds k2 customers queued.
            double comb   = 1.0;
/* =================================================================
 * Logic for computing ab, pb and pd.
 * Compute the blocking probability by summing the probability of all
 * states with at least nserv customers.
 * ================================================================= */
        	temp2 = 0.0;

            // k starts at nserv, so pb is the probability that all servers are busy, including the
            // full state maxclient.
            for (int k = (int)nserv; k <= maxclient; k++) {
                if (k == (int)nserv)
                    tempPi = tempPi * (lamDelay + lamLoss) / (k * svcRate);
                else
                    tempPi = tempPi * lamDelay / (nserv * svcRate + (k - nserv) * patRate);
                // Once a state weight drops to 1e-100, the rest of the tail is dropped for both pb
                // and pd.
                if (tempPi <= 1.0e-100) // set min prob for blocking
                	break;
                pb += tempPi;
                // At maxclient the arrival is refused, and it counts fully toward pd.
                if (k < maxclient) {
                	int k2 = k - (int) nserv;
                    temp2 += comb;
                    comb = (comb/(1+k2)) * (phi + k2) * power;
                    double tempPd = temp1 * temp2;
                    // NaN terms are skipped, and all other terms are clamped to [0, 1].
                    if (!Double.isNaN(tempPd)) {
                    	tempPd = Math.max(Math.min(tempPd, 1), 0);
                        if (tempPi > 0)
                        	pd += tempPi * Math.min(1, Math.max(0, tempPd));
                    }
                }
                else
                	pd += tempPi * 1;
            }

            pd = Math.max(0.0, Math.min(pd, 1.0));

            // EW uses the delay load lamDelay/svcRate in the no-abandonment formula; patRate does
            // not enter.
            EW = pb / (svcRate * (nserv-lamDelay/svcRate));
            d_pd = 0.0;

            pb = Math.max(0.0,Math.min(1.0,pb));
            // ab is the fraction of delay arrivals that are not served, whether refused at
            // capacity or abandoned.
            ab  = 1 - newDelayLambda / lamDelay;

	        return new ErlangCResults(pb, pd, ab, unstable, d_pd, EW, newDelayLambda);
        }
	/**
	 * Class 1 (lam1, mu1) waits, and class 2 (lam2, mu2) is lost when all numAgent agents are
	 * busy. Both classes are modelled by one service rate mu that solves h(mu) = 0 from
	 * NumFunctionLD.
	 */
	public static LDMMcResults LDMMc (double numAgent, double lam1, double lam2,
									  double mu1, double mu2, double t, double rootTol) {
		// With no delay traffic this is pure Erlang B on the loss class; with no loss traffic it
		// is Erlang C on the delay class.
		if (lam1 < 1.0e-100) {
			ErlangBResults results = erlangB(numAgent, lam2/mu2, false);
			return new LDMMcResults(results.bp, 0.0, 0.0, 0.0, false, false);
		}
		if (lam2 < 1.0e-100) {
			ErlangCResults results = erlangC(numAgent, lam1/mu1, mu1, t, false);
			return new LDMMcResults(results.pb, results.pd, results.ab, results.EW, false, results.unstable);
		}
        double h1 = 0.0;
        double h2 = 0.0;
        boolean fail = false;
        double alpha           = 0.999999999999;
        double rho_ub = alpha;  // upper bound on the utilization
        double tol_h = 1e-12;
        // This is the smallest mu that keeps lam1/(numAgent*mu) below rho_ub, which keeps fLD's pb
        // inside [0, 1].
        double svcR_lb = lam1 / numAgent / rho_ub;
        NumFunctionLD fld =
                new NumFunctionLD(numAgent, lam1, lam2, mu1, mu2, t);
        if (mu1 > svcR_lb) {
            NumFunctionLD.NumFunctionLDResults ldres1 = null, ldres2 = null, ldres_lo = null, ldres = null;
            if (mu2 > svcR_lb) {
                ldres1 = fld.fLD(mu1, numAgent, lam1, lam2, mu1, mu2, t);
                h1 = ldres1.h;
                ldres2 = fld.fLD(mu2, numAgent, lam1, lam2, mu1, mu2, t);
                h2 = ldres2.h;
                // h(mu1) = (1-f)(1/mu2 - 1/mu1) and h(mu2) = f(1/mu1 - 1/mu2), with f in (0, 1].
                // They differ in sign whenever mu1 != mu2 and f < 1, and equal rates fall into the
                // tolerance branch.
                double productH1H2 = h1 * h2;
                if (Math.min(Math.abs(h1), Math.abs(h2)) <= tol_h) {
                    if (Math.abs(h1) <= Math.abs(h2)) {
                        return new LDMMcResults(ldres1.pb, ldres1.pd, 0.0, ldres1.EW, false, false);
                    }
                    else {
                        return new LDMMcResults(ldres2.pb, ldres2.pd, 0.0, ldres2.EW, false, false);
                    }
                }
                else if (productH1H2 < 0) {
                    // h changes sign between mu1 and mu2: solve for the root
                    ldres = null;
                    RootSolver rsolver = new RootSolver(fld, rootTol);
                    double root = rsolver.findRoot(Math.max(lam1/numAgent, Math.min(mu1, mu2)), Math.max(mu1, mu2));
                    // A NaN root sets fail, but fLD is still evaluated at it.
                    if (Double.isNaN(root))
                    fail = true;
                    ldres = fld.fLD(root, numAgent, lam1, lam2, mu1, mu2, t);
                    return new LDMMcResults(ldres.pb, ldres.pd,	0.0, ldres.EW, fail, false);
                }
				// With no sign change and no near-zero end, pb is reported as 1 along with the mu1
				// values.
				return new LDMMcResults(1.0, ldres1.pd, 0.0, ldres1.EW, false, false);
            }
            else {
                // mu2 is too small: use the stability bound as the lower end
                double mu_lo = svcR_lb;
                double produ = -1;
            	ldres_lo = fld.fLD(mu_lo, numAgent, lam1, lam2, mu1, mu2, t);
                ldres1 = fld.fLD(mu1, numAgent, lam1, lam2, mu1, mu2, t);
                double h_lo = ldres_lo.h;
                h1 = ldres1.h;
                produ = h1 * h_lo;
                if (Math.min(Math.abs(h1), Math.abs(h_lo)) < tol_h) {
                    if (Math.abs(h1) <= Math.abs(h_lo)) {
                        return new LDMMcResults(ldres1.pb, ldres1.pd, 0.0, ldres1.EW, false, false);
                    }
                    else {
                        return new LDMMcResults(ldres_lo.pb, ldres_lo.pd, 0.0, ldres_lo.EW, false, false);
                    }
                }
                else if (produ < 0) {
                	ldres = null;
		            RootSolver rSolver = new RootSolver(fld, rootTol);
                	double root = rSolver.findRoot(Math.max(mu_lo, mu2), mu1);
                	if (Double.isNaN(root))
                	    fail = true;
                    ldres = fld.fLD(root, numAgent, lam1, lam2, mu1, mu2, t);
                	return new LDMMcResults(ldres.pb, ldres.pd, 0.0, ldres.EW, fail, false);
                }
                else {
                    return new LDMMcResults(1.0, ldres1.pd, 0.0, ldres1.EW, false, false);
                }
            }
        }
        else {
            // mu1 is below the stability bound: report failure and instability
        	return new LDMMcResults(0.0, 0.0, 0.0, 0.0, true, true);
        }

	}
	/**
	 * This is the same fixed point with abandonment at patRate and a finite queue. There is no
	 * stability bound, so the bracket is plain [min(mu1, mu2), max(mu1, mu2)].
	 */
	public static LDMMcResults LDAbandonMMc (double numAgent, double lam1, double lam2,
			  double mu1, double mu2, double patRate, double t, int capacity, double delta, double rootTol) {
		if (lam1 < 1.0e-100) {
			ErlangBResults results = erlangB(numAgent, lam2/mu2, false);
			return new LDMMcResults(results.bp, 0.0, 0.0, 0.0, false, false);
		}
		if (lam2 < 1.0e-100) {
			ErlangCResults results = erlangCAb(numAgent, lam1, 0.0, mu1, patRate, t, capacity, delta);
			return new LDMMcResults(results.pb, results.pd, results.ab, results.EW, false, results.unstable);
		}
        double h1 = 0.0;
        double h2 = 0.0;
        boolean fail = false;
        double alpha           = 0.999999999999;
        double rho_ub = alpha;  // upper bound on the utilization
        double tol_h = 1e-12;
        double svcR_lb = lam1 / numAgent / rho_ub;
        NumFunctionLDAbandon fld =
                new NumFunctionLDAbandon(numAgent, lam1, lam2, mu1, mu2, patRate, t, capacity, delta);

        NumFunctionLD.NumFunctionLDResults ldres1 = fld.fLD(mu1, numAgent, lam1, lam2, mu1, mu2, patRate, t, capacity, delta);
        h1 = ldres1.h;
        NumFunctionLD.NumFunctionLDResults ldres2 = fld.fLD(mu2, numAgent, lam1, lam2, mu1, mu2, patRate, t, capacity, delta);
        h2 = ldres2.h;
        double productH1H2 = h1 * h2;
        if (Math.min(Math.abs(h1), Math.abs(h2)) <= tol_h) {
        	if (Math.abs(h1) <= Math.abs(h2))
        		return new LDMMcResults(ldres1.pb, ldres1.pd, ldres1.ab, ldres1.EW, false, false);
        	else
        		return new LDMMcResults(ldres2.pb, ldres2.pd, ldres2.ab, ldres2.EW, false, false);
        }
        else if (productH1H2 < 0) {
            // h changes sign between mu1 and mu2: solve for the root
        	NumFunctionLD.NumFunctionLDResults ldres = null;
        	RootSolver rSolver = new RootSolver(fld, rootTol);
        	double root = rSolver.findRoot(Math.min(mu1, mu2), Math.max(mu1, mu2));
        	if (Double.isNaN(root))
        	    fail = true;
        	// The results come from a fresh erlangCAb call at the root, not from fld.
        	ErlangCResults results = erlangCAb(numAgent, lam1, lam2, root, patRate, t, capacity, delta);
        	return new LDMMcResults(results.pb, results.pd, results.ab, results.EW, false, results.unstable);
        }
		// With no sign change and no near-zero end, pb is reported as 1.
		return new LDMMcResults(1.0, ldres1.pd, ldres1.ab, ldres1.EW, false, false);

	}
	public static void main(String[] args){
		if (args.length < 3) {
    		System.out.println("Must enter [arrival rate] [service rate] [number of servers]");
    		System.exit(-1);
    	}

    	try {
			// The arguments are arrival rate, service rate and servers. Servers are truncated to
			// an integer, and 1 - pd at time 1/180 is printed.
			ErlangCResults s = erlangC ((int) Double.parseDouble(args[2]), Double.parseDouble(args[0]) / Double.parseDouble(args[1]), Double.parseDouble(args[1]), 1.0/180, false);
			System.out.println("SL = " + (1 - s.pd));
		} catch (Exception e) {
			System.out.println("An error occurred ! Terminating...");
		}
	}
	 public static final class ErlangBResults {
		 public final double bp;
		 public final double deriv;

		 public ErlangBResults (double bp, double deriv) {
			 this.bp = bp;
			 this.deriv = deriv;
		 }
	 }
	public static final class ErlangCResults {
		 public final double pb;
		 public final double pd;
		 public final double ab;
		 public final boolean unstable;
		 public final double dPd;
		 public final double EW;
		 /**
		  * This stays -1.0 unless the seven-argument constructor sets it, which only erlangCAb's
		  * full path does.
		  */
		 public double newDelayLambda = -1.0;

		 public ErlangCResults (double pb, double pd, double ab, boolean unstable, double dPd, double EW) {
			 this.pb = pb;
			 this.pd = pd;
			 this.unstable = unstable;
			 this.dPd = dPd;
			 this.EW = EW;
	         this.ab = ab;
		 }
		 public ErlangCResults (double pb, double pd, double ab, boolean unstable, double dPd, double EW, double newDelayLambda) {
			 this.pb = pb;
			 this.pd = pd;
			 this.unstable = unstable;
	         this.ab = ab;
			 this.dPd = dPd;
			 this.EW = EW;
	         this.newDelayLambda = newDelayLambda;
		 }
	}
	public static final class LDMMcResults {
		public final double pb;
		public final double pd;
		public final boolean fail;
		public final boolean unstable;
		public final double EW;
		public final double ab;
		public LDMMcResults (double pb, double pd, double ab, double EW, boolean fail, boolean unstable) {
			this.pb = pb;
			this.pd = pd;
			this.ab = ab;
			this.EW = EW;
			this.fail = fail;
			this.unstable = unstable;
		}
	}
}
