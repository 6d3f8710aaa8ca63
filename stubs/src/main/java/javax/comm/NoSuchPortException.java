/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: not part of the
 * program. Thrown for a port name that does not exist.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchPortException(String portName) {
        super("No such port: " + portName);
    }
}
