/*
 * JAXB-bound XML form of a stochastic solution. Staffing is a list element, cost is a required
 * attribute and covered scenarios are an optional list. The recourse matrices are plain arrays
 * hidden from JAXB and exchanged as IntArray objects through their getters and setters. After
 * unmarshalling, afterUnmarshal rejects missing parts and derives the group and scenario counts,
 * which are never written.
 */
package umontreal.iro.lecuyer.ccoptim.stochcp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.xmlbind.ArrayConverter;
import umontreal.iro.lecuyer.xmlbind.params.IntArray;

/**
 * Used to read and write a StochSolution object from and to an XML file using JAXB.
 */
@XmlType (name="stochSolutionParams", namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlRootElement (name="stochSolutionParams", namespace="http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class StochSolutionParams {
    
    // Set by afterUnmarshal from the staffing length; stays -1 until then.
    @XmlTransient
    public int numGroups = -1;
    
    // Stays -1 when rPlus has no rows.
    @XmlTransient
    public int numScenarios = -1;
    
    @XmlElement (name = "staffing")
    @XmlList
    public int [] staffing = null;
    
    // Transient so JAXB binds the array field instead. Each call builds a new list, which is empty
    // when staffing is null.
    @XmlTransient
     public List<Integer> getStaffing() {
         if(staffing == null)
             return new ArrayList<Integer>();
         else {
             List<Integer> l = new ArrayList<Integer>(staffing.length);
             for (int i = 0; i < staffing.length; ++i)
                 l.add(staffing[i]);
             return l;
         } 
     }
     
     public void setStaffing(List<Integer> l) {
         staffing = new int[l.size()];
         int i = 0;
         for (int d : l)
             staffing[i++] = d;
     }
     
    // Written and read as the rPlus element only through the IntArray accessors below.
    @XmlTransient public int[][] rPlus = null;
    
    @XmlElement (name = "rPlus")
    public IntArray getRPlus() {
         return ArrayConverter.marshalArray (rPlus);
     }

     public void setRPlus (IntArray r) {
         rPlus = ArrayConverter.unmarshalArray (r);
     }

    @XmlTransient public int[][] rMinus = null;
    
    @XmlElement (name = "rMinus")
    public IntArray getRMinus() {
         return ArrayConverter.marshalArray (rMinus);
    }

     public void setRMinus (IntArray r) {
         rMinus = ArrayConverter.unmarshalArray (r);
     }

    // Null when the element is absent, which StochSolutionConverter.unmarshall treats as every
    // scenario being covered.
    @XmlElement (name = "coveredScenarios", required = false)
    @XmlList
    public List<Integer> coveredScenarios = null;
    
    // The NaN default lets afterUnmarshal detect a missing cost.
    @XmlAttribute (name = "cost", required = true)
    public double cost = java.lang.Double.NaN;

    
     // JAXB invokes this callback after filling the fields, so the checks see the parsed values.
     void afterUnmarshal (Unmarshaller unmarshaller, Object parent) {
         if (Double.isNaN (cost))
             throw new IllegalArgumentException ("Error: the cost of the stochastic solution is missing!");
         if (staffing == null)
             throw new IllegalArgumentException ("Error: the staffing vector of the stochastic solution is missing!");
         if (rPlus == null || rMinus == null)
             throw new IllegalArgumentException ("Error: a recourse vector of the stochastic solution is missing!");
         numGroups = staffing.length;
         // The count comes from the first row only; the other rows are not checked.
         if (rPlus.length > 0)
        	 numScenarios = rPlus[0].length;
     }
}
