// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

/**
 * Listener told of the progress of a simulation.
 */
public interface ContactCenterSimListener {
   /**
    * The simulation of {@code sim} starts, for {@code numObs} replications or
    * batches.
    * @param sim the simulator
    * @param numObs the number of observations to do
    */
   void simulationStarted(ContactCenterSim sim, int numObs);

   /**
    * Replication or batch {@code obs} (counted from 1) is done.
    * @param sim the simulator
    * @param obs the number of observations done
    */
   void observationDone(ContactCenterSim sim, int obs);

   /**
    * The simulation ended.
    * @param sim the simulator
    */
   void simulationStopped(ContactCenterSim sim);
}
