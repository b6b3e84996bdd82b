/*
 * Builds the events path from two MD5 hex names, 32 characters each, and sends every event to one
 * fixed file in that folder, so all writers share a single append target.
 */
package com.am.analytics;

import android.content.Context;

import com.am.analytics.utils.HashHelper;

import java.io.File;

/**
 * Appends events, one JSON line each, to a file in the events folder of the statistics folder,
 * where Analytics' ticks read and send them. LifecycleListener clears this folder at each start.
 */
public class EventWriter {

    public static final String FOLDER_NAME = HashHelper.MD5("statistics") + "/" + HashHelper.MD5("events");
    private static final String FILE_NAME = HashHelper.MD5("event_writer");

    /**
     * Being static and synchronized, calls to write run one at a time, even from different
     * threads.
     */
    public static synchronized void write(Context context, String event) {
        File folder = new File(context.getFilesDir() + "/" + FOLDER_NAME);
        // The result of mkdirs is ignored; it is false when the folder already exists, and the
        // append goes ahead either way.
        folder.mkdirs();
        Analytics.addDataToFile(event, new File(folder, FILE_NAME));
    }
}
