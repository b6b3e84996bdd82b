/*
 * Collects JSON event lines from files under a root directory and posts them as one JSON array
 * through Requester, on a loop run by its own HandlerThread. The constructor sets the static URL,
 * cookie and inner id. It asks DeviceInfo, GeoInfo and AppInfo for data, and their listeners write
 * wrapped records into the events directory. It then posts the first tick and starts BackupSender
 * on the backups directory. Each tick gathers lines not yet read, appends the in-memory backup and
 * sends the batch. The Requester callback backs up failed events, adjusts the interval and
 * schedules the next tick until onStop clears the started flag.
 */
package com.am.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.am.analytics.utils.HashHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics implements Stoppable {

    /**
     * These statics are reassigned by every constructor call, so the newest instance's values are
     * the ones used. innerId is read by wrapDataObject and by the hand-built install event.
     */
    public static String URL;
    public static String cookieString;
    public static String innerId = "";
    public static final String TAG = "$AMLOG$_am_analytics";
    /**
     * Upper bound on cacheBackup entries; onError copies no more events once the in-memory backup
     * holds this many.
     */
    private static final int maxBackupSize = 500;
    /**
     * NUMBER adds up the events gathered per tick, not counting backup lines; NUMBER_REQ counts
     * ticks, including ticks that send nothing. Both are only logged in onStop.
     */
    public volatile long NUMBER = 0;
    public volatile long NUMBER_REQ = 0;
    private final String path;
    private Handler handler;
    private final File backupsPath;
    private final File eventsPath;
    private final File currentBackupFile;
    private final ArrayList<String> cacheBackup = new ArrayList<>();
    /**
     * Both lists are rebuilt on every tick; events stays in a field so that onError can back up
     * the batch that just failed.
     */
    private ArrayList<String> allData;
    private ArrayList<String> events;
    private static Context context;
    /**
     * Keyed by bare file name rather than full path, so two files with the same name in different
     * subdirectories share one count.
     */
    private Map<String, Integer> readLineCounts;
    /**
     * Always one of 5000, 10000, ..., 60000 ms, because it starts at minInterval and only moves in
     * standardDelay steps clamped to the two bounds.
     */
    private int lastInterval;
    private static final int maxInterval = 60 * 1000;
    private static final int minInterval = 5 * 1000;
    private static final int standardDelay = 5 * 1000;
    private DeviceInfo deviceInfo;
    private GeoInfo geoInfo;
    private AppInfo appInfo;
    private volatile boolean isCurrentAnalyticsObjectIsStarted;
    private final BackupSender backupSender;

    public Analytics(Context context, String path, String innerId, String url,
                     String sessionId) {
        Log.d(TAG, "init");
        this.isCurrentAnalyticsObjectIsStarted = true;
        Analytics.context = context;
        this.path = path;
        new File(path).mkdirs();
        eventsPath = new File(path + "/" + HashHelper.MD5("events"));
        this.eventsPath.mkdirs();
        // The cookie combines the session id with the device's Android id, for example "sid=abc;
        // uid=<android id>;".
        Analytics.cookieString = "sid=" + sessionId + "; uid=" + DeviceInfo.getAndroidId(context) + ";";
        Analytics.innerId = innerId;
        Analytics.URL = url;
        this.backupsPath = new File(path + "/" + HashHelper.MD5("backups"));
        // One backup file per session, named by the session id, inside the backups directory.
        this.currentBackupFile = new File(this.backupsPath + "/" + sessionId);
        new File(path).mkdirs();
        HandlerThread thr = new HandlerThread("HandlerThread");
        thr.start();
        // Every tick of runnable runs on this thread; onStop quits its looper.
        this.handler = new Handler(thr.getLooper());
        this.readLineCounts = new HashMap<>();
        deviceInfo = new DeviceInfo(context);
        geoInfo = GeoInfo.getGeoInfo(context);
        appInfo = new AppInfo(context);
        // The callback must be set before getAppInfo, since getJSONInfo calls it synchronously;
        // without it the app_info file would not be written.
        this.appInfo.setCallback(this.appInfoOnCompleteCallback);
        getDeviceInfo();
        getGeoInfo();
        getAppInfo();

        // Ticks start at the shortest interval, and the first one is posted immediately rather
        // than delayed.
        this.lastInterval = minInterval;
        handler.post(this.runnable);

        backupSender = new BackupSender(this, context);
        backupSender.start(backupsPath);
    }

    public static Context getContext() {
        return Analytics.context;
    }

    public boolean isCurrentAnalyticsObjectStarted() {
        return this.isCurrentAnalyticsObjectIsStarted;
    }

    /**
     * Writes the wrapped device record into a fixed file in the events directory, replacing any
     * earlier content, so a later tick reads it as an event line.
     */
    DeviceInfo.JSONListener deviceInfoJSONListener = new DeviceInfo.JSONListener() {
        @Override
        public void onGotJSON(JSONObject data) {
            JSONObject wrappedJSONObject = wrapDataObject(data, "device_info");
            Log.d(TAG, wrappedJSONObject.toString());
            String deviceFileName = HashHelper.MD5("device_info");
            File rootDirectory = new File(path);
            if ( !rootDirectory.exists()) {
                rootDirectory.mkdirs();
            }
            File deviceFile = new File(eventsPath.getPath() + "/" + deviceFileName);
            flushStringToFile(wrappedJSONObject.toString(), deviceFile);
        }
    };

    AppInfo.OnCompleteCallback appInfoOnCompleteCallback = new AppInfo.OnCompleteCallback() {
        @Override
        public void onComplete(JSONObject data) {
            JSONObject wrappedJSONObject = wrapDataObject(data, "app_info");
            Log.d(TAG, wrappedJSONObject.toString());
            String appInfoFileName = HashHelper.MD5("app_info");
            File rootDirectory = new File(path);
            if ( !rootDirectory.exists()) {
                rootDirectory.mkdirs();
            }
            File appInfoFile = new File(eventsPath.getPath() + "/" + appInfoFileName);
            flushStringToFile(wrappedJSONObject.toString(), appInfoFile);
        }
    };

    GeoInfo.JSONListener geoInfoJSONListener = new GeoInfo.JSONListener() {
        @Override
        public void onGotJSON(JSONObject data) {
            JSONObject wrappedJSONObject = wrapDataObject(data, "geo_info");
            Log.d(TAG, wrappedJSONObject.toString());
            String geoFileName = HashHelper.MD5("geo_info");
            File geoFile = new File(eventsPath.getPath() + "/" + geoFileName);
            flushStringToFile(wrappedJSONObject.toString(), geoFile);
        }
    };

    /**
     * Wraps data in the common envelope, e.g. eventName "geo_info" gives
     * {"event":"geo_info","inner_id":..., "timestamp":<seconds>,"data":{...}}. On a JSONException
     * the error is logged and the object built so far is returned.
     */
    static JSONObject wrapDataObject(JSONObject data, String eventName) {
        JSONObject wrapped = new JSONObject();
        try {
            wrapped.put("event", eventName);
            wrapped.put("inner_id", Analytics.innerId);
            wrapped.put("timestamp",DeviceInfo.getSystemTimeInSeconds());
            wrapped.put("data", data);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return wrapped;
    }

    /**
     * Replaces the file with a single line; println ends it with a line separator so readLines
     * sees one complete line. Errors are only logged.
     */
    private void flushStringToFile(String jsonString, File file) {
        if (file.exists()) {
            file.delete();
        }
        PrintWriter writer = null;
        try {
            file.createNewFile();

            writer = new PrintWriter(file);
            writer.println(jsonString);
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    /**
     * Each tick sends only lines not yet seen in each event file, followed by every unsent backup
     * line. readLineCounts stores a per-file-name count of lines already consumed, and readLines()
     * skips that many.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            File rootDirectory = new File(path);
            // getAllFiles leaves out the backups directory, so session backup files are never read
            // as new events here.
            ArrayList<File> fileArrayList = getAllFiles(rootDirectory);
            allData = new ArrayList<>();
            events = new ArrayList<>();
            for (File file : fileArrayList) {
                List<String> list = readLines(file);
                //Проверяем последнюю строку в файле на целостность
                if (list.size() > 0) {
                    try {
                        new JSONObject(list.get(list.size() - 1));
                    } catch (JSONException e) {
                        Log.d(TAG, "String is not completed");
                        // A trailing line that does not parse is dropped and not counted in
                        // readLineCounts, so it is read again on the next tick once it has been
                        // completed.
                        list.remove(list.size() - 1);
                    }
                }
                Integer readLineCount = readLineCounts.get(file.getName());
                if (readLineCount == null) {
                    readLineCount = 0;
                }
                // Example: stored count 3, four new lines with the last one incomplete; list has 3
                // entries, and the count becomes 6.
                readLineCounts.put(file.getName(), list.size() + readLineCount);
                events.addAll(list);
            }
            //Проверка на первый запуск приложения
            if (Install.isFirstLaunch(context)) {
                //пихнуть в events событие 'Установка'.
                String appInstallEvent = "{\"data\":{},\"timestamp\":" + DeviceInfo.getSystemTimeInSeconds()  +",\"inner_id\":\"" + Analytics.innerId +"\",\"event\":\"app_install\"}";
                events.add(appInstallEvent);
            }

            allData.addAll(events);
            // Добавить backup в конец массива
            allData.addAll(cacheBackup);

            // Lines are joined with ",\n" and bracketed, e.g. lines a and b give "[a,\nb]"; with
            // nothing gathered the result is "[]".
            String data = createStringFromArray(allData);
            data = createJsonArray(data);
            NUMBER_REQ++;
            Log.d(TAG, "DATA CacheBackup = " + cacheBackup.size());
            Log.d(TAG, "DATA Events = " + events.size());
            Log.d(TAG, "DATA All data = " + allData.size());
            NUMBER += events.size();
            // Only one path reschedules per tick: here when there is nothing to send, otherwise
            // the Requester callback.
            if ( !data.equals("[]")) {
                new Requester(context, data, callback).request();
            } else {
                handler.postDelayed(this, lastInterval);
            }
            Log.d(TAG, "next request after " + lastInterval);
        }
    };

    private Requester.Callback callback = new Requester.Callback() {
        @Override
        public void onSuccess() {
            Log.i(TAG, "Data successfully sended");
            if (currentBackupFile.exists()) {
                currentBackupFile.delete();
            }
            // After a success, both the session backup file and the in-memory backup are
            // cleared, even after a stop. Their contents were part of the batch just sent.
            cacheBackup.clear();
            if (isCurrentAnalyticsObjectIsStarted) {
                // Shrinks the delay after each success, e.g. 20000 becomes 15000, while 5000 stays
                // 5000.
                lastInterval = lastInterval > minInterval
                        ? (lastInterval - standardDelay)
                        : lastInterval;
                handler.postDelayed(runnable, lastInterval);
            } else {
                Log.w(TAG, "OnSuccess after application closed");
            }
        }
        @Override
        public void onError(String error) {
            Log.i(TAG, "Data not sent");
            // Grows the delay after each failure, e.g. 55000 becomes 60000, while 60000 stays
            // 60000.
            lastInterval = lastInterval < maxInterval
                    ? lastInterval + standardDelay
                    : lastInterval;
            // Only this tick's events are added; earlier backup lines are already in cacheBackup.
            // Example: 480 backed up plus 40 events exceeds 500, so only the first 20 events are
            // kept. If cacheBackup already holds 500 or more, the loop runs zero times.
            if (cacheBackup.size() + events.size() > maxBackupSize) {
                int availableNumOfElements = maxBackupSize - cacheBackup.size();
                for (int i = 0; i < availableNumOfElements; i++) {
                    String event = events.get(i);
                    cacheBackup.add(event);
                    addDataToFile(event, currentBackupFile);
                }
            } else {
                for(String event : events) {
                    cacheBackup.add(event);
                    addDataToFile(event, currentBackupFile);
                }
            }
            if (isCurrentAnalyticsObjectIsStarted) {
                handler.postDelayed(runnable, lastInterval);
            } else {
                Log.w(TAG, "OnError after application closed");
            }
        }
    };

    /**
     * Appends one line to the file, creating it first if needed; a null file is ignored and a
     * failed create skips the write.
     */
    static void addDataToFile(String event, File file) {
        if (file != null) {
            if ( !file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                    return;
                }
            }
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                out.append(event).append("\n");
                out.close();
            } catch(Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    public void getDeviceInfo() {
        deviceInfo.getJSON(deviceInfoJSONListener);
    }

    public void getGeoInfo() { geoInfo.getJSON(geoInfoJSONListener); }

    /**
     * Returns the JSON as a string; because getJSONInfo fires the callback, each call also
     * rewrites the app_info file.
     */
    public String getAppInfo() {
        return this.appInfo.getJSONInfo().toString();
    }

    /**
     * Walks the tree depth first and returns plain files only; the backups directory is skipped
     * wherever it appears. Order follows listFiles and is not sorted.
     */
    public ArrayList<File> getAllFiles(File root) {
        ArrayList<File> files = new ArrayList<File>();
        File[] list = root.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    if ( !f.equals(this.backupsPath)) {
                        files.addAll(getAllFiles(f));
                    }
                } else {
                    files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * Entries that are exactly "" or "\n" are skipped. The last two characters, the trailing
     * ",\n", are cut off; a builder shorter than two characters can only be empty and is returned
     * unchanged.
     */
    public static String createStringFromArray(List<String> allData) {
        StringBuilder sb = new StringBuilder();
        for (String temp : allData) {
            if ( !temp.equals("\n") && !temp.equals("")) {
                temp.trim();
                sb.append(temp).append(",\n");
            }
        }

        if (sb.length() < 2) {
            return sb.toString();
        }
        return sb.toString().substring(0 , sb.length() - 2);
    }

    public static String createJsonArray(String data) {
        StringBuilder sb = new StringBuilder(data);
        sb.insert(0, "[").append("]");
        return sb.toString();
    }

    /**
     * Unlike readLines, reads every line and ignores readLineCounts; on a read error the lines
     * read so far are returned.
     */
    public static List<String> readAllLines(File file){
        BufferedReader reader = null;
        InputStream iStream = null;
        ArrayList<String> readingBuffer = new ArrayList<>();
        String string;
        try {
            iStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(iStream));
            while ((string = reader.readLine()) != null) {
                string.trim();
                readingBuffer.add(string);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        return readingBuffer;
    }

    /**
     * Returns only the lines after the count stored in readLineCounts for this file name. If a read
     * error occurs, the lines collected so far are returned.
     */
    public List<String> readLines(File file){
        BufferedReader reader = null;
        InputStream iStream = null;
        ArrayList<String> readingBuffer = new ArrayList<>();
        String string;
        try {
            iStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(iStream));
            Integer readLineCount = readLineCounts.get(file.getName());
            if (readLineCount == null) {
                readLineCount = 0;
            }
            // Пропускаем уже прочитанные строки
            int x = 0;
            while (true) {
                x++;
                if (x <= readLineCount) {
                    reader.readLine();
                } else {
                    if ((string = reader.readLine()) != null) {
                        readingBuffer.add(string);
                    } else {
                        break;
                    }
                }

            }

        } catch (Exception e) {
            Log.d(TAG, "", e);
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(TAG, "", e);
                }
            }
        }
        return readingBuffer;
    }

    /**
     * Stopping clears the flag before removing pending ticks and ending the handler's thread. A
     * request already in flight can still call back afterwards, and the callbacks check the flag.
     */
    @Override
    public void onStop() {
        isCurrentAnalyticsObjectIsStarted = false;
        handler.removeCallbacks(runnable);
        handler.getLooper().quit();
        // The backup sender is stopped along with the send loop.
        backupSender.onStop();
        Log.d(TAG, "NUMBER_EVENTS_android = " + NUMBER);
        Log.d(TAG, "NUMBER_REQ_android = " + NUMBER_REQ);
        Log.d(TAG, "Analytics is stopped");
    }

}
