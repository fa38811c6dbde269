// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.xmlbind.ParamsConverter;

/**
 * Reads simulation parameter files, whose root is <tt>repSimParams</tt>, <tt>batchSimParams</tt>
 * or <tt>ctmcRepSimParams</tt>.
 */
public class SimParamsConverter extends ParamsConverter<SimParams> {
    public SimParamsConverter() {
        super(RepSimParams.class, BatchSimParams.class, CTMCRepSimParams.class);
    }

    @Override
    protected void check(SimParams p) {
        if (p instanceof RepSimParams && ((RepSimParams) p).getMinReplications() < 1) {
            throw new IllegalArgumentException("minReplications must be at least 1");
        }
        if (p instanceof CTMCRepSimParams) {
            CTMCRepSimParams c = (CTMCRepSimParams) p;
            if (c.getMinReplications() < 1) {
                throw new IllegalArgumentException("minReplications must be at least 1");
            }
            if (c.getTimeHorizon() == null || c.getTimeHorizon().getSign() <= 0) {
                throw new IllegalArgumentException("timeHorizon must be a positive duration");
            }
        }
        if (p instanceof BatchSimParams) {
            BatchSimParams b = (BatchSimParams) p;
            if (b.getBatchSize() == null || b.getBatchSize().getSign() <= 0) {
                throw new IllegalArgumentException("batchSize must be a positive duration");
            }
            if (b.getMinBatches() < 1 || b.getWarmupBatches() < 0 || b.getCurrentPeriod() < 0) {
                throw new IllegalArgumentException("minBatches must be at least 1, warmupBatches and currentPeriod at least 0");
            }
        }
    }
}
