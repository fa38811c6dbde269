// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.router;

/**
 * How a router indexes its waiting queues.
 */
public enum WaitingQueueType {
   /** One waiting queue per contact type. */
   CONTACTTYPE
}
