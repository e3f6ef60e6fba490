/*
 * Checks SetWallpaperActivity on its own. Started with nothing cached, it downloads today's
 * picture, stores it as the MMdd.jpg cache file and sets it as the system wallpaper. When offline,
 * or when a download fails, it sets nothing and schedules an RTC_WAKEUP alarm that reopens it
 * about half an hour later.
 */
package com.caldetro.bingpicture;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withNothingCachedDownloadsAndSetsTodaysPicture() throws Exception {
        // Robolectric gives each test a fresh application and cache dir, so nothing is cached at
        // this point.
        Robolectric.buildActivity(SetWallpaperActivity.class).setup();
        assertArrayEquals(Files.readAllBytes(new File(MainActivityTest.STUBS, "0.jpg").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), MainActivityTest.TODAY + ".jpg").toPath()));
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
                .sameAs(MainActivityTest.picture(0)));
    }

    @Test
    public void offlineTriesAgainInHalfAnHour() {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(SetWallpaperActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 30 * 60 * 1000 is 1 800 000 ms. now is read before setup, and the 60 000 ms delta
        // absorbs the time setup takes.
        assertEquals(now + 30 * 60 * 1000, alarm.getTriggerAtMs(), 60 * 1000);
        assertEquals(SetWallpaperActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void failedDownloadsTryAgainInHalfAnHour() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(AlarmManager.class);
        // The first pass fails the archive JSON and the second fails only the picture; either way,
        // no picture file may be left in the cache.
        for (String path : new String[]{"/HPImageArchive", "/archive/"}) {
            long now = System.currentTimeMillis();
            MainActivityTest.whileUnavailable(path, () -> Robolectric.buildActivity(SetWallpaperActivity.class).setup());
            assertFalse(new File(app.getCacheDir(), MainActivityTest.TODAY + ".jpg").exists());
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
            assertEquals(now + 30 * 60 * 1000, alarm.getTriggerAtMs(), 60 * 1000);
            // Cancelling the alarm stops the next pass from reading this pass's alarm as its own.
            alarmManager.cancel(alarm.operation);
        }
    }
}
