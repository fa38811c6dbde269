/*
 * Runs the Combinations program and checks its output: the number of lines, that none repeat, and
 * the first and last line of each of its two lists.
 */
package umontreal.iro.lecuyer.ccoptim.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import umontreal.iro.lecuyer.ccoptim.ProgramRun;

public class CombinationsTest {

    @Test
    public void mainPrintsAllThreeElementCombinations() throws Exception {
        // \R matches any line break, so Windows line endings split the same way; trim drops the
        // final break.
        List<String> lines = Arrays.asList(ProgramRun.run(Combinations.class).trim().split("\\R"));
        // C(6,3) = 20 combinations of 0..5, then C(5,3) = 10 of the names
        assertEquals(30, lines.size());
        // A set of the same size as the list shows that no combination is printed twice.
        assertEquals(30, new HashSet<>(lines).size());
        assertEquals("[0, 1, 2]", lines.get(0));
        assertEquals("[3, 4, 5]", lines.get(19));
        assertEquals("[Alfred, Ben, Carl]", lines.get(20));
        assertEquals("[Carl, Drew, Edwin]", lines.get(29));
    }
}
