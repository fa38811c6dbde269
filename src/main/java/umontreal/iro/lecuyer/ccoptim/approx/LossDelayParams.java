/*
 * Holds settings as public fields bound by JAXB. Each primitive field maps to an XML attribute of
 * the root element lossDelayParams in the msk namespace, and its initializer is the value kept
 * when that attribute is absent. The nested report parameters are the only child element listed in
 * propOrder.
 */
package umontreal.iro.lecuyer.ccoptim.approx;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.contactcenters.app.params.ReportParams;

@XmlRootElement(name = "lossDelayParams", namespace = "http://www.iro.umontreal.ca/lecuyer/contactcenters/msk")
@XmlType(propOrder = "reportParams")
public class LossDelayParams {
    
    public @XmlAttribute int              currentPeriod        = 0;
    public @XmlAttribute boolean       orderedEvaluation      = false;
    public @XmlAttribute int              maxIteration         = 100;
    public @XmlAttribute double           absErrorTolerance    = 0.0001;
    public @XmlAttribute double           fzeroErrorTolerance  = 0.01;
    public @XmlAttribute int              accuracyType         = 1;
    public @XmlAttribute boolean          queueAbandon         = false;
    public @XmlAttribute int              queueCapacity        = 1000;
    public @XmlAttribute double           delta                = 2.0;
    public @XmlAttribute boolean          debug                = false;
    public @XmlAttribute boolean          verbose              = false;
    
    /**
     * Stays null unless a report element is read or the field is set.
     */
    public ReportParams reportParams = null;
}
