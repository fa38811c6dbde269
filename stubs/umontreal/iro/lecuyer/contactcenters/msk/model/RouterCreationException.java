// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.msk.model;

/**
 * Signals that the router of a call-centre model cannot be built.
 */
public class RouterCreationException extends CallCenterCreationException {
    private static final long serialVersionUID = 1L;

    public RouterCreationException(String message) {
        super(message);
    }

    public RouterCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
