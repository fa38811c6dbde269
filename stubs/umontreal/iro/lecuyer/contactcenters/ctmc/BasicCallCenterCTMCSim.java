// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.ctmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Continuous-time Markov chain of one main period of a call center: Poisson arrivals, exponential
 * service times (rate by call type and agent group) and exponential patience times, with the
 * rates of the period. An arriving call goes to a free agent of the group with the smallest rank
 * <tt>ranksTG</tt> (the first such group on ties), or waits in the queue of its type (it is lost if
 * its mean patience time is 0). A freed agent of group <tt>i</tt> takes, among the waiting calls of
 * the types with the smallest rank <tt>ranksGT</tt>, the one that has waited longest. Every
 * replication starts empty; calls arrive during the time horizon, after which the waiting calls
 * are followed until they leave.
 * <p>The uniformization rate is the sum of the arrival rates, of the maximal number of agents of
 * each group times the largest service rate of the group, and of the patience rate of each call
 * type times a bound on its queue length: the arrival rate over the patience rate at first, doubled
 * whenever the queue exceeds it.
 */
public class BasicCallCenterCTMCSim extends AbstractCallCenterCTMCSim {
    private final double[] arrivalRates;     // [type]
    private final double[][] serviceRates;   // [type][group], 0 if the group cannot serve the type
    private final double[] maxServiceRates;  // [group]
    private final double[] patienceRates;    // [type], infinite if calls are lost when not served at once
    private final double[] awt;              // [type]
    private final double[][] ranksTG;
    private final double[][] ranksGT;
    // bound on the queue length of each type, used to uniformize the abandonments; it starts at the
    // arrival rate over the patience rate and is doubled when a queue exceeds it
    private final int[] maxQueueSize;

    /**
     * Creates a simulator of main period <tt>mainPeriod</tt> of the model <tt>ccp</tt>, with
     * simulation parameters <tt>sp</tt>.
     */
    public BasicCallCenterCTMCSim(CallCenterParams ccp, CTMCRepSimParams sp, int mainPeriod)
            throws CallCenterCreationException {
        super(createCallCenter(ccp), sp, mainPeriod);
        int p = mainPeriod + 1;
        arrivalRates = new double[numTypes];
        serviceRates = new double[numTypes][numGroups];
        maxServiceRates = new double[numGroups];
        patienceRates = new double[numTypes];
        awt = new double[numTypes];
        ranksTG = cc.getRouterManager().getRanksTG();
        ranksGT = cc.getRouterManager().getRanksGT();
        if (ranksTG == null || ranksGT == null) {
            throw new CallCenterCreationException("The CTMC simulator needs the ranks of the router");
        }
        for (int k = 0; k < numTypes; k++) {
            arrivalRates[k] = cc.getArrivalProcess(k).getExpectedArrivalRateB(p);
            for (int i = 0; i < numGroups; i++) {
                MultiPeriodGen sg = cc.getCallFactory(k).getServiceTimesManager().getServiceTimeGen(i);
                if (cc.getRouter().canServe(i, k) && sg != null && sg.getMean(p) > 0) {
                    serviceRates[k][i] = 1.0 / sg.getMean(p);
                    maxServiceRates[i] = Math.max(maxServiceRates[i], serviceRates[k][i]);
                }
            }
            double pm = cc.getCallFactory(k).getPatienceTimeGen().getMean(p);
            patienceRates[k] = pm > 0 ? 1.0 / pm : Double.POSITIVE_INFINITY;
            awt[k] = cc.getServiceLevelParams(0).getAwt(k, mainPeriod, cc.getDefaultUnit());
        }
        maxQueueSize = new int[numTypes];
        for (int k = 0; k < numTypes; k++) {
            if (patienceRates[k] > 0 && !Double.isInfinite(patienceRates[k])) {
                maxQueueSize[k] = (int) Math.max(1, Math.ceil(arrivalRates[k] / patienceRates[k]));
            }
        }
    }

    private static CallCenter createCallCenter(CallCenterParams ccp) throws CallCenterCreationException {
        CallCenter cc = new CallCenter(ccp);
        cc.create();
        return cc;
    }

    private double uniformizationRate() {
        double rate = 0;
        for (int k = 0; k < numTypes; k++) {
            rate += arrivalRates[k];
            if (!Double.isInfinite(patienceRates[k])) {
                rate += patienceRates[k] * maxQueueSize[k];
            }
        }
        for (int i = 0; i < numGroups; i++) {
            rate += maxNumAgents[i] * maxServiceRates[i];
        }
        return rate;
    }

    @Override
    protected void simulateReplication(double timeHorizon) {
        // type served by each agent, -1 if idle; agents j >= staffing[i] never work
        int[][] busy = new int[numGroups][];
        for (int i = 0; i < numGroups; i++) {
            busy[i] = new int[maxNumAgents[i]];
            Arrays.fill(busy[i], -1);
        }
        // arrival times of the waiting calls of each type, in arrival order
        List<List<Double>> queues = new ArrayList<List<Double>>(numTypes);
        for (int k = 0; k < numTypes; k++) {
            queues.add(new ArrayList<Double>());
        }
        double rate = uniformizationRate();
        numExpectedTransitions += rate * timeHorizon;

        double t = 0;
        while (true) {
            boolean arrivalsOn = t <= timeHorizon;
            if (!arrivalsOn && !hasServableCalls(queues)) {
                break;
            }
            t += -Math.log(stream.nextDouble()) / rate;
            double x = stream.nextDouble() * rate;
            arrivalsOn = t <= timeHorizon;
            boolean real = false;

            int k = 0;
            while (k < numTypes && x >= arrivalRates[k]) {
                x -= arrivalRates[k];
                k++;
            }
            if (k < numTypes) {
                // arrival of a call of type k
                if (arrivalsOn) {
                    real = true;
                    arrival(k, t, busy, queues);
                }
            }
            else {
                int i = 0;
                while (i < numGroups && x >= maxNumAgents[i] * maxServiceRates[i]) {
                    x -= maxNumAgents[i] * maxServiceRates[i];
                    i++;
                }
                if (i < numGroups) {
                    // end of service of agent j of group i, if busy, with the rate of its call
                    int j = Math.min((int) (x / maxServiceRates[i]), maxNumAgents[i] - 1);
                    double u = x - j * maxServiceRates[i];
                    if (busy[i][j] >= 0 && u < serviceRates[busy[i][j]][i]) {
                        real = true;
                        busy[i][j] = -1;
                        serveWaiting(i, j, t, busy, queues);
                    }
                }
                else {
                    // abandonment of the j-th waiting call of a type
                    k = 0;
                    while (k < numTypes - 1 && (Double.isInfinite(patienceRates[k])
                            || x >= patienceRates[k] * maxQueueSize[k])) {
                        if (!Double.isInfinite(patienceRates[k])) {
                            x -= patienceRates[k] * maxQueueSize[k];
                        }
                        k++;
                    }
                    if (!Double.isInfinite(patienceRates[k]) && patienceRates[k] > 0) {
                        int j = (int) (x / patienceRates[k]);
                        List<Double> q = queues.get(k);
                        if (j < q.size()) {
                            real = true;
                            double wait = t - q.remove(j);
                            if (wait <= awt[k]) {
                                numRelevantSL[k]--;
                            }
                        }
                    }
                }
            }
            if (!real && arrivalsOn) {
                numFalseTransitions++;
            }
            if (real) {
                // the largest queue lengths may have grown
                double newRate = uniformizationRate();
                if (newRate != rate) {
                    numExpectedTransitions += (newRate - rate) * Math.max(0, timeHorizon - t);
                    rate = newRate;
                }
            }
        }
    }

    // Returns true if a waiting call can still leave: served by a staffed group, or by abandonment.
    private boolean hasServableCalls(List<List<Double>> queues) {
        for (int k = 0; k < numTypes; k++) {
            if (queues.get(k).isEmpty()) {
                continue;
            }
            if (patienceRates[k] > 0) {
                return true;
            }
            for (int i = 0; i < numGroups; i++) {
                if (staffing[i] > 0 && serviceRates[k][i] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void arrival(int k, double t, int[][] busy, List<List<Double>> queues) {
        numRelevantSL[k]++;
        int group = -1;
        int agent = -1;
        for (int i = 0; i < numGroups; i++) {
            if (serviceRates[k][i] <= 0 || Double.isInfinite(ranksTG[k][i])
                    || (group >= 0 && ranksTG[k][i] >= ranksTG[k][group])) {
                continue;
            }
            for (int j = 0; j < staffing[i]; j++) {
                if (busy[i][j] < 0) {
                    group = i;
                    agent = j;
                    break;
                }
            }
        }
        if (group >= 0) {
            busy[group][agent] = k;
            numServed[k][group]++;
            numGoodSL[k]++;
        }
        else if (Double.isInfinite(patienceRates[k])) {
            // lost at once, so abandoned within the acceptable waiting time
            numRelevantSL[k]--;
        }
        else {
            List<Double> q = queues.get(k);
            q.add(t);
            if (q.size() > maxQueueSize[k]) {
                maxQueueSize[k] = Math.max(2 * maxQueueSize[k], q.size());
            }
        }
    }

    // Agent j of group i, just freed, takes a waiting call if any.
    private void serveWaiting(int i, int j, double t, int[][] busy, List<List<Double>> queues) {
        if (j >= staffing[i]) {
            return;
        }
        int type = -1;
        for (int k = 0; k < numTypes; k++) {
            List<Double> q = queues.get(k);
            if (q.isEmpty() || serviceRates[k][i] <= 0 || Double.isInfinite(ranksGT[i][k])) {
                continue;
            }
            if (type < 0 || ranksGT[i][k] < ranksGT[i][type]
                    || (ranksGT[i][k] == ranksGT[i][type] && q.get(0) < queues.get(type).get(0))) {
                type = k;
            }
        }
        if (type < 0) {
            return;
        }
        double wait = t - queues.get(type).remove(0);
        busy[i][j] = type;
        numServed[type][i]++;
        if (wait <= awt[type]) {
            numGoodSL[type]++;
        }
    }
}
