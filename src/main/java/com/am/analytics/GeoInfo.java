/*
 * Obtains the device's last network-provider location, reverse-geocodes it into country and
 * address fields, and serves those values as strings or as a small JSON object. A single shared
 * instance caches the results. getLastLocation does the lookup on a new thread and sets
 * haveLastLocation only after the coordinates and the geocoding both succeed, so later calls
 * answer at once. getJSON builds its object inside the GeoListener callback, so the JSON is
 * delivered on whichever thread that callback runs.
 */
package com.am.analytics;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoInfo {
    private static GeoInfo geoInfo;
    private Context context;
    private volatile boolean haveLastLocation;
    private double latitude;
    private double longitude;
    private float accuracy;
    private Address address;
    private String countryCode, countryName, adminArea, locality, postalCode, fullAddress;

    private GeoInfo(Context context) {
        this.context = context;
    }

    /**
     * Lazily created and not synchronized; the first caller's Context is kept for all later calls.
     */
    public static GeoInfo getGeoInfo(Context context) {
        if (geoInfo == null) {
            geoInfo = new GeoInfo(context);
        }
        return geoInfo;
    }

    /**
     * With a cached location the callback runs synchronously on the caller's thread; otherwise it
     * runs on the worker thread. The callback is invoked whether or not a location was found, so a
     * lookup that finds nothing leaves the getters at their defaults: 0.0 for coordinates and
     * empty strings elsewhere.
     */
    public void getLastLocation(final GeoListener callback) {
        if (haveLastLocation)
            callback.onGotLastLocation();
        else
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocationManager locationManager;
                    try {
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastKnownLocation != null) {
                            latitude = lastKnownLocation.getLatitude();
                            longitude = lastKnownLocation.getLongitude();
                            accuracy = lastKnownLocation.getAccuracy();
                            // If geocoding throws, the coordinates are already stored but the flag
                            // stays false, so the next call repeats the whole lookup.
                            getGeoData();
                            haveLastLocation = true;
                        }
                    } catch (Exception e) {
                        Log.d(Analytics.TAG, "", e);
                    }

                    callback.onGotLastLocation();
                }
            }, "GetLastLocationThread").start();
    }

    public String getLatitude() {
        return String.valueOf(latitude);
    }

    public String getLongitude() {
        return String.valueOf(longitude);
    }

    public String getAccuracy() {
        return String.valueOf(accuracy);
    }

    public String getAdminArea() {
        return (adminArea != null) ? adminArea : "";
    }

    public String getCountryCode() {
        // Uppercased with the geocoded address's locale when there is one, and with the default
        // locale otherwise.
        if (address == null) {
            return (countryCode != null) ? countryCode.toUpperCase(Locale.getDefault()) : "";
        } else {
            return (countryCode != null) ? countryCode.toUpperCase(address.getLocale()) : "";
        }
    }

    public String getCountryName() {
        return (countryName != null) ? countryName : "";
    }

    public String getFullAddress() {
        return (fullAddress != null) ? fullAddress : "";
    }

    public String getLocality() {
        return (locality != null) ? locality : "";
    }

    public String getPostalCode() {
        return (postalCode != null) ? postalCode : "";
    }

    public void getJSON(final JSONListener jsonListener) {
        GeoListener geoListener = new GeoListener() {
            @Override
            public void onGotLastLocation() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("latitude", getLatitude());
                    jsonObject.put("longitude", getLongitude());
                    jsonObject.put("accuracy", getAccuracy());
                    jsonObject.put("country_code", getCountryCode());
                    jsonObject.put("country_name", getCountryName());
                } catch (JSONException e) {
                    Log.e(Analytics.TAG, "Error", e);
                }
                jsonListener.onGotJSON(jsonObject);
            }
        };
        getLastLocation(geoListener);
    }

    private void getGeoData() throws IOException {
        // Results are requested in US English and only the first match is used; an empty result
        // makes get(0) throw, and the catch in getLastLocation logs it.
        Geocoder gcd = new Geocoder(context, Locale.US);
        List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
        address = addresses.get(0);

        adminArea = address.getAdminArea();
        countryCode = address.getCountryCode();
        countryName = address.getCountryName();
        locality = address.getLocality();
        postalCode = address.getPostalCode();

        StringBuilder fullAddress = new StringBuilder();
        // getMaxAddressLineIndex() is the index of the last line, so it is inclusive
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            // Each line is followed by a space, so a non-empty result ends with one trailing
            // space.
            fullAddress.append(address.getAddressLine(i)).append(" ");
        }
        this.fullAddress = fullAddress.toString();
    }

    public interface JSONListener {
        void onGotJSON(JSONObject jsonObject);
    }

    public interface GeoListener {
        void onGotLastLocation();
    }
}
