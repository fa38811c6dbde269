package umontreal.iro.lecuyer.ccoptim.util.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GoldenSectionSearchProgramTest {

    @Test
    public void mainFindsIntegerMinimum() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // x^2 - 2x - 1 has its minimum -2 at x = 1
            GoldenSectionSearchTest.main(new String[] { "-10", "10", "1" });
        } finally {
            System.setOut(out);
        }
        assertEquals("Result : x = 1.0, f(x) = -2.0", buf.toString().trim());
    }
}
