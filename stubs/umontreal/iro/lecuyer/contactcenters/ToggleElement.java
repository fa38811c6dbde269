// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters;

/**
 * An element that the simulator turns on at the start of a run and off at
 * its end.
 */
public interface ToggleElement {
   /** Turns the element on. */
   void start();

   /** Turns the element off. */
   void stop();
}
