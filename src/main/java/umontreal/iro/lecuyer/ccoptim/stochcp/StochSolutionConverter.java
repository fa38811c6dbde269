package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 *	This class reads and writes a solution for SSARR.
 */
public class StochSolutionConverter {
	
    /**
     * Load a stochastic solution from the file <tt>stochFile</tt>
     * using JAXB. This method first reads the solution into a
     * StochSolutionParams object, and then uses this object to
     * construct a fully valid StochSolution object.
     * @param stochFile the solution file
     * @return the StochSolution object
     * @throws JAXBException on XML parsing errors
     * @throws FileNotFoundException when the file cannot be found
     */
    public static StochSolution unmarshall (File stochFile)
    throws JAXBException, FileNotFoundException {
        // The context is bound to StochSolutionParams, which is the root element of the file.
        JAXBContext context = JAXBContext.newInstance(StochSolutionParams.class);
        Unmarshaller um = context.createUnmarshaller();
        // JAXB calls afterUnmarshal during this read, so a file without a cost, staffing or
        // recourse matrix is rejected here.
        StochSolutionParams solParams =
            (StochSolutionParams)um.unmarshal(new FileReader(stochFile));
        // the covered scenarios are optional; without them, all scenarios are covered
        if (solParams.coveredScenarios == null)
            return new StochSolution(solParams.staffing, solParams.rPlus,
                    solParams.rMinus, solParams.cost);
        // The constructor throws IllegalArgumentException when a covered scenario has negative
        // effective staffing.
        StochSolution sol =
        	new StochSolution(solParams.staffing, solParams.rPlus, 
        			solParams.rMinus, solParams.cost, solParams.coveredScenarios);
        return sol;
    }
    
    /**
     * Save a stochastic solution to the file <tt>output</tt> using JAXB.
     * @param sol a stochastic solution of SSARR
     * @param output the output file
     * @throws JAXBException on XML marshalling errors
     */
    public static void marshall (StochSolution sol, File output)
    	throws JAXBException {
        // numGroups is transient in StochSolutionParams and is not written.
        StochSolutionParams sp = new StochSolutionParams();
        sp.cost = sol.getCost();
        sp.numGroups = sol.getNumGroups();
        // The covered list is always written, so reading the file back uses the constructor that
        // takes a covered-scenario list, even when every scenario is covered.
        sp.coveredScenarios = sol.getCoveredScenarios();
        // The solution's arrays are passed without copying; marshalling only reads them.
        sp.staffing = sol.getStaffing();
        sp.rPlus = sol.getRPlus();
        sp.rMinus = sol.getRMinus();
        JAXBContext context = JAXBContext.newInstance(StochSolutionParams.class);
        Marshaller ma = context.createMarshaller();
        ma.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        ma.marshal(sp, output);
    }

    /**
     * @param args the path of the stochastic solution file
     * @throws JAXBException on XML parsing errors
     * @throws FileNotFoundException on missing files
     */
    public static void main (String[] args)
    	throws JAXBException, FileNotFoundException {
        
    	// A wrong argument count prints usage and exits with status 1.
    	if (args.length != 1) {
            System.out.println("Arguments: <stochastic solution file>");
            System.exit(1);
        }
        final String solFn = args[0];
        
        StochSolution sol = unmarshall(new File(solFn));
        
        System.out.println("Number of scenarios: " + sol.getNumScenarios());
        
        int [] staffing = sol.getStaffing();
        int [][] rPlus = sol.getRPlus();
        int [][] rMinus = sol.getRMinus();
        double cost = sol.getCost();
        
        System.out.println("\nSolution:"); 
        System.out.println("Staffing: " + Arrays.toString(staffing));
        
        System.out.println("\nRecourse:");
        // Unlike toString, this listing omits the non-covered scenarios.
        for (int m = 0; m < sol.getNumScenarios(); m++) {
    		System.out.println("Scenario " + m);
    		System.out.println("R+: " + Arrays.toString(
    				UtilStochCP.getColumn(rPlus, m)));
    		System.out.println("R-: " + Arrays.toString(
    				UtilStochCP.getColumn(rMinus, m)));
        }
        
        System.out.println("\nCovered scenarios: " +
        		sol.getCoveredScenarios().toString());
        System.out.println("Solution cost: " + cost);
    }
    
}
