// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlconfig;

/**
 * Signals invalid parameters read from an XML file.
 */
public class ParamReadException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParamReadException(String message) {
        super(message);
    }
}
