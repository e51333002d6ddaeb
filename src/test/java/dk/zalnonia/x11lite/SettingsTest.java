/*
 * Drives the Settings screen of MainActivity on a large-screen layout, where start items open as
 * fragments in the detail pane. It checks the results in myconfig's static fields and in later
 * sessions. Preferences are clicked through their ListView rows, dialogs are answered through
 * Robolectric's latest-dialog shadows, and idle() runs the posted main-looper work before each
 * assertion. The key and menu editors are reordered by calling their drop listener directly. A
 * SessionTestSupport session then shows whether the new key bar and options menu take effect, and
 * the reset menu item restores the defaults.
 */
package dk.zalnonia.x11lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Settings (start item 3) on a tablet: preferences and summaries, background colour, licence, and
 * the key and menu editors with the session that follows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class SettingsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its list and layout
        // exist before any test uses them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the tasks already due on the main looper, so posted work such as fragment transactions
     * and dialog button handlers has finished before the next step reads state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment now in the tablet's detail pane, or null when none has been placed.
     */
    private Fragment detail() {
        return main.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    /** Picks a start item as the start list does, waiting while the font copy keeps it busy. */
    private Fragment open(String id) throws Exception {
        // The loop ends only when the detail fragment is a different instance, so it retries every
        // 100 ms for up to 20 s and then returns whatever is shown, possibly still the old one.
        Fragment old = detail();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            main.onItemSelected(id);
            idle();
            if (detail() != old) break;
            Thread.sleep(100);
        }
        return detail();
    }

    /**
     * Rows are matched by identity with the Preference found under key; a key with no row clicks
     * nothing, and the row's position doubles as its id.
     */
    private static void click(PreferenceFragment s, String key) {
        ListView lv = s.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemAtPosition(i) == s.findPreference(key)) lv.performItemClick(null, i, i);
        }
        idle();
    }

    /**
     * Collects matches depth first in child order, so index 0 is the first such view in the
     * layout; the colour test relies on this for its three bars and its OK button.
     */
    private static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
        }
        return out;
    }

    @Test
    public void changedSettingsAreStoredAndShown() throws Exception {
        PreferenceFragment s = (PreferenceFragment) open("3");
        click(s, "PORTPREF");
        ((EditTextPreference) s.findPreference("PORTPREF")).getEditText().setText("6036");
        // The text set on the EditText is stored only when the positive button commits the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(s, "KEYBOARD");
        // Chooses the third entry of the keyboard list, which the summary check expects to be
        // German.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        // One click toggles the checkbox, and the assertion on param_confirmexit below expects it
        // to end up off.
        click(s, "CONFIRMEXIT");
        assertEquals("Listen at port : 6036", s.findPreference("PORTPREF").getSummary());
        assertEquals("German", s.findPreference("KEYBOARD").getSummary());

        open("9");
        assertEquals("6036", myconfig.param_x11port);
        assertEquals("German", myconfig.param_keyboard);
        assertFalse(myconfig.param_confirmexit);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")	// Robolectric's default phone screen
    public void pickedColourBecomesSessionBackground() throws Exception {
        // On the phone layout the item id arrives as an Intent extra, and phoneActivity hosts the
        // fragment itself.
        phoneActivity p = Robolectric.buildActivity(phoneActivity.class, new Intent().putExtra("item_id", "3")).setup().get();
        click((PreferenceFragment) p.getFragmentManager().findFragmentById(R.id.connect_detail_container), "Background Color");
        Dialog d = ShadowDialog.getLatestDialog();
        List<SeekBar> bars = find(d.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
        // Bars 0, 1 and 2 take 0x33, 0x66 and 0x99, which with an opaque alpha give the 0xFF336699
        // expected below.
        bars.get(0).setProgress(0x33);
        bars.get(1).setProgress(0x66);
        bars.get(2).setProgress(0x99);
        Button ok = find(d.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0);
        // A nonzero height shows the OK button was laid out in the dialog before it is clicked.
        assertTrue(ok.getHeight() > 0);
        ok.performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(0xFF336699, myconfig.param_color_bg);
        // Reloading from the stored preferences must give the same colour, so the value was
        // persisted and not only held in memory.
        myconfig.load_registry(main, false);
        assertEquals(0xFF336699, myconfig.param_color_bg);
    }

    @Test
    public void licenceShowsItsText() throws Exception {
        click((PreferenceFragment) open("3"), "License agreement");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The \A delimiter makes Scanner return the whole asset as one token.
        String eula = new Scanner(main.getAssets().open("eulag")).useDelimiter("\\A").next();
        assertTrue(eula.trim().length() > 0);
        assertEquals(eula.trim(), shadowOf(d).getMessage().toString().trim());
    }

    /** Opens an editor from Settings and returns its list. */
    private ListView editor(String key) throws Exception {
        // Reuses Settings when it is already shown, since open() keeps polling until it sees a
        // different fragment instance.
        Fragment f = detail();
        if (!(f instanceof Settingsfragment)) f = open("3");
        click((PreferenceFragment) f, key);
        return detail().getView().findViewById(R.id.ListView1);
    }

    private static void drop(ListView lv, int from, int to) throws Exception {
        // The ListView is a TouchInterceptor; calling its private drop listener directly reorders
        // rows without simulating a drag gesture.
        Field f = TouchInterceptor.class.getDeclaredField("mDropListener");
        f.setAccessible(true);
        ((TouchInterceptor.DropListener) f.get(lv)).drop(from, to);
        idle();
    }

    private static boolean[] checks(ListView lv) {
        boolean[] b = new boolean[lv.getCount()];
        // Each row view is built fresh from the adapter, so the check states come from its data
        // rather than from recycled views.
        for (int i = 0; i < b.length; i++) b[i] = ((CheckedTextView) lv.getAdapter().getView(i, null, lv)).isChecked();
        return b;
    }

    private static void back(ListView lv) {
        // Only a key-down is sent, and the assertion after the first back() expects the editor to
        // give way to Settings on it.
        lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void editorsChangeKeyBarAndSessionMenu() throws Exception {
        ListView keys = editor("Key banner");
        keys.performItemClick(null, 0, 0);              // shift off
        keys.performItemClick(null, 1, 1);              // ctrl off and on again
        keys.performItemClick(null, 1, 1);
        drop(keys, 1, 3);                               // ctrl moves after enter
        // Shift, cleared by the first click, stays at index 0 after the move.
        assertFalse(checks(keys)[0]);
        back(keys);
        assertTrue(detail() instanceof Settingsfragment);

        ListView menu = editor("Menu");
        menu.performItemClick(null, 3, 3);              // Zoom off
        drop(menu, 4, 0);                               // Disconnect first
        assertEquals("Disconnect", ((CheckedTextView) menu.getAdapter().getView(0, null, menu)).getText());

        // The session starts with the edited key bar and menu; its decor view's buttons give the
        // bar's labels in layout order.
        SessionTestSupport x = new SessionTestSupport(6037);
        List<String> labels = new ArrayList<>();
        for (Button b : find(x.activity.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
            labels.add(b.getText().toString().trim());
        }
        assertFalse(labels.contains("shift"));
        // The order alt, enter, ctrl follows from dropping ctrl after enter.
        assertTrue(labels.indexOf("alt") < labels.indexOf("enter") && labels.indexOf("enter") < labels.indexOf("ctrl"));
        Menu options = new RoboMenu(x.activity);
        x.activity.onCreateOptionsMenu(options);
        // onCreateOptionsMenu alone shows the order; x.item also runs onPrepareOptionsMenu, after
        // which Zoom must be absent.
        assertEquals("Disconnect", options.getItem(0).getTitle());
        assertNull(x.item("Zoom"));
        x.close();

        // With the Menu editor still shown, the activity's reset item restores myconfig.menu_a to
        // its defaults and checks every row.
        shadowOf(main).clickMenuItem(R.id.reset_item);
        idle();
        assertArrayEquals(myconfig.default_menu, myconfig.menu_a);
        // The list is looked up again from the detail pane instead of reusing the earlier
        // reference.
        menu = detail().getView().findViewById(R.id.ListView1);
        for (boolean b : checks(menu)) assertTrue(b);
        back(menu);
        editor("Key banner");
        // The same reset item, with the key editor shown, restores knap_a instead.
        shadowOf(main).clickMenuItem(R.id.reset_item);
        idle();
        assertArrayEquals(myconfig.default_knaps, myconfig.knap_a);
        for (boolean b : checks((ListView) detail().getView().findViewById(R.id.ListView1))) assertTrue(b);
    }
}
