/*
 * Sets a last known location for the network provider in Robolectric's LocationManager and starts
 * analytics. It then checks that the first geo_info line in the events folder carries that
 * latitude, longitude and accuracy as strings, with an empty country code.
 */
package com.am.analytics;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.am.analytics.utils.HashHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GeoInfoTest extends AnalyticsTestCase {

    @Test
    public void geoInfoTakesTheNetworkProvidersLastLocation() throws Exception {
        // GeoInfo keeps the first context of the process; each test has a new application.
        Field single = GeoInfo.class.getDeclaredField("geoInfo");
        // The field is private, so access must be granted before it can be set.
        single.setAccessible(true);
        // The field is static, so null stands for the object to set it on, and clearing it makes
        // GeoInfo be built again with this test's context.
        single.set(null, null);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        // Accuracy 30 is expected back as "30.0", the string form of the float.
        location.setAccuracy(30);
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        LifecycleListener.onApplicationStart(context);
        File geo = new File(events(), HashHelper.MD5("geo_info"));
        // Waits for any content; only the first line is checked.
        waitFor(() -> geo.length() > 0);
        String line = Files.readAllLines(geo.toPath()).get(0);
        assertTrue(line, line.contains("\"event\":\"geo_info\"") && line.contains(
                "\"data\":{\"latitude\":\"52.5\",\"longitude\":\"13.25\",\"accuracy\":\"30.0\",\"country_code\":\"\""));
    }
}
