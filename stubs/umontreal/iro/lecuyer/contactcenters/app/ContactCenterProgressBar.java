// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import java.io.PrintStream;

/**
 * Shows the progress of a simulation on the console, as a bar of 50 marks
 * filled as replications or batches are done.
 */
public class ContactCenterProgressBar implements ContactCenterSimListener {
   private static final int WIDTH = 50;
   private final PrintStream out;
   private int numObs;
   private int marks;

   /**
    * Constructs a progress bar printing to standard output.
    */
   public ContactCenterProgressBar() {
      out = System.out;
   }

   public void simulationStarted(ContactCenterSim sim, int n) {
      numObs = n;
      marks = 0;
      out.print("Simulation [");
      out.flush();
   }

   public void observationDone(ContactCenterSim sim, int obs) {
      int m = numObs <= 0 ? WIDTH : (int) ((long) WIDTH * obs / numObs);
      while (marks < m && marks < WIDTH) {
         out.print('=');
         marks++;
      }
      out.flush();
   }

   public void simulationStopped(ContactCenterSim sim) {
      while (marks < WIDTH) {
         out.print('=');
         marks++;
      }
      out.println("] done");
   }
}
