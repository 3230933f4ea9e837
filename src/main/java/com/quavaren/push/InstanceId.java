/*
 * Provides a random UUID string that identifies this install, created on first use in a file in
 * the app's files directory and cached in a static field for the life of the process. The file is
 * read back after writing, and if the text read is empty, one more write and read is tried.
 */
package com.quavaren.push;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Manages unique installation id
 */
public final class InstanceId {
    private final static String FILE_NAME = "com.quavaren.push.InstanceID";
    private static volatile String __identifier;

    private InstanceId() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    /**
     * Returns a unique ID for the current install.
     */
    public static String get(Context context) throws IOException {
        // Reads the volatile field once into a local so the cached path costs a single volatile
        // read; the lock is taken only while no value is cached.
        String identifier = __identifier;
        if (identifier == null) {
            synchronized (InstanceId.class) {
                if ((identifier = __identifier) == null) {
                    File installation = new File(context.getFilesDir(), FILE_NAME);
                    if (!installation.exists()) {
                        writeInstallationFile(installation);
                    }
                    __identifier = identifier = readInstallationFile(installation);

                    if (identifier == null || identifier.isEmpty()) {
                        // Try writing the file once more.
                        writeInstallationFile(installation);
                        __identifier = identifier = readInstallationFile(installation);
                    }
                }
            }
        }
        return identifier;
    }

    private static String readInstallationFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            // The whole file is read as bytes; its length is cast to int, which suits the
            // 36-character UUID string written here.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            // Opening the stream truncates any existing file, so the retry replaces the old
            // content rather than appending to it.
            out.write(id.getBytes());
        }
    }
}
