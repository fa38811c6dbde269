// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterSimListener;
import umontreal.iro.lecuyer.contactcenters.app.EvalOptionType;
import umontreal.iro.lecuyer.contactcenters.app.PerformanceMeasureType;
import umontreal.iro.lecuyer.contactcenters.app.params.BatchSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.RepSimParams;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * Simulator of a multi-skill call centre, by independent replications
 * ({@link RepSimParams}) or by batch means in steady state for one main period
 * ({@link BatchSimParams}); see {@link SimLogic}. The model is built by the
 * constructor and by {@link #reset()}; {@link #eval()} reuses it, reads the
 * simulation parameters again and, until {@link #newSeeds()}, uses the same
 * random numbers. Each simulator has its own event list, so that several can
 * run at once in different threads.
 */
public class CallCenterSim extends AbstractCallCenterSim {
   private CallCenterParams ccParams;
   private SimParams simParams;
   private CallCenter cc;
   private SimLogic logic;
   private int[] staffing;
   private int currentPeriod;
   private boolean evaluated;
   private final List<ContactCenterSimListener> listeners = new ArrayList<ContactCenterSimListener>();

   /**
    * Constructs a simulator of the model {@code ccp}, with the simulation
    * parameters {@code sp}; the model is built at once.
    * @param ccp the call-centre parameters
    * @param sp the simulation parameters ({@link RepSimParams} or {@link BatchSimParams})
    * @throws CallCenterCreationException if the model cannot be built
    */
   public CallCenterSim(CallCenterParams ccp, SimParams sp) throws CallCenterCreationException {
      reset(ccp, sp);
   }

   /**
    * Rebuilds the simulator for new parameter objects.
    * @param ccp the call-centre parameters
    * @param sp the simulation parameters
    * @throws CallCenterCreationException if the model cannot be built
    */
   public void reset(CallCenterParams ccp, SimParams sp) throws CallCenterCreationException {
      if (!(sp instanceof RepSimParams) && !(sp instanceof BatchSimParams))
         throw new CallCenterCreationException("The simulation parameters must be RepSimParams or BatchSimParams");
      CallCenter c = new CallCenter(ccp);
      c.create();
      ccParams = ccp;
      simParams = sp;
      cc = c;
      logic = new SimLogic(this, c, sp);
      staffing = null;
      evaluated = false;
      if (sp instanceof BatchSimParams)
         currentPeriod = ((BatchSimParams) sp).getCurrentPeriod();
      else if (currentPeriod >= c.getNumMainPeriods())
         currentPeriod = 0;
   }

   /**
    * Rebuilds the model from the same (possibly changed) parameter objects.
    * The staffing given by {@link EvalOptionType#STAFFINGVECTOR} is dropped;
    * the current period is kept.
    */
   public void reset() {
      int cp = currentPeriod;
      try {
         reset(ccParams, simParams);
      }
      catch (CallCenterCreationException e) {
         throw new IllegalStateException("Cannot rebuild the call center: " + e.getMessage(), e);
      }
      if (cp < cc.getNumMainPeriods()) {
         currentPeriod = cp;
         if (simParams instanceof BatchSimParams)
            ((BatchSimParams) simParams).setCurrentPeriod(cp);
      }
   }

   @Override
   public CallCenter getCallCenter() {
      return cc;
   }

   /**
    * Returns the simulation logic, whose {@code getSimParams()} is the
    * simulation parameters object in use.
    * @return the simulation logic
    */
   public SimLogic getSimLogic() {
      return logic;
   }

   public void eval() {
      int cp = simParams instanceof BatchSimParams ? ((BatchSimParams) simParams).getCurrentPeriod() : currentPeriod;
      currentPeriod = cp;
      logic.simulate(staffing, cp, listeners);
      evaluated = true;
   }

   public void newSeeds() {
      cc.getRandomStreams().resetNextSubstream();
   }

   public void addContactCenterSimListener(ContactCenterSimListener l) {
      listeners.add(l);
   }

   public boolean hasEvalOption(EvalOptionType option) {
      return option == EvalOptionType.STAFFINGVECTOR || option == EvalOptionType.CURRENTPERIOD;
   }

   /**
    * Returns the staffing vector (the one given, or else that of the
    * parameters: int[I] for the current period when there is one period or in
    * batch mode, int[I*P] group-major otherwise), or the current main period
    * as an {@code Integer}.
    */
   public Object getEvalOption(EvalOptionType option) {
      if (option == EvalOptionType.CURRENTPERIOD)
         return simParams instanceof BatchSimParams ? ((BatchSimParams) simParams).getCurrentPeriod() : currentPeriod;
      if (option == EvalOptionType.STAFFINGVECTOR) {
         if (staffing != null)
            return staffing.clone();
         int numGroups = cc.getNumAgentGroups(), numPeriods = cc.getNumMainPeriods();
         boolean single = numPeriods == 1 || simParams instanceof BatchSimParams;
         int[] s = new int[single ? numGroups : numGroups * numPeriods];
         for (int i = 0; i < numGroups; i++)
            if (single)
               s[i] = cc.getAgentGroupManager(i).getEffectiveStaffing(currentPeriod);
            else
               for (int p = 0; p < numPeriods; p++)
                  s[numPeriods * i + p] = cc.getAgentGroupManager(i).getEffectiveStaffing(p);
         return s;
      }
      throw new NoSuchElementException("Unsupported evaluation option: " + option);
   }

   /**
    * Sets the staffing ({@code int[I]}, applied to every main period, or
    * {@code int[I*P]} with index {@code P*i + p}) or the current main period
    * ({@code Integer}; in batch mode, the period simulated).
    */
   public void setEvalOption(EvalOptionType option, Object value) {
      if (option == EvalOptionType.STAFFINGVECTOR) {
         int[] s = (int[]) value;
         int numGroups = cc.getNumAgentGroups();
         if (s.length != numGroups && s.length != numGroups * cc.getNumMainPeriods())
            throw new IllegalArgumentException("The staffing vector has " + s.length + " elements, expected "
                  + numGroups + " or " + numGroups * cc.getNumMainPeriods());
         for (int n : s)
            if (n < 0)
               throw new IllegalArgumentException("Negative staffing " + n);
         staffing = s.clone();
      }
      else if (option == EvalOptionType.CURRENTPERIOD) {
         if (!(value instanceof Integer))
            throw new IllegalArgumentException("Argument for CURRENTPERIOD must be an object Integer.");
         int p = (Integer) value;
         if (p < 0 || p >= cc.getNumMainPeriods())
            throw new IllegalArgumentException("Invalid main period " + p);
         currentPeriod = p;
         if (simParams instanceof BatchSimParams)
            ((BatchSimParams) simParams).setCurrentPeriod(p);
      }
      else
         throw new NoSuchElementException("Unsupported evaluation option: " + option);
   }

   public PerformanceMeasureType[] getPerformanceMeasures() {
      return SimLogic.MEASURES.clone();
   }

   public boolean hasPerformanceMeasure(PerformanceMeasureType pm) {
      for (PerformanceMeasureType m : SimLogic.MEASURES)
         if (m == pm)
            return true;
      return false;
   }

   private SimLogic.RatioTally tally(PerformanceMeasureType pm) {
      if (!hasPerformanceMeasure(pm))
         throw new NoSuchElementException("Unsupported performance measure: " + pm);
      if (!evaluated)
         throw new IllegalStateException("eval() has not been called");
      return logic.getTally(pm);
   }

   /** Number of columns of the result: in batch mode, the single estimate is repeated for every period. */
   private int columns(PerformanceMeasureType pm, SimLogic.RatioTally t) {
      if (pm.getColumnType() == PerformanceMeasureType.ColumnType.PERIOD && logic.isBatch()) {
         int p = cc.getNumMainPeriods();
         return p > 1 ? p + 1 : 1;
      }
      return t.cols;
   }

   /**
    * Returns a new matrix of the estimates of {@code pm} (see
    * {@link SimLogic} for the shapes).
    */
   public DoubleMatrix2D getPerformanceMeasure(PerformanceMeasureType pm) {
      SimLogic.RatioTally t = tally(pm);
      int cols = columns(pm, t);
      DoubleMatrix2D m = new DenseDoubleMatrix2D(t.rows, cols);
      for (int r = 0; r < t.rows; r++)
         for (int c = 0; c < cols; c++)
            m.setQuick(r, c, t.average(r, t.cols == 1 ? 0 : c));
      return m;
   }

   public DoubleMatrix2D[] getConfidenceInterval(PerformanceMeasureType pm, double level) {
      SimLogic.RatioTally t = tally(pm);
      int cols = columns(pm, t);
      DoubleMatrix2D lo = new DenseDoubleMatrix2D(t.rows, cols);
      DoubleMatrix2D hi = new DenseDoubleMatrix2D(t.rows, cols);
      for (int r = 0; r < t.rows; r++)
         for (int c = 0; c < cols; c++) {
            int tc = t.cols == 1 ? 0 : c;
            double a = t.average(r, tc), h = t.halfWidth(r, tc, level);
            lo.setQuick(r, c, a - h);
            hi.setQuick(r, c, a + h);
         }
      return new DoubleMatrix2D[] { lo, hi };
   }

   public double getConfidenceLevel() {
      return simParams.getReport().getConfidenceLevel();
   }

   /**
    * Returns a report of every measure, with its confidence interval at
    * {@link #getConfidenceLevel()}.
    */
   @Override
   public String formatStatistics() {
      double level = getConfidenceLevel();
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("%s: %d %s%n", logic.isBatch() ? "Batch means" : "Independent replications",
            logic.getNumObservations(), logic.isBatch() ? "batches" : "replications"));
      for (PerformanceMeasureType pm : SimLogic.MEASURES) {
         DoubleMatrix2D m = getPerformanceMeasure(pm);
         DoubleMatrix2D[] ci = getConfidenceInterval(pm, level);
         sb.append(String.format("%n%s (%d%% confidence intervals)%n", pm.getDescription(),
               Math.round(100 * level)));
         for (int r = 0; r < m.rows(); r++) {
            sb.append(String.format("%-22s", rowName(pm, r, m.rows())));
            for (int c = 0; c < m.columns(); c++)
               sb.append(String.format("  %10.4g [%.4g, %.4g]", m.getQuick(r, c), ci[0].getQuick(r, c),
                     ci[1].getQuick(r, c)));
            sb.append('\n');
         }
      }
      return sb.toString();
   }

   private String rowName(PerformanceMeasureType pm, int r, int rows) {
      boolean groups = pm.getRowType() == PerformanceMeasureType.RowType.AGENTGROUP;
      int n = groups ? getNumAgentGroups() : getNumContactTypes();
      if (r == n && rows == n + 1)
         return groups ? "All groups" : "All types";
      String name = groups ? getAgentGroupName(r) : getContactTypeName(r);
      return name != null ? name : (groups ? "Group " : "Type ") + r;
   }

   /**
    * Reads call-centre parameters from an XML file (exits on error).
    * @param file the file name
    * @return the parameters
    */
   public static CallCenterParams readCallCenterParams(String file) {
      return new CallCenterParamsConverter().unmarshalOrExit(new File(file));
   }

   /**
    * Writes call-centre parameters to an XML file (exits on error).
    * @param p the parameters
    * @param file the file name
    */
   public static void write(CallCenterParams p, String file) {
      new CallCenterParamsConverter().marshalOrExit(p, new File(file));
   }
}
