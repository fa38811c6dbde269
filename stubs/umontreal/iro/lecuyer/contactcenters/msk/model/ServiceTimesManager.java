// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;

/**
 * The service times of a call type: a default generator and optional ones for given agent groups.
 */
public class ServiceTimesManager {
    private final MultiPeriodGen serviceTimeGen;
    private final MultiPeriodGen[] groupServiceTimeGens;

    /**
     * Builds the manager with the default generator <tt>gen</tt> and, for each group i, the
     * generator <tt>groupGens[i]</tt> or <tt>null</tt> to use the default.
     */
    public ServiceTimesManager(MultiPeriodGen gen, MultiPeriodGen[] groupGens) {
        this.serviceTimeGen = gen;
        this.groupServiceTimeGens = groupGens;
    }

    /**
     * Returns the default service time generator of this call type.
     */
    public MultiPeriodGen getServiceTimeGen() {
        return serviceTimeGen;
    }

    /**
     * Returns the service time generator of this call type when served by group <tt>i</tt>.
     */
    public MultiPeriodGen getServiceTimeGen(int i) {
        return groupServiceTimeGens[i] != null ? groupServiceTimeGens[i] : serviceTimeGen;
    }
}
