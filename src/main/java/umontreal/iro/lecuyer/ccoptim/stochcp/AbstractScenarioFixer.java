/*
 * Builds one call center model per scenario at construction, keeping them in scenario-list order,
 * and leaves the sorting of scenarios into those to satisfy, ignore or leave undetermined to the
 * subclass's analyzeScenarios. The three getters work only after that method has set the matching
 * list; before that, each one throws IllegalStateException.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Base class for fixing (aka classifying) the scenarios into those to
 * satisfy, those to ignore, and those that remain undetermined.
 * 
 */

public abstract class AbstractScenarioFixer implements ScenarioFixer {
	
  protected final ScenariosParams scParams;
  protected final int numScenarios;
  /**
   * Entry i is the model of scenario i in the scenario list, so any index in the three lists also
   * picks a model here.
   */
  protected final List<CallCenter> listCallCenters;
  /**
   * These stay null until analyzeScenarios assigns them, and the getters read null as "not
   * analyzed yet".
   */
  protected List<Integer> listSatisfy = null;
  protected List<Integer> listIgnore = null;
  protected List<Integer> listUndetermined = null;
	
	public AbstractScenarioFixer (ScenariosParams scp)
	{
		this.scParams = scp;
		// The count comes from the size of the scenario list itself, so it always matches the loop
		// below.
		this.numScenarios = scp.getScenarioList().size();
		CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
		
		// Load call center descriptions in memory
		listCallCenters = new ArrayList<CallCenter> (numScenarios);
        for (int i = 0; i < numScenarios; ++i) {
          CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(
							scp.getScenarioList().get(i).getFilename()));
				CallCenter cc = new CallCenter (ccParams);
				try {
					// If a model fails to build, construction stops with the scenario index and
					// the original cause, so no fixer is left with a partial model list.
					cc.create();
				} catch (CallCenterCreationException ex) {
					Logger.getLogger(AbstractScenarioFixer.class.getName()).log(
							Level.SEVERE, null, ex);
					throw new IllegalArgumentException(
							"Cannot create the call center model of scenario " + i, ex);
				}
				listCallCenters.add(cc);
        }
        
		
	}

	@Override
	public abstract void analyzeScenarios();

	@Override
	public List<Integer> getScenarioToSatisfy() {
		// For example, calling this before analyzeScenarios throws instead of returning null.
		if (listSatisfy == null) {
			throw new IllegalStateException(
					"List of scenarios to satisfy is unavailable! Forgot to analyze the scenarios?");
		}
		return listSatisfy;
	}

	@Override
	public List<Integer> getScenarioToIgnore() {
		if (listIgnore == null) {
			throw new IllegalStateException(
					"List of scenarios to ignore is unavailable! Forgot to analyze the scenarios?");
		}
		return listIgnore;
	}

	@Override
	public List<Integer> getScenarioUndetermined() {
		if (listUndetermined == null) {
			throw new IllegalStateException(
					"List of undetermined scenarios is unavailable! Forgot to analyze the scenarios?");
		}
		return listUndetermined;
	}
}
