/*
 * Drives the settings screen by clicking rows of its preference list. The fifth row opens the
 * about dialog. After the second row is clicked, MainActivity on a mobile network neither caches
 * anything nor opens the past pictures screen.
 */
package com.caldetro.bingpicture;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static ListView openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The count of five pins the row positions that the tests click.
        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void aboutShowsTheAboutText() {
        // Position 4 is the fifth row. The dialog text is compared with Html.fromHtml applied,
        // since the dialog shows the rendered string rather than its markup.
        openSettings().performItemClick(null, 4, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Html.fromHtml(RuntimeEnvironment.getApplication().getString(R.string.dialog_about)).toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void wifiOnlyOnAMobileNetworkFetchesNothing() {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.getTypeName returns mTypeName, which is set by reflection so the network
        // reports MOBILE.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(mobile);
        openSettings().performItemClick(null, 1, 1);
        MainActivity activity = MainActivityTest.start();
        assertEquals("您开启了仅wifi联网", ShadowToast.getTextOfLatestToast());
        // This is the same caption as in the offline test, and the empty cache dir shows that
        // neither JSON nor picture was stored.
        assertEquals("网络出错！", MainActivityTest.caption(activity));
        assertEquals(0, activity.getCacheDir().list().length);

        // Clearing the toasts makes the next assertion see only a toast raised by the menu click.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_showpast);
        assertEquals("您开启了仅wifi联网", ShadowToast.getTextOfLatestToast());
        // No started intent means the past pictures screen was not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
