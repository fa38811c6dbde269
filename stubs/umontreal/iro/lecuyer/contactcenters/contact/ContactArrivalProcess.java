// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.contact;

import java.util.ArrayList;
import java.util.List;

import umontreal.iro.lecuyer.rng.RandomStream;

/**
 * The Poisson arrival process of one call type, with a constant rate in each model period
 * p (0 = preliminary, 1 to P = main periods, P+1 = wrap-up; the preliminary and wrap-up periods
 * carry the rates of the first and last main periods). Rates are in calls per default time unit
 * and include the arrivals multiplier. The listeners are told of every new call of this type.
 */
public class ContactArrivalProcess {
    private final double[] rates;
    private final RandomStream stream;
    private final List<NewContactListener> listeners = new ArrayList<NewContactListener>();

    /**
     * Builds the process with rate <tt>rates[p]</tt> in model period p,
     * drawing its inter-arrival times from <tt>stream</tt>.
     */
    public ContactArrivalProcess(double[] rates, RandomStream stream) {
        this.rates = rates;
        this.stream = stream;
    }

    /**
     * Returns the expected arrival rate in model period <tt>p</tt>.
     */
    public double getExpectedArrivalRateB(int p) {
        return rates[p];
    }

    /**
     * Returns the expected arrival rate in model period <tt>p</tt>, without random busyness (the same here).
     */
    public double getExpectedArrivalRate(int p) {
        return rates[p];
    }

    /**
     * Returns the arrival rate in model period <tt>p</tt>.
     */
    public double getArrivalRate(int p) {
        return rates[p];
    }

    /**
     * Returns the stream of the inter-arrival times.
     */
    public RandomStream getStream() {
        return stream;
    }

    public void addNewContactListener(NewContactListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Tells every listener of the new call <tt>c</tt>.
     */
    public void notifyNewContact(Contact c) {
        for (NewContactListener l : new ArrayList<NewContactListener>(listeners)) {
            l.newContact(c);
        }
    }
}
