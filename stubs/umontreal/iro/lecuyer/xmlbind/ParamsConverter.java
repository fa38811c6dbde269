// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.xmlbind;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and writes parameter objects of a family of JAXB classes. Reading fails on malformed XML,
 * unknown elements, values of the wrong type and on the checks of {@link #check(Object)}; the
 * <tt>...OrExit</tt> methods then print a one-line message and exit with status 1.
 *
 * @param <T> the common type of the parameter objects
 */
public abstract class ParamsConverter<T> {
    private final Class<?>[] classes;
    private JAXBContext context;

    /**
     * Builds a converter for the root classes <tt>classes</tt>.
     */
    protected ParamsConverter(Class<?>... classes) {
        this.classes = classes;
    }

    private JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(classes);
        }
        return context;
    }

    /**
     * Checks the parameters just read; throws an exception with a readable message if they are invalid.
     */
    protected void check(T p) {}

    /**
     * Reads the parameters in the file <tt>f</tt>.
     */
    @SuppressWarnings("unchecked")
    public T unmarshal(File f) throws JAXBException, IOException {
        Unmarshaller um = getContext().createUnmarshaller();
        final String[] firstError = new String[1];
        um.setEventHandler(event -> {
            if (firstError[0] == null) {
                firstError[0] = format(event);
            }
            return false;
        });
        Object o;
        try (InputStream in = new FileInputStream(f)) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(f.toString(), in);
            try {
                o = um.unmarshal(reader);
            }
            catch (JAXBException e) {
                if (firstError[0] != null) {
                    throw new JAXBException(firstError[0], e);
                }
                throw e;
            }
            catch (RuntimeException e) {
                // an invalid value in a list, reported without an event
                Location loc = reader.getLocation();
                throw new JAXBException("line " + loc.getLineNumber() + ", column " + loc.getColumnNumber()
                        + ": invalid value (" + e + ")", e);
            }
        }
        catch (XMLStreamException e) {
            throw new JAXBException(e.getMessage(), e);
        }
        if (o instanceof JAXBElement) {
            o = ((JAXBElement<?>) o).getValue();
        }
        check((T) o);
        return (T) o;
    }

    private static String format(ValidationEvent event) {
        ValidationEventLocator loc = event.getLocator();
        String msg = event.getMessage();
        if (msg == null && event.getLinkedException() != null) {
            msg = event.getLinkedException().toString();
        }
        if (loc != null && loc.getLineNumber() >= 0) {
            return "line " + loc.getLineNumber() + ", column " + loc.getColumnNumber() + ": " + msg;
        }
        return msg;
    }

    /**
     * Reads the parameters in the file <tt>f</tt>, or prints a message and exits with status 1 on error.
     */
    public <U extends T> U unmarshalOrExit(File f) {
        try {
            @SuppressWarnings("unchecked")
            U res = (U) unmarshal(f);
            return res;
        }
        catch (Exception e) {
            System.err.println("Error reading parameter file " + f + ": " + describe(e));
            System.exit(1);
            return null;
        }
    }

    /**
     * Writes the parameters <tt>p</tt> to the file <tt>f</tt>.
     */
    public void marshal(T p, File f) throws JAXBException {
        Marshaller m = getContext().createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.marshal(p, f);
    }

    /**
     * Writes the parameters <tt>p</tt> to the file <tt>f</tt>, or prints a message and exits with status 1 on error.
     */
    public void marshalOrExit(T p, File f) {
        try {
            marshal(p, f);
        }
        catch (Exception e) {
            System.err.println("Error writing parameter file " + f + ": " + describe(e));
            System.exit(1);
        }
    }

    private static String describe(Throwable e) {
        String msg = e.getMessage();
        Throwable cause = e;
        while (msg == null && cause.getCause() != null) {
            cause = cause.getCause();
            msg = cause.getMessage();
        }
        if (e instanceof JAXBException && ((JAXBException) e).getLinkedException() != null && e.getMessage() == null) {
            msg = ((JAXBException) e).getLinkedException().getMessage();
        }
        return msg == null ? e.toString() : msg.replaceAll("\\s*\n\\s*", " ");
    }
}
