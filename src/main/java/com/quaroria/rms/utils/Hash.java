/*
 * Computes MD5 digests with Commons Codec, either of a byte array or of a file streamed from disk.
 */
package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as lower-case hex text.
 */
public class Hash {

    private Hash() {
        throw new RtException("constructor is not permitted.");
    }

    public static String getMd5Hash(byte[] data) {
        return DigestUtils.md5Hex(data);
    }

    public static String getFileMd5Hash(String path) {
        try (InputStream is = new FileInputStream(path)) {
            return DigestUtils.md5Hex(is);
        } catch (Exception e) {
            // A missing or unreadable file turns into an unchecked RtException, with the cause
            // kept; the stream is closed in every case.
            throw new RtException(e);
        }
    }
}
