// Stand-in for com.prisma.prepaidcard.cloud.aws.CloudStorageClient (Prisma's S3 client), written from this project's callers.
package com.prisma.prepaidcard.cloud.aws;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.jpos.core.Environment;

/** Keeps the objects of each bucket as files under a local folder (cfg: cloud.storage.dir), bucket/path. */
public class CloudStorageClient {
    private final Path root;

    public CloudStorageClient() {
        root = Paths.get(Environment.getEnvironment().getProperty("${cloud.storage.dir:data/cloud-storage}"));
    }

    public boolean uploadFile(String bucket, String path, File file) {
        try {
            Path target = root.resolve(bucket).resolve(path);
            Files.createDirectories(target.getParent());
            Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean doesFileExists(String bucket, String path) {
        return Files.exists(root.resolve(bucket).resolve(path));
    }

    public void deleteFile(String bucket, String path) throws IOException {
        Files.delete(root.resolve(bucket).resolve(path));
    }
}
