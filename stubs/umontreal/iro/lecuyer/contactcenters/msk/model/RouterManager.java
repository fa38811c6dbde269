// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.datatype.Duration;

import umontreal.iro.lecuyer.contactcenters.app.RouterPolicyType;
import umontreal.iro.lecuyer.contactcenters.msk.params.InboundTypeParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RanksTGSource;
import umontreal.iro.lecuyer.contactcenters.msk.params.RouterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.TypeToGroupMapSource;
import umontreal.iro.lecuyer.contactcenters.msk.spi.RouterFactory;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;
import umontreal.iro.lecuyer.contactcenters.router.OverflowAndPriorityRouter;
import umontreal.iro.lecuyer.contactcenters.router.RankFunction;
import umontreal.iro.lecuyer.contactcenters.router.Router;
import umontreal.iro.lecuyer.util.ArrayUtil;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;

/**
 * Builds the router of a model and the routing tables it is made of. The router of the policy
 * named in the router parameters comes from the first registered factory that handles the name,
 * else from the built-in policies ({@link RouterPolicyType}); for OVERFLOWANDPRIORITY, each call
 * type names the class of its rank function (attribute <tt>rankFunction</tt>), built with the
 * type's properties.
 * <p>
 * Missing tables are derived: ranksTG from ranksGT (transposed), typeToGroupMap or
 * groupToTypeMap; ranksGT likewise; typeToGroupMap lists, for each type, the groups of finite
 * ranksTG by increasing rank, and groupToTypeMap the types of finite ranksGT. The tables are
 * computed when the model is created if they can be; the <tt>init</tt> methods compute them again
 * from the given parameters and throw {@link IllegalArgumentException} if they cannot.
 */
public class RouterManager {
    private static final List<RouterFactory> factories = new CopyOnWriteArrayList<RouterFactory>();

    private final CallCenter cc;
    private final int numTypes;
    private final int numGroups;
    private final Map<String, Object> properties;
    private double[][] ranksTG;
    private double[][] ranksGT;
    private double[][] weightsTG;
    private double[][] weightsGT;
    private double[][] delaysGT;
    private int[][] typeToGroupMap;
    private int[][] groupToTypeMap;
    private int[] skillCounts;
    private int[] typeRegions;
    private List<String> regions;
    private Router router;

    /**
     * Registers a router factory, asked for the router of every model created afterwards.
     */
    public static void addRouterFactory(RouterFactory f) {
        if (!factories.contains(f)) {
            factories.add(f);
        }
    }

    /**
     * Builds the manager of the router of <tt>cc</tt>, whose call types, groups, call factories,
     * service levels and random streams must already exist, and creates the router.
     */
    RouterManager(CallCenter cc, RouterParams par) throws RouterCreationException {
        this.cc = cc;
        numTypes = cc.getNumInContactTypes();
        numGroups = cc.getNumAgentGroups();
        properties = par.getProperties().toMap();
        try {
            initRanksTG(par);
            initRanksGT(par);
        }
        catch (IllegalArgumentException e) {
            // tables not derivable here: the policy may not need them
        }
        try {
            initTypeToGroupMap(par);
        }
        catch (IllegalArgumentException e) {
        }
        try {
            initGroupToTypeMap(par);
        }
        catch (IllegalArgumentException e) {
        }
        try {
            initSkillCounts(par);
            initWeightsTG(par);
            initWeightsGT(par);
            initDelays(par);
        }
        catch (IllegalArgumentException e) {
        }
        initTypeRegions();
        router = createRouter(par);
    }

    private Router createRouter(RouterParams par) throws RouterCreationException {
        String policy = par.getRouterPolicy();
        if (policy == null) {
            throw new RouterCreationException("No router policy given");
        }
        try {
            for (RouterFactory f : factories) {
                Router r = f.createRouter(cc, this, par);
                if (r != null) {
                    return r;
                }
            }
            if (policy.equals(RouterPolicyType.AGENTSPREF.name())
                    || policy.equals(RouterPolicyType.AGENTSPREFWITHDELAYS.name())) {
                initRanksTG(par);
                initRanksGT(par);
                initWeightsTG(par);
                initWeightsGT(par);
                AgentsPrefRouter r;
                if (policy.equals(RouterPolicyType.AGENTSPREF.name())) {
                    r = new AgentsPrefRouter(ranksTG, ranksGT, weightsTG, weightsGT);
                }
                else {
                    initDelays(par);
                    r = new AgentsPrefRouterWithDelays(ranksTG, ranksGT, weightsTG, weightsGT, delaysGT);
                }
                r.setStreamAgentSelection(cc.getRandomStreams().getStreamAgentSelection());
                return r;
            }
            if (policy.equals(RouterPolicyType.OVERFLOWANDPRIORITY.name())) {
                RankFunction[] functions = new RankFunction[numTypes];
                for (int k = 0; k < numTypes; k++) {
                    String cls = cc.getCallCenterParams().getInboundTypes().get(k).getRankFunction();
                    if (cls == null) {
                        throw new IllegalArgumentException("inboundType " + k + " has no rankFunction");
                    }
                    functions[k] = OverflowAndPriorityRouter.createRankFunction(cc, k, cls, cc.getProperties(k));
                }
                OverflowAndPriorityRouter r = new OverflowAndPriorityRouter(numGroups, functions);
                r.setStreamAgentSelection(cc.getRandomStreams().getStreamAgentSelection());
                return r;
            }
        }
        catch (RuntimeException e) {
            throw new RouterCreationException("Cannot create the router of policy " + policy + ": " + e.getMessage(), e);
        }
        throw new RouterCreationException("Unknown router policy: " + policy);
    }

    /**
     * Returns the router.
     */
    public Router getRouter() {
        return router;
    }

    /**
     * Returns the properties of the router (see {@link CallCenter#getProperties()}).
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void initRanksTG(RouterParams p) {
        if (p.getRoutingTableSources().getRanksTG() == RanksTGSource.RANKS_GT) {
            ranksTG = ArrayUtil.getTranspose(computeRanksGT(p));
        }
        else {
            ranksTG = computeRanksTG(p);
        }
    }

    public void initRanksGT(RouterParams p) {
        ranksGT = computeRanksGT(p);
    }

    private double[][] computeRanksTG(RouterParams p) {
        if (p.getRanksTG() != null) {
            return check(ArrayConverter.unmarshalArray(p.getRanksTG()), numTypes, numGroups, "ranksTG");
        }
        if (p.getRanksGT() != null) {
            return ArrayUtil.getTranspose(check(ArrayConverter.unmarshalArray(p.getRanksGT()), numGroups, numTypes, "ranksGT"));
        }
        if (p.getTypeToGroupMap() != null) {
            return ranksFromMap(readMap(p, true), numGroups);
        }
        if (p.getGroupToTypeMap() != null) {
            return ArrayUtil.getTranspose(ranksFromMap(readMap(p, false), numTypes));
        }
        throw new IllegalArgumentException("The router has no ranksTG, ranksGT, typeToGroupMap or groupToTypeMap");
    }

    private double[][] computeRanksGT(RouterParams p) {
        if (p.getRanksGT() != null) {
            return check(ArrayConverter.unmarshalArray(p.getRanksGT()), numGroups, numTypes, "ranksGT");
        }
        if (p.getRanksTG() != null) {
            return ArrayUtil.getTranspose(check(ArrayConverter.unmarshalArray(p.getRanksTG()), numTypes, numGroups, "ranksTG"));
        }
        if (p.getGroupToTypeMap() != null) {
            return ranksFromMap(readMap(p, false), numTypes);
        }
        if (p.getTypeToGroupMap() != null) {
            return ArrayUtil.getTranspose(ranksFromMap(readMap(p, true), numGroups));
        }
        throw new IllegalArgumentException("The router has no ranksTG, ranksGT, typeToGroupMap or groupToTypeMap");
    }

    private static double[][] check(double[][] m, int rows, int cols, String name) {
        if (m.length != rows) {
            throw new IllegalArgumentException("The matrix " + name + " has " + m.length + " rows, expected " + rows);
        }
        for (double[] r : m) {
            if (r.length != cols) {
                throw new IllegalArgumentException("A row of the matrix " + name + " has " + r.length
                        + " values, expected " + cols);
            }
        }
        return m;
    }

    private int[][] readMap(RouterParams p, boolean typeToGroup) {
        int[][] m = ArrayConverter.unmarshalArray(typeToGroup ? p.getTypeToGroupMap() : p.getGroupToTypeMap());
        int rows = typeToGroup ? numTypes : numGroups;
        int max = typeToGroup ? numGroups : numTypes;
        String name = typeToGroup ? "typeToGroupMap" : "groupToTypeMap";
        if (m.length != rows) {
            throw new IllegalArgumentException("The map " + name + " has " + m.length + " rows, expected " + rows);
        }
        for (int[] r : m) {
            for (int v : r) {
                if (v >= max) {
                    throw new IllegalArgumentException("The map " + name + " holds the index " + v + ", above " + (max - 1));
                }
            }
        }
        return m;
    }

    /**
     * Returns the ranks (rows x n) given by a map: 1 + the position of j in row r, infinity if absent;
     * a negative entry ends a row.
     */
    private static double[][] ranksFromMap(int[][] map, int n) {
        double[][] ranks = new double[map.length][n];
        for (int r = 0; r < map.length; r++) {
            Arrays.fill(ranks[r], Double.POSITIVE_INFINITY);
            for (int pos = 0; pos < map[r].length && map[r][pos] >= 0; pos++) {
                if (ranks[r][map[r][pos]] == Double.POSITIVE_INFINITY) {
                    ranks[r][map[r][pos]] = pos + 1;
                }
            }
        }
        return ranks;
    }

    /**
     * Returns, for each row of <tt>ranks</tt>, the columns of finite rank by increasing rank.
     */
    private static int[][] mapFromRanks(double[][] ranks) {
        int[][] map = new int[ranks.length][];
        for (int r = 0; r < ranks.length; r++) {
            final double[] row = ranks[r];
            List<Integer> l = new ArrayList<Integer>();
            for (int j = 0; j < row.length; j++) {
                if (row[j] < Double.POSITIVE_INFINITY) {
                    l.add(j);
                }
            }
            l.sort(Comparator.comparingDouble(j -> row[j]));
            map[r] = new int[l.size()];
            for (int j = 0; j < map[r].length; j++) {
                map[r][j] = l.get(j);
            }
        }
        return map;
    }

    public void initWeightsTG(RouterParams p) {
        weightsTG = p.getWeightsTG() == null ? null
                : check(ArrayConverter.unmarshalArray(p.getWeightsTG()), numTypes, numGroups, "weightsTG");
    }

    public void initWeightsGT(RouterParams p) {
        weightsGT = p.getWeightsGT() == null ? null
                : check(ArrayConverter.unmarshalArray(p.getWeightsGT()), numGroups, numTypes, "weightsGT");
    }

    /**
     * Reads the routing delays (groups x types, in the default time unit; 0 when not given).
     */
    public void initDelays(RouterParams p) {
        delaysGT = new double[numGroups][numTypes];
        if (p.getDelaysGT() != null) {
            Duration[][] d = ArrayConverter.unmarshalArray(p.getDelaysGT());
            if (d.length != numGroups) {
                throw new IllegalArgumentException("The matrix delaysGT has " + d.length + " rows, expected " + numGroups);
            }
            for (int i = 0; i < numGroups; i++) {
                if (d[i].length != numTypes) {
                    throw new IllegalArgumentException("A row of the matrix delaysGT has " + d[i].length
                            + " values, expected " + numTypes);
                }
                for (int k = 0; k < numTypes; k++) {
                    delaysGT[i][k] = cc.getTime(d[i][k]);
                }
            }
        }
    }

    public void initTypeToGroupMap(RouterParams p) {
        if (p.getTypeToGroupMap() != null && p.getRoutingTableSources().getTypeToGroupMap() != TypeToGroupMapSource.RANKS_TG) {
            typeToGroupMap = readMap(p, true);
        }
        else {
            initRanksTG(p);
            typeToGroupMap = mapFromRanks(ranksTG);
        }
    }

    public void initGroupToTypeMap(RouterParams p) {
        if (p.getGroupToTypeMap() != null) {
            groupToTypeMap = readMap(p, false);
        }
        else {
            initRanksGT(p);
            groupToTypeMap = mapFromRanks(ranksGT);
        }
    }

    /**
     * Counts, for each group, the call types it can serve (finite rank in ranksTG or ranksGT).
     */
    public void initSkillCounts(RouterParams p) {
        initRanksTG(p);
        initRanksGT(p);
        skillCounts = new int[numGroups];
        for (int i = 0; i < numGroups; i++) {
            for (int k = 0; k < numTypes; k++) {
                if (ranksTG[k][i] < Double.POSITIVE_INFINITY || ranksGT[i][k] < Double.POSITIVE_INFINITY) {
                    skillCounts[i]++;
                }
            }
        }
    }

    /**
     * Reads the regions of the call types: each distinct region name gets an index, in order of
     * first appearance.
     */
    public void initTypeRegions() {
        List<InboundTypeParams> types = cc.getCallCenterParams().getInboundTypes();
        Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
        int[] tr = new int[numTypes];
        boolean any = false;
        for (int k = 0; k < numTypes; k++) {
            String region = types.get(k).getRegion();
            any |= region != null;
            Integer id = ids.get(region);
            if (id == null) {
                id = ids.size();
                ids.put(region, id);
            }
            tr[k] = id;
        }
        typeRegions = any ? tr : null;
        regions = new ArrayList<String>(ids.keySet());
    }

    public double[][] getRanksTG() {
        return ranksTG;
    }

    public double[][] getRanksGT() {
        return ranksGT;
    }

    public double[][] getWeightsTG() {
        return weightsTG;
    }

    public double[][] getWeightsGT() {
        return weightsGT;
    }

    public double[][] getDelaysGT() {
        return delaysGT;
    }

    public int[][] getTypeToGroupMap() {
        return typeToGroupMap;
    }

    public int[][] getGroupToTypeMap() {
        return groupToTypeMap;
    }

    /**
     * Returns the number of call types group <tt>i</tt> can serve.
     */
    public int getSkillCount(int i) {
        return skillCounts[i];
    }

    /**
     * Returns the region index of each call type, or <tt>null</tt> if no type has a region.
     */
    public int[] getTypeRegions() {
        return typeRegions;
    }

    /**
     * Returns the name of the region of index <tt>regionId</tt>.
     */
    public String getRegion(int regionId) {
        return regions.get(regionId);
    }
}
