/*
 * Gives each installation a random UUID string, stored in a file named "installation" in the app's
 * files directory. The file is created on first use, and the value is cached in a static field.
 * getIdentifier uses double-checked locking so that only one thread touches the file. Each helper
 * opens and closes the file itself.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Provides an identifier for this installation, stored in a file in the app's files directory.
 */
public class Installation {
    /**
     * volatile lets the unlocked null check see a fully written value; the field is null until the
     * first successful getIdentifier.
     */
    public static volatile String __identifier;

    private Installation() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    public static String getIdentifier(Context context) {
        if (__identifier == null) {
            synchronized (Installation.class) {
                // The second check stops a thread that waited on the lock from reading or
                // rewriting the file again.
                if (__identifier == null) {
                    File installation = new File(context.getFilesDir(), "installation");
                    try {
                        if (!installation.exists()) {
                            writeInstallationFile(installation);
                        }
                        __identifier = readInstallationFile(installation);

                        // If the stored identifier is empty, generate a new one.
                        if (TextUtils.isEmpty(__identifier)) {
                            writeInstallationFile(installation);
                            __identifier = readInstallationFile(installation);
                        }
                    } catch (Exception e) {
                        // Any I/O failure surfaces as an unchecked exception and leaves the cached
                        // value null, so the next call tries again.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return __identifier;
    }

    public static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(installation, "r");
            // Reads the whole file, which normally holds the 36-character UUID text.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

    public static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = null;
        try {
            // Opening without append replaces any existing content.
            out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

}
