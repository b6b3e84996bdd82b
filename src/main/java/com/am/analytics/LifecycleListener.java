/*
 * Starts and stops the process-wide Analytics instance. Both actions are guarded by a static
 * started flag and by the build type read from bundled configuration assets. Start parses both
 * config files, skips everything for test and screenshot builds, clears the events folder, then
 * creates Analytics and records an app-start event. Analytics receives a hashed events path, the
 * build inner id, the stats URL and a fresh random session id. Stop must follow a start, since it
 * reads buildsTxt, which only parseConfigs sets.
 */
package com.am.analytics;

import android.content.Context;
import android.util.Log;

import com.am.analytics.configs.AMAnalytics;
import com.am.analytics.configs.Builds;
import com.am.analytics.utils.AssetsUtils;
import com.am.analytics.utils.HashHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class LifecycleListener {

    private static Analytics analytics;
    public static volatile boolean isStarted = false;

    // The extra parameters are ignored; all values are taken from the bundled configs.
    public static void onApplicationStart(Context context, String path, String innerId,
                                               String url, String sessionId) {

        // Throws RuntimeException when either asset is missing or fails validation, so a bad
        // config stops startup here.
        parseConfigs(context);
        Log.i(Analytics.TAG, "Build type = " + buildsTxt.getBuildParam().getBuild_type());
        if (buildsTxt.getBuildParam().getBuild_type() != null
                && (buildsTxt.getBuildParam().getBuild_type().equals("test")
                || buildsTxt.getBuildParam().getBuild_type().equals("screenshot"))) {
            Log.w(Analytics.TAG, "AM_ANALYTICS is DISABLED!!!!!");
        } else {
            if (isStarted) {
                Log.w(Analytics.TAG, "Analytics already started!!!");
            } else {
                isStarted = true;
                Log.d(Analytics.TAG, "Start analytics");
                clearEventsFolder(context);
                // Built from HashHelper.MD5 of a fixed string under the app files directory.
                String eventFolder = context.getFilesDir().toString() + "/" + HashHelper.MD5("statistics");
                String buildInnerId = buildsTxt.getBuildParam().getInnerID();
                String statUrl = amAnalyticsTxt.getStatUrl();
                // A new random id is generated on every start, so each start gets its own session.
                String sessionUuid = String.valueOf(UUID.randomUUID());
                analytics = new Analytics(context, eventFolder, buildInnerId, statUrl, sessionUuid);
                EventGenerator.generateAppStartEvent("2.2.1");
            }
        }
    }

    /**
     * Deletes the contents recursively, then the folder itself. Returns false for a null or
     * missing path; otherwise the result is only that of the final delete, which fails if any
     * child could not be removed.
     */
    private static boolean deleteDir(File path) {
        boolean result;
        if (path == null) {
            Log.w(Analytics.TAG, "Incorrect param path = " + path);
            result = false;
        } else if (!path.exists()) {
            Log.w(Analytics.TAG, "Path " + path + " is not exist");
            result = false;
        } else {
            File[] files = path.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            result = path.delete();
        }
        return result;
    }

    private static void clearEventsFolder(Context context) {
        File file = new File(context.getFilesDir().toString() + "/" + EventWriter.FOLDER_NAME);
        // A folder that does not exist yet is also reported as not cleared.
        if (deleteDir(file))
            Log.i(Analytics.TAG, "Folder " + file.toString() + " is cleared");
        else
            Log.e(Analytics.TAG, "Folder " + file.toString() + " is not cleared");
    }

    public static void onApplicationStart(Context context) {
        onApplicationStart(context, null, null, null, null);
    }

    public static void onApplicationStop() {
        if (buildsTxt.getBuildParam().getBuild_type() != null
                && (buildsTxt.getBuildParam().getBuild_type().equals("test")
                || buildsTxt.getBuildParam().getBuild_type().equals("screenshot"))) {
            Log.w(Analytics.TAG, "AM_ANALYTICS is DISABLED!!!!!");
        } else {
            if (!isStarted) {
                Log.w(Analytics.TAG, "Analytics already stopped!!!");
            } else {
                Log.d(Analytics.TAG, "Stop analytics");
                isStarted = false;
                // isStarted is cleared before onStop, so a later onApplicationStart can create a
                // new instance.
                analytics.onStop();
            }
        }
    }

    /**
     * Set by parseConfigs and read by both start and stop; null until the first parse.
     */
    static AMAnalytics amAnalyticsTxt;
    static Builds buildsTxt;

    /**
     * Reads am_builds.txt and then am_analytics_config.txt as JSON with Gson. The second file is
     * read only if the first validates. Any failure, including a null parse result, is rethrown
     * wrapped in RuntimeException.
     */
    public static void parseConfigs(Context context) {
        Gson gson = new Gson();
        try {
            InputStream inputStream = AssetsUtils.getFileInputStream(context, "am_builds.txt");
            InputStreamReader reader = new InputStreamReader(inputStream);
            buildsTxt = gson.fromJson(reader, Builds.class);
            reader.close();
            if (!buildsTxt.validate())
                throw new Exception("am_builds.txt is not valid");

            inputStream = AssetsUtils.getFileInputStream(context, "am_analytics_config.txt");
            reader = new InputStreamReader(inputStream);
            amAnalyticsTxt = gson.fromJson(reader, AMAnalytics.class);
            reader.close();
            if (!amAnalyticsTxt.validate())
                throw new Exception("am_analytics_config.txt is not valid");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
