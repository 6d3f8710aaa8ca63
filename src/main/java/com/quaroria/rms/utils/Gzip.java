/*
 * Gzip-compresses or decompresses data, either copying from an InputStream into an OutputStream in
 * chunks, or wrapping byte arrays in in-memory streams and reusing those stream methods.
 * IOExceptions are rethrown as RtException.
 */
package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {

    /**
     * Both stream loops read at most this many bytes per pass.
     */
    public static final int STREAM_BUFFER = 2048;

    private Gzip() {
        throw new RtException("constructor is not permitted.");
    }

    public static void compress(InputStream is, OutputStream os) {
        GZIPOutputStream gzos;
        try {
            // Closing gzos below also closes the caller's output stream; the input stream is left
            // open.
            gzos = new GZIPOutputStream(os);
            byte[] data = new byte[STREAM_BUFFER];
            int count;
            // read returns -1 at end of input, and only count bytes from each pass are written, so
            // a short final read adds no stale buffer bytes.
            while ((count = is.read(data, 0, STREAM_BUFFER)) != -1) {
                gzos.write(data, 0, count);
            }
            // finish writes the gzip trailer; without it the output would be truncated.
            gzos.finish();
            gzos.flush();
            gzos.close();
            gzos = null;
        } catch (IOException e) {
            throw new RtException(e);
        }
    }

    public static void decompress(InputStream is, OutputStream os) {
        GZIPInputStream gzis;
        try {
            // The constructor reads the gzip header at once, so input that is empty or not gzip
            // fails here with an IOException and becomes RtException.
            gzis = new GZIPInputStream(is);
            byte[] data = new byte[STREAM_BUFFER];
            int count;
            while ((count = gzis.read(data, 0, STREAM_BUFFER)) != -1) {
                os.write(data, 0, count);
            }
            // Closing gzis closes the caller's input stream; the output stream is left open.
            gzis.close();
            gzis = null;
        } catch (IOException e) {
            throw new RtException(e);
        }
    }

    public static byte[] compress(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The stream method has already closed baos, but closing a ByteArrayOutputStream has no
        // effect, so toByteArray still returns the full output.
        compress(bais, baos);

        try {
            baos.flush();
            byte[] result = baos.toByteArray();
            baos.close();
            baos = null;
            bais.close();
            bais = null;
            return result;
        } catch (IOException e) {
            throw new RtException(e);
        }
    }

    public static byte[] decompress(byte[] data) {
        // The array must hold gzip data; an empty array fails in the stream method and throws
        // RtException.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        decompress(bais, baos);

        try {
            baos.flush();
            byte[] result = baos.toByteArray();
            baos.close();
            baos = null;
            bais.close();
            bais = null;
            return result;
        } catch (IOException e) {
            throw new RtException(e);
        }
    }
}
