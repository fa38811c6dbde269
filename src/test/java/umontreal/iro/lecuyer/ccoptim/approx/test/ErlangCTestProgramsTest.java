package umontreal.iro.lecuyer.ccoptim.approx.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static umontreal.iro.lecuyer.ccoptim.ProgramRun.run;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the programs that compare the Erlang C waiting-time approximations with
 * Erlang C, and reads the blocks of values they print: a header line, then
 * values as "( awt , value )" pairs or "[v1, v2, ...]" lists.
 */
public class ErlangCTestProgramsTest {

    /**
     * Group 1 is the second number of "( awt , value )". Numbers in exponent form do not match, so
     * such pairs are not read.
     */
    private static final Pattern PAIR = Pattern.compile("\\(\\s*-?[\\d.]+\\s*,\\s*(-?[\\d.]+)\\s*\\)");
    /**
     * A decimal point is required, so integer tokens in a list are skipped.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+\\.\\d+");

    /** The printed blocks, in order: header, then values. */
    private static List<Object[]> blocks(Class<?> program) throws Exception {
        List<Object[]> blocks = new ArrayList<Object[]>();
        for (String line : run(program).split("\n")) {
            String s = line.trim();
            if (s.isEmpty())
                continue;
            // A line not starting with '[', '(', a digit or '-' opens a new block. A value line
            // before any header makes blocks.get(-1) throw.
            if (!s.matches("^\\[?(\\(|-?\\d).*")) {
                blocks.add(new Object[] { s, new ArrayList<Double>() });
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Double> values = (List<Double>) blocks.get(blocks.size() - 1)[1];
            // A line with '(' is read as pairs; any other value line as a plain list.
            Matcher m = (s.contains("(") ? PAIR : NUMBER).matcher(s);
            while (m.find())
                values.add(Double.parseDouble(s.contains("(") ? m.group(1) : m.group()));
        }
        return blocks;
    }

    /** The value lists of the blocks whose header starts with prefix. */
    @SuppressWarnings("unchecked")
    private static List<List<Double>> values(List<Object[]> blocks, String prefix) {
        List<List<Double>> r = new ArrayList<List<Double>>();
        for (Object[] b : blocks)
            if (((String) b[0]).startsWith(prefix))
                r.add((List<Double>) b[1]);
        return r;
    }

    private static double maxDiff(List<Double> a, List<Double> b) {
        // Lists of different lengths fail here rather than being compared in part.
        assertEquals(a.size(), b.size());
        double d = 0;
        for (int i = 0; i < a.size(); i++)
            d = Math.max(d, Math.abs(a.get(i) - b.get(i)));
        return d;
    }

    /**
     * Each of the three approximations (blocks for D = small, medium, large)
     * comes closer to Erlang C as D grows.
     */
    private static void approachesErlangC(List<Object[]> blocks) {
        List<Double> erlangC = values(blocks, "ErlangC SL").get(0);
        List<List<Double>> approx = values(blocks, "D = ");
        // Three approximations times three values of D, each approximation's blocks adjacent and
        // in the order small, medium, large.
        assertEquals(9, approx.size());
        // j is the first block of one approximation; j + 1 and j + 2 must each be strictly closer
        // to Erlang C.
        for (int j = 0; j < 9; j += 3) {
            assertTrue(maxDiff(approx.get(j + 1), erlangC) < maxDiff(approx.get(j), erlangC));
            assertTrue(maxDiff(approx.get(j + 2), erlangC) < maxDiff(approx.get(j + 1), erlangC));
        }
    }

    /** Lambda 3, mu 1, 4 agents: Erlang C service level 0.490566 at AWT 0, 0.812590 at AWT 1. */
    @Test
    public void test1() throws Exception {
        List<Object[]> blocks = blocks(ErlangCTest1.class);
        List<Double> erlangC = values(blocks, "ErlangC SL").get(0);
        assertEquals(0.490566, erlangC.get(0), 1e-6);
        // Index 0 is AWT 0 and index 10 is AWT 1, so the program's AWT step is 0.1.
        assertEquals(0.812590, erlangC.get(10), 1e-6);
        approachesErlangC(blocks);
    }

    /** Lambda 37, mu 1, 40 agents: Erlang C service level 0.472477 at AWT 0. */
    @Test
    public void test2() throws Exception {
        List<Object[]> blocks = blocks(ErlangCTest2.class);
        assertEquals(0.472477, values(blocks, "ErlangC SL").get(0).get(0), 1e-6);
        approachesErlangC(blocks);
    }

    /** D 200, loads 0.25 to 0.875: the second approximation is nearer Erlang C than the paper's at every load. */
    @Test
    public void test3() throws Exception {
        List<Object[]> blocks = blocks(ErlangCTest3.class);
        assertEquals(0.490566, values(blocks, "ErlangC SL, load = 0.75").get(0).get(0), 1e-6);
        List<List<Double>> paper = values(blocks, "Abs. error (approx - erlangC)");
        List<List<Double>> approx2 = values(blocks, "Abs. error (approx2 - erlangC)");
        assertEquals(4, paper.size());
        assertEquals(4, approx2.size());
        // Against a list of zeros, maxDiff is the largest absolute error of a block.
        List<Double> zero = new ArrayList<Double>();
        for (int i = 0; i < paper.get(0).size(); i++)
            zero.add(0.0);
        for (int l = 0; l < 4; l++)
            assertTrue(maxDiff(approx2.get(l), zero) < maxDiff(paper.get(l), zero));
    }

    /**
     * ErlangCTest4 (D 1000) takes about a minute; its classes with D 600 and load
     * 0.5, an LP that GLOP fails on and SCIP solves. The expected values are those of
     * the steady-state equations solved directly, without the LP.
     */
    @Test
    public void test4Settings() {
        // gamma = (1/3) * 2400^0.75, about 114.3.
        double gamma = 2.0 / (3 * 2.0) * Math.pow(600 * 4, 0.75);
        ErlangCWaitApprox approx = new ErlangCWaitApprox(2.0, 1.0, 4, 600, gamma);
        approx.verbose = false;
        approx.cplexSolve = true;
        assertEquals(0.974456921, approx.computeServiceLevel(1.0), 1e-6);
        assertEquals(0.175166756, approx.computeProbDelay(), 1e-6);
    }
}
