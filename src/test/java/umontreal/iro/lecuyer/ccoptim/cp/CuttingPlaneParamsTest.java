/*
 * Reads cutting-plane parameter XML through JAXB, either from example files or from inline text.
 * It checks the values that are read and the messages given when reading refuses a value.
 * assertRefused expects the refusal as an UnmarshalException and compares the message of the
 * exception's deepest cause.
 */
package umontreal.iro.lecuyer.ccoptim.cp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileReader;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;

import org.junit.Test;

/**
 * Reading the cutting-plane parameter files as the programs do, and the checks done after reading.
 */
public class CuttingPlaneParamsTest {
    /**
     * Namespace declaration put into each inline root element so that it carries the cco prefix.
     */
    public static final String NS = "xmlns:cco=\"http://www.iro.umontreal.ca/lecuyer/ccoptim\"";

    public static Object read(Class<?> c, String xml) throws Exception {
        // Text starting with '<' is parsed as XML itself; anything else is opened as a file path.
        return JAXBContext.newInstance(c).createUnmarshaller().unmarshal(
                xml.startsWith("<") ? new StringReader(xml) : new FileReader(xml));
    }

    /** Checks that the file (or text) is refused and that the message of the check is given. */
    public static void assertRefused(Class<?> c, String xml, String message) throws Exception {
        try {
            read(c, xml);
            // fail throws an AssertionError, which is not an UnmarshalException, so an input that
            // is accepted escapes the catch and fails the test.
            fail("Accepted: " + xml);
        } catch (UnmarshalException e) {
            // Walks getCause until it returns null; an exception with no cause has its own message
            // compared.
            Throwable t = e;
            while (t.getCause() != null)
                t = t.getCause();
            assertEquals(message, t.getMessage());
        }
    }

    @Test
    public void readsTheExampleFiles() throws Exception {
        CuttingPlaneParams p = (CuttingPlaneParams) read(CuttingPlaneParams.class, "examples/cuttingplane.xml");
        assertEquals(0.1, p.skillCost, 0);
        assertEquals(CuttingPlaneOptimizer.LocalSearchMethod.SIMPLE_GREEDY_SEARCH, p.localSearchMethod);
        CuttingPlaneExtParams e = (CuttingPlaneExtParams) read(CuttingPlaneExtParams.class,
                "examples/cuttingplane-ext.xml");
        assertEquals(CuttingPlaneOptimizer.LocalSearchMethod.SIM_CORRECTOR, e.localSearchMethod);
        assertEquals(120, e.maxCPUSec);
        assertEquals(60, e.maxCPCPUSec);
        // The space-separated text of loadCoefficient becomes a two-entry double array.
        CuttingPlaneParams l = (CuttingPlaneParams) read(CuttingPlaneParams.class, "<cco:cuttingPlaneParams " + NS
                + "><loadCoefficient>1.2 1.1</loadCoefficient></cco:cuttingPlaneParams>");
        assertArrayEquals(new double[] { 1.2, 1.1 }, l.loadCoefficient, 0);
    }

    @Test
    public void refusesInvalidValues() throws Exception {
        assertRefused(CuttingPlaneParams.class, "examples/cuttingplane-invalid.xml",
                "lowOverallSubStep cannot be smaller than defaultSubStep!");
        // Each inline case sets a single attribute, and the expected message is compared word for
        // word.
        assertRefused(CuttingPlaneParams.class, "<cco:cuttingPlaneParams " + NS + " pivotOverallSL=\"1.5\"/>",
                "pivotOverallSL must be in interval [0, 1].");
        assertRefused(CuttingPlaneParams.class, "<cco:cuttingPlaneParams " + NS + " pivotPerCallSL=\"-0.5\"/>",
                "pivotPerCallSL must be in interval [0, 1].");
        assertRefused(CuttingPlaneParams.class, "<cco:cuttingPlaneParams " + NS + " slHCorrectionGap=\"-0.1\"/>",
                "qosHCorrectionGap cannot be negative!");
        // Cross-field check: a maxCPUSec of 30 below a maxCPCPUSec of 60 is refused, while the
        // example file's 120 and 60 are read without error.
        assertRefused(CuttingPlaneExtParams.class, "<cco:cuttingPlaneExtParams " + NS
                + " maxCPCPUSec=\"60\" maxCPUSec=\"30\"/>", "maxCPUSec cannot be smaller than maxCPCPUSec !");
        assertRefused(CuttingPlaneExtParams.class, "<cco:cuttingPlaneExtParams " + NS
                + " roundLPThreshold=\"2\"/>", "ldFracRatio must be between 0 and 1 !");
    }
}
