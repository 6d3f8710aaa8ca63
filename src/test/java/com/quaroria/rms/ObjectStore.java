package com.quaroria.rms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * For the updater and uploader tests: the object store's stand-in (stubs/s3rver.js) on a free port of
 * 127.0.0.1, working folders whose rms.config points at it, and the programs run there as a user runs
 * them, each in its own JVM (UpdaterApp ends with System.exit).
 */
final class ObjectStore implements AutoCloseable {

    final int port;

    private final Process process;

    ObjectStore(Path dataDir) throws Exception {
        // Port 0 lets the system pick a free loopback port; the socket is closed so the node
        // script can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Relative to the project.root property, or to the current folder when it is unset.
        Path script = Paths.get(System.getProperty("project.root", "."), "stubs", "s3rver.js").toAbsolutePath();
        process = new ProcessBuilder("node", script.toString(), String.valueOf(port), dataDir.toString())
                .redirectErrorStream(true).start();
        // Blocks until the script's first output line. stderr is merged so a start error shows in
        // the exception; null means it ended silently.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.contains("listening")) {
            process.destroy();
            throw new IllegalStateException("s3rver did not start (npm install --prefix stubs): " + line);
        }
    }

    /** The address of an object, read without keys. */
    String url(String bucketAndKey) {
        return "http://127.0.0.1:" + port + "/" + bucketAndKey;
    }

    /** A working folder with the settings files, its rms.config pointing at this store. */
    Path workDir(Path dir) throws Exception {
        Files.createDirectories(dir);
        // The other three settings files are empty objects, so every file the program reads
        // exists.
        Files.writeString(dir.resolve("rms.config"), "{\"SERVER\":{\"SERVER_SCM_DEPTID\":\"10010001\"},"
                + "\"MINIO\":{\"MINIO_ENDPOINT\":\"http://127.0.0.1:" + port + "\"}}");
        for (String name : new String[] {"res.config", "api.config", "server.config"}) {
            Files.writeString(dir.resolve(name), "{}");
        }
        return dir;
    }

    /** Runs a program's main in the folder; returns what it printed, failing unless it ended with 0. */
    static String run(Path workDir, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        // The log goes in the parent folder, outside the program's working folder.
        Path log = Files.createTempFile(workDir.getParent(), main.getSimpleName(), ".log");
        // Output goes to a file, not a pipe, so a program printing a lot never blocks on a full
        // pipe buffer.
        Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            // A program still running after 60 s is killed and waited for, then fails the
            // assertion with its output.
            p.destroyForcibly().waitFor();
        }
        String output = Files.readString(log);
        assertTrue(ended && p.exitValue() == 0, main.getSimpleName() + " did not end with 0:\n" + output);
        return output;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits up to 10 s for the node process to end.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
