// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

/**
 * Signals that a call-centre model cannot be built from its parameters.
 */
public class CallCenterCreationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CallCenterCreationException(String message) {
        super(message);
    }

    public CallCenterCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
