package umontreal.iro.lecuyer.contactcenters.msk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.contactcenters.app.ServiceLevelParamReadHelper;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.params.AgentGroupParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;
import umontreal.iro.lecuyer.contactcenters.msk.params.RanksTGSource;
import umontreal.iro.lecuyer.contactcenters.msk.params.RoutingTableSources;
import umontreal.iro.lecuyer.contactcenters.msk.params.TypeToGroupMapSource;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouter;
import umontreal.iro.lecuyer.contactcenters.router.AgentsPrefRouterWithDelays;
import umontreal.iro.lecuyer.contactcenters.router.OverflowAndPriorityRouter;
import umontreal.iro.lecuyer.util.TimeUnit;
import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.BooleanArray;
import umontreal.iro.lecuyer.xmlbind.params.DoubleArray;
import umontreal.iro.lecuyer.xmlbind.params.NumberArrayProperty;

/**
 * The rules the call-centre model rests on: service-level index aliasing and broadcast, routing tables
 * derived from one another, rates and times per model period, property values, write-back of changed
 * parameters and the messages on bad files.
 */
public class CallCenterModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CallCenterParamsConverter cnv = new CallCenterParamsConverter();

    /** A model with 2 types, 3 groups and 2 periods; the router and service-level elements are given. */
    private static String model(String types, String router, String serviceLevel) {
        return "<mskccParams defaultUnit=\"MINUTE\" periodDuration=\"PT1H\" numPeriods=\"2\">" + types
                + "<agentGroup staffing=\"3 4\" busyCost=\"2\"/><agentGroup staffing=\"5\"/><agentGroup staffing=\"1 0\"/>"
                + router + serviceLevel + "</mskccParams>";
    }

    private static final String TYPES = "<inboundType name=\"A\" region=\"East\"><arrivalProcess rates=\"1 2\" arrivalsMult=\"1.5\"/>"
            + "<serviceTime mean=\"PT30S PT1M\"/><serviceTime group=\"2\" distribution=\"CONSTANT\" mean=\"PT2M\"/></inboundType>"
            + "<inboundType name=\"B\" region=\"West\"><arrivalProcess rates=\"0.5\"/><serviceTime mean=\"PT4M\"/>"
            + "<patienceTime mean=\"PT0S\"/></inboundType>";

    private static final String SL = "<serviceLevel><awt><row>PT20S</row></awt>"
            + "<target><row>0.7</row><row>0.8 0.6 0.9</row><row>0.5</row></target></serviceLevel>";

    private static final String RANKS_GT = "<router routerPolicy=\"AGENTSPREF\"><ranksGT><row>1 INF</row><row>2 1</row>"
            + "<row>INF -1e7</row></ranksGT></router>";

    private File write(String xml) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.getBytes("UTF-8"));
        return f;
    }

    private CallCenter create(String xml) throws Exception {
        CallCenter cc = new CallCenter(cnv.unmarshal(write(xml)));
        cc.create();
        return cc;
    }

    @Test
    public void serviceLevelIndicesAliasAndBroadcast() throws Exception {
        ServiceLevelParamReadHelper sl = create(model(TYPES, RANKS_GT, SL)).getServiceLevelParams(0);
        // a one-column row applies to both periods and to the whole horizon (index P = 2)
        assertEquals(0.7, sl.getTarget(0, 1), 0);
        assertEquals(0.7, sl.getTarget(0, 2), 0);
        assertEquals(0.6, sl.getTarget(1, 1), 0);
        assertEquals(0.9, sl.getTarget(1, 2), 0);
        assertEquals(0.5, sl.getTarget(2, 0), 0);
        assertEquals(20.0 / 60, sl.getAwt(2, 2, TimeUnit.MINUTE), 1e-12);
        assertEquals(20.0, sl.getAwt(1, 0, TimeUnit.SECOND), 1e-9);
        sl.setTarget(1, 0, 0.95);
        assertEquals(0.95, sl.getTarget(1, 0), 0);

        // with one type and one period, the aggregate indices are the same as index 0
        CallCenter one = new CallCenter(cnv.unmarshal(new File("examples/cc-1type.xml")));
        one.create();
        ServiceLevelParamReadHelper sl1 = one.getServiceLevelParams(0);
        assertEquals(0.8, sl1.getTarget(1, 1), 0);
        sl1.setTarget(1, 1, 0.5);
        assertEquals(0.5, sl1.getTarget(0, 0), 0);
        assertEquals(sl1.getAwtDefault(0, 0), sl1.getAwtDefault(1, 1), 0);
    }

    @Test
    public void routingTablesAreDerived() throws Exception {
        CallCenter cc = create(model(TYPES, RANKS_GT, SL));
        RouterManager rm = cc.getRouterManager();
        double inf = Double.POSITIVE_INFINITY;
        assertArrayEquals(new double[] { 1, 2, inf }, rm.getRanksTG()[0], 0);
        assertArrayEquals(new double[] { inf, 1, -1e7 }, rm.getRanksTG()[1], 0);
        // groups by increasing rank; types by increasing rank
        assertArrayEquals(new int[] { 0, 1 }, rm.getTypeToGroupMap()[0]);
        assertArrayEquals(new int[] { 2, 1 }, rm.getTypeToGroupMap()[1]);
        assertArrayEquals(new int[] { 1, 0 }, rm.getGroupToTypeMap()[1]);
        assertEquals(1, rm.getSkillCount(0));
        assertEquals(2, rm.getSkillCount(1));
        assertTrue(cc.getRouter().canServe(2, 1));
        assertEquals(0, rm.getDelaysGT()[1][0], 0);

        // from the type-to-group map alone: ranks are positions in the lists, a negative entry ends a row
        String maps = "<router routerPolicy=\"AGENTSPREF\"><typeToGroupMap><row>2 0 -1 1</row><row>1</row></typeToGroupMap>"
                + "<delaysGT><row>PT0S PT0S</row><row>PT30S PT1M</row><row>PT0S PT0S</row></delaysGT></router>";
        rm = create(model(TYPES, maps, SL)).getRouterManager();
        assertArrayEquals(new double[] { 2, inf, 1 }, rm.getRanksTG()[0], 0);
        assertArrayEquals(new double[] { inf, 1 }, rm.getRanksGT()[1], 0);
        assertArrayEquals(new int[] { 0 }, rm.getGroupToTypeMap()[2]);
        assertEquals(0.5, rm.getDelaysGT()[1][0], 1e-12);

        // the sources override the given tables
        CallCenterParams p = cnv.unmarshal(write(model(TYPES, RANKS_GT, SL)));
        p.getRouter().setRanksTG(ArrayConverter.marshalArray(new double[][] { { 9, 9, 9 }, { 9, 9, 9 } }));
        p.getRouter().setTypeToGroupMap(ArrayConverter.marshalArray(new int[][] { { 2 }, { 0 } }));
        RoutingTableSources rts = new RoutingTableSources();
        rts.setRanksTG(RanksTGSource.RANKS_GT);
        rts.setTypeToGroupMap(TypeToGroupMapSource.RANKS_TG);
        p.getRouter().setRoutingTableSources(rts);
        CallCenter cc2 = new CallCenter(p);
        cc2.create();
        assertArrayEquals(new double[] { inf, 1, -1e7 }, cc2.getRouterManager().getRanksTG()[1], 0);
        assertArrayEquals(new int[] { 2, 1 }, cc2.getRouterManager().getTypeToGroupMap()[1]);

        // regions, numbered in order of first appearance
        assertArrayEquals(new int[] { 0, 1 }, cc.getRouterManager().getTypeRegions());
        assertEquals("West", cc.getRouterManager().getRegion(1));
        assertNull(create(model(TYPES.replace(" region=\"East\"", "").replace(" region=\"West\"", ""), RANKS_GT, SL))
                .getRouterManager().getTypeRegions());
    }

    @Test
    public void ratesAndTimesPerModelPeriod() throws Exception {
        CallCenter cc = create(model(TYPES, RANKS_GT, SL));
        assertEquals(2, cc.getNumMainPeriods());
        // rates times arrivalsMult; the preliminary and wrap-up periods copy the first and last main periods
        double[] expected = { 1.5, 1.5, 3, 3 };
        for (int p = 0; p < 4; p++) {
            assertEquals(expected[p], cc.getArrivalProcess(0).getExpectedArrivalRateB(p), 1e-12);
        }
        assertEquals(0.5, cc.getArrivalProcess(1).getExpectedArrivalRate(2), 0);
        assertEquals(1.5, cc.getArrivalProcessManager(0).getArrivalsMult(), 0);
        CallFactory f = cc.getCallFactory(0);
        assertEquals(0.5, f.getServiceTimeGen().getMean(0), 1e-12);
        assertEquals(1.0, f.getServiceTimesManager().getServiceTimeGen(1).getMean(2), 1e-12);
        assertEquals(2.0, f.getServiceTimesManager().getServiceTimeGen(2).getMean(1), 1e-12);
        assertEquals(2.0, f.getServiceTimesManager().getServiceTimeGen(2).nextDouble(1), 1e-12);
        // no patience element: never abandons; a zero mean: leaves unless served at once
        assertEquals(Double.POSITIVE_INFINITY, f.getPatienceTimeGen().getMean(1), 0);
        assertEquals(0, cc.getCallFactory(1).getPatienceTimeGen().getMean(1), 0);
        assertEquals(0, cc.getCallFactory(1).getPatienceTimeGen().nextDouble(1), 0);
        // staffing per main period, one number for all periods, and the cost
        assertArrayEquals(new int[] { 3, 4 }, cc.getAgentGroupManager(0).getStaffing());
        assertEquals(5, cc.getAgentGroupManager(1).getStaffing(1));
        assertEquals(2.0, cc.getAgentGroupManager(0).getBusyCost(1), 0);
        assertEquals(90.0, cc.getTime(DatatypeFactory.newInstance().newDuration("PT1H30M")), 1e-12);
    }

    @Test
    public void propertiesBecomeJavaValues() throws Exception {
        String router = "<router routerPolicy=\"AGENTSPREF\"><ranksTG><row>1 2 INF</row><row>INF 1 2</row></ranksTG>"
                + "<properties><numberArray name=\"minIdleAgentsGT\"><row>0 1</row><row>INF 0</row></numberArray>"
                + "<booleanArray name=\"canServeGT\"><row>true false</row></booleanArray>"
                + "<numberList name=\"ratioTG\" value=\"0.25 0.75\"/><stringList name=\"funcClassNames\" value=\"a.B c.D\"/>"
                + "<int name=\"checkDelayMethod\" value=\"2\"/><double name=\"checkDelayConstTime\" value=\"1.5\"/>"
                + "<boolean name=\"aggregateMeasure\" value=\"true\"/><duration name=\"checkedPeriodDuration\" value=\"PT10M\"/>"
                + "</properties></router>";
        String cc = model(TYPES, router, SL).replace("<inboundType name=\"A\"",
                "<properties><intList name=\"shiftLengths\" value=\"8 4\"/></properties><inboundType name=\"A\"");
        CallCenter model = create(cc);
        Map<String, Object> m = model.getRouterManager().getProperties();
        assertArrayEquals(new double[] { Double.POSITIVE_INFINITY, 0 },
                ArrayConverter.unmarshalArray((DoubleArray) m.get("minIdleAgentsGT"))[1], 0);
        assertEquals(false, ArrayConverter.unmarshalArray((BooleanArray) m.get("canServeGT"))[0][1]);
        assertArrayEquals(new double[] { 0.25, 0.75 }, (double[]) m.get("ratioTG"), 0);
        assertArrayEquals(new String[] { "a.B", "c.D" }, (String[]) m.get("funcClassNames"));
        assertEquals(Integer.valueOf(2), m.get("checkDelayMethod"));
        assertEquals(Double.valueOf(1.5), m.get("checkDelayConstTime"));
        assertEquals(Boolean.TRUE, m.get("aggregateMeasure"));
        assertEquals(10.0, model.getTime((Duration) m.get("checkedPeriodDuration")), 1e-12);
        assertArrayEquals(new int[] { 8, 4 }, (int[]) model.getProperties().get("shiftLengths"));
    }

    @Test
    public void changedParametersAreWrittenBack() throws Exception {
        CallCenterParams p = cnv.unmarshal(new File("examples/cc-2types.xml"));
        AgentGroupParams g = new AgentGroupParams();
        g.setStaffing(new int[] { 7 });
        g.setDetailed(true);
        p.getAgentGroups().add(g);
        p.getRouter().setRanksGT(null);
        p.getRouter().setRanksTG(ArrayConverter.marshalArray(new double[][] { { 1, 2, 3 }, { Double.POSITIVE_INFINITY, 1, 2 } }));
        NumberArrayProperty prop = new NumberArrayProperty();
        prop.setName("minIdleAgentsGT");
        prop.setValue(ArrayConverter.marshalArray(new double[][] { { 0, -1e7 } }));
        p.getRouter().getProperties().getPropertyList().add(prop);
        p.getServiceLevelParams().get(0).setTarget(ArrayConverter.marshalArray(new double[][] { { 0.5 }, { 0.6 }, { 0.7 } }));
        p.getInboundTypes().get(1).getArrivalProcess().setArrivalsMult(2);
        File f = tmp.newFile();
        cnv.marshal(p, f);

        CallCenter cc = new CallCenter(cnv.unmarshal(f));
        cc.create();
        assertEquals(3, cc.getNumAgentGroups());
        assertEquals(7, cc.getAgentGroupManager(2).getStaffing(0));
        assertTrue(cc.getCallCenterParams().getAgentGroups().get(2).isDetailed());
        assertArrayEquals(new double[] { 2, 1 }, cc.getRouterManager().getRanksGT()[1], 0);
        assertArrayEquals(new double[] { 0, -1e7 },
                ArrayConverter.unmarshalArray((DoubleArray) cc.getRouterManager().getProperties().get("minIdleAgentsGT"))[0], 0);
        assertEquals(0.7, cc.getServiceLevelParams(0).getTarget(2, 0), 0);
        assertEquals(1.2, cc.getArrivalProcess(1).getExpectedArrivalRateB(1), 1e-12);
        assertSame(cc.getCallCenterParams().getRouter(), cc.getCallCenterParams().getRouter());
    }

    @Test
    public void badFilesGiveReadableMessages() throws Exception {
        String good = model(TYPES, RANKS_GT, SL);
        assertMessage(good.replace("rates=\"0.5\"", "rates=\"x\""), "line 1");
        assertMessage(good.replace("<serviceTime mean=\"PT4M\"/>", "<serviceTim mean=\"PT4M\"/>"), "serviceTim");
        assertMessage(good.replace("staffing=\"5\"", "staffing=\"5 5 5\""), "agentGroup 1: staffing: 3 values, expected 1 or 2");
        assertMessage(good.replace("<row>0.5</row></target>", "</target>"), "target matrix has 2 rows, expected 1 or 3");
        assertMessage(good.replace("<serviceTime group=\"2\"", "<serviceTime group=\"3\""), "serviceTime of group 3");
        assertMessage(good.replace("</mskccParams>", ""), "XML document structures must start and end");
        try {
            create(good.replace("AGENTSPREF", "NOSUCHPOLICY"));
            fail();
        } catch (RouterCreationException e) {
            assertEquals("Unknown router policy: NOSUCHPOLICY", e.getMessage());
        }
    }

    private void assertMessage(String xml, String part) throws IOException {
        try {
            cnv.unmarshal(write(xml));
            fail("No error for " + part);
        } catch (JAXBException | RuntimeException e) {
            String msg = e.getMessage() != null ? e.getMessage() : String.valueOf(((JAXBException) e).getLinkedException());
            assertTrue(msg, msg.contains(part));
        }
    }

    @Test
    public void routerComesFromFactoryOrPolicy() throws Exception {
        RouterManager.addRouterFactory((cc, rm, par) -> par.getRouterPolicy().equals("TESTPOLICY")
                ? new AgentsPrefRouter(rm.getRanksTG(), rm.getRanksGT(), null, null) : null);
        assertEquals(AgentsPrefRouter.class, create(model(TYPES, RANKS_GT.replace("AGENTSPREF", "TESTPOLICY"), SL))
                .getRouter().getClass());

        String delays = "<router routerPolicy=\"AGENTSPREFWITHDELAYS\"><ranksGT><row>1 INF</row><row>2 1</row>"
                + "<row>INF 1</row></ranksGT><delaysGT><row>PT0S PT0S</row><row>PT3M PT0S</row><row>PT0S PT0S</row>"
                + "</delaysGT></router>";
        AgentsPrefRouterWithDelays r = (AgentsPrefRouterWithDelays) create(model(TYPES, delays, SL)).getRouter();
        assertEquals(3.0, r.getDelaysGT()[1][0], 1e-12);

        // one rank function per call type, built by reflection with the type's properties
        String types = TYPES.replace("<inboundType name=\"A\"", "<inboundType name=\"A\" rankFunction=\"" + RANK_FUNCTION + "\"")
                .replace("<inboundType name=\"B\"", "<inboundType name=\"B\" rankFunction=\"" + RANK_FUNCTION + "\"")
                .replace("</inboundType>", "<properties><numberList name=\"queueRanks\" value=\"1 INF 2\"/></properties></inboundType>");
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        CallCenter cc;
        try {
            cc = create(model(types, "<router routerPolicy=\"OVERFLOWANDPRIORITY\"/>", SL));
        } finally {
            System.setOut(out);
        }
        OverflowAndPriorityRouter op = (OverflowAndPriorityRouter) cc.getRouter();
        assertEquals(RANK_FUNCTION, op.getRankFunction(1).getClass().getName());
        assertTrue(op.canServe(2, 1));
        assertTrue(!op.canServe(1, 0));
        assertSame(cc.getAgentGroup(2), op.getAgentGroup(2));
    }

    private static final String RANK_FUNCTION = "umontreal.iro.lecuyer.ccoptim.routing.function.RoutFuncMinCallQueue";
}
