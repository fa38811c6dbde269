package umontreal.iro.lecuyer.contactcenters.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.CTMCRepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;

/**
 * The kind of simulation is the root element of the file; invalid values are refused with a message.
 */
public class SimParamsConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEachKindOfSimulation() throws Exception {
        SimParamsConverter cnv = new SimParamsConverter();
        RepSimParams rep = (RepSimParams) cnv.unmarshal(new File("examples/sim-rep.xml"));
        assertEquals(20, rep.getMinReplications());
        assertArrayEquals(new long[] { 12345, 12345, 12345, 12345, 12345, 12345 }, rep.getRandomStreams().getSeed());
        BatchSimParams batch = cnv.unmarshalOrExit(new File("examples/sim-batch.xml"));
        assertEquals("PT10H", batch.getBatchSize().toString());
        assertEquals(2, batch.getWarmupBatches());
        assertEquals(0, batch.getCurrentPeriod());
        SimParams ctmc = cnv.unmarshal(new File("examples/sim-ctmc.xml"));
        assertEquals(36000000L, ((CTMCRepSimParams) ctmc).getTimeHorizon().getTimeInMillis(new java.util.Date(0)));
        assertEquals(0.95, ctmc.getReport().getConfidenceLevel(), 0);

        File bad = tmp.newFile();
        Files.write(bad.toPath(), "<repSimParams minReplications=\"0\"/>".getBytes("UTF-8"));
        try {
            cnv.unmarshal(bad);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("minReplications"));
        }
    }
}
