/*
 * Writes numScen copies of a call-center parameter file in which all inbound types share a single
 * arrival-rate multiplier per scenario. The multipliers are uniform over [1 − range/2, 1 +
 * range/2). main loads the base parameters from XML, builds the model and calls generateCCParams.
 * That method draws the multipliers from a one-dimensional, randomly shifted Sobol sequence, one
 * point per scenario. It applies each multiplier to every inbound type of the shared parameter
 * object and marshals the object to a numbered file, overwriting it for each scenario.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp.scen;

import java.io.File;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.InboundTypeParams;
import umontreal.iro.lecuyer.hups.PointSet;
import umontreal.iro.lecuyer.hups.PointSetIterator;
import umontreal.iro.lecuyer.hups.SobolSequence;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/** Generates scenarios for a call center with an uniform multiplier on the
 * arrival rate. There is just one arrival rate multiplier for a whole day.
 *
 */
public class ScenarioGenUniformB {

  public static void generateCCParams(CallCenterParams ccp, int numScen, double range,
                                      String baseName) {
    RandomStream rs = new MRG32k3a();
    // Skips a time-dependent number of substreams for the random shift
    long t = System.currentTimeMillis();
    // The clock modulo 2000 sets how many substreams are skipped, so the shift varies across runs.
    t %= 2000;
    System.out.println("Random reset times: " + t);
    for (int i = 0; i < t; i++) {
      rs.resetNextSubstream();
    }

    int k = (int) (Math.log(numScen) / Math.log(2)) + 1;
    // numScen + 1 points in one dimension leave a point for each of the numScen scenarios.
    PointSet ps = new SobolSequence(numScen + 1, 1);
    ps.addRandomShift(rs);
    PointSetIterator psIter = ps.iterator();

    CallCenterParamsConverter ccpc = new CallCenterParamsConverter();
    double arrivalMult = 0;
    double[] uniforms = new double[1];

    for (int i = 1; i <= numScen; ++i) {
      System.out.println("Generating scenario #" + i);
      psIter.nextPoint(uniforms, 1);
      // With range = 0.5, a coordinate of 0.9 gives (0.9 − 0.5) × 0.5 + 1 = 1.2 for the whole day.
      arrivalMult = (uniforms[0] - 0.5) * range + 1;
      arrivalMult = Math.max(arrivalMult, 0.001);
      System.out.println("\tDaily multiplier: " + arrivalMult);

      int numTypes = ccp.getInboundTypes().size();
      for (int type = 0; type < numTypes; ++type) {
        // Every inbound type gets the same factor, so within one scenario all arrival rates scale
        // together.
        for (InboundTypeParams itp : ccp.getInboundTypes()) {
          itp.getArrivalProcess().setArrivalsMult(arrivalMult);
        }
      }

      // Saves the scenario to an XML file
      StringBuilder sb = new StringBuilder(baseName);
      sb.append(".").append(i).append(".xml");
      // With baseName "day", scenario 2 is written to day.2.xml.
      ccpc.marshalOrExit(ccp, new File(sb.toString()));
    }
  }

  public static void main(String[] args) throws CallCenterCreationException {
    if (args.length != 4) {
      System.err.println(
              "Arguments: <call center file> <number of scenario> <rate range> <base XML name>");
      System.exit(1);
    }
    String ccFilename = args[0];
    int numScen = Integer.parseInt(args[1]);
    double range = Double.parseDouble(args[2]);

    String baseName = args[3];

    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    CallCenterParams ccParams = (CallCenterParams) cnvCC.
            unmarshalOrExit(new File(ccFilename));
    CallCenter cc = new CallCenter(ccParams);
    // Model creation may throw CallCenterCreationException, ending main before any scenario is
    // generated.
    cc.create();

    generateCCParams(ccParams, numScen, range, baseName);
  }
}
