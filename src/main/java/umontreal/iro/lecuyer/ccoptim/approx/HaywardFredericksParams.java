/*
 * JAXB-bound settings for the Hayward-Fredericks evaluator: the evaluated period, verbosity and
 * report parameters, with defaults used when XML attributes are absent.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.contactcenters.app.params.ReportParams;

@XmlRootElement(name = "haywardFredericksParams", namespace = "http://www.iro.umontreal.ca/lecuyer/contactcenters/msk")
@XmlType(propOrder={"reportParams"})
public class HaywardFredericksParams {
   // The evaluator treats this as a zero-based main period.
   @XmlAttribute public int currentPeriod = 1;
   @XmlAttribute public boolean verbose = false;
   public ReportParams reportParams = null;
}
