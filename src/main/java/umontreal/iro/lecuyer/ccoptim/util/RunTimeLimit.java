package umontreal.iro.lecuyer.ccoptim.util;

/**
 * Interface with methods to manage algorithm execution time limit
 */

public interface RunTimeLimit {

    /**
     * Set the limit on the time spent in executing the algorithm
     * 
     * @param timeLimitSec
     *            The time limit in seconds
     */
    public void setTimeLimitSec(int timeLimitSec);

    /**
     * Get the limit on the time spent in executing the algorithm
     * 
     * @return The time limit in seconds
     */
    public int getTimeLimitSec();

    /**
     * Get the number of seconds taken by the last call of the optimization
     * method
     * 
     * @return The number of seconds
     */
    public int getLastRunTimeSec();

}
