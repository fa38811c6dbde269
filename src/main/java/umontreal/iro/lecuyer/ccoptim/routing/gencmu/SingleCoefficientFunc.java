/*
 * Proportional function f(w) = coef*w with one parameter, so coef 0.5 gives eval(4) = 2.
 */
package umontreal.iro.lecuyer.ccoptim.routing.gencmu;

import umontreal.iro.lecuyer.ccoptim.util.NumFunctionArgs;

/**
 * Function implementation in the form of :
 * 
 * f(x) = c*x
 *
 */
public class SingleCoefficientFunc implements NumFunctionArgs
{
   private double coef = 0;
   
   public SingleCoefficientFunc()
   {      
   }
   
   public SingleCoefficientFunc(double c)
   {
      coef = c;
   }
   
   @Override
   public void setParams(double[] p)
   {
      // Accepts only an array of length exactly 1.
      if(p.length!=1)
         throw new IllegalArgumentException("The number of parameter must be 1!");
      
      coef = p[0];
   }
   
   @Override
   public double[] getParams()
   {
      // A fresh array each call, so editing it leaves coef unchanged.
      return new double[]{coef};
   }

   @Override
   public double eval(double w)
   {
      return coef * w;
   }
}
