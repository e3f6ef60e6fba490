/*
 * Shows the settings screen by placing a preference fragment, built from the preferences XML, in
 * the activity's root content view. The fragment then fills two dialog preferences with formatted
 * messages from string resources.
 */
package com.caldetro.bingpicture;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;

import com.caldetro.bingpicture.dialog.MyDialog;

public class SettingsActivity extends AppCompatActivity {
    public static final String key_pref_setEveryday="pref_setEveryday";
    public static final String key_pref_wifi="pref_wifi";
    public static final String key_pref_save="pref_save";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment straight into the window's content
        // area, so no layout is needed.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content,new SettingsFragment())
                .commit();
    }
    public static class SettingsFragment extends PreferenceFragment{
        MyDialog updateLog;
        MyDialog about;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Both keys must exist in the preferences XML as MyDialog entries, or the cast or the
            // later setDialogMessage calls fail.
            updateLog=(MyDialog)findPreference("pref_updateLog");
            about=(MyDialog)findPreference("pref_abput");
            // Html.fromHtml turns the markup in these strings into styled text.
            updateLog.setDialogMessage(Html.fromHtml(getString(R.string.dialog_updatelog)));
            about.setDialogMessage(Html.fromHtml(getString(R.string.dialog_about)));
        }
    }

}
