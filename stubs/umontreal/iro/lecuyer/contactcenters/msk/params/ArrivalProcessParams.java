// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.params;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * A Poisson arrival process with a piecewise-constant rate: <tt>rates</tt> gives the arrival rate
 * (calls per default time unit) of each main period, or one rate for all of them; every rate is
 * multiplied by <tt>arrivalsMult</tt> (1 by default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "arrivalProcess")
public class ArrivalProcessParams {
    @XmlAttribute(name = "rates", required = true)
    @XmlList
    protected double[] rates;

    @XmlAttribute(name = "arrivalsMult")
    protected Double arrivalsMult;

    public ArrivalProcessParams() {}

    public double[] getRates() {
        return rates;
    }

    public double getArrivalsMult() {
        return arrivalsMult == null ? 1.0 : arrivalsMult;
    }

    public void setArrivalsMult(double arrivalsMult) {
        this.arrivalsMult = arrivalsMult;
    }
}
