/*
 * Checks the start list of MainActivity and each screen it leads to, on the default phone screen
 * and on the sw600dp tablet layout. On a phone a tap starts phoneActivity with the item id as the
 * item_id extra, and phoneActivity builds the matching fragment. On a tablet the fragment goes
 * into the detail pane beside the list. The static helpers read private fields through
 * ReflectionHelpers: startMain waits for the font copy flag, and tap finds a row by its item's id
 * field. The lock fields of myconfig are static, so they are cleared before and after every test.
 */
package dk.zalnonia.x11lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * Runs both before and after each test, so a failed lock test cannot leave the static lock
     * state set for later tests.
     */
    @Before
    @After
    public void unlocked() {
        myconfig.is_locked = false;
        myconfig.locked_string = "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the private load_assetflag every 20 ms for up to 10 s; on timeout it returns quietly,
     * and later taps may then meet the busy toast.
     */
    static void waitFonts(MainActivity a) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) ReflectionHelpers.getField(a, "load_assetflag") && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    static MainActivity startMain() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFonts(a);
        return a;
    }

    /**
     * Rows are matched by their item's id field, not by position, so the ids keep working if the
     * list order changes; an unknown id fails the test.
     */
    static void tap(Activity a, String id) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (ReflectionHelpers.getField(list.getItemAtPosition(i), "id").equals(id)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    static Fragment detail(Activity a) {
        return a.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    // asserts the WebView of the latest dialog shows page, and that page is a bundled asset with text
    static void assertPage(WebView web, String page) throws Exception {
        assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = web.getContext().getAssets().open(page)) {
            assertTrue(new String(in.readAllBytes()).contains("<h3>"));
        }
    }

    /**
     * The latest alert dialog's custom view is taken as the key field, and the positive button
     * submits it.
     */
    static void enterKey(String key) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(key);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Joins each row's toString with |, the form ITEMS uses.
     */
    static String list(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        List<String> s = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) s.add(list.getItemAtPosition(i).toString());
        return String.join("|", s);
    }

    /**
     * Rows in list order; the screens each id opens in these tests show that ids 1, 2, 3, 7, 8, 9
     * and 10 map to them in turn.
     */
    static final String ITEMS = "Start X11 session|Configure hosts|Settings|Net status|Quick guide|About|Lock / unlock";

    @Test
    public void phoneListOpensPhoneActivityWithItem() throws Exception {
        MainActivity a = startMain();
        assertEquals(ITEMS, list(a));
        // No detail container on the default screen marks the phone layout, where a tap starts a
        // new activity instead.
        assertNull(a.findViewById(R.id.connect_detail_container));
        tap(a, "7");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(phoneActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("7", i.getStringExtra("item_id"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenItemsOpenTheirScreens() throws Exception {
        MainActivity a = startMain();
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(ITEMS, list(a));
        // Single choice mode keeps the tapped row checked, as checked for position 1 after tapping
        // 2.
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());

        tap(a, "1");
        // Item 1 starts the session for a result instead of filling the detail pane.
        assertEquals(MySessionActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(a, "2");
        assertTrue(detail(a) instanceof iplistfragment);
        assertTrue(list.isItemChecked(1));
        tap(a, "3");
        assertTrue(detail(a) instanceof Settingsfragment);
        tap(a, "7");
        assertTrue(detail(a) instanceof netstatusfragment);
        tap(a, "9");
        assertTrue(detail(a) instanceof aboutfragment);
        // Quick guide opens as a dialog on the tablet, while phoneActivity shows it as a fragment.
        tap(a, "8");
        assertPage((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myweb), "helpquick.htm");
        tap(a, "10");
        assertEquals("Lock with key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void phoneActivityOpensEachItem() throws Exception {
        String[] ids = {"2", "3", "7", "8", "9"};
        Class<?>[] screens = {iplistfragment.class, Settingsfragment.class, netstatusfragment.class,
                quickfragment.class, aboutfragment.class};
        for (int k = 0; k < ids.length; k++) {
            phoneActivity p = Robolectric.buildActivity(phoneActivity.class,
                    new Intent().putExtra("item_id", ids[k])).setup().get();
            assertEquals(screens[k], detail(p).getClass());
            assertTrue(shadowOf(p).clickMenuItem(android.R.id.home));	// Up goes back to the start list
            assertEquals(MainActivity.class.getName(), p.getParentActivityIntent().getComponent().getClassName());
        }
        phoneActivity p = Robolectric.buildActivity(phoneActivity.class,
                new Intent().putExtra("item_id", "1")).setup().get();
        // Item 1 has no fragment: phoneActivity starts the session for a result and finishes
        // itself.
        assertEquals(MySessionActivity.class.getName(),
                shadowOf(p).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(p.isFinishing());
        // Item 10 needs no fragment either; building the activity is enough to show the lock
        // dialog.
        Robolectric.buildActivity(phoneActivity.class, new Intent().putExtra("item_id", "10")).setup();
        assertEquals("Lock with key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void busyToastUntilFontsAreCopied() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is held in this list instead of run, so the font copy stays pending
        // until the test runs it.
        AsyncTask.setDefaultExecutor(held::add);
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "font").mkdirs();	// an earlier copy was cut short
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The existing font folder alone must not count as a finished copy, so this tap must
            // still get the busy toast and leave the pane empty.
            tap(a, "9");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("I am busy copying font files"));
            assertNull(detail(a));

            // Runs the first held task, the font copy, on this thread.
            held.get(0).run();
            // every font that fonts.dir names is on disk, gzip-compressed, the cursor font among them
            File misc = new File(a.getFilesDir(), "font/misc");
            List<String> dir = Files.readAllLines(new File(misc, "fonts.dir").toPath());
            // The first line of fonts.dir is the entry count, so a file with 3 entries has 4
            // lines.
            assertEquals(Integer.parseInt(dir.get(0).trim()), dir.size() - 1);
            for (String line : dir.subList(1, dir.size())) {
                byte[] font = Files.readAllBytes(new File(misc, line.split(" ")[0]).toPath());
                // The two bytes 0x1f 0x8b begin every gzip file; the fonts.dir line is the failure
                // message.
                assertTrue(line, font[0] == 0x1f && font[1] == (byte) 0x8b);
            }
            assertTrue(dir.contains("cursor.pcf.gz cursor"));
            assertTrue(new File(misc, "fonts.alias").exists());
            tap(a, "9");
            assertTrue(detail(a) instanceof aboutfragment);
        } finally {
            // The default executor is static, so it is restored even when an assertion fails.
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void lockRefusesHostsAndSettingsUntilUnlockedWithItsKey() throws Exception {
        MainActivity a = startMain();
        tap(a, "10");
        // Locking stores this key, and the same string unlocks later.
        enterKey("s3cret");
        assertTrue(myconfig.is_locked);
        for (String id : new String[]{"2", "3"}) {
            tap(a, id);
            // Both Configure hosts and Settings are refused with the message and leave the detail
            // pane empty.
            assertEquals("The configuration is locked.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertNull(detail(a));
        }
        tap(a, "10");
        assertEquals("Unlock with key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A wrong key shows an error and keeps the lock.
        enterKey("wrong");
        assertEquals("Wrong key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(myconfig.is_locked);

        // the locked message offers the unlock dialog too
        tap(a, "2");
        // The negative button of the locked message opens the unlock dialog that enterKey then
        // fills.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        enterKey("s3cret");
        tap(a, "2");
        assertTrue(detail(a) instanceof iplistfragment);
    }

    @Test
    public void netStatusShowsAddressesAndPings() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0100007F;
        shadowOf(wm).setDhcpInfo(dhcp);

        phoneActivity p = Robolectric.buildActivity(phoneActivity.class,
                new Intent().putExtra("item_id", "7")).setup().get();
        View root = detail(p).getView();
        assertEquals("WiFi IP Address : 127.0.0.1", ((TextView) root.findViewById(R.id.wifiip)).getText().toString());
        assertEquals("WiFi gateway : 127.0.0.1", ((TextView) root.findViewById(R.id.wifigateway)).getText().toString());

        EditText ip = root.findViewById(R.id.pingip);
        TextView res = root.findViewById(R.id.pingres);
        ip.setText("127.0.0.1");
        // The result arrives later, so the loop idles the looper every 50 ms while the text still
        // starts with wait, for up to 15 s.
        root.findViewById(R.id.bping).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (res.getText().toString().startsWith("wait") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        // A loopback ping must report 4 received and re-enable the button.
        assertTrue(res.getText().toString(), res.getText().toString().contains("4 received"));
        assertTrue(root.findViewById(R.id.bping).isEnabled());

        // An empty address gets a message instead of a ping; the shorter 5 s wait covers it.
        ip.setText("");
        root.findViewById(R.id.bping).performClick();
        end = System.currentTimeMillis() + 5000;
        while (res.getText().toString().startsWith("wait") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Missing an IP address to ping", res.getText().toString());

        // The help item is in the options menu and opens the main help page in a dialog WebView.
        assertNotNull(shadowOf(p).getOptionsMenu().findItem(R.id.help_item));
        shadowOf(p).clickMenuItem(R.id.help_item);
        assertPage((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myweb), "helpmain.htm");
    }

    @Test
    public void quickGuideAndAboutShowTheirText() throws Exception {
        phoneActivity p = Robolectric.buildActivity(phoneActivity.class,
                new Intent().putExtra("item_id", "8")).setup().get();
        assertPage((WebView) detail(p).getView().findViewById(R.id.myweb), "helpquick.htm");

        p = Robolectric.buildActivity(phoneActivity.class,
                new Intent().putExtra("item_id", "9")).setup().get();
        // About shows the activity title followed by a Version 1.0 line.
        assertEquals(p.getTitle() + "\nVersion 1.0", ((TextView) detail(p).getView()).getText().toString());
        assertTrue(p.getTitle().length() > 0);
    }
}
