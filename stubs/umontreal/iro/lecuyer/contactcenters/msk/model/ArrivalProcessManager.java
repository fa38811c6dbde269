// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import umontreal.iro.lecuyer.contactcenters.contact.ContactArrivalProcess;

/**
 * Holds the arrival process of a call type and the multiplier applied to its rates.
 */
public class ArrivalProcessManager {
    private final ContactArrivalProcess arrivalProcess;
    private final double arrivalsMult;

    public ArrivalProcessManager(ContactArrivalProcess arrivalProcess, double arrivalsMult) {
        this.arrivalProcess = arrivalProcess;
        this.arrivalsMult = arrivalsMult;
    }

    public ContactArrivalProcess getArrivalProcess() {
        return arrivalProcess;
    }

    /**
     * Returns the multiplier of the arrival rates.
     */
    public double getArrivalsMult() {
        return arrivalsMult;
    }
}
