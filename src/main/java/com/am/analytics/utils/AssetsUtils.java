/*
 * Opens a named asset as a stream; the caller must close it, and a missing asset throws
 * IOException.
 */
package com.am.analytics.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    public static InputStream getFileInputStream(Context context, String fileName) throws IOException {
        return context.getAssets().open(fileName);
    }
}
