/*
 * Settings screen built from R.xml.settings that keeps each preference's summary in step with its
 * value and calls myconfig.load_registry on create, on every change and on pause. The change
 * listener is registered only between onResume and onPause. Clicks on four preferences, found by
 * key in onCreate, open a banner editor fragment in connect_detail_container, a license dialog
 * read from an asset, or a ColorDialog. That dialog's callback stores the chosen background colour
 * as fully opaque and saves it through myconfig.save_registry.
 */
package dk.zalnonia.x11lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Settingsfragment   extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private static final boolean DEBUG = false;

    private Preference colorbg;
    private Preference licensetext;
    private Preference menubanner;
    private Preference keybanner;
    /**
     * Built once in onCreate and passed to every ColorDialog opened from this screen.
     */
    private ColorDialog.OnColorChangedListener mColorChangeListener;

    /**
     * Records which colour preference opened the dialog; COLOR_BG is the only one, so the callback
     * compares against it.
     */
    private int current_color_id = 0;
    private final int COLOR_BG = 0;

    @Override
    public void onPause() {
        // Reloads myconfig before unregistering, so edits made on this screen are picked up when
        // leaving it.
        myconfig.load_registry(getActivity(), false);
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.set_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.help_item) {
            do_help();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    void do_help() {
        Dialog dlg = new Dialog(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.helpdialog, null);


        dlg.setContentView(dialogView);
        dlg.setTitle("Help");
        dlg.setCancelable(true);

        WebView wb = (WebView) dialogView.findViewById(R.id.myweb);
        wb.loadUrl("file:///android_asset/helpsettings.htm");

        dlg.show();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Gives myconfig a reference to this fragment instance.
        myconfig.nativeFragment = this;
        addPreferencesFromResource(R.xml.settings);
        // Summaries are filled before the screen is first shown; later changes go through
        // onSharedPreferenceChanged.
        initSummary(getPreferenceScreen());
        myconfig.load_registry(getActivity(),false);

        // findPreference returns null for a key missing from the XML, and the matching branch in
        // onPreferenceTreeClick then never fires.
        colorbg=findPreference("Background Color");
        licensetext=findPreference("License agreement");
        menubanner=findPreference("Menu");
        keybanner=findPreference("Key banner");


        mColorChangeListener = new ColorDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                if (current_color_id == COLOR_BG) {
                    // OR with 0xFF000000 forces the alpha byte to full, so 0x00336699 becomes
                    // 0xFF336699.
                    myconfig.param_color_bg=color | 0xFF000000;
                }
                myconfig.save_registry(getActivity());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Walks the tree depth first: groups, the screen included, only recurse, and each leaf gets
     * its summary.
     */
    private void initSummary(Preference pref) {
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) pref;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(pref);
        }

    }

    /**
     * findPreference can return null for a key not on this screen; updatePrefSummary then does
     * nothing, since null fails every instanceof test.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = findPreference(key);
        // The PORTPREF summary reads myconfig, so the change is loaded into it first.
        myconfig.load_registry(getActivity(), false);
        updatePrefSummary(pref);
    }



    /**
     * The summary is picked by type: a list shows its entry label, an edit text its text, and a
     * multi-select its set's toString, such as "[a, b]". A key starting with "PORTPREF" then has
     * that summary overwritten with the port from myconfig.
     */
    private void updatePrefSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
        if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPref = (MultiSelectListPreference) pref;
            pref.setSummary(multiPref.getValues().toString());
        }
        // True for any non-null preference, so this works as the null guard before getKey.
        if (pref instanceof Preference) {
            String key = pref.getKey();
            if (key == null) {
                return;
            }

            if (key.startsWith("PORTPREF")) {
                pref.setSummary("Listen at port : " + myconfig.param_x11port);
            }

        }


    }


///////////////////////////////////////////////////
//  readEula
///////////////////////////////////////////////////
    private static CharSequence readEula_google(Activity activity) {
        // Reads asset "eulag" line by line, ending every line with '\n'. Any IOException,
        // including a missing asset, yields an empty string, and the reader is closed in finally
        // on every path.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eulag")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try { in.close(); }
                catch (IOException e) { }
            }
        }
    }

    private static CharSequence readEula(Activity activity) {
        // Same as readEula_google, but reads the asset "eula".
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eula")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try { in.close(); }
                catch (IOException e) { }
            }
        }
    }


    /**
     * Replaces whatever fragment occupies connect_detail_container with keybannerfragment.
     */
    private void showkeybannerDialog()
    {

        FragmentManager fm = getFragmentManager();

        keybannerfragment newFragment = new keybannerfragment();
        fm.beginTransaction()
                .replace(R.id.connect_detail_container, newFragment)
                .commit();
    }

    /**
     * Replaces whatever fragment occupies connect_detail_container with menubannerfragment.
     */
    private void showmenubannerDialog()
    {

        FragmentManager fm = getFragmentManager();

        menubannerfragment newFragment = new menubannerfragment();
        fm.beginTransaction()
                .replace(R.id.connect_detail_container, newFragment)
                .commit();
    }


    /**
     * The checks are separate ifs compared by identity with the fields set in onCreate. Both
     * banner editors reload myconfig before opening, and super is always called afterwards, so
     * default click handling still runs.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        if(preference == keybanner) {
            myconfig.load_registry(getActivity(),false);
            showkeybannerDialog();
        }

        if(preference == menubanner) {
            myconfig.load_registry(getActivity(),false);
            showmenubannerDialog();
        }



        if(preference == licensetext) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("License");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });

            // The license text comes from the "eulag" asset, or is empty if that cannot be read.
            builder.setMessage(readEula_google(getActivity()));
            builder.create().show();
        }


        if(preference == colorbg) {

            current_color_id = COLOR_BG;


            // The dialog starts at the current background colour and reports the choice through
            // mColorChangeListener.
            new ColorDialog(getActivity(), mColorChangeListener, myconfig.param_color_bg, "Background").show();

        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
