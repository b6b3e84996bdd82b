/*
 * Checks AppInfo's label and version under Robolectric. With the French resource qualifier, the
 * label must still come out in English, and the context's locale must stay French afterwards. With
 * the label resource removed, the literal nonLocalizedLabel must give the name, and the version
 * name and code must still be read.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "fr")
    public void theLabelIsReadInEnglishWithoutChangingTheAppsLanguage() {
        AppInfo appInfo = new AppInfo(context);
        assertEquals("Reactor For Two", appInfo.getAppName());
        assertEquals("1.0", appInfo.getVersionName());
        assertEquals(Locale.FRENCH.getLanguage(), context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aLiteralLabelStillGivesTheLabelAndTheVersion() {
        // The shadow package manager hands out this same package info, so the edits below show in
        // AppInfo's later lookups.
        ApplicationInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // With labelRes at 0 there is no label resource, so only the literal label can give the
        // name.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Reactor";
        AppInfo appInfo = new AppInfo(context);
        assertEquals("Reactor", appInfo.getAppName());
        assertEquals("1.0", appInfo.getVersionName());
        assertEquals(1, appInfo.getVersionCode());
    }
}
