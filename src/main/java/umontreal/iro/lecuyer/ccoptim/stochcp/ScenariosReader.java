/*
 * Reads the scenario-parameter XML file named by the single command-line argument through JAXB,
 * then prints the scenario count, each scenario's filename and probability, and the two recourse
 * cost lists.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Simple test class to read an XML file containing scenario parameters using JAXB 
 * and display the results.
 *
 */
public class ScenariosReader {

	public static void main(String[] args) throws JAXBException, FileNotFoundException {
		if (args.length != 1) {
			System.out.println("Arguments: <scenario parameters>");
			System.exit(1);
		}
		String scenFn = args[0];
		
		JAXBContext context = JAXBContext.newInstance(ScenariosParams.class);
		Unmarshaller um = context.createUnmarshaller();
		
		// Unmarshalling also runs the afterUnmarshal callback of ScenariosParams, so bad cost
		// multipliers, an empty scenario list or probabilities not summing to 1 fail here.
		ScenariosParams scenParams = (ScenariosParams)um.unmarshal(new FileReader(scenFn));
		
		System.out.println("Number of scenarios: " + scenParams.getScenarioList().size());
		for (int i=0; i < scenParams.getScenarioList().size(); ++i) {
			ScenarioDataParams s = scenParams.getScenarioList().get(i);

			System.out.println("[Scenario " + i + "] filename: " + s.getFilename() + " , prob: " + s.getProbability());
		}
		// These lists print as null when the XML omits them, which is allowed only when
		// useCostMult is true.
		System.out.println("plusCost: " + scenParams.plusCost);
		System.out.println("minusCost: " + scenParams.minusCost);
		
	}
	
}
