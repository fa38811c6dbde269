/*
 * Writes numScen copies of a call-center parameter file, each with every inbound type's arrival
 * rate scaled by its own multiplier drawn from a normal distribution with mean 1 and standard
 * deviation std. main reads the base parameters from XML and builds the model from them, then
 * hands the parameters to generateCCParams. That method takes one point of a randomly shifted
 * quasi-Monte Carlo sequence per scenario and maps each coordinate through the normal inverse CDF.
 * It stores the multipliers into the one shared parameter object and marshals it to a numbered
 * file, so the object ends holding the last scenario's values.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp.scen;

import java.io.File;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.hups.NiedXingSequenceBase2;
import umontreal.iro.lecuyer.hups.PointSet;
import umontreal.iro.lecuyer.hups.PointSetIterator;
import umontreal.iro.lecuyer.probdist.NormalDist;
import umontreal.iro.lecuyer.rng.MRG32k3a;
import umontreal.iro.lecuyer.rng.RandomStream;

/** Generates scenarios for a call center with a normal multiplier on the
 * arrival rate.
 *
 */
public class ScenarioGenNormal {

  public static void generateCCParams(CallCenterParams ccp, int numScen, double std,
                                      String baseName) {
    RandomStream rs = new MRG32k3a();
    // Skips a time-dependent number of substreams for the random shift
    long t = System.currentTimeMillis();
    // currentTimeMillis is non-negative, so between 0 and 1999 substreams are skipped, which
    // changes the random shift from run to run.
    t %= 2000;
    System.out.println("Random reset times: " + t);
    for (int i = 0; i < t; i++) {
      rs.resetNextSubstream();
    }

    int dim = ccp.getInboundTypes().size();
    System.out.println("dim : " + dim);
    // k = floor(log2(numScen)) + 1 keeps 2^k at or above numScen; for 10 scenarios, log2(10) ≈
    // 3.32 gives k = 4, or 16 points.
    int k = (int) (Math.log(numScen) / Math.log(2)) + 1;
    PointSet ps = new NiedXingSequenceBase2(k, k + 1, dim);
    ps.addRandomShift(rs);
    PointSetIterator psIter = ps.iterator();

    CallCenterParamsConverter ccpc = new CallCenterParamsConverter();
    double[] arrivalMult = new double[dim];
    double[] uniforms = new double[dim];

    for (int i = 1; i <= numScen; ++i) {
      System.out.println("Generating scenario #" + i);
      // Each call fills one coordinate per inbound type from the next point.
      psIter.nextPoint(uniforms, dim);
      for (int j = 0; j < arrivalMult.length; ++j) {
        arrivalMult[j] = NormalDist.inverseF(1, std, uniforms[j]);
        // A normal draw can be zero or negative; with std = 0.5, a uniform of 0.01 maps to about 1
        // − 2.33 × 0.5 ≈ −0.16, so multipliers are floored at 0.001.
        arrivalMult[j] = Math.max(arrivalMult[j], 0.001);
      }

      for (int type = 0; type < dim; ++type) {
        ccp.getInboundTypes().get(type).getArrivalProcess().
                setArrivalsMult(arrivalMult[type]);
      }

      // Saves the scenario to an XML file
      StringBuilder sb = new StringBuilder(baseName);
      // With baseName "scen", scenario 3 is written to scen.3.xml.
      sb.append(".").append(i).append(".xml");
      ccpc.marshalOrExit(ccp, new File(sb.toString()));
    }
  }

  public static void main(String[] args) throws CallCenterCreationException {
    if (args.length != 4) {
      System.err.println(
              "Arguments: <call center file> <number of scenario> <standard deviation> <base XML name>");
      System.exit(1);
    }
    String ccFilename = args[0];
    int numScen = Integer.parseInt(args[1]);
    double std = Double.parseDouble(args[2]);
    String baseName = args[3];

    CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
    CallCenterParams ccParams = (CallCenterParams) cnvCC.
            unmarshalOrExit(new File(ccFilename));
    CallCenter cc = new CallCenter(ccParams);
    cc.create();

    generateCCParams(ccParams, numScen, std, baseName);
  }
}
