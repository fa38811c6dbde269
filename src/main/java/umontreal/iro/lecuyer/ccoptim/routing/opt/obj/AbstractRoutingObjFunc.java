/*
 * Base for routing objective functions: it keeps the simulator whose performance measures a
 * subclass turns into a score, together with that simulator's call center model and the
 * agent-group and contact-type counts read from the model. Subclasses size their weight arrays
 * from these counts and read measures from the simulator in getScore.
 */
package umontreal.iro.lecuyer.ccoptim.routing.opt.obj;

import umontreal.iro.lecuyer.contactcenters.msk.CallCenterSim;
import umontreal.iro.lecuyer.contactcenters.msk.model.CallCenter;

/**
 * Abstract class for routing objective functions. Contains basic attributes
 * required by all subclasses as well as getter and setter functions.
 */
public abstract class AbstractRoutingObjFunc implements
        RoutingObjectiveFunc {

    protected CallCenterSim eval = null;
    protected CallCenter cc = null;
    protected int numGroups;
    protected int numTypes;

    /**
     * The counts are read here, before any subclass init runs, so each subclass can size its
     * weights from them.
     */
    public AbstractRoutingObjFunc(CallCenterSim eval) {
        this.eval = eval;
        this.cc = eval.getCallCenter();
        this.numGroups = cc.getNumAgentGroups();
        this.numTypes = cc.getNumInContactTypes();
    }

    @Override
    public abstract double getScore();

    @Override
    public abstract void printFunctionName();

    public CallCenterSim getEval() {
        return eval;
    }

    public void setEval(CallCenterSim eval) {
        this.eval = eval;
        this.cc = eval.getCallCenter();
    }

    public CallCenter getCallCenter() {
        return cc;
    }

}
