package umontreal.iro.lecuyer.ccoptim.stochcp;

/**
 * Interface for finding a point that satisfies a ratio of maximum abandonment
 * probability.
 * 
 */
public interface AbanRatioFinder
{
   /**
    * Searches for a coefficients vector over the call types so that the
    * abandonment probabilities are the maximum allowed.
    * 
    * @return an array containing the coefficients vector
    */
   public double[] findMaxAbanRatio ();

   /**
    * Finds coefficients near the initial vector so that the abandonment
    * probabilities are the maximum allowed.
    * 
    * @param initVect
    *           the initial vector of coefficients
    * @return an array containing the coefficients vector
    */
   public double[] findMaxAbanRatio (double[] initVect);
}
