/*
 * Shared base for the Robolectric analytics tests. It gives them the application context, the
 * hashed statistics, backups and events folders under the files folder, a local stat server that
 * prints what it gets into received, and helpers that drive the main looper. waitFor runs due
 * tasks without moving the clock, while advance moves the clock so that delayed ticks run. After
 * each test, analytics is stopped first, then the server.
 */
package com.am.analytics;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.am.analytics.utils.HashHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import statserver.StatServer;

/** The app's context, folders, the stat server replacement and waits shared by the tests. */
abstract class AnalyticsTestCase {

    protected final Context context = RuntimeEnvironment.getApplication();
    /** What the stat server replacement printed. */
    protected final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer server;

    @After
    public void stopAnalyticsAndServer() {
        // Runs even when a test never started analytics; server stays null unless startServer ran.
        LifecycleListener.onApplicationStop();
        if (server != null) {
            // stop(0) closes the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    File statistics() {
        // Uses the same MD5 names as the code under test, so the tests reach the real folders,
        // e.g. filesDir/MD5("statistics").
        return new File(context.getFilesDir(), HashHelper.MD5("statistics"));
    }

    File backups() {
        return new File(statistics(), HashHelper.MD5("backups"));
    }

    File events() {
        // FOLDER_NAME already holds both hashed levels, statistics and then events.
        return new File(context.getFilesDir(), EventWriter.FOLDER_NAME);
    }

    /** Starts the stat server replacement at the shipped stat URL. */
    void startServer() throws IOException {
        // The configs are parsed first because amAnalyticsTxt, which gives the stat URL, is filled
        // by parseConfigs.
        LifecycleListener.parseConfigs(context);
        // The PrintStream flushes on each println, so received holds every printed line as soon as
        // it is written.
        server = StatServer.start(LifecycleListener.amAnalyticsTxt.getStatUrl(), new PrintStream(received, true));
    }

    /** Runs the main looper without moving the clock until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s of real time and fails the test.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each pass runs the tasks already due, then sleeps 20 ms so request threads can
            // progress; the clock stays put, so delayed ticks keep waiting.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Moves the clock, which lets the delayed ticks and retries run. */
    static void advance(long millis) {
        // Moves the clock and runs every task that falls due within that span, e.g.
        // advance(10_000) runs a tick that was scheduled 10 s ahead.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Milliseconds until the newest Analytics handler runs its next tick; -1 while none waits. */
    static long nextTickIn() {
        // Each start makes a thread named HandlerThread; the highest thread id is taken as the
        // newest, so the threads of earlier starts are passed over.
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("HandlerThread")
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        Duration next = Shadows.shadowOf(newest).getNextScheduledTaskTime();
        // A zero time means nothing is queued; otherwise it is an uptime, so a tick due at 12000
        // with the clock at 2000 gives 10000.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    static int logs(String message) {
        // Counts log entries under Analytics.TAG whose message contains the text; captured logs
        // add up over the whole test.
        return (int) ShadowLog.getLogsForTag(Analytics.TAG).stream().filter(log -> log.msg.contains(message)).count();
    }

    /** Requests that have called back. */
    static int answers() {
        // Success and failure logs are summed, so each finished request counts once, whatever its
        // result.
        return logs("Data successfully sended") + logs("Data not sent");
    }

    /** How often the stat server replacement printed the part. */
    int received(String part) {
        String text = received.toString();
        int count = 0;
        // The search restarts one character after each hit, so overlapping matches count: "aa" in
        // "aaa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }

    static void append(File file, String text) throws IOException {
        // Creates missing parent folders, so tests can seed files before analytics makes its
        // folders.
        file.getParentFile().mkdirs();
        // Append mode, so repeated calls extend the file, as the unfinished-line test needs.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        }
    }
}
