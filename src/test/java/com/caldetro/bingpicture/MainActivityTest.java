/*
 * Checks MainActivity, and the screens and system services its menu reaches, against the archive
 * in stubs/archive, where N.jpg and line N of captions.txt (counting from 0) are the picture and
 * caption of N days ago. Each test starts the activity with start() and compares what is shown,
 * cached, saved or scheduled with those files. The cache is expected as two files in the cache dir
 * named after today's MMdd: the archive JSON and the picture. whileUnavailable makes chosen
 * request paths fail for one step so that failure handling can be tested.
 */
package com.caldetro.bingpicture;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final File STUBS = new File("stubs/archive");
    /**
     * This is computed once when the class loads, so a test running across midnight would look for
     * the previous day's file names.
     */
    static final String TODAY = new SimpleDateFormat("MMdd").format(new Date());
    final Application app = RuntimeEnvironment.getApplication();

    static String caption(int day) throws Exception {
        // The file is re-read on each call, and an index past the last line throws
        // IndexOutOfBoundsException.
        return Files.readAllLines(new File(STUBS, "captions.txt").toPath(), StandardCharsets.UTF_8).get(day);
    }

    static Bitmap picture(int day) {
        return BitmapFactory.decodeFile(new File(STUBS, day + ".jpg").getPath());
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String caption(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.images_info)).getText().toString();
    }

    static void whileUnavailable(final String path, Runnable step) throws IOException {
        // Port 0 picks a free port. The server answers every request with 503 and, through length
        // -1, no body, which makes HttpURLConnection.getInputStream throw an IOException.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        // HttpURLConnection asks the default ProxySelector for each URL, so only paths starting
        // with the given prefix go to the failing server as their proxy, while the rest connect
        // directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().startsWith(path)
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            step.run();
        } finally {
            ProxySelector.setDefault(null);
            server.stop(0);
        }
    }

    @Test
    public void firstStartOfTheDayFetchesThenLaterStartsReadTheCache() throws Exception {
        // The first start has nothing cached, so the caption, the stored JSON and the stored
        // picture must all match day 0.
        MainActivity activity = start();
        assertEquals(caption(0), caption(activity));
        assertNotNull(((ImageView) activity.findViewById(R.id.images)).getDrawable());
        assertTrue(new String(Files.readAllBytes(new File(app.getCacheDir(), TODAY).toPath()), "UTF-8").contains(caption(0)));
        assertArrayEquals(Files.readAllBytes(new File(STUBS, "0.jpg").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), TODAY + ".jpg").toPath()));

        // Overwriting today's JSON with a different caption shows that the second start reads the
        // cache rather than fetching again.
        Files.write(new File(app.getCacheDir(), TODAY).toPath(),
                "{\"images\":[{\"url\":\"\",\"copyright\":\"缓存 (© 测试)\"}]}".getBytes("UTF-8"));
        assertEquals("缓存 (© 测试)", caption(start()));
    }

    @Test
    public void offlineStartShowsNetworkError() {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("网络出错！", caption(start()));
        assertEquals("网络出现问题！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadsShowTheErrorAndAreFetchedAgainOnTheNextStart() throws Exception {
        // When the JSON request fails, the offline caption shows; when only the picture fails, the
        // caption still shows. A third, unhindered start must then store the picture, so a failed
        // download is retried rather than remembered.
        whileUnavailable("/HPImageArchive", () -> assertEquals("网络出错！", caption(start())));
        String today = caption(0);
        whileUnavailable("/archive/", () -> assertEquals(today, caption(start())));
        start();
        assertArrayEquals(Files.readAllBytes(new File(STUBS, "0.jpg").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), TODAY + ".jpg").toPath()));
    }

    @Test
    public void helpShowsOnTheFirstStartAndFromTheMenu() {
        MainActivity first = start();
        DialogFragment help = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("help");
        assertTrue(help.getDialog().isShowing());
        assertEquals(app.getString(R.string.dialog_help),
                ((TextView) help.getDialog().findViewById(android.R.id.message)).getText().toString());

        // The same application remembers that help was shown, so the second start opens no dialog
        // until the menu item is clicked.
        MainActivity second = start();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("help"));
        shadowOf(second).clickMenuItem(R.id.action_help);
        // Idling the main looper runs the pending fragment transaction so the tag lookup can find
        // the dialog.
        shadowOf(second.getMainLooper()).idle();
        help = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag("help");
        assertTrue(help.getDialog().isShowing());
    }

    @Test
    public void saveAsksForStorageThenCopiesThePicture() throws Exception {
        MainActivity activity = start();
        // The file name is the caption up to its first "(": for example, "Foo (© Bar)" gives
        // "Pictures/Foo .jpg", keeping the space.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + caption(0).split("\\(")[0] + ".jpg");
        // Without the permission, the first click only requests WRITE_EXTERNAL_STORAGE and writes
        // nothing.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertFalse(saved.exists());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission in the shadow and passing the request code back completes the
        // pending save.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(Files.readAllBytes(new File(STUBS, "0.jpg").toPath()), Files.readAllBytes(saved.toPath()));

        // A second save, with the file now present, must end in the toast checked below.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("图片已在Pictures目录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenShowsTodaysPicture() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_show);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent is replayed into a LandscapeActivity, whose view_image must hold the
        // same pixels as day 0; sameAs compares size, config and pixels.
        LandscapeActivity landscape = Robolectric.buildActivity(LandscapeActivity.class, intent).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) landscape.findViewById(R.id.view_image)).getDrawable();
        assertTrue(shown.getBitmap().sameAs(picture(0)));
    }

    @Test
    public void pastPicturesListEachPictureWithItsCaption() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_showpast);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ShowPastPicActivity past = Robolectric.buildActivity(ShowPastPicActivity.class, intent).setup().get();
        LinearLayout list = (LinearLayout) past.findViewById(R.id.past_list);
        // Six children are three picture-and-caption pairs for days 1 to 3. Day d sits at children
        // 2d-2 and 2d-1, so day 2 is children 2 and 3.
        assertEquals(6, list.getChildCount());
        for (int day = 1; day <= 3; day++) {
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) list.getChildAt(2 * day - 2)).getDrawable();
            assertTrue(shown.getBitmap().sameAs(picture(day)));
            assertEquals(caption(day), ((TextView) list.getChildAt(2 * day - 1)).getText().toString());
        }
    }

    @Test
    public void setWallpaperUsesTodaysPicture() {
        shadowOf(start()).clickMenuItem(R.id.action_setWallpaper);
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(picture(0)));
        assertEquals("设置壁纸成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailySwitchSchedulesAndCancelsTheAlarm() {
        start();
        // SharedPreferences holds change listeners only weakly, so collecting garbage first makes
        // the test fail if whatever reacts to the switch below is reachable only through them.
        System.gc();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Committing from the main thread calls the listeners before commit returns, so the alarm
        // already exists at the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_setEveryday", true).commit();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
        assertEquals(DateUtils.DAY_IN_MILLIS, scheduled.get(0).getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        // The repeating alarm must fire every day at 04:00 and open SetWallpaperActivity.
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(SetWallpaperActivity.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals("开启了设置壁纸", ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_setEveryday", false).commit();
        // Turning the switch off must cancel that alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
