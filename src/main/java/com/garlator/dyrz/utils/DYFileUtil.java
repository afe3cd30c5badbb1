package com.garlator.dyrz.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files in the app's private storage.
 */
public class DYFileUtil {

    /**
     * The text of the file (without its trailing line break), or null when it can't be read.
     */
    public static String read(Context context, String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }
}
