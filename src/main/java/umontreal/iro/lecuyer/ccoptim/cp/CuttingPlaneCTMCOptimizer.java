package umontreal.iro.lecuyer.ccoptim.cp;

import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import umontreal.iro.lecuyer.ccoptim.util.RealTimeClock;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.ctmc.AbstractCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.ctmc.BasicCallCenterCTMCSim;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 *  implements main method of the cutting-plane optimization procedure using the CTMC simulator
 */

public class CuttingPlaneCTMCOptimizer {
	/**
	 * Private constructor: the class only holds main and is never instantiated.
	 */
	private CuttingPlaneCTMCOptimizer(){}
	
	
	/*
   *  main method for CallCenterCTMCCuttingPlane optimization model 
   *  @throws Exception
   */
  public static void main(String[] args) throws Exception {
	  
	  // Needs at least three paths; with fewer it prints the usage line and exits with status -1.
	  // Extra arguments are ignored.
	  if (args.length < 3){
		  System.err.println("Arguments: <call center file> <CTMC simulation file> <cutting plane optimizer file>");
		  System.exit(-1);
	  }
	    
	  String mskParamsFilename = args[0];
	  String simParamsFilename = args[1];
	  String cutParamsFilename = args[2];
	  
	  // read call center parameters
 	  CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
	  // The casts require each file's root element to be of the expected parameter type, otherwise
	  // a ClassCastException is thrown.
	  CallCenterParams mskccParams = 
	    (CallCenterParams) cnvCC.unmarshalOrExit(new File(mskParamsFilename));
	  // read CTMC simulation parameters
	  SimParamsConverter cnvSim = new SimParamsConverter();
	  CTMCRepSimParams simParams =
	    (CTMCRepSimParams) cnvSim.unmarshalOrExit(new File(simParamsFilename));
	    
	  // read cutting-plane parameters
	  JAXBContext context = JAXBContext.newInstance(CuttingPlaneParams.class);
	  Unmarshaller um = context.createUnmarshaller(); 
	  // FileReader decodes the cutting-plane file with the platform default charset.
	  CuttingPlaneParams cutParams =
	    (CuttingPlaneParams)um.unmarshal(new FileReader(cutParamsFilename));

      //create call center from file
      CallCenter cc = new CallCenter(mskccParams);
      // The model is built from its parameters here, before it is handed to the test and the
      // optimizer.
      cc.create();
      
      new RealTimeClock();
      DateFormat date = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG ); 
      System.out.println("\nStart time : " + date.format( new Date() ));
      System.out.println("Sim timeHorizon : " +  simParams.getTimeHorizon().toString());
      System.out.println("Sim minReplications : " +  simParams.getMinReplications());
      System.out.println("Sim CpuTimeLimit : " +  simParams.getCpuTimeLimit());
      System.out.println();
      
      // decimal format instance for staffing cost printout
      // forcing decimal dot to be printed instead of comma
      DecimalFormat df = new DecimalFormat("#.#");  
      DecimalFormatSymbols commaSymbol = new DecimalFormatSymbols();  
      commaSymbol.setDecimalSeparator('.'); 
      df.setDecimalFormatSymbols(commaSymbol); // forcing comma to be printed as decimal dot instead of decimal comma
      df.setMinimumFractionDigits(2);
      df.setMaximumFractionDigits(2);
      
      // create call center CTMC simulator
      AbstractCallCenterCTMCSim eval = new BasicCallCenterCTMCSim(mskccParams, simParams, cutParams.currentPeriod);
      // use propagation of separation test
      CuttingPlaneTest cptest = new TestSimulatorCTMCProp(eval, cc, cutParams, 0.2);
      
      // create cutting plane optimizer
      StaffingOptimizer optimizer = new CuttingPlaneOptimizer(cc, cutParams, cptest, eval);
      // Must run before the best staffing and cost are read below.
      optimizer.optimize();
      
      // get optimum staffing and its cost
      double cost = optimizer.getBestStaffingCost();
      int[] staffing = optimizer.getBestStaffing();
      
      // print optimum staffing and its cost
      System.out.print("staffing = [");
      // Prints e.g. "staffing = [3, 5, 2]": each entry is followed by ", " except the last, which
      // closes the bracket and ends the line, so an empty array prints only "[".
      for(int i = 0; i < staffing.length; i ++){
    	  System.out.printf("%d%s",staffing[i], i < staffing.length - 1 ? ", " : "]\n");
      }
      // The cost is printed with the default double formatting.
      System.out.println("cost : " + cost );
  }
}
