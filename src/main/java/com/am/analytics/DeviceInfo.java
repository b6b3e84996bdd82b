/*
 * Collects device, locale, time, telephony and screen details for analytics, and packs a fixed set
 * of them into one JSON object. Most values come from static getters over Locale, Build, TimeZone
 * and system properties. Each instance holds a Context plus a MobileInfo for telephony and
 * connection data and a ScreenInfo for display metrics read once at construction. getJSON posts
 * its work to the main looper because the WebView user agent can only be read there, then hands
 * the object to a JSONListener on that thread.
 */
package com.am.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.am.analytics.utils.Connectivity;
import com.am.analytics.utils.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DeviceInfo {

    private Context context;
    private MobileInfo mobileInfo;
    private ScreenInfo screenInfo;
    private String webViewUserAgent;

    public DeviceInfo(Context context) {
        this.context = context;

        mobileInfo = new MobileInfo(context);
        screenInfo = new ScreenInfo(context);
    }

    /**
     * Locale.toString joins the parts with underscores, so en_US becomes en-US here.
     */
    public static String getDefaultLocale() {
        return Locale.getDefault().toString().replace("_", "-");
    }

    public static String getDefaultCountryName() {
        // The country name is rendered in US English whatever the device language is.
        return Locale.getDefault().getDisplayCountry(Locale.US);
    }

    public static String getDefaultCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDefaultISO3CountryCode() {
        return Locale.getDefault().getISO3Country();
    }

    public static String getDefaultISO3Language() {
        return Locale.getDefault().getISO3Language();
    }

    public static String getDeviceOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public static int getDeviceApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the static Build.SERIAL field by reflection; the argument to get is ignored for a
     * static field. Any exception is logged and null is returned.
     */
    public static String getDeviceSerial() {
        String device_serial = null;
        try {
            device_serial = (String) Build.class.getDeclaredField("SERIAL").get(String.class);
        } catch (Exception e) {
            Log.e(Analytics.TAG, "", e);
        }
        return device_serial;
    }

    public static String getDeviceTimeZoneId() {
        String timeZoneId = null;
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            timeZoneId = tz.getID();
        }
        return timeZoneId;
    }

    public static String getDeviceTimeZoneOffset() {
        String timeZoneOffset = null;
        // Formats the current instant in the default zone, so the result is the offset in effect
        // right now, daylight saving included.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ZZZZZ");
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            dateFormat.setTimeZone(tz);
            timeZoneOffset = dateFormat.format(new Date());
        }
        return timeZoneOffset;
    }

    /**
     * Null when the http.agent system property is unset.
     */
    public static String getSystemUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * Constructing a WebView requires the main thread; from any other thread this returns an empty
     * string and logs an error instead. A new WebView is created on every call, and the field
     * holds only the last result.
     */
    public String getWebViewUserAgent() {
        if (checkThread()) {
            webViewUserAgent = new WebView(context).getSettings().getUserAgentString();
        } else {
            webViewUserAgent = "";
            Log.e(Analytics.TAG, "WebView userAgent = null, call this method from ui");
        }
        return webViewUserAgent;
    }

    private boolean checkThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Any Throwable from the settings lookup is logged and null is returned.
     */
    public static String getAndroidId(Context context){
        String android_id = null;
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable throwable) {
            Log.d(Analytics.TAG, "", throwable);
        }
        return android_id;
    }

    public String getAndroidId(){
        return getAndroidId(context);
    }

    /**
     * Returns a Configuration orientation constant; the no-argument overload uses the stored
     * context.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public int getOrientation() {
        return getOrientation(context);
    }

    public static long getSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * Integer division truncates, so 1500 ms gives 1.
     */
    public static long getSystemTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getSystemTimeInSecondsString() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Returns false when the PackageManager is unavailable.
     */
    public boolean isTouchSupport() {
        PackageManager packageManager = context.getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public MobileInfo getMobileInfo() {
        return mobileInfo;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    /**
     * Reported as the JSON type field: 1 for tablet-sized screens, 0 otherwise.
     */
    public int getDeviceType() {
        return isTablet() ? 1 : 0;
    }

    /**
     * Compares only the size bits of screenLayout; LARGE and XLARGE count as tablet, while SMALL
     * and NORMAL do not.
     */
    public boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The work is posted even when the caller is already on the main thread, so the listener
     * always runs later and never inside this call.
     */
    public void getJSON(final JSONListener jsonListener) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Every string value goes through Strings.safe except system_time;
                        // connection_type, orientation and type are stored as ints.
                        JSONObject dataJsonObject = new JSONObject();
                        try {
                            dataJsonObject.put("uniq_id", Strings.safe(getAndroidId()));
                            dataJsonObject.put("user_agent", Strings.safe(getWebViewUserAgent()));
                            dataJsonObject.put("model", Strings.safe(getDeviceModel()));
                            dataJsonObject.put("manufacture", Strings.safe(getDeviceManufacture()));
                            dataJsonObject.put("os", Strings.safe("Android"));
                            dataJsonObject.put("os_version", Strings.safe(getDeviceOsVersion()));
                            dataJsonObject.put("locale", Strings.safe(getDefaultLocale()));
                            dataJsonObject.put("timezone_offset", Strings.safe(getDeviceTimeZoneOffset()));
                            dataJsonObject.put("timezone_id", Strings.safe(getDeviceTimeZoneId()));
                            dataJsonObject.put("system_time", getSystemTimeInSecondsString());
                            dataJsonObject.put("carrier_name", Strings.safe(mobileInfo.getCarrierName()));
                            dataJsonObject.put("connection_type", mobileInfo.getConnectionType());
                            dataJsonObject.put("orientation", getOrientation());
                            dataJsonObject.put("type", getDeviceType());
                        } catch (JSONException e) {
                            Log.d(Analytics.TAG, "Error", e);
                        }
                        jsonListener.onGotJSON(dataJsonObject);
                    }
                }
        );
    }

    public interface JSONListener {
        void onGotJSON(JSONObject jsonObject);
    }

    /**
     * Wraps TelephonyManager; the telephony getters fall back to -1 or an empty string when the
     * service is absent.
     */
    public static class MobileInfo {
        private Context context;
        private TelephonyManager telephonyManager;

        public MobileInfo(Context context) {
            this.context = context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * Returns -1 unless the phone type is GSM and a cell location is available; getCellId
         * follows the same rule.
         */
        public int getLac() {
            int lac = -1;
            if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (cellLocation != null) {
                    lac = cellLocation.getLac();
                }
            }
            return lac;
        }

        public int getCellId() {
            int cellid = -1;
            if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (cellLocation != null) {
                    cellid = cellLocation.getCid();
                }
            }
            return cellid;
        }

        public String getCarrierName() {
            return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
        }

        public String getNetworkOperator() {
            return telephonyManager != null ? telephonyManager.getNetworkOperator() : "";
        }

        /**
         * The operator string is MCC followed by MNC, so 310260 gives 310 here and 260 from
         * getMnc. When it has four characters or fewer, the configuration's mcc is used instead.
         */
        public String getMcc() {
            String mcc = null;
            String netOp = getNetworkOperator();
            if (netOp.length() > 4)
                mcc = netOp.substring(0, 3);
            if (mcc == null)
                mcc = Integer.toString(context.getResources().getConfiguration().mcc);
            return mcc;
        }

        public String getMnc() {
            String mnc = null;
            String netOp = getNetworkOperator();
            if (netOp.length() > 4)
                mnc = netOp.substring(3);
            if (mnc == null)
                mnc = Integer.toString(context.getResources().getConfiguration().mnc);
            return mnc;
        }

        public int getConnectionType() {
            return getConnectionType(context);
        }

        /**
         * If Connectivity.getNetworkInfo throws or returns null, the resulting exception is logged
         * and -1 is returned. Otherwise the result is the NetworkInfo type constant.
         */
        public static int getConnectionType(Context context) {
            int type = -1;
            try {
                NetworkInfo info = Connectivity.getNetworkInfo(context);
                type = info.getType();
            } catch (Exception e) {
                Log.d(Analytics.TAG, "", e);
            }
            return type;
        }
    }

    public static class ScreenInfo {
        private int screenWidth;
        private int screenHeight;
        private int defaultAMBannerWidth;
        private int defaultAMBannerHeight;
        private int densityDpi;
        private float density;

        /**
         * Metrics are read once here, so later rotation or display changes are not reflected.
         */
        public ScreenInfo(Context context) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
            density = dm.density;
            this.densityDpi = dm.densityDpi;

            // Banner width is the shorter screen side, and the height keeps a 320:50 ratio with
            // integer division, so 1080x1920 gives 1080 by 168.
            defaultAMBannerWidth = (screenWidth <= screenHeight) ? screenWidth : screenHeight;
            defaultAMBannerHeight = defaultAMBannerWidth * 50 / 320;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public int getDefaultAMBannerWidth() {
            return defaultAMBannerWidth;
        }

        public int getDefaultAMBannerHeight() {
            return defaultAMBannerHeight;
        }

        public int getDensityDpi() {
            return densityDpi;
        }

        public float getDensity() {
            return density;
        }
    }
}
