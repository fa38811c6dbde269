package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Class to provide necessary stochastic optimization parameters.<br><br>
 * 
 * [<a href="package-summary.html#bibliography">JOG</a>]
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlType(name="scenariosParams", namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlRootElement(name="scenariosParams", namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class ScenariosParams {

	//cached values for convenience
	/** For internal use, used in other methods; indicates the number of scenarios used in building the certain scenario problem. */
	@XmlTransient
	public int numScenarios = -1;

	//XmlAttribute members
	//these fields are considered "public members" in XML terms, to be manipulated directly
	/** If <code>true</code>, recourse variables will be used, otherwise no recourse variables; default <code>true</code>. */
	@XmlAttribute(name="useRecourse", required=false)
	public boolean useRecourse = true;
	/** If <code>true</code>, all probability masses are equal to (1/numScen), and are calculated automatically. Default <code>false</code>. */
	@XmlAttribute(name="uniformDist", required=false)
	public boolean uniformDist = false;
	/** The overall probability of constraint satisfaction (chance constraint), i.e., for all the scenarios that are in-scope for cutting plane cuts. */
	@XmlAttribute(name="chanceConstraintProb", required=false)
	public double chanceConstraintProb = 1.0;
	/** Indicates if recourse cost multipliers will be used; default is <code>false</code>, meaning the cost vectors <code>plusCost</code> and <code>minusCost</code> will be used. */
	@XmlAttribute(name="useCostMult", required=true)
	public boolean useCostMult = false;
	/** Overtime cost multiplier with respect to base staffing cost. */
	@XmlAttribute(required=true)
	public double plusCostMult = 1.0;
	/** 
	 * Absent agent cost multiplier with respect to base staffing cost. 
	 */
	@XmlAttribute(required=true)
	public double minusCostMult = 1.0;

	//XmlElement members
	/** 
	 * The parameter values to provide scenario information, such as scenario filenames and the associated schedules as measured from the first scenario in this list.
	 */
	@XmlElementWrapper(name="scenarioList", required=true)
	@XmlElement(name="scenarioData")
	private List<ScenarioDataParams> scenList = new ArrayList<ScenarioDataParams>();

	/**
	 * Sets the list of scenario data.
	 * @param list ScenarioDataParams list
	 */
	public void setScenarioList(List<ScenarioDataParams> list) {
		scenList = list;
	}
	/**
	 * Returns the list of scenario data.
	 * @return ScenarioDataParams list
	 */
	public List<ScenarioDataParams> getScenarioList() {
		return scenList;
	}
	
	/*	TESTING: Fields to specify per-agent fixed staffing costs vector and overtime cost per agent, for those modeling scenarios that do not use cost multiplier. */
	@XmlElement(name="plusCost", required=false)
	@XmlList
	public List<Double> plusCost = null;
	@XmlElement(name="minusCost", required=false)
	@XmlList
	public List<Double> minusCost = null;

	/**
	 * JAXB calls this after unmarshalling. It validates the attributes, caches the scenario count
	 * and fills uniform probabilities, so a malformed file fails here.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		// Overtime agents may not cost less than regular ones, and absent agents may not be
		// credited more than their cost.
		if (plusCostMult < 1.0)
			throw new IllegalArgumentException("Error: plusCostMult parameter cannot be less than 1!");
		if (minusCostMult > 1.0)
			throw new IllegalArgumentException("Error: minusCostMult parameter cannot be higher than 1!");

		//keep number of scenarios cached for later
		if (scenList.isEmpty())
			throw new IllegalArgumentException("Error: no call center scenario found!");
		// numScenarios stays -1 until this runs, for example on an object built in code.
		numScenarios = scenList.size();

		//check probability masses sum to appropriate value
		if (scenList.size() > 0 && !uniformDist) {
			double sum = 0;
			for (ScenarioDataParams s : scenList) {
				sum += s.getProbability();
			}
			// The tolerance is asymmetric, from 1 - 1e-8 up to 1 + 1e-9. The check is skipped
			// under uniformDist, where any given probabilities are overwritten.
			if (sum > 1.000000001 || sum < 0.99999999)
				throw new IllegalArgumentException("Scenario probability masses do not sum to 1! Sum is: " + sum);
		}
		//compute appropriate probability masses if a uniform distribution between scenarios is used
		if (uniformDist && scenList.size() > 0) {
			// The last scenario takes the remainder, which absorbs round-off from the repeated
			// 1/n. Example: three scenarios get 1/3, 1/3 and 1 - 2/3.
			double mass = 1.0 / scenList.size();
			double sum = 0;
			for (int i=0; i < scenList.size()-1; ++i) {
				scenList.get(i).setProbability(mass);
				sum += mass;
			}
			//last probability just does the remaining mass
			scenList.get(scenList.size()-1).setProbability(1.0 - sum);
		}
		//check for fixed staffing/overtime cost vector if scenarios use them 
		if (!useCostMult && (plusCost==null || minusCost==null))
			throw new IllegalArgumentException("Error: Not using recourse cost multiplier, but cost vectors are null!");

	}
}
