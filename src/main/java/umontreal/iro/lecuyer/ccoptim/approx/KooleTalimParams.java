/*
 * JAXB-bound settings for the Koole-Talim evaluators, read from XML attributes with the defaults
 * shown when absent, plus nested report parameters. main reads them with an unmarshaller for this
 * class.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.contactcenters.app.params.ReportParams;

@XmlRootElement(name = "kooleTalimParams", namespace = "http://www.iro.umontreal.ca/lecuyer/contactcenters/msk")
@XmlType(propOrder={"reportParams"})
public class KooleTalimParams {
	@XmlAttribute public int currentPeriod = 0;
	@XmlAttribute public double AWT = 0.005555;
	@XmlAttribute public int maxIteration = 100;
	@XmlAttribute public double errorTolerance = 0.000001;
	@XmlAttribute public boolean verbose = false;
	public ReportParams reportParams = null;
}
