// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.contactcenters.MultiPeriodGen;
import umontreal.iro.lecuyer.contactcenters.PeriodChangeEvent;
import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.contact.ContactArrivalProcess;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.InboundTypeParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.ServiceLevelParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.TimeDistributionParams;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.contactcenters.server.AgentGroup;
import umontreal.iro.lecuyer.contactcenters.server.DetailedAgentGroup;
import umontreal.iro.lecuyer.probdist.ConstantDist;
import umontreal.iro.lecuyer.probdist.Distribution;
import umontreal.iro.lecuyer.probdist.ExponentialDist;
import umontreal.iro.lecuyer.rng.RandomStream;
import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlconfig.ParamReadException;

/**
 * A multi-skill call-centre model built from its parameters by {@link #create()}: K inbound call
 * types, I agent groups and P main periods of equal duration, plus a preliminary period (index 0)
 * and a wrap-up period (index P+1) that carry the values of the first and last main periods.
 * Every time, duration and rate is in the default time unit.
 */
public class CallCenter {
    private final CallCenterParams params;
    private int numTypes;
    private int numGroups;
    private int numPeriods;
    private TimeUnit defaultUnit;
    private double periodDuration;
    private RandomStreams streams;
    private ArrivalProcessManager[] arrivalProcessManagers;
    private CallFactory[] callFactories;
    private AgentGroupManager[] agentGroupManagers;
    private ServiceLevelParamReadHelper[] serviceLevels;
    private Map<String, Object> properties;
    private RouterManager routerManager;
    private PeriodChangeEvent periodChangeEvent;

    /**
     * Builds a model for the parameters <tt>params</tt>; {@link #create()} must be called next.
     */
    public CallCenter(CallCenterParams params) {
        this.params = params;
    }

    /**
     * Creates every part of the model from the parameters: arrival processes, call factories with
     * their service and patience time generators, agent groups with their staffing, service-level
     * definitions, random streams and the router.
     */
    public void create() throws CallCenterCreationException {
        try {
            checkParams(params);
        }
        catch (ParamReadException e) {
            throw new CallCenterCreationException(e.getMessage(), e);
        }
        numTypes = params.getInboundTypes().size();
        numGroups = params.getAgentGroups().size();
        numPeriods = params.getNumPeriods();
        defaultUnit = params.getDefaultUnit();
        periodDuration = getTime(params.getPeriodDuration());
        streams = new RandomStreams();
        periodChangeEvent = new PeriodChangeEvent(numPeriods);

        arrivalProcessManagers = new ArrivalProcessManager[numTypes];
        callFactories = new CallFactory[numTypes];
        for (int k = 0; k < numTypes; k++) {
            InboundTypeParams tp = params.getInboundTypes().get(k);
            double mult = tp.getArrivalProcess().getArrivalsMult();
            double[] rates = perModelPeriod(tp.getArrivalProcess().getRates());
            for (int p = 0; p < rates.length; p++) {
                rates[p] *= mult;
            }
            arrivalProcessManagers[k] = new ArrivalProcessManager(
                    new ContactArrivalProcess(rates, streams.newStream()), mult);

            MultiPeriodGen serviceGen = null;
            MultiPeriodGen[] groupGens = new MultiPeriodGen[numGroups];
            RandomStream serviceStream = streams.newStream();
            for (TimeDistributionParams sp : tp.getServiceTime()) {
                MultiPeriodGen gen = new MultiPeriodGen(serviceStream, distributions(sp));
                if (sp.getGroup() == null) {
                    serviceGen = gen;
                }
                else {
                    groupGens[sp.getGroup()] = gen;
                }
            }
            Distribution[] patience;
            if (tp.getPatienceTime() == null) {
                patience = new Distribution[numPeriods + 2];
                Arrays.fill(patience, new ConstantDist(Double.POSITIVE_INFINITY));
            }
            else {
                patience = distributions(tp.getPatienceTime());
            }
            callFactories[k] = new CallFactory(tp.getName(), new ServiceTimesManager(serviceGen, groupGens),
                    new MultiPeriodGen(streams.newStream(), patience));
        }

        agentGroupManagers = new AgentGroupManager[numGroups];
        for (int i = 0; i < numGroups; i++) {
            AgentGroupParams gp = params.getAgentGroups().get(i);
            int[] staffing = new int[numPeriods];
            for (int mp = 0; mp < numPeriods; mp++) {
                staffing[mp] = gp.getStaffing()[gp.getStaffing().length == 1 ? 0 : mp];
            }
            agentGroupManagers[i] = new AgentGroupManager(staffing, gp.getAgentsMult(), gp.getBusyCost());
        }

        List<ServiceLevelParams> slp = params.getServiceLevelParams();
        serviceLevels = new ServiceLevelParamReadHelper[slp.size()];
        try {
            for (int m = 0; m < serviceLevels.length; m++) {
                serviceLevels[m] = new ServiceLevelParamReadHelper(slp.get(m), numTypes, numPeriods, defaultUnit);
            }
        }
        catch (IllegalArgumentException e) {
            throw new CallCenterCreationException("Invalid service level: " + e.getMessage(), e);
        }
        properties = params.getProperties().toMap();

        routerManager = new RouterManager(this, params.getRouter());
        Router router = routerManager.getRouter();
        for (int i = 0; i < numGroups; i++) {
            AgentGroupParams gp = params.getAgentGroups().get(i);
            AgentGroup g = gp.isDetailed() || router.needsDetailedAgentGroup(i)
                    ? new DetailedAgentGroup(i, gp.getName()) : new AgentGroup(i, gp.getName());
            agentGroupManagers[i].setAgentGroup(g);
            router.setAgentGroup(i, g);
        }
    }

    /**
     * Returns the values of a per-main-period list (one value, or one per main period) for each
     * model period.
     */
    private double[] perModelPeriod(double[] v) {
        double[] res = new double[numPeriods + 2];
        for (int mp = 0; mp < numPeriods; mp++) {
            res[mp + 1] = v[v.length == 1 ? 0 : mp];
        }
        res[0] = res[1];
        res[numPeriods + 1] = res[numPeriods];
        return res;
    }

    private Distribution[] distributions(TimeDistributionParams p) {
        List<Duration> means = p.getMean();
        double[] m = new double[means.size()];
        for (int j = 0; j < m.length; j++) {
            m[j] = getTime(means.get(j));
        }
        double[] mean = perModelPeriod(m);
        Distribution[] dists = new Distribution[mean.length];
        for (int q = 0; q < mean.length; q++) {
            switch (p.getDistribution()) {
            case CONSTANT:
                dists[q] = new ConstantDist(mean[q]);
                break;
            // Any distribution other than CONSTANT becomes an exponential with the given mean in
            // this stub (and a zero mean gives a constant zero), while ContactCenters builds the
            // distribution family that the parameters name.
            default:
                dists[q] = mean[q] > 0 ? new ExponentialDist(1.0 / mean[q]) : new ConstantDist(0);
            }
        }
        return dists;
    }

    /**
     * Checks the call-centre parameters <tt>p</tt>: throws a {@link ParamReadException} telling the
     * first problem found.
     */
    public static void checkParams(CallCenterParams p) {
        int numPeriods = p.getNumPeriods();
        if (p.getDefaultUnit() == null) {
            throw new ParamReadException("The call center has no valid defaultUnit (e.g. SECOND, MINUTE or HOUR)");
        }
        if (numPeriods < 1) {
            throw new ParamReadException("numPeriods must be at least 1");
        }
        if (p.getPeriodDuration() == null || p.getPeriodDuration().getSign() <= 0) {
            throw new ParamReadException("periodDuration must be a positive duration");
        }
        if (p.getInboundTypes().isEmpty()) {
            throw new ParamReadException("The call center has no inboundType");
        }
        if (p.getAgentGroups().isEmpty()) {
            throw new ParamReadException("The call center has no agentGroup");
        }
        int numGroups = p.getAgentGroups().size();
        for (int k = 0; k < p.getInboundTypes().size(); k++) {
            InboundTypeParams tp = p.getInboundTypes().get(k);
            String where = "inboundType " + k + (tp.getName() == null ? "" : " (" + tp.getName() + ")");
            if (tp.getArrivalProcess() == null) {
                throw new ParamReadException(where + " has no arrivalProcess");
            }
            double[] rates = tp.getArrivalProcess().getRates();
            checkLength(rates == null ? 0 : rates.length, numPeriods, where + ": arrival rates");
            for (double r : rates) {
                if (!(r >= 0)) {
                    throw new ParamReadException(where + ": negative arrival rate " + r);
                }
            }
            if (!(tp.getArrivalProcess().getArrivalsMult() >= 0)) {
                throw new ParamReadException(where + ": negative arrivalsMult");
            }
            int numDefaults = 0;
            for (TimeDistributionParams sp : tp.getServiceTime()) {
                if (sp.getGroup() == null) {
                    numDefaults++;
                }
                else if (sp.getGroup() < 0 || sp.getGroup() >= numGroups) {
                    throw new ParamReadException(where + ": serviceTime of group " + sp.getGroup()
                            + ", but groups are numbered 0 to " + (numGroups - 1));
                }
                checkMeans(sp, numPeriods, where + ": serviceTime");
            }
            if (numDefaults != 1) {
                throw new ParamReadException(where + " needs one serviceTime without a group");
            }
            if (tp.getPatienceTime() != null) {
                checkMeans(tp.getPatienceTime(), numPeriods, where + ": patienceTime");
            }
        }
        for (int i = 0; i < numGroups; i++) {
            AgentGroupParams gp = p.getAgentGroups().get(i);
            String where = "agentGroup " + i + (gp.getName() == null ? "" : " (" + gp.getName() + ")");
            checkLength(gp.getStaffing() == null ? 0 : gp.getStaffing().length, numPeriods, where + ": staffing");
            for (int n : gp.getStaffing()) {
                if (n < 0) {
                    throw new ParamReadException(where + ": negative staffing " + n);
                }
            }
        }
        if (p.getRouter().getRouterPolicy() == null) {
            throw new ParamReadException("The router has no routerPolicy");
        }
        if (p.getServiceLevelParams().isEmpty()) {
            throw new ParamReadException("The call center has no serviceLevel");
        }
        for (ServiceLevelParams slp : p.getServiceLevelParams()) {
            try {
                new ServiceLevelParamReadHelper(slp, p.getInboundTypes().size(), numPeriods, p.getDefaultUnit());
            }
            catch (IllegalArgumentException e) {
                throw new ParamReadException("Invalid serviceLevel: " + e.getMessage());
            }
        }
        if (p.getShiftMatrix() != null) {
            for (int s = 0; s < p.getShiftMatrix().getRows().size(); s++) {
                if (p.getShiftMatrix().getRows().get(s).getValue().size() != numPeriods) {
                    throw new ParamReadException("Row " + s + " of the shiftMatrix must have " + numPeriods + " values");
                }
            }
        }
    }

    private static void checkLength(int length, int numPeriods, String what) {
        if (length != 1 && length != numPeriods) {
            throw new ParamReadException(what + ": " + length + " values, expected 1"
                    + (numPeriods > 1 ? " or " + numPeriods : ""));
        }
    }

    private static void checkMeans(TimeDistributionParams p, int numPeriods, String what) {
        checkLength(p.getMean().size(), numPeriods, what + " means");
        for (Duration d : p.getMean()) {
            if (d.getSign() < 0) {
                throw new ParamReadException(what + ": negative mean " + d);
            }
        }
    }

    /**
     * Returns the duration <tt>d</tt> in the time unit <tt>unit</tt>.
     */
    public static double getTime(Duration d, TimeUnit unit) {
        double s;
        if (d.getYears() == 0 && d.getMonths() == 0) {
            BigDecimal sec = (BigDecimal) d.getField(DatatypeConstants.SECONDS);
            s = d.getDays() * 86400.0 + d.getHours() * 3600.0 + d.getMinutes() * 60.0
                    + (sec == null ? 0 : sec.doubleValue());
            s *= d.getSign();
        }
        else {
            s = d.getTimeInMillis(new Date(0)) / 1000.0;
        }
        return TimeUnit.convert(s, TimeUnit.SECOND, unit);
    }

    /**
     * Returns the duration <tt>d</tt> in the default time unit.
     */
    public double getTime(Duration d) {
        return getTime(d, params.getDefaultUnit());
    }

    public CallCenterParams getCallCenterParams() {
        return params;
    }

    /**
     * Returns the number of inbound call types K.
     */
    public int getNumInContactTypes() {
        return numTypes;
    }

    /**
     * Returns the number of call types (all inbound here).
     */
    public int getNumContactTypes() {
        return numTypes;
    }

    public int getNumOutContactTypes() {
        // This stub always reports zero outbound call types, so every call type is inbound here,
        // whereas ContactCenters counts the outbound types of the parameters too.
        return 0;
    }

    public int getNumAgentGroups() {
        return numGroups;
    }

    /**
     * Returns the number of main periods P.
     */
    public int getNumMainPeriods() {
        return numPeriods;
    }

    /**
     * Returns the duration of each main period.
     */
    public double getPeriodDuration() {
        return periodDuration;
    }

    /**
     * Returns the number of service-level definitions.
     */
    public int getNumMatricesOfAWT() {
        return serviceLevels.length;
    }

    public String getContactTypeName(int k) {
        return callFactories[k].getName();
    }

    public TimeUnit getDefaultUnit() {
        return defaultUnit;
    }

    /**
     * Returns the properties of the call centre: a map from names to values (a <tt>DoubleArray</tt>
     * or <tt>BooleanArray</tt> for matrices, <tt>double[]</tt>, <tt>int[]</tt> or <tt>String[]</tt>
     * for lists, <tt>Integer</tt>, <tt>Double</tt>, <tt>Boolean</tt> or <tt>Duration</tt> otherwise).
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Returns the properties of call type <tt>k</tt> (see {@link #getProperties()}).
     */
    public Map<String, Object> getProperties(int k) {
        return params.getInboundTypes().get(k).getProperties().toMap();
    }

    /**
     * Returns the service-level definition of index <tt>m</tt>.
     */
    public ServiceLevelParamReadHelper getServiceLevelParams(int m) {
        return serviceLevels[m];
    }

    public ContactArrivalProcess getArrivalProcess(int k) {
        return arrivalProcessManagers[k].getArrivalProcess();
    }

    public ArrivalProcessManager getArrivalProcessManager(int k) {
        return arrivalProcessManagers[k];
    }

    public CallFactory getCallFactory(int k) {
        return callFactories[k];
    }

    public AgentGroupManager getAgentGroupManager(int i) {
        return agentGroupManagers[i];
    }

    /**
     * Returns the live agent group <tt>i</tt>.
     */
    public AgentGroup getAgentGroup(int i) {
        return agentGroupManagers[i].getAgentGroup();
    }

    public Router getRouter() {
        return routerManager.getRouter();
    }

    public RouterManager getRouterManager() {
        return routerManager;
    }

    public RandomStreams getRandomStreams() {
        return streams;
    }

    /**
     * Returns the period in progress during a simulation.
     */
    public PeriodChangeEvent getPeriodChangeEvent() {
        return periodChangeEvent;
    }
}
