/*
 * XML-bound settings for the PBK optimizer, read from attributes of a pbkParams root element; any
 * attribute left out keeps the default shown.
 */
package umontreal.iro.lecuyer.ccoptim.pbk;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pbkParams", namespace = "http://www.iro.umontreal.ca/lecuyer/ccoptim")
public class PbkStaffingParams {	
	@XmlAttribute
	public int currentPeriod = 0;
	/**
	 * Non-negative values price agents by skill count; negative values use group busy costs
	 * instead.
	 */
	@XmlAttribute
    public double skillCost = 0.0;
	@XmlAttribute
	public CCEvaluatorFactory.EvaluatorType ccEvaluatorType = CCEvaluatorFactory.EvaluatorType.LossDelayApprox;
	@XmlAttribute
	public boolean ignoreSlPerCallType = true;
	@XmlAttribute
	public boolean verbose = true;
}
