// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters;

/**
 * An element that the simulator initialises at the start of every run
 * (replication or batch-means run), before {@link ToggleElement#start()}.
 */
public interface Initializable {
   /**
    * Initialises the element for a new run.
    */
   void init();
}
