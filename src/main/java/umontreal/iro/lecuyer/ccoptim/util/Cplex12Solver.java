/*
 * Wraps one IloCplex model behind the Solver interface. The variables added by initVar and
 * initIntVar form a single list, and every coefficient array passed later must match its current
 * length. Each constraint is kept twice, as a CPLEX range and as local copies of its coefficients,
 * right-hand side and sense, all sharing the index that addGe, addLe or addEq returns. getSlack
 * works from those copies and the values stored by the last successful solve, so solve must run
 * before getObjValue, getSolution or getSlack.
 */
package umontreal.iro.lecuyer.ccoptim.util;

import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloRange;
import ilog.cplex.IloCplex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link Solver} on the CPLEX 12 Java API. Successive calls to
 * {@link #initIntVar} and {@link #initVar} append variables, in the order of
 * the calls; coefficient arrays are indexed in that order. The solver log is
 * silenced.
 * <p>
 * It can be initialized from a string of <code>name=value</code> pairs of
 * CPLEX double parameters (<code>TiLim</code>, <code>EpGap</code>,
 * <code>TreLim</code>), separated by spaces, commas or semicolons, e.g.
 * <code>"TiLim=60 EpGap=0.01"</code>.
 * 
 */
public class Cplex12Solver implements Solver, Initializable {

   protected IloCplex cplex;
   /**
    * The position of a variable in this list is its index in every coefficient array and in the
    * solution.
    */
   protected List<IloNumVar> vars = new ArrayList<IloNumVar>();
   protected boolean maximize = false;
   /**
    * Stays null until an objective is set, and getObjCoefficients throws while it is null.
    */
   protected double[] objCoef = null;
   /**
    * Never given to CPLEX; solve adds it to the value CPLEX reports.
    */
   protected double objConst = 0;

   /** Constraints: coefficients, right-hand side, sense ('G', 'L' or 'E'). */
   protected List<IloRange> ranges = new ArrayList<IloRange>();
   /**
    * These three lists run parallel to ranges, so one index selects the same constraint in all
    * four.
    */
   protected List<double[]> consCoef = new ArrayList<double[]>();
   protected List<Double> consRhs = new ArrayList<Double>();
   protected List<Character> consType = new ArrayList<Character>();

   /**
    * Null until a solve succeeds; the getters test it to tell whether the model has been solved.
    */
   protected double[] solution = null;
   protected double objValue;

   public Cplex12Solver() {
      try {
         cplex = new IloCplex();
         cplex.setOut(null);
      } catch (IloException e) {
         throw new SolverException("Cannot create the CPLEX model: " + e.getMessage());
      }
   }

   /** Solves the model and returns the objective value. */
   public double solve() throws SolverException {
      try {
         // solve returns false when CPLEX finds no feasible solution; this call then changes
         // neither solution nor objValue.
         if (!cplex.solve())
            throw new SolverException("No solution found, status: " + cplex.getStatus());
         // Values are read in the order of vars, so solution[i] belongs to the i-th variable
         // added.
         solution = new double[vars.size()];
         for (int i = 0; i < solution.length; i++)
            solution[i] = cplex.getValue(vars.get(i));
         // For example, if CPLEX reports 10 and the constant is 2, the result is 12.
         objValue = cplex.getObjValue() + objConst;
         return objValue;
      } catch (IloException e) {
         throw new SolverException(e.getMessage());
      }
   }

   public boolean free() {
      cplex.end();
      return true;
   }

   public boolean canSolveIP() {
      return true;
   }

   public void initVar(double[] min, double[] max)
         throws IllegalArgumentException, SolverException {
      initVar(min, max, null);
   }

   public void initVar(double[] min, double[] max, String[] names)
         throws IllegalArgumentException, SolverException {
      // Lengths are checked before any variable is created, so mismatched arrays add nothing to
      // the model.
      checkBounds(min.length, max.length, names);
      try {
         // If CPLEX fails partway through, the variables added earlier in this call stay in vars.
         for (int i = 0; i < min.length; i++)
            vars.add(cplex.numVar(min[i], max[i], names == null ? null : names[i]));
      } catch (IloException e) {
         throw new SolverException(e.getMessage());
      }
   }

   public void initIntVar(int[] min, int[] max)
         throws IllegalArgumentException, SolverException {
      initIntVar(min, max, null);
   }

   public void initIntVar(int[] min, int[] max, String[] names)
         throws IllegalArgumentException, SolverException {
      checkBounds(min.length, max.length, names);
      try {
         for (int i = 0; i < min.length; i++)
            vars.add(cplex.intVar(min[i], max[i], names == null ? null : names[i]));
      } catch (IloException e) {
         throw new SolverException(e.getMessage());
      }
   }

   private static void checkBounds(int nmin, int nmax, String[] names) {
      // names may be null; when it is given, it must be as long as the bound arrays.
      if (nmin != nmax || (names != null && names.length != nmin))
         throw new IllegalArgumentException("Bounds and names must have the same length");
   }

   /** Returns the linear expression coef.x. */
   private IloLinearNumExpr expr(double[] coef) throws IloException {
      // An array built before more variables were added no longer matches vars.size() and is
      // rejected here.
      if (coef.length != vars.size())
         throw new IllegalArgumentException("Coefficient vector of length " + coef.length
               + " for " + vars.size() + " variables");
      IloLinearNumExpr lin = cplex.linearNumExpr();
      // Zero coefficients are skipped, so the expression holds only the variables that actually
      // appear.
      for (int i = 0; i < coef.length; i++)
         if (coef[i] != 0)
            lin.addTerm(coef[i], vars.get(i));
      return lin;
   }

   public void addMinimize(double[] coef) throws IllegalArgumentException,
         SolverException {
      setObjective(coef, 0, false);
   }

   public void addMinimize(double[] coef, double objConst)
         throws IllegalArgumentException, SolverException {
      setObjective(coef, objConst, false);
   }

   public void addMaximize(double[] coef) throws IllegalArgumentException,
         SolverException {
      setObjective(coef, 0, true);
   }

   public void addMaximize(double[] coef, double objConst)
         throws IllegalArgumentException, SolverException {
      setObjective(coef, objConst, true);
   }

   private void setObjective(double[] coef, double objConst, boolean max) {
      try {
         if (max)
            cplex.addMaximize(expr(coef));
         else
            cplex.addMinimize(expr(coef));
      } catch (IloException e) {
         throw new SolverException(e.getMessage());
      }
      // The copies are stored only after CPLEX accepts the objective, so a failed call leaves them
      // unchanged.
      this.objCoef = coef.clone();
      this.objConst = objConst;
      this.maximize = max;
   }

   public double getObjValue() throws NullPointerException {
      if (solution == null)
         throw new NullPointerException("The model has not been solved");
      return objValue;
   }

   public double[] getSolution() throws NullPointerException {
      if (solution == null)
         throw new NullPointerException("The model has not been solved");
      return solution.clone();
   }

   public int addGe(double[] coefs, double rhs)
         throws IllegalArgumentException, SolverException {
      return addConstraint(coefs, rhs, 'G');
   }

   public int addEq(double[] coefs, double rhs)
         throws IllegalArgumentException, SolverException {
      return addConstraint(coefs, rhs, 'E');
   }

   public int addLe(double[] coefs, double rhs)
         throws IllegalArgumentException, SolverException {
      return addConstraint(coefs, rhs, 'L');
   }

   /** Adds the constraint and returns its index. */
   private int addConstraint(double[] coef, double rhs, char type) {
      try {
         // Each sense maps to a range: 'G' with rhs 5 gives [5, +infinity], 'L' gives [-infinity,
         // 5] and 'E' gives [5, 5].
         ranges.add(cplex.addRange(lower(rhs, type), expr(coef), upper(rhs, type)));
      } catch (IloException e) {
         throw new SolverException(e.getMessage());
      }
      // Cloning keeps later edits to the caller's array from changing the slack computed for this
      // constraint.
      consCoef.add(coef.clone());
      consRhs.add(rhs);
      consType.add(type);
      // The returned index is the position in ranges that changeConstraint and getSlack expect.
      return ranges.size() - 1;
   }

   private static double lower(double rhs, char type) {
      return type == 'L' ? Double.NEGATIVE_INFINITY : rhs;
   }

   private static double upper(double rhs, char type) {
      return type == 'G' ? Double.POSITIVE_INFINITY : rhs;
   }

   /**
    * Replaces constraint <code>consIndex</code> by coef.x (conType) rhs, where
    * conType is 'G' (&gt;=), 'L' (&lt;=) or 'E' (==).
    */
   public void changeConstraint(int consIndex, double[] coef, double rhs,
         char conType) throws SolverException {
      // Lower-case senses are accepted here, and the sense is stored in upper case so that
      // getSlack can compare it with 'G'.
      char type = Character.toUpperCase(conType);
      if (type != 'G' && type != 'L' && type != 'E')
         throw new SolverException("Unknown constraint type: " + conType);
      checkIndex(consIndex);
      try {
         IloRange r = ranges.get(consIndex);
         // The expression and bounds are changed on the existing range, so the constraint keeps
         // its index.
         r.setExpr(expr(coef));
         r.setBounds(lower(rhs, type), upper(rhs, type));
      } catch (IloException e) {
         throw new SolverException(e.getMessage());
      }
      // Local copies are updated only after CPLEX accepts the change.
      consCoef.set(consIndex, coef.clone());
      consRhs.set(consIndex, rhs);
      consType.set(consIndex, type);
   }

   private void checkIndex(int consIndex) {
      if (consIndex < 0 || consIndex >= ranges.size())
         throw new SolverException("No constraint of index " + consIndex);
   }

   /**
    * Returns the slack of the constraint in the last solution: coef.x - rhs
    * for a &gt;= constraint, rhs - coef.x otherwise (non-negative when
    * satisfied).
    */
   public double getSlack(int consIndex) throws SolverException {
      checkIndex(consIndex);
      if (solution == null)
         throw new SolverException("The model has not been solved");
      double[] coef = consCoef.get(consIndex);
      double lhs = 0;
      // The loop stops at the shorter array, so a constraint built before later variables were
      // added still counts only its own terms.
      for (int i = 0; i < coef.length && i < solution.length; i++)
         lhs += coef[i] * solution[i];
      double rhs = consRhs.get(consIndex);
      // For example, a 'G' constraint with coef.x = 7 and rhs = 5 has slack 2, and 'L' or 'E'
      // gives -2. An 'E' constraint can therefore have a negative slack when coef.x exceeds rhs.
      return consType.get(consIndex) == 'G' ? lhs - rhs : rhs - lhs;
   }

   /** Returns "MAX" or "MIN". */
   public String getObjSense() throws SolverException {
      return maximize ? "MAX" : "MIN";
   }

   public double[] getObjCoefficients() throws SolverException {
      if (objCoef == null)
         throw new SolverException("No objective");
      return objCoef.clone();
   }

   public double getObjConstant() throws SolverException {
      return objConst;
   }

   /** Not supported: models are built through the other methods. */
   public void readLP(String file) throws IOException {
      throw new UnsupportedOperationException("readLP is not supported");
   }

   public void writeLP(String file) throws IOException {
      try {
         // CPLEX picks the file format from the file name's extension, and its errors are passed
         // on as IOException.
         cplex.exportModel(file);
      } catch (IloException e) {
         throw new IOException(e.getMessage());
      }
   }

   public void initFromString(String s) {
      // Separators may be mixed, so "TiLim=60, EpGap=0.01" gives the tokens "TiLim=60" and
      // "EpGap=0.01". A leading comma or an empty string gives an empty token, which the next test
      // skips.
      for (String pair : s.trim().split("[\\s,;]+")) {
         if (pair.isEmpty())
            continue;
         // "a=b=c" or "TiLim" alone does not split into exactly two parts and is rejected.
         String[] kv = pair.split("=");
         if (kv.length != 2)
            throw new IllegalArgumentException("Expected name=value: " + pair);
         IloCplex.DoubleParam p;
         if (kv[0].equals("TiLim"))
            p = IloCplex.DoubleParam.TiLim;
         else if (kv[0].equals("EpGap"))
            p = IloCplex.DoubleParam.EpGap;
         else if (kv[0].equals("TreLim"))
            p = IloCplex.DoubleParam.TreLim;
         else
            throw new IllegalArgumentException("Unknown CPLEX parameter: " + kv[0]);
         try {
            // A value that is not a number makes parseDouble throw NumberFormatException, and the
            // parameters set from earlier tokens stay set.
            cplex.setParam(p, Double.parseDouble(kv[1]));
         } catch (IloException e) {
            throw new SolverException(e.getMessage());
         }
      }
   }

   public boolean canInitFromString() {
      return true;
   }

   public void initFromArray(Object[] objs) {
      // This solver can be initialized only from a string, as the canInitFrom methods below
      // report.
      throw new UnsupportedOperationException();
   }

   public void initFromMap(Map<String, Object> map) {
      throw new UnsupportedOperationException();
   }

   public boolean canInitFromArray() {
      return false;
   }

   public boolean canInitFromMap() {
      return false;
   }
}
