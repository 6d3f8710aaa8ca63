/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: not part of the
 * program. A serial or parallel port is a file named after the port in the folder "ports" under
 * the working directory; the bytes written to the port are appended to it, so a run can read what
 * was printed, shown on the pole display or sent to the cash drawer.
 */
package javax.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CommPort {

    private final String name;

    private OutputStream os;

    CommPort(String name) {
        this.name = name;
    }

    public OutputStream getOutputStream() throws IOException {
        if (os == null) {
            File file = CommPortIdentifier.portFile(name);
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file, true);
        }
        return os;
    }

    public void close() {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            // Closing a port does not fail in the real API either.
        } finally {
            os = null;
            CommPortIdentifier.release(name);
        }
    }
}
