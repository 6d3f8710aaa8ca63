/*
 * Uploads every file under the -d directory to a fixed MinIO bucket, keying each one as
 * rmspos/update plus its path relative to that directory. Without -d nothing is uploaded.
 */
package com.quaroria.rms;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.quaroria.rms.utils.MinioUtils;

import java.io.File;
import java.util.List;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class UploaderApp {

    private static final long serialVersionUID = 1L;

    private final String MINIO_BUCKET = "quaroria-bom-b2b";
    private final String MINIO_PATH = "rmspos/update";

    @Option(name = "-d", metaVar = "dirname", usage = "generate the index of the special dir.")
    private String uploadDir;

    public static void main(String[] args) {

        UploaderApp app = new UploaderApp();
        app.doMain(args);

    }

    public void doMain(String[] args) {

        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            if (StrUtil.isNotBlank(uploadDir)) {
                upload(uploadDir);
            }

        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Uploader [options]");
            parser.printUsage(System.err);
        }

    }

    public void upload(String dir) {

        // Recurses through all subfolders and collects files only.
        List<File> fileList = FileUtil.loopFiles(new File(dir));

        MinioUtils minioClient = new MinioUtils();

        System.out.println("Uploading... : ");

        fileList.forEach(file -> {
            // For example, dir "out" and file out/lib/a.jar give "lib/a.jar", stored as
            // "rmspos/update/lib/a.jar".
            String filePath = FileUtil.subPath(FileUtil.getCanonicalPath(new File(dir)), file);
            System.out.print(filePath);
            try {
                minioClient.putObject(MINIO_BUCKET, MINIO_PATH + "/" + filePath, file.getAbsolutePath(), FileUtil.size(file), null, null, FileUtil.getType(file));
            } catch (Exception e) {
                // A failure aborts the loop, so later files are not uploaded and "upload success"
                // is not printed.
                throw new RuntimeException(e);
            }

            // Two backspaces per character move the cursor back over the printed path so the next
            // name overwrites it.
            int len = filePath.length();
            for (int i = 0; i < len; i++) {
                System.out.print("\b\b");
            }

        });

        System.out.println();
        System.out.println("upload success");

    }

}
