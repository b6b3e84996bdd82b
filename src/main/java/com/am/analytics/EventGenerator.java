/*
 * Puts the given version under "version" in a new data object, has Analytics wrap it as an
 * app_start event, and appends the result as one JSON line through EventWriter.
 */
package com.am.analytics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventGenerator {

    /**
     * Writes an app_start event, shaped as the info events are, with the given version as its
     * data, through EventWriter into the folder that the next tick sends.
     */
    public static void generateAppStartEvent(String version) {
        JSONObject data = new JSONObject();
        try {
            data.put("version", version);
        } catch (JSONException e) {
            // If put fails, the log line has an empty message and the event is still written, with
            // an empty data object.
            Log.e(Analytics.TAG, "", e);
        }
        EventWriter.write(Analytics.getContext(), Analytics.wrapDataObject(data, "app_start").toString());
    }
}
