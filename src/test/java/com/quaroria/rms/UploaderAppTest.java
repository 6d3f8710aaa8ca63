/*
 * Checks that UploaderApp puts each file of a folder into the object store under
 * quaroria-bom-b2b/rmspos/update/, keyed by its path inside the folder.
 */
package com.quaroria.rms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.http.HttpUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploaderAppTest {

    @TempDir
    Path tmp;

    @Test
    void uploadPutsEveryFileOfTheFolderUnderTheUpdatePrefix() throws Exception {
        Path release = tmp.resolve("release");
        Files.createDirectories(release.resolve("lib"));
        Files.writeString(release.resolve("lib/rms.jar"), "jar v2");
        Files.writeString(release.resolve("index.json"), "[]");
        try (ObjectStore store = new ObjectStore(tmp.resolve("store"))) {
            // The relative -d path resolves against the publisher working folder, so ../release
            // reaches tmp/release.
            ObjectStore.run(store.workDir(tmp.resolve("publisher")), UploaderApp.class, "-d", "../release");

            assertEquals("jar v2", HttpUtil.get(store.url("quaroria-bom-b2b/rmspos/update/lib/rms.jar")));
            assertEquals("[]", HttpUtil.get(store.url("quaroria-bom-b2b/rmspos/update/index.json")));
        }
    }
}
