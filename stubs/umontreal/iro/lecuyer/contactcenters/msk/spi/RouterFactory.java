// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.spi;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.model.RouterManager;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;

/**
 * Builds routers for some routing policies (see {@link RouterManager#addRouterFactory(RouterFactory)}).
 */
public interface RouterFactory {
    /**
     * Returns the router of the model <tt>cc</tt> for the parameters <tt>par</tt>, or <tt>null</tt>
     * if this factory does not handle the policy <tt>par.getRouterPolicy()</tt>.
     */
    Router createRouter(CallCenter cc, RouterManager rm, RouterParams par) throws RouterCreationException;
}
