// Replaces the CPLEX API (ilog.cplex), written from the project's callers; the solving is handed to Google OR-Tools.
package ilog.cplex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.ortools.Loader;
import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPSolverParameters;
import com.google.ortools.linearsolver.MPVariable;

import ilog.concert.IloException;
import ilog.concert.IloIntVar;
import ilog.concert.IloLinearIntExpr;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloLinearNumExprIterator;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloObjective;
import ilog.concert.IloRange;

/**
 * Linear or mixed-integer model (variables, linear constraints, objective)
 * and its solver. The model is kept here; each {@link #solve()} hands it to
 * Google OR-Tools' linear solver: SCIP (else CBC) when there is an integer
 * variable, GLOP (else SCIP) otherwise. The model can grow between two solves.
 */
public class IloCplex {

    /** Double parameters: time limit (sec), relative MIP gap, tree memory limit (ignored). */
    public static class DoubleParam {
        public static final DoubleParam TiLim = new DoubleParam("TiLim");
        public static final DoubleParam EpGap = new DoubleParam("EpGap");
        public static final DoubleParam TreLim = new DoubleParam("TreLim");

        private final String name;

        private DoubleParam(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** Boolean parameters: presolve indicator. */
    public static class BooleanParam {
        public static final BooleanParam PreInd = new BooleanParam("PreInd");

        private final String name;

        private BooleanParam(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** Status of the last solve. */
    public static class Status {
        /**
         * Only these six statuses exist in this stub, unlike CPLEX, whose IloCplex.Status also has
         * values such as InfeasibleOrUnbounded and Bounded.
         */
        public static final Status Unknown = new Status("Unknown");
        public static final Status Optimal = new Status("Optimal");
        public static final Status Feasible = new Status("Feasible");
        public static final Status Infeasible = new Status("Infeasible");
        public static final Status Unbounded = new Status("Unbounded");
        public static final Status Error = new Status("Error");

        private final String name;

        private Status(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** Bounds at or beyond this magnitude mean no bound. */
    private static final double INFINITE_BOUND = 1e20;

    private static boolean nativesLoaded = false;

    private String name = "";
    private final List<Var> vars = new ArrayList<Var>();
    private final List<Range> ranges = new ArrayList<Range>();
    private Objective objective = null;
    private boolean output = true;
    private double timeLimit = -1;
    private double relGap = -1;
    private boolean presolve = true;

    private Status status = Status.Unknown;
    private double[] values = null;
    private double objValue;
    private double bestBound;

    public IloCplex() throws IloException {
        loadNatives();
    }

    private static synchronized void loadNatives() throws IloException {
        if (nativesLoaded)
            return;
        try {
            Loader.loadNativeLibraries();
        } catch (RuntimeException | LinkageError e) {
            throw new CpxException("Cannot load the OR-Tools native libraries: " + e);
        }
        nativesLoaded = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------- variables

    public IloNumVar numVar(double lb, double ub) throws IloException {
        return addVar(lb, ub, false, null);
    }

    public IloNumVar numVar(double lb, double ub, String name) throws IloException {
        return addVar(lb, ub, false, name);
    }

    public IloIntVar intVar(int lb, int ub, String name) throws IloException {
        return addVar(lb, ub, true, name);
    }

    public IloIntVar boolVar(String name) throws IloException {
        return addVar(0, 1, true, name);
    }

    private Var addVar(double lb, double ub, boolean integer, String name) throws IloException {
        if (lb > ub)
            throw new IloException("Empty domain for variable " + name + ": [" + lb + ", " + ub + "]");
        Var v = new Var(this, vars.size(), lb, ub, integer, name);
        vars.add(v);
        return v;
    }

    // -------------------------------------------------------------- expressions

    public IloLinearNumExpr linearNumExpr() {
        return new LinExpr(this);
    }

    public IloLinearIntExpr linearIntExpr() {
        return new LinExpr(this);
    }

    /** Returns the terms of an expression of this model as a new expression. */
    private LinExpr terms(IloNumExpr e) throws IloException {
        LinExpr t = new LinExpr(this);
        if (e instanceof Var)
            t.addTerm(1.0, (Var) e);
        else if (e instanceof LinExpr && ((LinExpr) e).model == this)
            t.add((LinExpr) e, 1.0);
        else
            throw new IloException("Expression not of this model: " + e);
        return t;
    }

    private LinExpr diff(IloNumExpr e1, IloNumExpr e2) throws IloException {
        LinExpr t = terms(e1);
        t.add(terms(e2), -1.0);
        return t;
    }

    // -------------------------------------------------------------- constraints

    public IloRange addLe(IloNumExpr e, double rhs) throws IloException {
        return addRange(Double.NEGATIVE_INFINITY, e, rhs);
    }

    public IloRange addLe(IloNumExpr e1, IloNumExpr e2) throws IloException {
        return addRange(Double.NEGATIVE_INFINITY, diff(e1, e2), 0, null);
    }

    public IloRange addGe(IloNumExpr e, double rhs) throws IloException {
        return addRange(rhs, e, Double.POSITIVE_INFINITY);
    }

    public IloRange addGe(IloNumExpr e1, IloNumExpr e2) throws IloException {
        return addRange(0, diff(e1, e2), Double.POSITIVE_INFINITY, null);
    }

    public IloRange addGe(IloNumExpr e, double rhs, String name) throws IloException {
        return addRange(rhs, terms(e), Double.POSITIVE_INFINITY, name);
    }

    public IloRange addGe(IloNumExpr e1, IloNumExpr e2, String name) throws IloException {
        return addRange(0, diff(e1, e2), Double.POSITIVE_INFINITY, name);
    }

    public IloRange addEq(IloNumExpr e, double rhs) throws IloException {
        return addRange(rhs, e, rhs);
    }

    public IloRange addRange(double lb, IloNumExpr e, double ub) throws IloException {
        return addRange(lb, terms(e), ub, null);
    }

    private IloRange addRange(double lb, LinExpr t, double ub, String name) {
        Range r = new Range(this, t, lb, ub, name);
        ranges.add(r);
        return r;
    }

    // ---------------------------------------------------------------- objective

    public IloObjective addMinimize(IloNumExpr e) throws IloException {
        objective = new Objective(terms(e), false);
        return objective;
    }

    public IloObjective addMaximize(IloNumExpr e) throws IloException {
        objective = new Objective(terms(e), true);
        return objective;
    }

    // --------------------------------------------------------------- parameters

    /** A value &lt;= 0 leaves the parameter unset; TreLim is ignored. */
    public void setParam(DoubleParam p, double v) throws IloException {
        // TreLim is dropped here, unlike CPLEX, which enforces the tree memory limit. A TiLim or
        // EpGap of 0 or less leaves the solver's default, whereas CPLEX takes 0 as a real setting:
        // EpGap 0 asks for a proven optimum.
        if (p == DoubleParam.TiLim)
            timeLimit = v;
        else if (p == DoubleParam.EpGap)
            relGap = v;
    }

    /** PreInd false turns the solver's presolve off. */
    public void setParam(BooleanParam p, boolean v) throws IloException {
        if (p == BooleanParam.PreInd)
            presolve = v;
    }

    /** A null stream silences the solver; otherwise the solver writes its log to the standard output. */
    public void setOut(OutputStream s) {
        // Any non-null stream only turns the log on, and the log then goes to the standard output,
        // unlike CPLEX, which writes its log to the stream it is given.
        output = s != null;
    }

    // ------------------------------------------------------------------ solving

    public boolean isMIP() throws IloException {
        for (Var v : vars)
            if (v.integer)
                return true;
        return false;
    }

    /** Builds the current model in the first available of the given OR-Tools solvers, or returns null. */
    private MPSolver build(String... engines) throws IloException {
        MPSolver s = null;
        for (int i = 0; s == null && i < engines.length; i++)
            s = MPSolver.createSolver(engines[i]);
        if (s == null)
            return null;
        MPVariable[] x = new MPVariable[vars.size()];
        for (Var v : vars)
            x[v.index] = s.makeVar(bound(v.lb), bound(v.ub), v.integer, v.name == null ? "" : v.name);
        for (Range r : ranges) {
            MPConstraint c = s.makeConstraint(bound(r.lb), bound(r.ub), r.name == null ? "" : r.name);
            for (int i = 0; i < r.expr.size; i++)
                c.setCoefficient(x[r.expr.idx[i]], c.getCoefficient(x[r.expr.idx[i]]) + r.expr.coef[i]);
        }
        MPObjective o = s.objective();
        if (objective != null) {
            LinExpr t = objective.expr;
            for (int i = 0; i < t.size; i++)
                o.setCoefficient(x[t.idx[i]], o.getCoefficient(x[t.idx[i]]) + t.coef[i]);
            o.setOptimizationDirection(objective.maximize);
        } else
            o.setMinimization();
        return s;
    }

    private static double bound(double b) {
        if (b >= INFINITE_BOUND)
            return MPSolver.infinity();
        if (b <= -INFINITE_BOUND)
            return -MPSolver.infinity();
        return b;
    }

    /** The OR-Tools solvers tried in turn: SCIP, then CBC, for a MIP; GLOP, then SCIP, for an LP. */
    private String[] engines() throws IloException {
        return isMIP() ? new String[] { "SCIP", "CBC" } : new String[] { "GLOP", "SCIP" };
    }

    /**
     * Solves the model; returns true if a feasible solution was found
     * (optimal, or feasible when the time limit was reached). When a solver
     * fails (e.g. GLOP on a badly scaled LP), the next one is tried.
     */
    public boolean solve() throws IloException {
        values = null;
        status = Status.Error;
        boolean found = false;
        for (String engine : engines()) {
            // Each solve builds a new solver from the whole model, so nothing from the previous
            // solve is used as a starting point, unlike CPLEX's default advanced start.
            MPSolver s = build(engine);
            if (s != null) {
                found = true;
                solveWith(s);
                if (status != Status.Error)
                    break;
            }
        }
        if (!found)
            throw new CpxException("No OR-Tools solver available for this " + (isMIP() ? "MIP" : "LP"));
        return values != null;
    }

    private void solveWith(MPSolver s) throws IloException {
        MPSolverParameters p = new MPSolverParameters();
        try {
            if (output)
                s.enableOutput();
            else
                s.suppressOutput();
            if (timeLimit > 0)
                s.setTimeLimit((long) Math.ceil(timeLimit * 1000));
            if (relGap > 0 && isMIP())
                p.setDoubleParam(MPSolverParameters.DoubleParam.RELATIVE_MIP_GAP, relGap);
            if (!presolve)
                p.setIntegerParam(MPSolverParameters.IntegerParam.PRESOLVE,
                        MPSolverParameters.PresolveValues.PRESOLVE_OFF.swigValue());
            switch (s.solve(p)) {
            case OPTIMAL: status = Status.Optimal; break;
            case FEASIBLE: status = Status.Feasible; break;
            case INFEASIBLE: status = Status.Infeasible; break;
            case UNBOUNDED: status = Status.Unbounded; break;
            case NOT_SOLVED: status = Status.Unknown; break;
            default: status = Status.Error;
            }
            if (status == Status.Optimal || status == Status.Feasible) {
                MPVariable[] x = s.variables();
                values = new double[x.length];
                for (int j = 0; j < x.length; j++)
                    values[j] = x[j].solutionValue();
                objValue = s.objective().value();
                bestBound = isMIP() ? s.objective().bestBound() : objValue;
            }
        } finally {
            p.delete();
            s.delete();
        }
    }

    public Status getStatus() throws IloException {
        return status;
    }

    private void checkSolution() throws IloException {
        if (values == null)
            throw new IloException("No solution exists (status " + status + ")");
    }

    /** Returns the value of a variable or linear expression in the last solution. */
    public double getValue(IloNumExpr e) throws IloException {
        checkSolution();
        LinExpr t = terms(e);
        double sum = 0;
        for (int i = 0; i < t.size; i++) {
            if (t.idx[i] >= values.length)
                throw new IloException("Variable added after the last solve: " + vars.get(t.idx[i]));
            sum += t.coef[i] * values[t.idx[i]];
        }
        return sum;
    }

    public double getObjValue() throws IloException {
        checkSolution();
        return objValue;
    }

    /** Best bound on the objective (the objective value for an LP). */
    public double getBestObjValue() throws IloException {
        checkSolution();
        return bestBound;
    }

    /** Relative gap |objective - best bound| / (1e-10 + |objective|). */
    public double getMIPRelativeGap() throws IloException {
        checkSolution();
        return Math.abs(objValue - bestBound) / (1e-10 + Math.abs(objValue));
    }

    /** Writes the model to a file in LP format. */
    public void exportModel(String fileName) throws IloException {
        // The output is always in LP format whatever the file name, unlike CPLEX, which chooses
        // the format from the extension, such as .mps or .sav.
        MPSolver s = build(engines());
        if (s == null)
            throw new CpxException("No OR-Tools solver available");
        try {
            Files.write(Paths.get(fileName), s.exportModelAsLpFormat(false).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IloException("Cannot write " + fileName + ": " + e.getMessage());
        } finally {
            s.delete();
        }
    }

    /** Frees the model and its solution. */
    public void end() {
        vars.clear();
        ranges.clear();
        objective = null;
        values = null;
        status = Status.Unknown;
    }

    public String toString() {
        return "IloCplex(" + name + ")";
    }

    // ------------------------------------------------------------ model objects

    private static class Var implements IloIntVar {
        final IloCplex model;
        final int index;
        final double lb, ub;
        final boolean integer;
        final String name;

        Var(IloCplex model, int index, double lb, double ub, boolean integer, String name) {
            this.model = model;
            this.index = index;
            this.lb = lb;
            this.ub = ub;
            this.integer = integer;
            this.name = name;
        }

        public String toString() {
            return name != null ? name : "x" + (index + 1);
        }
    }

    /** Terms coef[i] * var idx[i]; repeated variables add up when handed to the solver. */
    private static class LinExpr implements IloLinearNumExpr, IloLinearIntExpr {
        final IloCplex model;
        int[] idx = new int[4];
        double[] coef = new double[4];
        int size = 0;

        LinExpr(IloCplex model) {
            this.model = model;
        }

        public void addTerm(double c, IloNumVar var) throws IloException {
            if (!(var instanceof Var) || ((Var) var).model != model)
                throw new IloException("Variable not of this model: " + var);
            if (size == idx.length) {
                idx = Arrays.copyOf(idx, 2 * size);
                coef = Arrays.copyOf(coef, 2 * size);
            }
            idx[size] = ((Var) var).index;
            coef[size++] = c;
        }

        public void addTerm(int c, IloIntVar var) throws IloException {
            addTerm((double) c, (IloNumVar) var);
        }

        void add(LinExpr e, double factor) throws IloException {
            for (int i = 0; i < e.size; i++)
                addTerm(factor * e.coef[i], model.vars.get(e.idx[i]));
        }

        public IloLinearNumExprIterator linearIterator() {
            return new IloLinearNumExprIterator() {
                int i = 0;

                public boolean hasNext() {
                    return i < size;
                }

                public IloNumVar next() {
                    return model.vars.get(idx[i++]);
                }
            };
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size; i++)
                sb.append(i == 0 ? "" : " + ").append(coef[i]).append('*').append(model.vars.get(idx[i]));
            return sb.length() == 0 ? "0" : sb.toString();
        }
    }

    private static class Range implements IloRange {
        final IloCplex model;
        LinExpr expr;
        double lb, ub;
        final String name;

        Range(IloCplex model, LinExpr expr, double lb, double ub, String name) {
            this.model = model;
            this.expr = expr;
            this.lb = lb;
            this.ub = ub;
            this.name = name;
        }

        public void setExpr(IloNumExpr e) throws IloException {
            expr = model.terms(e);
        }

        public void setBounds(double lb, double ub) {
            this.lb = lb;
            this.ub = ub;
        }

        public String toString() {
            return lb + " <= " + expr + " <= " + ub;
        }
    }

    private static class Objective implements IloObjective {
        final LinExpr expr;
        final boolean maximize;

        Objective(LinExpr expr, boolean maximize) {
            this.expr = expr;
            this.maximize = maximize;
        }
    }
}
