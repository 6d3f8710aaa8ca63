/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: not part of the
 * program. See CommPort: each port is the file ports/<name> under the working directory.
 */
package javax.comm;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CommPortIdentifier {

    /** Folder under the working directory that holds one file per port. */
    public static final String PORTS_FOLDER = "ports";

    private static final Set<String> OWNED = new HashSet<String>();

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * Any serial (COMn) or parallel (LPTn) port name is known; any other gives NoSuchPortException.
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (portName == null || !portName.toUpperCase().matches("(COM|LPT)\\d+")) {
            throw new NoSuchPortException(portName);
        }
        return new CommPortIdentifier(portName.toUpperCase());
    }

    /**
     * Opens the port for the owner; a port another owner holds gives PortInUseException.
     */
    public CommPort open(String owner, int timeout) throws PortInUseException {
        // Timeout is ignored; a held port fails at once, where javax.comm waits that long first.
        synchronized (OWNED) {
            if (!OWNED.add(name)) {
                throw new PortInUseException(name);
            }
        }
        return new CommPort(name);
    }

    static File portFile(String name) {
        return new File(System.getProperty("user.dir"), PORTS_FOLDER + File.separator + name);
    }

    static void release(String name) {
        synchronized (OWNED) {
            OWNED.remove(name);
        }
    }
}
