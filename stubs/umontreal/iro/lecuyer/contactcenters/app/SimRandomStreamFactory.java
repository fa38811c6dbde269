// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import umontreal.iro.lecuyer.contactcenters.app.params.RandomStreamsParams;
import umontreal.iro.lecuyer.rng.MRG32k3a;

/**
 * Seeds the random streams of the simulators.
 */
public final class SimRandomStreamFactory {
   private SimRandomStreamFactory() {
   }

   /**
    * Sets the seed of the random streams created next (by the simulators built
    * afterwards) from the simulation parameters, if a seed is given.
    * @param p the random-stream parameters, or {@code null}
    */
   public static void initSeed(RandomStreamsParams p) {
      if (p != null && p.getSeed() != null)
         MRG32k3a.setPackageSeed(p.getSeed());
   }
}
