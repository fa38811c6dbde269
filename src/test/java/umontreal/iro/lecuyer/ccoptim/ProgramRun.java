package umontreal.iro.lecuyer.ccoptim;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a program from its main, in this JVM or in a child one, and returns what it printed; also reads
 * the staffing vector that several programs print.
 */
public final class ProgramRun {
    /** Exit code of the child JVM. */
    public final int exit;
    /** What the child JVM printed (stdout and stderr). */
    public final String out;

    private ProgramRun(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    /**
     * Runs the main of the given class with the given arguments in this JVM and returns what it printed
     * on <code>System.out</code>. An exception of main comes as an InvocationTargetException.
     */
    public static String run(Class<?> program, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output goes into the buffer as UTF-8 and is decoded below with the same charset; the old
        // stream is restored in finally, so a main that throws does not leave System.out
        // redirected.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            // The cast makes args the single argument of main; without it, the varargs invoke
            // would spread the array into separate arguments.
            program.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    /**
     * Runs the main of the given class with the given arguments in a child JVM with the test class path,
     * whose working directory is dir (the current one if null), for two minutes at most.
     */
    public static ProgramRun inChildJvm(File dir, Class<?> program, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(program.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // readAllBytes returns only when the child closes its output, normally at exit. Reading
        // before waiting keeps the child from blocking on a full pipe, and stderr comes through
        // the same stream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child has not ended, the assertion fails here, before exitValue, which would
        // throw.
        assertTrue("timed out", p.waitFor(2, TimeUnit.MINUTES));
        return new ProgramRun(p.exitValue(), out);
    }

    /**
     * Writes in dir a copy of the given file with the replacements done in turn (a regular expression
     * and its replacement, ...) and returns the copy.
     */
    public static File copyWith(File dir, String file, String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        // Replacements go in pairs and in turn, so each one sees the text left by the earlier
        // ones. An odd count throws on the last index. Both parts follow replaceAll rules, so '$'
        // and '\' in a replacement are special.
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replaceAll(replacements[i], replacements[i + 1]);
        // The copy keeps the name of the source, so a file of that name already in dir is
        // overwritten.
        File copy = new File(dir, new File(file).getName());
        Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    /** Returns the staffing vector printed as <tt>staffing = [a, b]</tt>. */
    public static int[] staffing(String out) {
        // Only the first match is read, and only a vector of exactly two non-negative integers
        // matches.
        Matcher m = Pattern.compile("staffing = \\[(\\d+), (\\d+)\\]").matcher(out);
        assertTrue(out, m.find());
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
    }
}
