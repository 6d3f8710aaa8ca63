package com.quaroria.rms.utils;

import com.quaroria.rms.config.Config;
import com.quaroria.rms.exception.RtException;

import io.minio.MinioClient;
import io.minio.ServerSideEncryption;
import io.minio.errors.MinioException;

import java.util.Map;

/**
 * The object store (S3 API, MinIO client 6.x). Endpoint, keys and default bucket come from the MINIO
 * section of rms.config; without it, the store on this machine.
 */
public class MinioUtils {

    /**
     * Read once when the class loads; later changes to rms.config reach it only after a restart.
     */
    static final String ENDPOINT = setting("MINIO_ENDPOINT", "http://127.0.0.1:4568");

    private final MinioClient client;

    public MinioUtils() {
        try {
            // The keys are read on each construction. A malformed endpoint or port throws
            // MinioException here.
            client = new MinioClient(ENDPOINT, setting("MINIO_ACCESS_KEY", "S3RVER"), setting("MINIO_SECRET_KEY", "S3RVER"));
        } catch (MinioException e) {
            throw new RtException(e);
        }
    }

    public void putObject(String bucketName, String objectName, String fileName, Long size, Map<String, String> headerMap,
            ServerSideEncryption sse, String contentType) throws Exception {
        client.putObject(bucketName, objectName, fileName, size, headerMap, sse, contentType);
    }

    /** The same, into the default bucket. */
    public void putObject(String objectName, String fileName, Long size, Map<String, String> headerMap, ServerSideEncryption sse,
            String contentType) throws Exception {
        // The bucket is read from rms.config on every call.
        putObject(setting("MINIO_BUCKET", "rms-config"), objectName, fileName, size, headerMap, sse, contentType);
    }

    private static String setting(String key, String defaultValue) {
        String value = Config.RMS.getString("MINIO", key);
        // A blank value counts as unset.
        return Common.isBlank(value) ? defaultValue : value;
    }
}
