// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;

/**
 * The calls of one type: their name, service times and patience times.
 */
public class CallFactory {
    private final String name;
    private final ServiceTimesManager serviceTimesManager;
    private final MultiPeriodGen patienceTimeGen;

    public CallFactory(String name, ServiceTimesManager serviceTimesManager, MultiPeriodGen patienceTimeGen) {
        this.name = name;
        this.serviceTimesManager = serviceTimesManager;
        this.patienceTimeGen = patienceTimeGen;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the default service time generator.
     */
    public MultiPeriodGen getServiceTimeGen() {
        return serviceTimesManager.getServiceTimeGen();
    }

    public ServiceTimesManager getServiceTimesManager() {
        return serviceTimesManager;
    }

    /**
     * Returns the patience time generator: a mean of 0 means the call leaves unless served at once,
     * an infinite mean that it never abandons.
     */
    public MultiPeriodGen getPatienceTimeGen() {
        return patienceTimeGen;
    }
}
