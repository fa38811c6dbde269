package umontreal.iro.lecuyer.ccoptim.stochcp;

import static org.junit.Assert.assertArrayEquals;

import ilog.cplex.IloCplex;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Step 2 of the two-step method, solved as TwoStep does: the base staffing and recourse of least expected
 * cost giving each scenario at least its own staffing. Scenario staffings (2, 6), (2, 8) and (5, 6);
 * staffing costs 1 and 1.1, agents added 1.5 and 1.8, removed -0.5 and -0.6, probability 1/3 each.
 */
public class Step2ProblemTest {

    /** Returns the base staffing, the net number of agents added over the scenarios, and the cost. */
    private static double[] solve(boolean useRecourse) throws Exception {
        // The model is created before Step2Problem receives it.
        CallCenter cc = new CallCenter(new CallCenterParamsConverter().unmarshal(new File("examples/cc-2types.xml")));
        cc.create();
        ScenariosParams scen = (ScenariosParams) JAXBContext.newInstance(ScenariosParams.class).createUnmarshaller()
                .unmarshal(new FileReader("examples/scenarios.xml"));
        List<ArrayList<Integer>> sol = new ArrayList<ArrayList<Integer>>();
        sol.add(new ArrayList<Integer>(Arrays.asList(2, 6)));
        sol.add(new ArrayList<Integer>(Arrays.asList(2, 8)));
        sol.add(new ArrayList<Integer>(Arrays.asList(5, 6)));
        Step2Problem st = new Step2Problem(cc, scen, sol, new double[] { 1.0, 1.1 }, true);
        // Set before buildProblem, so the model it builds has recourse or not.
        st.setUseRecourse(useRecourse);
        IloCplex cplex = st.buildProblem(sol);
        // Passing null turns off the CPLEX log output.
        cplex.setOut(null);
        cplex.solve();
        // Layout: [0..1] base staffing per group, [2..3] net agents added per group summed over
        // scenarios, [4] objective.
        double[] res = new double[5];
        for (int g = 0; g < 2; g++) {
            res[g] = cplex.getValue(st.yVar[g]);
            // useRecourse is part of the loop condition, so the recourse variables are never read
            // when recourse is off, and the net counts stay 0.
            for (int m = 0; useRecourse && m < 3; m++)
                res[2 + g] += cplex.getValue(st.rPlusVar[g][m]) - cplex.getValue(st.rMinusVar[g][m]);
        }
        res[4] = cplex.getObjValue();
        // Releases the native CPLEX model.
        cplex.end();
        return res;
    }

    /**
     * Group 0: 2 agents, 3 added in the third scenario (2 + 4.5/3 = 3.5, against 4 for 5 agents with 3
     * removed in two scenarios); group 1: 6 agents, 2 added in the second (6.6 + 3.6/3 = 7.8). Cost 11.3.
     */
    @Test
    public void withRecourse() throws Exception {
        // Worked: 2 × 1 + 6 × 1.1 = 8.6, plus 3 × 1.5 / 3 = 1.5 and 2 × 1.8 / 3 = 1.2, giving
        // 11.3.
        assertArrayEquals(new double[] { 2, 6, 3, 2, 11.3 }, solve(true), 1e-6);
    }

    /** Without recourse the staffing must cover every scenario: 5 and 8, cost 13.8. */
    @Test
    public void withoutRecourse() throws Exception {
        // Worked: 5 × 1 + 8 × 1.1 = 13.8.
        assertArrayEquals(new double[] { 5, 8, 0, 0, 13.8 }, solve(false), 1e-6);
    }
}
