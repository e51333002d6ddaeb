/*
 * Drives the saved-hosts screen of phoneActivity, opened with item_id "2", through adding,
 * editing, deleting, deleting all, dragging to reorder and opening help. Each test checks both the
 * visible ListView rows and the numbered keys (IP, NAME, USE_SSH, PASSWORDHASH, IV) in the default
 * SharedPreferences. Rows are read as their items joined by "|", and "New..." is the only row when
 * there are no hosts. The main looper is idled after each UI action so that posted work, dialogs
 * and fragment transactions finish before anything is asserted.
 */
package dk.zalnonia.x11lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import javax.crypto.KeyGenerator;

@RunWith(RobolectricTestRunner.class)
public class HostListTest {

    /**
     * The app's default preferences, where hosts live in numbered slots starting at 0.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // is_locked is a static field, so a value left by another test in the same JVM would
        // otherwise carry over.
        myconfig.is_locked = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void noKey() {
        // mysecret is static and only the add test sets it; clearing it keeps later tests from
        // finding a key.
        myconfig.mysecret = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // saved hosts as a former run left them
    void saved(String... ips) {
        // Fills slots 0..n-1 with name "n" plus the address and USE_SSH false; for example,
        // saved("a", "b") gives IP0=a, NAME0=na, IP1=b, NAME1=nb. commit() writes synchronously,
        // so the data is there before the activity reads it.
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < ips.length; i++)
            e.putString("IP" + i, ips[i]).putString("NAME" + i, "n" + ips[i]).putBoolean("USE_SSH" + i, false);
        e.commit();
    }

    static phoneActivity openHosts() {
        // setup() runs create, start and resume, so the list is filled before the looper is idled.
        phoneActivity a = Robolectric.buildActivity(phoneActivity.class,
                new Intent().putExtra("item_id", "2")).setup().get();
        idle();
        return a;
    }

    static ListView list(phoneActivity a) {
        return a.findViewById(R.id.ListView1);
    }

    static String rows(phoneActivity a) {
        ListView l = list(a);
        StringBuilder s = new StringBuilder();
        // Three hosts a, b, c read back as "a|b|c".
        for (int i = 0; i < l.getCount(); i++) s.append(i > 0 ? "|" : "").append(l.getItemAtPosition(i));
        return s.toString();
    }

    static Dialog editor(phoneActivity a) {
        // The host editor is a DialogFragment found by its tag; its dialog holds the fields that
        // the tests read and set.
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag("input dialog")).getDialog();
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void touch(ListView l, int action, long down, View row) {
        // Places the event at the centre of the row in the ListView's coordinates. Callers pass
        // the same down time for every event of one gesture, so the list sees a single sequence.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        l.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void addedHostIsSavedListedAndComesBackAfterRestart() throws Exception {
        // Robolectric has no AndroidKeyStore: a plain AES key stands in for the device's key
        myconfig.mysecret = KeyGenerator.getInstance("AES").generateKey();
        // FULL is stored true beforehand so that the later check can show that saving a host
        // leaves it as it was.
        prefs.edit().putBoolean("FULL", true).commit();
        phoneActivity a = openHosts();
        assertEquals("New...", rows(a));
        shadowOf(a).clickMenuItem(R.id.add_item);
        idle();
        Dialog d = editor(a);
        ((Spinner) d.findViewById(R.id.spinnerprotocol)).setSelection(1);
        ((EditText) d.findViewById(R.id.ip_string)).setText("127.0.0.1");
        ((EditText) d.findViewById(R.id.user_string)).setText("joe");
        ((EditText) d.findViewById(R.id.password_string)).setText("pw 1");
        ((EditText) d.findViewById(R.id.alias_string)).setText("box");
        ((EditText) d.findViewById(R.id.command_string)).setText("xterm");
        ((CheckBox) d.findViewById(R.id.x11forward_chkbox)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.close10_chkbox)).setChecked(true);
        // The address, user and alias fields must report the plain text input class to the
        // keyboard.
        for (int id : new int[]{R.id.ip_string, R.id.user_string, R.id.alias_string}) {
            EditorInfo ei = new EditorInfo();	// what the soft keyboard is told of the field
            d.findViewById(id).onCreateInputConnection(ei);
            assertEquals(InputType.TYPE_CLASS_TEXT, ei.inputType & InputType.TYPE_MASK_CLASS);
        }
        click(d, R.id.btnDone);

        assertEquals("127.0.0.1", rows(a));
        View row = list(a).getChildAt(0);
        assertEquals("box", ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
        // The first host takes slot 0, so slot 1 stays empty.
        assertEquals("", prefs.getString("IP1", ""));
        // The password is not kept as plain text under PASSWORDHASH0, and it has a non-empty IV0
        // stored with it.
        assertNotEquals("pw 1", prefs.getString("PASSWORDHASH0", "pw 1"));
        assertNotEquals("", prefs.getString("IV0", ""));
        assertTrue(prefs.getBoolean("FULL", false));	// the start screen's windowed override is not saved

        // a new start reads the hosts from the stored settings
        myconfig.hostary = new myconfig.host_list[myconfig.MAX_HOSTS];
        // hostary was emptied just before, so the editor's values can only come from the stored
        // preferences.
        a = openHosts();
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        idle();
        d = editor(a);
        // Protocol position 1 comes back; the edit test shows that this position is saved as
        // USE_SSH true.
        assertEquals(1, ((Spinner) d.findViewById(R.id.spinnerprotocol)).getSelectedItemPosition());
        assertEquals("127.0.0.1", text(d, R.id.ip_string));
        assertEquals("joe", text(d, R.id.user_string));
        assertEquals("pw 1", text(d, R.id.password_string));
        assertEquals("box", text(d, R.id.alias_string));
        assertEquals("xterm", text(d, R.id.command_string));
        assertTrue(((CheckBox) d.findViewById(R.id.x11forward_chkbox)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.close10_chkbox)).isChecked());
    }

    @Test
    public void editedHostIsSaved() {
        saved("a", "b", "c");
        ActivityController<phoneActivity> c = Robolectric.buildActivity(phoneActivity.class,
                new Intent().putExtra("item_id", "2")).setup();
        // Tapping the second row opens the editor for slot 1.
        list(c.get()).performItemClick(list(c.get()).getChildAt(1), 1, 1);
        idle();
        c.recreate();	// the screen turns while the editor is open
        phoneActivity a = c.get();
        idle();
        Dialog d = editor(a);
        // After recreation the editor is still open on slot 1, at protocol position 0 because
        // USE_SSH1 was saved false.
        assertEquals(0, ((Spinner) d.findViewById(R.id.spinnerprotocol)).getSelectedItemPosition());
        ((EditText) d.findViewById(R.id.ip_string)).setText("b2");
        ((Spinner) d.findViewById(R.id.spinnerprotocol)).setSelection(1);
        click(d, R.id.btnDone);
        // An edit replaces the row in place, so the order stays and only slot 1 changes.
        assertEquals("a|b2|c", rows(a));
        assertEquals("b2", prefs.getString("IP1", ""));
        assertTrue(prefs.getBoolean("USE_SSH1", false));
    }

    @Test
    public void deletedHostLetsLaterOnesMoveUp() {
        saved("a", "b", "c");
        phoneActivity a = openHosts();
        list(a).performItemClick(list(a).getChildAt(1), 1, 1);
        idle();
        click(editor(a), R.id.btnDelete);
        // Deleting slot 1 of a, b, c moves c and its name down to slot 1, and slot 2 is emptied.
        assertEquals("a|c", rows(a));
        assertEquals("c", prefs.getString("IP1", ""));
        assertEquals("nc", prefs.getString("NAME1", ""));
        assertEquals("", prefs.getString("IP2", ""));
    }

    @Test
    public void deleteAllOnlyAfterTheWarning() {
        saved("a", "b");
        phoneActivity a = openHosts();
        shadowOf(a).clickMenuItem(R.id.deleteall_item);
        idle();
        AlertDialog w = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to delete all elements in the list ?", shadowOf(w).getMessage());
        // The negative button cancels and both hosts stay.
        w.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("a|b", rows(a));

        shadowOf(a).clickMenuItem(R.id.deleteall_item);
        idle();
        // The neutral button confirms; afterwards only "New..." remains and IP0 is stored as an
        // empty string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("New...", rows(a));
        assertEquals("", prefs.getString("IP0", "x"));
    }

    @Test
    public void longPressAndMoveDragsAHostToAnotherPlace() {
        saved("a", "b", "c");
        phoneActivity a = openHosts();
        ListView l = list(a);
        long down = SystemClock.uptimeMillis();
        touch(l, MotionEvent.ACTION_DOWN, down, l.getChildAt(0));
        // Waiting past the long-press timeout, with a margin, turns the press into a drag instead
        // of a tap.
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        touch(l, MotionEvent.ACTION_MOVE, down, l.getChildAt(2));
        // Lifting on row 2 moves a from the first place to the last: a, b, c becomes b, c, a, slot
        // 2 now holds a, and no editor opens.
        touch(l, MotionEvent.ACTION_UP, down, l.getChildAt(2));
        idleFor(100);
        assertEquals("b|c|a", rows(a));
        assertEquals("a", prefs.getString("IP2", ""));
        assertEquals(null, a.getFragmentManager().findFragmentByTag("input dialog"));

        // a short tap still opens the editor
        down = SystemClock.uptimeMillis();
        touch(l, MotionEvent.ACTION_DOWN, down, l.getChildAt(1));
        touch(l, MotionEvent.ACTION_UP, down, l.getChildAt(1));
        // After the move, row 1 holds c; the idle lets the tap's delayed click run and open the
        // editor on it.
        idleFor(300);
        assertEquals("c", text(editor(a), R.id.ip_string));
    }

    @Test
    public void helpPagesOpen() throws Exception {
        phoneActivity a = openHosts();
        shadowOf(a).clickMenuItem(R.id.help_item);
        idle();
        // The options-menu help loads helpconfig.htm, and the editor's help button loads
        // helpconfig2.htm.
        StartScreenTest.assertPage(ShadowDialog.getLatestDialog().findViewById(R.id.myweb), "helpconfig.htm");

        // With no hosts, row 0 is "New...", and tapping it still opens the editor.
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        idle();
        click(editor(a), R.id.btnHelp);
        StartScreenTest.assertPage(ShadowDialog.getLatestDialog().findViewById(R.id.myweb), "helpconfig2.htm");
    }
}
