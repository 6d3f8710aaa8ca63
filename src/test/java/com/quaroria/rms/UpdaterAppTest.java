/*
 * Tests the release updater in two roles. Run with -d, it writes index.json for a folder, listing
 * each file's relative name, size and MD5. Run with no arguments in a till folder, it compares
 * that index from the object store with the local files and fetches what differs. Each store test
 * first runs UploaderApp from a publisher folder to put the release into an ObjectStore under the
 * temporary folder. It then runs UpdaterApp in a separate till folder and checks the files and the
 * printed output.
 */
package com.quaroria.rms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.net.NetUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterAppTest {

    /**
     * JUnit gives each test a fresh folder, so the releases, stores and tills of different tests
     * never meet.
     */
    @TempDir
    Path tmp;

    /** A release folder, indexed as the build step does. */
    private Path release() throws Exception {
        Path release = tmp.resolve("release");
        Files.createDirectories(release.resolve("lib"));
        Files.writeString(release.resolve("lib/rms.jar"), "jar v2");
        Files.writeString(release.resolve("run.sh"), "start");
        // Given -d only, the updater indexes the folder rather than updating it, and index.json
        // lands in that folder.
        UpdaterApp.main(new String[] {"-d", release.toString()});
        return release;
    }

    @Test
    void indexListsEachFileWithItsRelativeNameSizeAndMd5() throws Exception {
        JSONArray index = JSON.parseArray(Files.readString(release().resolve("index.json")));

        // There are two entries for the two files written, so the index.json this run writes is
        // not listed in itself.
        assertEquals(2, index.size());
        // The test does not rely on index order, so it picks the jar entry by name from whichever
        // of the two slots holds it.
        JSONObject jar = index.getJSONObject(index.getJSONObject(0).getString("FILE_NAME").equals("lib/rms.jar") ? 0 : 1);
        assertEquals("lib/rms.jar", jar.getString("FILE_NAME"));
        // 6 is the byte length of "jar v2", and the hash is that text's MD5 in hex.
        assertEquals(6, jar.getLongValue("FILE_SIZE"));
        assertEquals(DigestUtils.md5Hex("jar v2"), jar.getString("HASH_CODE"));
    }

    @Test
    void aFolderGivenWithATrailingSlashIsIndexedWithRelativeNames() throws Exception {
        // The folder name has a space and parentheses and is passed with a trailing slash, yet the
        // entry must still read lib/rms.jar, with no leading slash or folder part.
        Path release = tmp.resolve("release (2)");
        Files.createDirectories(release.resolve("lib"));
        Files.writeString(release.resolve("lib/rms.jar"), "jar v2");
        UpdaterApp.main(new String[] {"-d", release + "/"});

        assertEquals("lib/rms.jar", JSON.parseArray(Files.readString(release.resolve("index.json"))).getJSONObject(0).getString("FILE_NAME"));
    }

    @Test
    void updateFetchesTheChangedFileKeepsTheSameOneAndBacksUpTheSettings() throws Exception {
        try (ObjectStore store = new ObjectStore(tmp.resolve("store"))) {
            // The publisher folder uploads the release, index included, to the store the till then
            // reads.
            ObjectStore.run(store.workDir(tmp.resolve("publisher")), UploaderApp.class, "-d", release().toString());
            Path till = store.workDir(tmp.resolve("till"));
            for (String dir : new String[] {"i18n", "config", "templates"}) { // the settings as they ship
                FileUtils.copyDirectory(TestTill.root().resolve(dir).toFile(), till.resolve(dir).toFile());
            }
            Files.createDirectories(till.resolve("lib"));
            Files.writeString(till.resolve("lib/rms.jar"), "jar v1");
            Files.writeString(till.resolve("run.sh"), "start");
            // This old modification time marks run.sh, whose MD5 matches the release. If the time
            // is still there afterwards, the unchanged file was not written again.
            FileTime old = FileTime.fromMillis(1_000_000_000_000L);
            Files.setLastModifiedTime(till.resolve("run.sh"), old);

            // With no arguments, the updater works as on a till: it reads the index from the store
            // and brings this folder in line with it.
            ObjectStore.run(till, UpdaterApp.class);

            assertEquals("jar v2", Files.readString(till.resolve("lib/rms.jar")));
            assertEquals(old, Files.getLastModifiedTime(till.resolve("run.sh")));
            // The settings zip is stored under a key ending in this machine's MAC and
            // upload_cache.zip. It must hold rms.config plus files from the copied config and i18n
            // folders.
            byte[] zip = HttpUtil.downloadBytes(
                    store.url("rms-config/rms_config/10010001/" + NetUtil.getLocalMacAddress() + "/upload_cache.zip"));
            List<String> names = new ArrayList<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    names.add(e.getName());
                }
            }
            assertTrue(names.contains("rms.config") && names.contains("config/rms.ini") && names.contains("i18n/en.lng"), names.toString());
        }
    }

    @Test
    void aFileMissingOnTheServerLeavesTheOthersToBeFetched() throws Exception {
        Path release = tmp.resolve("release");
        Files.createDirectories(release);
        Files.writeString(release.resolve("run.sh"), "start");
        // The index names gone.txt, which is never uploaded, because only run.sh and index.json
        // exist in the folder.
        Files.writeString(release.resolve("index.json"), "[{\"FILE_NAME\":\"gone.txt\",\"FILE_SIZE\":1,\"HASH_CODE\":\"x\"},"
                + "{\"FILE_NAME\":\"run.sh\",\"FILE_SIZE\":5,\"HASH_CODE\":\"" + DigestUtils.md5Hex("start") + "\"}]");
        try (ObjectStore store = new ObjectStore(tmp.resolve("store"))) {
            ObjectStore.run(store.workDir(tmp.resolve("publisher")), UploaderApp.class, "-d", release.toString());
            Path till = store.workDir(tmp.resolve("till"));

            // The updater's printed output is returned so the reported failure can be checked.
            // run.sh holding the uploaded text then shows the run went on past the failed file.
            String output = ObjectStore.run(till, UpdaterApp.class);

            assertTrue(output.contains("download the file failed: gone.txt"), output);
            assertEquals("start", Files.readString(till.resolve("run.sh")));
        }
    }

    @Test
    void aFileNameOutsideTheWorkingFolderIsSkipped() throws Exception {
        Path release = tmp.resolve("release");
        Files.createDirectories(release);
        // Seen from the till folder tmp/till, ../outside.txt resolves to tmp/outside.txt, which is
        // the path checked to stay absent.
        Files.writeString(release.resolve("index.json"), "[{\"FILE_NAME\":\"../outside.txt\",\"FILE_SIZE\":1,\"HASH_CODE\":\"x\"}]");
        try (ObjectStore store = new ObjectStore(tmp.resolve("store"))) {
            ObjectStore.run(store.workDir(tmp.resolve("publisher")), UploaderApp.class, "-d", release.toString());

            String output = ObjectStore.run(store.workDir(tmp.resolve("till")), UpdaterApp.class);

            assertTrue(output.contains("outside the work dir: ../outside.txt"), output);
            assertFalse(Files.exists(tmp.resolve("outside.txt")));
        }
    }
}
