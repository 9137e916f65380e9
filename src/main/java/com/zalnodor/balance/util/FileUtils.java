/*
 * Each call opens, fully uses and closes its own stream. writeString replaces the file's whole
 * content with the UTF-8 bytes. readString loads the whole file into memory before decoding it.
 */
package com.zalnodor.balance.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole text files in UTF-8.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static void writeString(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            // Closing in finally releases the file even when write throws.
            out.close();
        }
    }

    public static String readString(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at end of file. Shorter reads are normal, so only count bytes
            // are copied from each one.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character intact, even when it
            // straddles two 4096-byte reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
