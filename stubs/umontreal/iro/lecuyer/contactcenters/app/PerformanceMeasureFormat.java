// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import cern.colt.matrix.DoubleMatrix2D;

/**
 * Text reports of performance measures.
 */
public class PerformanceMeasureFormat {
    private PerformanceMeasureFormat() {}

    /**
     * Records the names of the call-centre and simulation parameter files in the evaluation information.
     */
    public static void addExperimentInfo(Map<String, Object> evalInfo, String ccParamsFile, String simParamsFile) {
        evalInfo.put("Call center parameter file", ccParamsFile);
        evalInfo.put("Simulation parameter file", simParamsFile);
    }

    /**
     * Writes the report of <tt>eval</tt> (with confidence intervals for a simulator) to the file
     * <tt>outputFile</tt>, or to the standard output if it is <tt>null</tt>.
     */
    public static void formatResults(ContactCenterEval eval, String outputFile) throws IOException {
        String report;
        if (eval instanceof ContactCenterSim) {
            report = formatEvalInfo(eval) + ((ContactCenterSim) eval).formatStatistics();
        }
        else {
            report = formatStatistics(eval);
        }
        if (outputFile == null) {
            System.out.println(report);
        }
        else {
            try (Writer w = new FileWriter(outputFile)) {
                w.write(report);
            }
        }
    }

    /**
     * Returns a report of the evaluation information of <tt>eval</tt> and of each of its performance measures.
     */
    public static String formatStatistics(ContactCenterEval eval) {
        StringBuilder sb = new StringBuilder(formatEvalInfo(eval));
        for (PerformanceMeasureType pm : eval.getPerformanceMeasures()) {
            DoubleMatrix2D m;
            try {
                m = eval.getPerformanceMeasure(pm);
            }
            catch (RuntimeException e) {
                continue;
            }
            if (m != null) {
                sb.append(formatMeasure(eval, pm, m)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String formatEvalInfo(ContactCenterEval eval) {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> info = eval.getEvalInfo();
        if (info != null && !info.isEmpty()) {
            sb.append("Evaluation information\n");
            for (Map.Entry<String, Object> e : info.entrySet()) {
                sb.append("   ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns a table of the matrix <tt>m</tt> of the measure <tt>pm</tt>, with named rows and columns.
     */
    public static String formatMeasure(ContactCenterEval eval, PerformanceMeasureType pm, DoubleMatrix2D m) {
        StringBuilder sb = new StringBuilder();
        sb.append(pm.getDescription()).append('\n');
        sb.append(String.format("%-24s", ""));
        for (int c = 0; c < m.columns(); c++) {
            sb.append(String.format(" %14s", columnName(eval, pm, c, m.columns())));
        }
        sb.append('\n');
        for (int r = 0; r < m.rows(); r++) {
            sb.append(String.format("%-24s", rowName(eval, pm, r, m.rows())));
            for (int c = 0; c < m.columns(); c++) {
                sb.append(String.format(" %14.6g", m.get(r, c)));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String typeName(ContactCenterEval eval, int k, int n) {
        int numTypes = eval.getNumContactTypes();
        if (k == numTypes && n == numTypes + 1) {
            return "All types";
        }
        String name = k < numTypes ? eval.getContactTypeName(k) : null;
        return name == null ? "Type " + k : name;
    }

    private static String groupName(ContactCenterEval eval, int i, int n) {
        int numGroups = eval.getNumAgentGroups();
        if (i == numGroups && n == numGroups + 1) {
            return "All groups";
        }
        String name = i < numGroups ? eval.getAgentGroupName(i) : null;
        return name == null ? "Group " + i : name;
    }

    static String rowName(ContactCenterEval eval, PerformanceMeasureType pm, int r, int rows) {
        switch (pm.getRowType()) {
        case AGENTGROUP:
            return groupName(eval, r, rows);
        case CONTACTTYPEAGENTGROUP:
            int numTypes = eval.getNumContactTypes();
            int numGroups = eval.getNumAgentGroups();
            int ip = numGroups > 1 ? numGroups + 1 : 1;
            int kp = numTypes > 1 ? numTypes + 1 : 1;
            return typeName(eval, r / ip, kp) + ", " + groupName(eval, r % ip, ip);
        default:
            return typeName(eval, r, rows);
        }
    }

    static String columnName(ContactCenterEval eval, PerformanceMeasureType pm, int c, int columns) {
        if (pm.getColumnType() == PerformanceMeasureType.ColumnType.AGENTGROUP) {
            return groupName(eval, c, columns);
        }
        int numPeriods = eval.getNumMainPeriods();
        if (columns == 1) {
            return "Value";
        }
        if (c == numPeriods && columns == numPeriods + 1) {
            return "All periods";
        }
        return "Period " + c;
    }
}
