package umontreal.iro.lecuyer.ccoptim.approx;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.io.File;
import java.io.FileReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * A variant of the Koole-Talim approximation in {@link KooleTalimApprox} whose service level
 * is reported as one minus the loss probabilities.
 */

public class KooleTalimApproxBSL extends KooleTalimApprox implements ContactCenterEval {

   public static void main(String[] args)
         throws Exception
   {
      if (args.length != 2) {
         System.out.println ("Must enter: <call center file> <Koole-Talim file>");
         System.exit(1);
      }

      String sccParamsFilename = args[0];
      String ktpFilename = args[1];

      CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
      CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(sccParamsFilename));

      JAXBContext context = JAXBContext.newInstance(KooleTalimParams.class);
      Unmarshaller um = context.createUnmarshaller();
      KooleTalimParams ktp = (KooleTalimParams) um.unmarshal(new FileReader (ktpFilename));

      CallCenter cc = new CallCenter (ccParams);
      cc.create();

      KooleTalimApprox kta = new KooleTalimApproxBSL (cc, ktp);

				kta.eval();
				System.out.println (kta.formatStatistics());
	}


	/**
	 * After the parent constructor, currentPeriod is taken from ktp and reset runs again, so the
	 * reset uses that period.
	 */
	public KooleTalimApproxBSL(CallCenterParams mskccp, KooleTalimParams ktp) {
		super(mskccp, ktp);
		currentPeriod = ktp.currentPeriod;
		reset(mskccp, ktp);
	}


	public KooleTalimApproxBSL(CallCenter cc, KooleTalimParams ktp) {
		super(cc, ktp);
		currentPeriod = ktp.currentPeriod;
		reset(cc, ktp);
	}


   /**
    * Get for the current staffing and parameter vector all the asked performance measure. If a measure is not
    * available for this evaluator, an exception need to be generated.
    */
   public DoubleMatrix2D getPerformanceMeasure(PerformanceMeasureType pmt) {

      // Both pb and occu are filled by an evaluation; either one missing means eval has not run.
      if (pb == null  || occu == null)
         throw new IllegalStateException ("Must evaluate first !");

      // only the service level differs from the parent: one minus the loss probability
   	if (pmt == PerformanceMeasureType.SERVICELEVEL) {
         DoubleMatrix2D qos = null;
         // With one type, only the aggregate value is returned. With zero types the result is
         // null.
         if (numTypes == 1) {
            qos = new DenseDoubleMatrix2D(1,1);
            qos.set(0, 0, 1.0 - agg_lossPr);
         }
         else if (numTypes > 1) {
            qos = new DenseDoubleMatrix2D(numTypes + 1,1);
            for (int i = 0; i < numTypes; i++)
               qos.set(i, 0, 1.0 - cl_lossPr[i]);
            // The last row is the aggregate, computed from agg_lossPr rather than averaged here.
            // Every other measure is taken unchanged from the parent.
            qos.set(numTypes, 0, 1.0 - agg_lossPr);
         }
   	   return qos;
         
   	}
      else
         return super.getPerformanceMeasure(pmt);
   }

}
