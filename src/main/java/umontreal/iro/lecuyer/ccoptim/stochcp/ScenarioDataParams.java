package umontreal.iro.lecuyer.ccoptim.stochcp;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class to provide necessary scenario parameters.<br><br>
 * 
 * [<a href="package-summary.html#bibliography">JOG</a>]
 */
@XmlRootElement(name="scenarioData", namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class ScenarioDataParams {
	
	//XmlAttribute members
	private String filename = null;
	/**
	 * Stays 0.0 when the optional probability attribute is absent. ScenariosParams overwrites it
	 * when uniformDist is set.
	 */
	private double prob = 0.0;
	
	/** 
	 * Sets the call center scenario XML filename.
	 * @param f scenario XML filename
	 */
	@XmlAttribute(name="filename", required=true)
	public void setFilename(String f) {
		filename = f;
	}
	/**
	 * Returns the call center scenario XML filename.
	 * @return scenario XML filename
	 */
	public String getFilename() {
		return filename;
	}
	
	/**
	 * Sets the probability of the scenario.
	 * @param p scenario probability mass
	 */
	@XmlAttribute(name="probability", required=false)
	public void setProbability(double p) {
		// Both endpoints 0 and 1 are accepted. The sum over all scenarios is checked in
		// ScenariosParams.afterUnmarshal.
		if (p<0 || p>1)
			throw new IllegalArgumentException("Error setting scenario probability! Value must be between 0 and 1, inclusively.");
		prob = p;
	}
	/**
	 * Returns the probability of the scenario.
	 * @return scenario probability mass
	 */
	public double getProbability() {
		return prob;
	}
	
	

}
