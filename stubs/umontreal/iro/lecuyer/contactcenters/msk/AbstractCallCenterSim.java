// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk;

import umontreal.iro.lecuyer.contactcenters.app.AbstractContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.util.TimeUnit;

/**
 * A simulator of a call-centre model: the model's sizes and names come from
 * {@link #getCallCenter()}.
 */
public abstract class AbstractCallCenterSim extends AbstractContactCenterEval implements ContactCenterSim {
   /**
    * Returns the simulated model.
    * @return the call centre
    */
   public abstract CallCenter getCallCenter();

   public int getNumAgentGroups() {
      return getCallCenter().getNumAgentGroups();
   }

   public int getNumContactTypes() {
      return getCallCenter().getNumContactTypes();
   }

   public int getNumMainPeriods() {
      return getCallCenter().getNumMainPeriods();
   }

   public String getAgentGroupName(int i) {
      return getCallCenter().getAgentGroup(i).getName();
   }

   public String getContactTypeName(int k) {
      return getCallCenter().getContactTypeName(k);
   }

   public TimeUnit getDefaultUnit() {
      return getCallCenter().getDefaultUnit();
   }
}
