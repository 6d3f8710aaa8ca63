/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: not part of the
 * program. Thrown when a port is opened while another owner holds it.
 */
package javax.comm;

public class PortInUseException extends Exception {

    private static final long serialVersionUID = 1L;

    public PortInUseException(String portName) {
        super("Port in use: " + portName);
    }
}
