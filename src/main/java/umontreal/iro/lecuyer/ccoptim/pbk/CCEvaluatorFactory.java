/*
 * Builds contact center evaluators from parameter files named by path strings. A caller picks an
 * EvaluatorType and passes the call center model file first and the evaluator's own parameter file
 * second. getCCEvaluator reads the model with CallCenterParamsConverter, reads the second file
 * with a converter or a JAXB unmarshaller for the matching parameter class, and hands both to the
 * evaluator's constructor. Creation, parse and missing-file failures come out as unchecked
 * exceptions, so callers need no checked-exception handling. The nested enum doubles as a
 * JAXB-mapped value, and fromValue turns a string back into a constant.
 */
package umontreal.iro.lecuyer.ccoptim.pbk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

import umontreal.iro.lecuyer.ccoptim.approx.KooleTalimApprox;
import umontreal.iro.lecuyer.ccoptim.approx.KooleTalimApproxBSL;
import umontreal.iro.lecuyer.ccoptim.approx.KooleTalimParams;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayApprox;
import umontreal.iro.lecuyer.ccoptim.approx.LossDelayParams;
import umontreal.iro.lecuyer.contactcenters.app.ContactCenterEval;
import umontreal.iro.lecuyer.contactcenters.app.SimParamsConverter;
import umontreal.iro.lecuyer.contactcenters.app.params.SimParams;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterParamsConverter;
import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenterCreationException;
import umontreal.iro.lecuyer.contactcenters.msk.params.CallCenterParams;

/**
 * This is a some sort of Abstract Factory around instances of the different
 * contact center evaluators used in this project. It, by convention, the first
 * parameter of the method is the call center model. Additional (optional)
 * parameters of variable length are dedicated to evaluator-specific parameters.
 */

public class CCEvaluatorFactory {

  /**
   * Each XmlEnumValue is spelled like its constant name, so the XML form of a value uses the same
   * text that fromValue accepts.
   */
  @XmlType
  @XmlEnum(String.class)
  public static enum EvaluatorType implements CCEvaluatorType {
    @XmlEnumValue("CallCenterSim") CallCenterSim("CallCenterSim"),
    @XmlEnumValue("LossDelayApprox") LossDelayApprox("LossDelayApprox"),
    @XmlEnumValue("KooleTalimApprox") KooleTalimApprox(
        "KooleTalimeApprox"),
    @XmlEnumValue("KooleTalimApproxBSL") KooleTalimApproxBSL(
			"KooleTalimeApproxBSL"),
	;

    /**
     * Text returned by toString; it can differ from the constant name, as it does for the two
     * Koole-Talim constants.
     */
    private final String printName;

    EvaluatorType(String n) {
      printName = n;
    }
    
    @Override
    public String toString() {
      return printName;
    }

    /**
     * Compares against the constant name ignoring case, not against printName; for example
     * "lossdelayapprox" yields LossDelayApprox, while a string with no match, or null, yields
     * null.
     */
    public static EvaluatorType fromValue(String name) {
      for (EvaluatorType t : values()) {
        if (t.name().equalsIgnoreCase(name))
          return t;
      }

      return null;
    }
  }

  /**
   * Private so the class is used only through its static method.
   */
  private CCEvaluatorFactory() {}

  /**
   * Returns a new contact center evaluator of the given type.
   * 
   * @param type the type of evaluator
   * @param evalParams call center parameters and evaluator-specific parameters
   *        for the new evaluator
   * 
   * @return The created object.
   */
  public static ContactCenterEval getCCEvaluator(EvaluatorType type,
	      String... evalParams) {
    ContactCenterEval ccEval = null;

    // A null type makes this switch throw NullPointerException; every constant has a case, so
    // ccEval is assigned whenever the chosen branch finishes without throwing.
    switch (type) {
      case CallCenterSim:
        
        // Only the first two paths are read; any further entries are ignored.
        if (evalParams.length < 2)
          throw new IllegalArgumentException("Need 2 parameter files to instantiate " +
              "CallCenterSim: call center model and simulator parameters.");
        try {
          CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
              
          CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(evalParams[0]));
          
          SimParamsConverter cnvSim = 
              new SimParamsConverter();
          SimParams simParams = (SimParams)cnvSim.unmarshalOrExit(new File(evalParams[1]));
          ccEval = new CallCenterSim(ccParams, simParams);
        }
        catch (CallCenterCreationException e) {
          // The checked creation exception is rethrown unchecked, so the method signature needs no
          // throws clause.
          throw new RuntimeException("Cannot create CallCenterSim evaluator");
        }
        break;

      case LossDelayApprox:
        if (evalParams.length < 2)
          throw new IllegalArgumentException("Need 2 parameter files to instantiate " +
              "LossDelayApprox: call center model and LossDelayApprox parameters.");
        try {
          CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
          
          CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(evalParams[0]));
          
          // unmarshal LossDelayParams
          JAXBContext context = JAXBContext.newInstance(LossDelayParams.class);
          Unmarshaller um = context.createUnmarshaller();
          // FileReader opens the path directly, so a missing second file raises
          // FileNotFoundException, reported below as an IllegalArgumentException naming that path.
          LossDelayParams ldParams = (LossDelayParams) um.unmarshal(new FileReader(evalParams[1]));

          ccEval = new LossDelayApprox(ccParams, ldParams);
        }
        catch (JAXBException e) {
          throw new RuntimeException(
              "Failed to parse LossDelayParams.");
        }
        catch (FileNotFoundException e) {
          throw new IllegalArgumentException("Could not find file: " + evalParams[1]);
        }
        break;
        
      // Both Koole-Talim variants share the same parameter class and loading steps; only the
      // constructed class differs, and it is chosen below by type.
      case KooleTalimApprox:
      case KooleTalimApproxBSL:
        if (evalParams.length < 2)
          throw new IllegalArgumentException("Need 2 parameter files to instantiate " +
              "KooleTalimApprox: call center model and KooleTalimApprox parameters.");
        try {
          CallCenterParamsConverter cnvCC = new CallCenterParamsConverter();
          
          CallCenterParams ccParams = (CallCenterParams) cnvCC.unmarshalOrExit(new File(evalParams[0]));
          
          // unmarshal KooleTalimParams
          JAXBContext context = JAXBContext.newInstance(KooleTalimParams.class);
          Unmarshaller um = context.createUnmarshaller();
          KooleTalimParams ktParams = (KooleTalimParams) um.unmarshal(new FileReader(evalParams[1]));

          if (type.equals(EvaluatorType.KooleTalimApprox))
            ccEval = new KooleTalimApprox(ccParams, ktParams);
          else if (type.equals(EvaluatorType.KooleTalimApproxBSL))
            ccEval = new KooleTalimApproxBSL(ccParams, ktParams);
        }
        catch (JAXBException e) {
          throw new RuntimeException(
              "Failed to parse KooleTalimParams.");
        }
        catch (FileNotFoundException e) {
          throw new IllegalArgumentException("Could not find file: " + evalParams[1]);
        }
        break;
    }

    return ccEval;
  }

}
