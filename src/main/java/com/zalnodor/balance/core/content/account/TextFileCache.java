/*
 * Caches text for an int id as a file in the app's cache directory, with one file per id named by
 * fileFor.
 */
package com.zalnodor.balance.core.content.account;

import android.content.Context;

import com.zalnodor.balance.util.FileUtils;

import java.io.File;

public final class TextFileCache {

    public static void writeText(Context context, int id, String text) {
        // Null or text shorter than 100 characters is not written, and any earlier file for the id
        // stays in place.
        if (text == null || text.length() < 100) {
            return;
        }

        String fileName = fileFor(context, id);
        try {
            FileUtils.writeString(new File(fileName), text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On any failure, including a file that is missing, null is returned.
     */
    public static String readText(Context context, int id) {
        String fileName = fileFor(context, id);
        try {
            return FileUtils.readString(new File(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: id 7 gives the cache directory path followed by /7.txt.
     */
    private static String fileFor(Context context, int id) {
        final String fileName = context.getCacheDir() + "/" + id + ".txt";
        return fileName;
    }
}
