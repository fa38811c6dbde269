package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.FileReader;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;

import org.junit.Test;

/** Reading a scenarios file as the programs do, and the recourse costs taken from it. */
public class ScenariosParamsTest {
    /**
     * The start tag is left open so that each test can add its own attributes and then close the
     * tag with '>'.
     */
    private static final String HEAD = "<cco:scenariosParams xmlns:cco='http://www.iro.umontreal.ca/lecuyer/ccoptim' ";

    private static ScenariosParams read(String xml) throws Exception {
        // Goes through the same JAXB unmarshalling as the programs, so the afterUnmarshal checks
        // run and a refused file ends as an UnmarshalException.
        return (ScenariosParams) JAXBContext.newInstance(ScenariosParams.class).createUnmarshaller()
                .unmarshal(new StringReader(xml));
    }

    /**
     * The example: three scenarios of probability 1/3 (uniformDist), recourse costs from the cost vectors.
     * With useCostMult the costs are the staffing costs times the multipliers, and the vectors may be left
     * out.
     */
    @Test
    public void recourseCosts() throws Exception {
        ScenariosParams p = (ScenariosParams) JAXBContext.newInstance(ScenariosParams.class).createUnmarshaller()
                .unmarshal(new FileReader("examples/scenarios.xml"));
        assertEquals(3, p.numScenarios);
        assertEquals("../examples/scen/cc2.3.xml", p.getScenarioList().get(2).getFilename());
        for (ScenarioDataParams s : p.getScenarioList())
            assertEquals(1.0 / 3, s.getProbability(), 1e-15);
        double[] staffCost = { 1.0, 1.1 };
        // The file's vectors are used as given, not the multipliers: 1.8 is not 1.1 × 1.5. The
        // exact comparison (delta 0) holds only because nothing is computed.
        assertArrayEquals(new double[] { 1.5, 1.8 }, UtilStochCP.getRecoursePlusCost(p, staffCost), 0);
        assertArrayEquals(new double[] { 0.5, 0.6 }, UtilStochCP.getRecourseMinusCost(p, staffCost), 0);

        p = read(HEAD + "useCostMult='true' plusCostMult='1.5' minusCostMult='0.5'><scenarioList>"
                + "<scenarioData filename='a.xml' probability='0.25'/><scenarioData filename='b.xml' probability='0.75'/>"
                + "</scenarioList></cco:scenariosParams>");
        assertEquals(0.75, p.getScenarioList().get(1).getProbability(), 0);
        // Without a plusCost element the field stays null, and the costs must come from the
        // multipliers.
        assertNull(p.plusCost);
        // Worked: 1.0 × 1.5 = 1.5 and 1.1 × 1.5 = 1.65. The tolerance is there because 1.1 × 1.5
        // is not exact in binary.
        assertArrayEquals(new double[] { 1.5, 1.65 }, UtilStochCP.getRecoursePlusCost(p, staffCost), 1e-15);
        // Worked: 1.0 × 0.5 = 0.5 and 1.1 × 0.5 = 0.55.
        assertArrayEquals(new double[] { 0.5, 0.55 }, UtilStochCP.getRecourseMinusCost(p, staffCost), 1e-15);
    }

    /**
     * Files refused when read: probabilities not summing to 1, an overtime multiplier below 1, a refund
     * multiplier above 1, no scenario, cost vectors missing when no multiplier is used.
     */
    @Test
    public void refusedFiles() throws Exception {
        // The probabilities sum to 0.9, not 1.
        String two = "<scenarioList><scenarioData filename='a.xml' probability='0.5'/>"
                + "<scenarioData filename='b.xml' probability='0.4'/></scenarioList>";
        String one = "<scenarioList><scenarioData filename='a.xml' probability='1'/></scenarioList>";
        String vectors = "<plusCost>1.5</plusCost><minusCost>0.5</minusCost></cco:scenariosParams>";
        // Each file breaks exactly one rule, in the order of the list above, so an acceptance
        // shows which check let it through.
        String[] files = { HEAD + "useCostMult='false' plusCostMult='1' minusCostMult='1'>" + two + vectors,
                HEAD + "useCostMult='true' plusCostMult='0.9' minusCostMult='0.5'>" + one + vectors,
                HEAD + "useCostMult='true' plusCostMult='1.5' minusCostMult='1.1'>" + one + vectors,
                HEAD + "useCostMult='true' plusCostMult='1.5' minusCostMult='0.5'><scenarioList/>" + vectors,
                HEAD + "useCostMult='false' plusCostMult='1' minusCostMult='1'>" + one + "</cco:scenariosParams>" };
        for (String xml : files) {
            try {
                read(xml);
                // The AssertionError from fail is not an UnmarshalException, so the catch below
                // cannot swallow it.
                fail("accepted: " + xml);
            } catch (UnmarshalException e) {
                // refused by afterUnmarshal
            }
        }
    }
}
