/*
 * Computes the same h function with abandonment rate and queue capacity added. fLD stores every
 * argument in the fields and takes pb, pd, EW and ab from MMc.erlangCAb at rate mu. It then
 * weights h by newDelayLambda instead of lam1. eval passes in the stored fields, so it depends on
 * the last constructor or fLD call.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

public class NumFunctionLDAbandon extends NumFunctionLD {
    double patRate   = -1.0;
    int capacity   = -1;
    double delta = -1.0;

    public NumFunctionLDAbandon(double numAgent, double lam1, double lam2, double mu1, double mu2,
                                double patRate, double t, int capacity, double delta){
        super (numAgent, lam1, lam2, mu1, mu2, t);
        this.patRate   = patRate;
        this.capacity  = capacity;
        this.delta = delta;
    }

    /** The h function to be solved for mu */
    public double eval(double mu) {
        NumFunctionLDResults res = fLD(mu, numAgent, lam1, lam2, mu1, mu2, patRate, t, capacity, delta);
        return res.h;
    }
    public NumFunctionLDResults fLD(double mu, double numAgent, double lam1, double lam2,
                                 double mu1, double mu2, double patRate, double t, int capacity, double delta) {
        this.numAgent = numAgent;
        this.lam1     = lam1;
        this.lam2     = lam2;
        this.mu1      = mu1;
        this.mu2      = mu2;
        this.patRate  = patRate;
        this.t        = t;
        this.capacity = capacity;
        this.delta    = delta;

        MMc.ErlangCResults results = MMc.erlangCAb(numAgent, lam1, lam2, mu, patRate, t, capacity, delta);
        double pb = results.pb;
        // newDelayLambda stays -1 when erlangCAb returns early. That happens when numAgent rounds
        // to zero or less, when lam1+lam2 is zero, or when lam1 is zero and lam2 is positive.
        double frac_loss = results.newDelayLambda / (results.newDelayLambda + lam2 * (1 - pb));
        h = frac_loss / mu1 + (1.0 - frac_loss) / mu2 - 1.0 / mu;
        double pd = results.pd;
        double EW = results.EW;
        return new NumFunctionLDResults(h, pb, pd, results.ab, EW);
    }
}
