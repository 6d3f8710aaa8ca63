/*
 * Either builds a manifest of a directory or brings the working directory in line with a remote
 * manifest, chosen by the -d option. With -d, genIndex walks the directory recursively and writes
 * index.json with each file's slash-separated relative path, size and MD5. Otherwise the progress
 * window is prepared and update fetches index.json from the HttpApi base URL, compares each entry
 * with the local file, and queues those that differ or are absent. It then downloads the queue in
 * order, zips the local configuration through upload, and exits. Each download resets the one
 * shared progress bar before using it.
 */
package com.quaroria.rms;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.StreamProgress;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Hash;
import com.quaroria.rms.utils.HttpApi;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.MinioUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import org.apache.commons.io.FileUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class UpdaterApp extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * args4j fills this during parseArgument; a non-blank value selects index generation,
     * otherwise the updater runs.
     */
    @Option(name = "-d", metaVar = "dirname", usage = "generate the index of the special dir.")
    private String indexDir;

    /**
     * The 0–100 range lets download store the integer percentage directly.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public UpdaterApp() {
        super("Update");
    }

    /**
     * Only sizes, centres and fills the window; it becomes visible in update, and closing it ends
     * the JVM.
     */
    public void showDialog() {

        setSize(300, 100);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        add(progressBar);

        progressBar.setStringPainted(true);

    }

    public static void main(String[] args) {

        UpdaterApp app = new UpdaterApp();
        app.doMain(args);

    }

    public void doMain(String[] args) {

        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            if (!Common.isBlank(indexDir)) {
                genIndex(indexDir);
            }
            else {
                showDialog();
                update();
            }
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Updater [options]");
            parser.printUsage(System.err);
        }

    }

    public void genIndex(String dir) {

        JSONArray ja = Json.JA();

        File directory = new File(dir);

        // Both the root and each file path get '/' separators so the prefix strip matches, e.g.
        // root "data\pkg" and file "data\pkg\lib\a.jar" give "lib/a.jar".
        dir = directory.getPath().replace(File.separatorChar, '/');

        Collection<File> fc = FileUtils.listFiles(directory, null, true);

        for (File f : fc) {
            // Any file named index.json, at any depth, is left out so the manifest never lists
            // itself.
            if (f.getName().equals("index.json")) {
                continue;
            }

            JSONObject jo = Json.JO();
            String path = f.getPath().replace(File.separatorChar, '/');
            path = StrUtil.removePrefix(path, dir + "/");

            jo.put("FILE_NAME", path);
            jo.put("FILE_SIZE", f.length());
            jo.put("HASH_CODE", Hash.getFileMd5Hash(f.getPath()));

            ja.add(jo);
        }

        // The manifest is written to the root of the scanned directory; a write failure is only
        // reported.
        File file = FileUtils.getFile(new File(directory, "index.json"));

        try {
            FileUtils.writeStringToFile(file, Json.toJson(ja), "UTF-8");
        } catch (IOException e) {
            System.err.println("write the index file failed.");
        }

    }

    public String getIndex() {

        // Manifest entries are later fetched by appending their FILE_NAME to this same base URL.
        return HttpUtil.get(HttpApi.getUrl() + "index.json");

    }

    public void update() {
        setVisible(true);

        JSONArray ja = null;
        JSONArray awaitArray = Json.JA();

        // Any fetch or parse failure leaves an empty list, so nothing is downloaded but upload and
        // exit still run.
        try {
            String index = getIndex();
            ja = Json.toJA(index);
        } catch (Exception e) {
            ja = Json.JA();
            System.err.println("the index file is invalid.");
        }

        for (Object object : ja.toArray()) {
            if (object instanceof JSONObject) {
                JSONObject jo = (JSONObject) object;
                String fileName = jo.getString("FILE_NAME");
                long fileSize = jo.getLongValue("FILE_SIZE");
                String hashCode = jo.getString("HASH_CODE");

                // Entries with a blank FILE_NAME are ignored; names are resolved against the
                // working directory.
                if (!Common.isBlank(fileName)) {
                    boolean download = false;

                    File file = new File(fileName);
                    // Names that canonicalize to the working directory itself or outside it, such
                    // as "../x", are skipped.
                    if (!isInsideWorkDir(file)) {
                        System.err.println("the file name is outside the work dir: " + fileName);
                        continue;
                    }
                    if (file.exists()) {
                        String hcode = Hash.getFileMd5Hash(file.getPath());
                        long fsize = file.length();

                        // A differing size or MD5 triggers a download; a missing HASH_CODE never
                        // equals the local hash, so it always does.
                        if (fsize != fileSize || !hcode.equals(hashCode)) {
                            System.out.println(
                                "fileName:" + fileName +
                                " fileSize:" + fileSize +
                                " hashCode:" + hashCode +
                                " fsize:" + fsize +
                                " hcode:" + hcode);
                            download = true;
                        }
                    }
                    else {
                        // Parent folders are created first so the later write has a place to go; a
                        // bare name has no parent here.
                        File dir = file.getParentFile();
                        if (dir != null && !dir.exists()) {
                            dir.mkdirs();
                        }
                        download = true;
                    }

                    if (download) {
                        awaitArray.add(fileName);
                    }
                }
            }
            else {
                System.err.println("the object is not a JSONObject.");
            }
        }

        // Downloads run one after another; a failure is logged and the next file still runs.
        awaitArray.forEach(fileName -> {
            String url = HttpApi.getUrl() + fileName;
            try {
                download(url, new File((String) fileName));
            } catch (Exception e) {
                System.err.println("download the file failed: " + fileName + " - " + e.getMessage());
            }
        });

        // Upload happens even when nothing changed, and System.exit then also ends the Swing event
        // thread.
        upload();

        System.exit(0);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check; Path.startsWith compares
     * whole name components, so "/app2" is not under "/app". If canonicalizing fails the file
     * counts as outside.
     */
    private static boolean isInsideWorkDir(File file) {
        try {
            File base = new File(".").getCanonicalFile();
            File target = file.getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private void download(String url, File file) {

        progressBar.setValue(0);
        progressBar.setString(file.getName());

        // The whole body is kept in memory and only written to the file in finish.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        HttpUtil.download(url, baos, true, new StreamProgress() {

            @Override
            public void start() {
                System.out.print(file.getName() + " - progress : ");
            }

            @Override
            public synchronized void progress(long total, long progressSize) {
                try {
                    // For example 512 of 2048 bytes gives 512*100/2048 = 25; the backspaces then
                    // move the cursor back so the next message overwrites this one.
                    long percent = progressSize * 100L / total;

                    String msg = FileUtil.readableFileSize(progressSize) + " / " + percent + " %";
                    System.out.print(msg);
                    for (int i = 0; i < msg.length(); i++) {
                        System.out.print("\b");
                    }

                    progressBar.setValue((int) percent);
                } catch (Exception e) {
                }
            }

            @Override
            public void finish() {
                progressBar.setValue(100);
                System.out.println("success.");
                FileUtil.writeBytes(baos.toByteArray(), file);
            }

        });
    }

    private void upload() {

        try {
            // rms.config in the working directory supplies the department id under
            // SERVER.SERVER_SCM_DEPTID.
            JSONObject rmsJo = Json.toJO(FileUtil.readString(FileUtil.file(".", "/rms.config"), Charset.forName("utf-8")));
            String deptId = rmsJo.getJSONObject("SERVER").getString("SERVER_SCM_DEPTID");

            String filePath = "cache/upload_cache.zip";
            // The zip is written to cache/upload_cache.zip; true keeps each source folder's own
            // name inside the archive.
            File zipFile = ZipUtil.zip(FileUtil.file(".", "cache/upload_cache.zip"), true, FileUtil.file(".", "/rms.config"), FileUtil.file(".", "/i18n"), FileUtil.file(".", "/config"),
                    FileUtil.file(".", "/templates"));

            MinioUtils minioClient = new MinioUtils();
            // The key combines department id, the local MAC address and the zip name, giving each
            // machine its own location; any error here is swallowed so update still reaches exit.
            minioClient.putObject("rms_config/" + deptId + "/" + NetUtil.getLocalMacAddress() + "/" + zipFile.getName(), filePath, FileUtil.size(zipFile), null, null,
                    FileUtil.getType(zipFile));
        } catch (Throwable e) {
        }

    }

}
