/*
 * Uploads leftover event files from a backup folder one at a time on the main thread, and deletes
 * each file only after its upload succeeds. start turns each file into a payload keyed by that
 * file, then posts sendRunnable, which sends the head of allFiles through a Requester. On success
 * the head file is deleted, removed from both collections, and the runnable is posted again. On
 * error the runnable is reposted after 60 seconds for the same file. onStop cancels pending posts,
 * and a reply that arrives later is dropped once the Analytics object reports it is no longer
 * started.
 */
package com.am.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BackupSender implements Stoppable {
    private final Context context;
    /**
     * Bound to the main looper, so sendRunnable and every retry of it run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HashMap<File, String> allEvents;
    private ArrayList<File> allFiles;
    private Analytics analytics;


    public BackupSender(Analytics analytics, Context context) {
        this.context = context;
        this.analytics = analytics;
    }

    public void start(File backupFolder) {
        if (backupFolder != null) {
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            File[] backups = backupFolder.listFiles();
            allEvents = new HashMap<>();
            Log.d(Analytics.TAG, "Backup files = " + backups.length);

            ArrayList<File> filesToSend = new ArrayList<>();

            // Caps the backlog: with 50 or more files, the first entry listFiles returned is
            // deleted unsent and the rest are queued, so 55 files leave 54 to send.
            if (backups.length >= 50) {
                filesToSend.addAll(Arrays.asList(backups).subList(1, backups.length));
                //noinspection ResultOfMethodCallIgnored
                backups[0].delete();
                Log.d(Analytics.TAG, "Delete 1 backup");
            } else {
                filesToSend.addAll(Arrays.asList(backups));
            }

            // Each payload is built from all lines of one file, passed through
            // Analytics.createStringFromArray and then Analytics.createJsonArray, and kept in
            // memory until that file is sent.
            for (File file : filesToSend) {
                ArrayList<String> events = new ArrayList<>();
                events.addAll(Analytics.readAllLines(file));
                Log.d(Analytics.TAG, events.size() + " events in " + file.getName() + " file");
                String string = Analytics.createStringFromArray(events);
                string = Analytics.createJsonArray(string);
                allEvents.put(file, string);
            }

            // Send order follows the HashMap key order, not the order of the folder listing.
            this.allFiles = new ArrayList<>(allEvents.keySet());

            if (allEvents.size() > 0) {
                handler.post(sendRunnable);
            }
        }
    }

    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the head of allFiles is ever in flight; the next file is posted from the
            // success callback.
            if (allFiles.size() > 0) {
                Log.d(Analytics.TAG, "Start sending Backup file " + allFiles.get(0).getName());
                new Requester(context, allEvents.get(allFiles.get(0)), new Requester.Callback() {

                    @Override
                    public void onSuccess() {
                        if (allFiles.size() > 0) {
                            Log.d(Analytics.TAG, "Backup file " + allFiles.get(0).getName() + " successfully send");
                            File currentFile = allFiles.get(0);
                            //noinspection ResultOfMethodCallIgnored
                            currentFile.delete();
                            allEvents.remove(currentFile);
                            allFiles.remove(0);
                            if (!analytics.isCurrentAnalyticsObjectStarted())
                                Log.w(Analytics.TAG, "OnSuccess backup sending after analytics stopped");
                            else
                                handler.post(sendRunnable);
                        }
                    }

                    @Override
                    public void onError(String description) {
                        if (!analytics.isCurrentAnalyticsObjectStarted())
                            Log.w(Analytics.TAG, "OnError backup sending after analytics stopped");
                        else {
                            // Retries the same head file after 60000 ms; nothing is removed from
                            // allFiles or allEvents on failure.
                            handler.postDelayed(sendRunnable, 60000);
                            Log.d(Analytics.TAG, "Backup file " + allFiles.get(0).getName() + " send error");
                            Log.d(Analytics.TAG, "Next attempt after 60 seconds");
                        }
                    }
                }).request();
            }
        }
    };

    @Override
    public void onStop() {
        // Removes only queued and delayed runs; a request already sent still calls back, and the
        // started check in its callback ends the chain.
        handler.removeCallbacks(sendRunnable);
        Log.d(Analytics.TAG, "Backup Sender is stopped");
    }
}
