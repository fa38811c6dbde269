package umontreal.iro.lecuyer.ccoptim.stochcp;

/**
 * An interface for local search algorithm for stochastic constraint problem using simulation.
 *
 */
public interface LocalSearchStoch {

    /**
     * Return the best solution found in the last run of {@link #optimize(StochSolution, int, int) optimize}.
     *
     * @return best solution found in the last run of {@link #optimize(StochSolution, int, int) optimize}.
     */
    public StochSolution getBestSolution ();

    /**
     * Get the number of threads for multi-threaded local search.
     *
     * @return number of threads for multi-threaded local search.
     */
    public int getNumCPU ();

    /**
     * Optimize starting from a given initial staffing
     * {@code (staffInit)}.
     *
     * @param initSolution staffing solution.
     * @param maxIter    maximum number of iterations.
     * @param maxCPUSec  maximum number of seconds of CPU run time.
     * @return the best solution found by the local search.
     */
    public StochSolution optimize (StochSolution initSolution, int maxIter, int maxCPUSec);

    /**
     * Set the number of threads for multi-threaded local search.
     *
     * @param numCPU number of CPUs to use for the multi-threaded local search.
     */
    public void setNumCPU (int numCPU);

    /**
     * Whether print info messages during simulation.
     *
     * @param verbose print info messages during simulation if true.
     */
    public void setVerbose (boolean verbose);

    /**
     * Indicates whether verbosity is enabled.
     *
     * @return {@code true} if verbosity is enabled, {@code false} otherwise.
     */
    public boolean getVerbose ();

}
