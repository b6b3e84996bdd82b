/*
 * Reads the host app's package name, English label and version from PackageManager once, in the
 * constructor. getJSONInfo turns these into a JSON object with app_name, package and version keys.
 * It passes that object to any registered callback before returning it. If lookup fails, the error
 * is logged and the fields keep whatever was set before the failure. String getters then map null
 * to an empty string, and versionCode stays 0.
 */
package com.am.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

    private String packageName;
    private String appName;
    private String versionName;
    private int versionCode;
    /**
     * Called synchronously from each getJSONInfo call when set; Analytics sets it to write the
     * app_info file.
     */
    private OnCompleteCallback callback;

    public void setCallback(OnCompleteCallback callback) {
        this.callback = callback;
    }

    public OnCompleteCallback getCallback() {
        return this.callback;
    }

    public interface OnCompleteCallback {
        void onComplete(JSONObject appInfo);
    }

    public AppInfo(Context context) {
        // Any exception here, such as a package lookup failure, is caught, so the constructor
        // never throws.
        try {
            this.packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                Configuration newConfig = new Configuration();
                // The label is resolved against this app's resources with an English locale
                // forced, so it does not follow the device language. The resources are shared
                // with the app, so their own configuration is put back afterwards.
                newConfig.locale = new Locale("en");
                Resources res = packageManager.getResourcesForApplication(packageName);
                if (res != null && applicationInfo.labelRes != 0) {
                    // A copy is kept because updateConfiguration changes res in place.
                    Configuration oldConfig = new Configuration(res.getConfiguration());
                    res.updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
                    this.appName = res.getString(applicationInfo.labelRes);
                    res.updateConfiguration(oldConfig, context.getResources().getDisplayMetrics());
                }
                // If there is no label resource, or it gives null or an empty string, the
                // system-provided application label is used instead.
                if (this.appName == null || this.appName.length() == 0) {
                    this.appName = (String) packageManager.getApplicationLabel(applicationInfo);
                }
                this.versionName = packageInfo.versionName;
                this.versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            Log.e(Analytics.TAG, "", e);
        }
    }

    public String getAppName() {
        return this.appName != null ? this.appName : "";
    }

    public String getPackageName() {
        return this.packageName != null ? this.packageName : "";
    }

    public String getVersionName() {
        return this.versionName != null ? this.versionName : "";
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    /**
     * versionCode is not included. The callback runs on the caller's thread on every call, not
     * once.
     */
    public JSONObject getJSONInfo() {
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("app_name", getAppName());
            appInfo.put("package", getPackageName());
            appInfo.put("version", getVersionName());
        } catch (JSONException e) {
            Log.e(Analytics.TAG, "Error", e);
        }
        if (callback != null) {
            callback.onComplete(appInfo);
        }
        return appInfo;
    }

}
