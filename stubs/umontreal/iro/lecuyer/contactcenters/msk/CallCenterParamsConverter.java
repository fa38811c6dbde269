// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk;

import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.xmlbind.ParamsConverter;

/**
 * Reads and writes call-centre parameter files (root <tt>mskccParams</tt>).
 */
public class CallCenterParamsConverter extends ParamsConverter<CallCenterParams> {
    public CallCenterParamsConverter() {
        super(CallCenterParams.class);
    }

    @Override
    protected void check(CallCenterParams p) {
        CallCenter.checkParams(p);
    }
}
