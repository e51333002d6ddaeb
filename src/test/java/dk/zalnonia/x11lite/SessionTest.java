/*
 * Exercises the session screen with real X client programs. Each test sets preferences first and
 * then builds a SessionTestSupport, which starts the activity listening on its own port. It then
 * launches xev and other X programs, sends touches, mouse events, key-bar clicks, menu choices and
 * activity results, and checks the effects: xev's output file, pixels of the rendered bitmap
 * realbmp, xvt's focus and resize fields, or dialogs and toasts. The clients run as separate
 * processes, so results are polled with waitFor and a timeout rather than read at once. Each
 * test's support is closed after it.
 */
package dk.zalnonia.x11lite;

import static dk.zalnonia.x11lite.SessionTestSupport.outputHas;
import static dk.zalnonia.x11lite.SessionTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The session screen's jobs, each through MySessionActivity with its own X server (ports 6009-6019). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Set by each test; it stays null if construction threw, which end() checks before closing.
	 */
	private SessionTestSupport s;

	@BeforeClass
	public static void xvfb() {
		// Fails the whole class up front when Xvfb is not at that path.
		assertTrue("Xvfb is needed", new File("/usr/bin/Xvfb").exists());
	}

	@After
	public void end() throws Exception {
		if (s != null) s.close();
	}

	/** Starts xev at 300x200+40+60 (no border) with the given event masks and gives it focus by a tap. */
	private vncxvt.janus_window_t xev(File[] out, String... masks) throws Exception {
		List<String> c = new ArrayList<>(List.of("xev", "-bw", "0", "-geometry", "300x200+40+60"));
		// Each mask becomes its own -event option, so xev reports only those kinds of event; with
		// none given, xev's default selection applies.
		for (String m : masks) c.addAll(List.of("-event", m));
		// out[0] receives the file that collects the program's output, which the callers search
		// with outputHas and count.
		out[0] = s.run(c.toArray(new String[0]));
		vncxvt.janus_window_t w = s.window("Event Tester");
		assertNotNull("xev's window", w);
		// xvt draws the title bar across the top titlebar_height pixels of the window, so adding
		// it lands the tap 100 px into the content, where xev receives it.
		s.tap(w.x + 150, w.y + s.activity.xvt.titlebar_height + 100);
		return w;
	}

	/**
	 * Matches buttons on roottop by label and returns null when none matches; every child is cast
	 * to Button.
	 */
	private Button key(String text) {
		layoutwrap bar = s.activity.findViewById(R.id.roottop);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (text.equals(((Button) bar.getChildAt(i)).getText().toString())) return (Button) bar.getChildAt(i);
		return null;
	}

	private String geometry() {
		vncxvt.janus_window_t m = s.find("Event Tester");
		// Joins x, y, width and height into one string, or gives an empty string while the window
		// is not found, so waitFor can compare against a single expected value.
		return m == null ? "" : m.x + " " + m.y + " " + m.width + " " + m.height;
	}

	/**
	 * Sends a true mouse event, mapping bitmap coordinates to view ones. zoom_factor is in tenths,
	 * then the pan offset and the key-bar height extra_y are added; at zoom 10 with no offset, bx
	 * 150 maps to x 150. buttons is the held-button state, and 0 means released.
	 */
	private void mouse(int action, int buttons, int bx, int by) {
		DotView t = s.activity.terminal;
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = bx * t.zoom_factor / 10 + t.x_offset;
		pc.y = by * t.zoom_factor / 10 + t.y_offset + t.extra_y;
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {pp},
				new MotionEvent.PointerCoords[] {pc}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		t.dispatchTouchEvent(e);
	}

	private int[] banner() {
		// Copies a 460x50 block starting at row 10 of realbmp, where the banner is drawn, so that
		// two snapshots can be compared.
		int[] px = new int[460 * 50];
		s.activity.xvt.realbmp.getPixels(px, 0, 460, 0, 10, 460, 50);
		return px;
	}

	@Test
	public void serverStartsAndShowsAddressAndTrafficBanner() throws Exception {
		SessionTestSupport.prefs().edit().putBoolean("BACKGROUNDRUN", false).commit();
		s = new SessionTestSupport(6010);
		assertEquals("127.0.0.1", s.activity.myipaddr);
		// Blue at (5, 30) in realbmp shows the banner has been drawn.
		assertTrue(waitFor(() -> s.activity.xvt.realbmp != null && s.activity.xvt.realbmp.getPixel(5, 30) == Color.BLUE, 5000));
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Drawing the view into a 100x100 bitmap shows its scaling: bitmap point (5, 30) times 0.8
		// gives (4, 24).
		s.activity.terminal.draw(new Canvas(b));
		assertEquals(Color.BLUE, b.getPixel(4, 24));	// at 80 %
		s.controller.pause().stop().restart().resume();	// the banner is still redrawn after a return
		assertTrue(((WifiManager.WifiLock) ReflectionHelpers.getField(s.activity, "wififorever")).isHeld());	// and Wi-Fi kept awake
		int[] before = banner();
		s.run("xdpyinfo");	// X traffic without a window: the figure in the banner changes
		// Both must hold: the traffic counter has risen and the banner pixels differ from the
		// snapshot taken before.
		assertTrue(waitFor(() -> s.activity.xvt.get_janus_traffic_counter() > 0 && !Arrays.equals(before, banner()), 5000));
	}

	@Test
	public void liteCountdownShowsTheTimeAndClosesTheSession() throws Exception {
		s = new SessionTestSupport(6009);
		// Setting the remaining seconds by reflection skips the real wait; with 10 seconds left
		// the title soon reads 0:09.
		ReflectionHelpers.setField(s.activity, "lite_secondleft", 10);
		assertTrue(waitFor(() -> "X11 Lite: 0:09".equals("" + s.activity.getActionBar().getTitle()), 3000));
		// With one second left the countdown runs out and the closing dialog appears.
		ReflectionHelpers.setField(s.activity, "lite_secondleft", 1);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("after 5 minutes"));
		// Back does not dismiss the dialog; only the neutral button finishes the activity.
		d.onBackPressed();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(s.activity.isFinishing());
	}

	@Test
	public void xWindowHasTitleBarAndIsInSelectAWindow() throws Exception {
		s = new SessionTestSupport(6011);
		s.run("xev", "-geometry", "300x200+40+60");
		vncxvt.janus_window_t w = s.window("Event Tester");
		assertNotNull(w);
		Bitmap b = s.activity.xvt.realbmp;
		// Cyan marks the title bar before focus; after the window is picked from "Select a
		// Window", focus moves to it and the same pixel turns blue.
		assertEquals(Color.CYAN, b.getPixel(w.x + 5, w.y + 5));
		assertEquals(Color.YELLOW, b.getPixel(w.x + w.width - 128, w.y + 25));	// resize icon
		assertEquals(Color.RED, b.getPixel(w.x + w.width - 32, w.y + 25));	// close icon
		s.menu("Select a Window");
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Event Tester", p.getMenu().getItem(0).getTitle().toString().trim());
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(0));
		assertEquals(w.pwin, s.activity.xvt.current_focus_window_ptr);
		assertTrue(waitFor(() -> s.activity.xvt.realbmp.getPixel(w.x + 5, w.y + 5) == Color.BLUE, 3000));
		// a small window partly left of the screen gets no title bar, but its content, clipped
		s.run("xev", "-name", "small", "-geometry", "60x50+-20+300");
		vncxvt.janus_window_t m = s.window("small");
		assertNotNull(m);
		// The window starts at x -20, so its content is clipped at 0. White at x 5 below the
		// title-bar height shows the content is drawn, and no cyan at its top shows that no title
		// bar is drawn.
		assertTrue(waitFor(() -> s.activity.xvt.realbmp.getPixel(5, m.y + s.activity.xvt.titlebar_height + 20) == Color.WHITE, 3000));
		assertNotEquals(Color.CYAN, s.activity.xvt.realbmp.getPixel(5, m.y + 5));
	}

	@Test
	public void tapFocusesAndClicksDoubleTapPanHoverAndWheel() throws Exception {
		s = new SessionTestSupport(6012);
		File[] out = new File[1];
		vncxvt.janus_window_t w = xev(out, "mouse");
		// The focusing tap also clicks, so xev logs a button-1 release.
		assertEquals(w.pwin, s.activity.xvt.current_focus_window_ptr);
		assertTrue(waitFor(() -> outputHas(out[0], "ButtonRelease"), 5000));
		assertTrue(outputHas(out[0], "button 1,"));
		long down = SystemClock.uptimeMillis();
		// Two taps 60 ms apart add two presses to the one from the focusing tap, so three
		// ButtonPress lines are expected.
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			s.touch(a, down, w.x + 150, w.y + 150);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
		assertTrue(waitFor(() -> SessionTestSupport.count(out[0], "ButtonPress") == 3, 5000));
		DotView t = s.activity.terminal;	// a drag pans the view
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			t.dispatchTouchEvent(MotionEvent.obtain(down, down, a, a == MotionEvent.ACTION_DOWN ? 100 : 60, a == MotionEvent.ACTION_DOWN ? 100 : 130, 0));
		assertEquals(-40, t.x_offset);
		assertEquals(30, t.y_offset);
		s.menu("Keys");
		// In hover mode, touches move the pointer without clicking. xev reports points relative to
		// its content below the title bar, so x 180 stays and y comes out smaller, as 70.
		key("hover").performClick();
		s.touch(MotionEvent.ACTION_DOWN, down, w.x + 100, w.y + 100);
		s.touch(MotionEvent.ACTION_MOVE, down, w.x + 180, w.y + 120);
		s.touch(MotionEvent.ACTION_UP, down, w.x + 180, w.y + 120);
		assertTrue(waitFor(() -> outputHas(out[0], "(180,70)"), 5000));	// xev's MotionNotify
		// w-up sends a wheel-up step, which X reports as button 4.
		key("w-up").performClick();
		assertTrue(waitFor(() -> outputHas(out[0], "button 4,"), 5000));
		key("hover").performClick();
		// right click sets next_right_click, so the next tap goes out as button 3, and the flag is
		// cleared afterwards.
		key("right click").performClick();
		s.tap(w.x + 150, w.y + 150);
		assertTrue(waitFor(() -> outputHas(out[0], "button 3,"), 5000));
		assertFalse(s.activity.terminal.next_right_click);
	}

	@Test
	public void typedTextAndKeyBarReachTheWindow() throws Exception {
		// With the key bar's own scrolling off, only the swipe at the end can change scrollX,
		// which makes the exact value 90 testable.
		SessionTestSupport.prefs().edit().putString("KEYBANNERSPEED", "Off").commit();
		s = new SessionTestSupport(6013);
		File[] out = new File[1];
		xev(out, "keyboard");
		s.activity.testdims.append("x");
		// Clearing the only character is sent as BackSpace.
		s.activity.testdims.getText().clear();	// the soft keyboard deletes the only char
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0xff08, BackSpace)"), 5000));
		s.activity.testdims.append("ab");
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0x62, b)"), 5000));
		// 81 characters arrive in one change; the last one, d, must still reach xev.
		s.activity.testdims.append("a".repeat(80) + "d");	// more than 80 at once
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0x64, d)"), 5000));
		s.menu("Keys");
		Button shift = key("shift");
		shift.performClick();
		// Shift turns red while armed and goes back after one typed key, which arrives as capital
		// C.
		assertEquals(0xffff0000, shift.getCurrentTextColor());
		s.activity.testdims.append("c");
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0x43, C)"), 5000));
		assertNotEquals(0xffff0000, shift.getCurrentTextColor());	// one key only
		key("ctrl").performClick();
		key("alt").performClick();
		assertEquals(0xffff0000, key("ctrl").getCurrentTextColor());
		assertEquals(0xffff0000, key("alt").getCurrentTextColor());
		// Enter is sent as Return while ctrl and alt are held, and both release afterwards.
		key("enter").performClick();
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0xff0d, Return)"), 5000));
		assertNotEquals(0xffff0000, key("ctrl").getCurrentTextColor());
		key("win").performClick();
		assertTrue(waitFor(() -> outputHas(out[0], "Super_L"), 5000));
		// a swipe over the key bar scrolls it and clicks nothing
		layoutwrap bar = s.activity.findViewById(R.id.roottop);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long down = SystemClock.uptimeMillis();
		float x = shift.getLeft() + 30;
		for (int i = 0; i <= 4; i++)
			bar.dispatchTouchEvent(MotionEvent.obtain(down, down, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x - i * 30, 10, 0));
		assertEquals(90, bar.getScrollX());
		assertNotEquals(0xffff0000, shift.getCurrentTextColor());
	}

	@Test
	public void titleBarIconsResizeAndCloseAndLockedDragMoves() throws Exception {
		s = new SessionTestSupport(6014);
		File[] out = new File[1];
		vncxvt.janus_window_t w = xev(out);
		// The resize icon, 128 px from the right edge, sets resize_window and lock mode. The next
		// drag resizes the window in place to 345x230 and clears both.
		s.tap(w.x + w.width - 128, w.y + 25);
		assertEquals(w.pwin, s.activity.xvt.resize_window);
		assertTrue(s.activity.terminal.lock_mode);
		s.drag(w.x + 200, w.y + 150, 60, 40);
		assertEquals(0, s.activity.xvt.resize_window);
		assertFalse(s.activity.terminal.lock_mode);
		waitFor(() -> geometry().equals("40 60 345 230"), 5000);
		assertEquals("40 60 345 230", geometry());
		s.menu("Lock");
		// With Lock on, a drag that starts on the title bar moves the window by (80, 40), from 40
		// 60 to 120 100.
		s.drag(w.x + 50, w.y + 25, 80, 40);
		waitFor(() -> geometry().equals("120 100 345 230"), 5000);
		assertEquals("120 100 345 230", geometry());
		s.menu("Unlock");
		// a real mouse moves it by the title bar without Lock
		mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY, 150, 125);
		assertTrue(s.activity.terminal.realmouse_left_down_flag);
		mouse(MotionEvent.ACTION_MOVE, MotionEvent.BUTTON_PRIMARY, 190, 125);
		mouse(MotionEvent.ACTION_UP, 0, 190, 125);
		assertFalse(s.activity.terminal.realmouse_left_down_flag);
		waitFor(() -> geometry().equals("160 100 345 230"), 5000);
		assertEquals("160 100 345 230", geometry());
		vncxvt.janus_window_t m = s.window("Event Tester");
		// The close icon sits 20 px from the right edge of the title bar.
		s.tap(m.x + m.width - 20, m.y + 25);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to close the Window ?", shadowOf(d).getMessage().toString());
		s.run("xev", "-name", "later", "-geometry", "100x100+0+300");	// opens before the answer
		assertNotNull(s.window("later"));
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Only the asked-about window closes; the one opened while the dialog was waiting stays,
		// so one window is left.
		assertTrue(waitFor(() -> s.activity.xvt.janus_antal_windows == 1, 5000));
		assertNotNull(s.find("later"));
	}

	@Test
	public void closeIconClosesWithoutAskingWhenWindowCloseIsOff() throws Exception {
		// With WINDOWCLOSE off, the close icon closes the window at once and no dialog is shown.
		SessionTestSupport.prefs().edit().putBoolean("WINDOWCLOSE", false).commit();
		s = new SessionTestSupport(6015);
		vncxvt.janus_window_t w = xev(new File[1]);
		s.tap(w.x + w.width - 20, w.y + 25);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(waitFor(() -> s.activity.xvt.janus_antal_windows == 0, 5000));
	}

	@Test
	public void optionsMenuItems() throws Exception {
		SessionTestSupport.prefs().edit().putString("menu_a_6", "Start a Client").commit();	// turned off
		s = new SessionTestSupport(6016);
		// s.item returns null for an item that is absent from the menu.
		assertNull(s.item("Start a Client"));
		// Lock and Unlock swap visibility with lock_mode.
		assertTrue(s.item("Lock").isVisible());
		assertFalse(s.item("Unlock").isVisible());
		s.menu("Lock");
		assertTrue(s.activity.terminal.lock_mode);
		assertTrue(s.item("Unlock").isVisible());
		s.menu("Unlock");
		assertFalse(s.activity.terminal.lock_mode);

		s.menu("Keys");
		layoutwrap bar = s.activity.findViewById(R.id.roottop);
		assertTrue(bar.gethoejde() > 0);
		// Showing the key bar moves the terminal content down by the bar's height through extra_y;
		// hiding it sets extra_y back to 0 and hides the keys.
		assertEquals(bar.gethoejde(), s.activity.terminal.extra_y);
		assertEquals(android.view.View.VISIBLE, key("F1").getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(bar.getScrollX() > 0);	// the bar scrolls at the Normal speed
		s.menu("Keys");
		assertEquals(0, s.activity.terminal.extra_y);
		assertEquals(android.view.View.INVISIBLE, key("F1").getVisibility());

		s.activity.terminal.zoom_factor = 5;
		s.activity.terminal.x_offset = 30;
		s.menu("Zoom");
		// Zoom from 5 with offset 30 gives 8.0, and the offset is reset to 0.
		assertEquals(8.0f, s.activity.terminal.zoom_factor, 0);
		assertEquals(0, s.activity.terminal.x_offset);
		s.menu("Full screen");
		assertFalse(s.activity.getActionBar().isShowing());

		File[] out = new File[1];
		xev(out, "keyboard");
		((ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "p"));
		s.menu("Paste");
		assertEquals("Local clipboard ( 1 characters ) has been send", ShadowToast.getTextOfLatestToast());
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0x70, p)"), 5000));
		((ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("", Uri.parse("http://q")));
		s.menu("Paste");	// a clip with no text sends its address
		// The raw URI's text is 8 characters long, and that count appears in the toast.
		assertEquals("Local clipboard ( 8 characters ) has been send", ShadowToast.getTextOfLatestToast());
		s.menu("Voice input");
		// With no speech recognizer registered, the menu only shows a toast; once one resolves,
		// the request is started and the first result, v, is typed.
		assertEquals("Voice recognizer not possible on this device", ShadowToast.getTextOfLatestToast());
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "speech";
		ri.activityInfo.name = "speech.Recognizer";
		shadowOf(s.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
		s.menu("Voice input");
		Intent asked = shadowOf(s.activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> said = new ArrayList<>(List.of("v"));
		shadowOf(s.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0x76, v)"), 5000));

		s.activity.log_telnet("logged\n");
		s.menu("Client log");
		WebView log = ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
		// Logged text appears in the Client log with its newline turned into <br>.
		assertEquals("logged<br>", shadowOf(log).getLastLoadData().data);
		s.menu("Quick guide");
		WebView guide = ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
		assertEquals("file:///android_asset/helpquick.htm", shadowOf(guide).getLastLoadedUrl());

		s.menu("Disconnect");
		// Disconnect finishes the activity and stops it listening on the port.
		assertTrue(s.activity.isFinishing());
		assertTrue(waitFor(() -> !s.listening(), 5000));
	}

	@Test
	public void backAsksBeforeClosingWhenConfirmExitIsOn() throws Exception {
		SessionTestSupport.prefs().edit().putBoolean("CONFIRMEXIT", true).commit();
		s = new SessionTestSupport(6017);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		s.activity.dispatchKeyEvent(back);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to close the X11 Terminal?", shadowOf(d).getMessage().toString());
		// With CONFIRMEXIT on, Back asks first; the negative button keeps the session, and the
		// neutral one finishes it.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(s.activity.isFinishing());
		s.activity.dispatchKeyEvent(back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(s.activity.isFinishing());
	}

	@Test
	public void barcodeScanFromTheMenuIsTyped() throws Exception {
		s = new SessionTestSupport(6018);
		File[] out = new File[1];
		xev(out, "keyboard");
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registering an activity for the scan intent lets the menu item start it; the returned
		// SCAN_RESULT 42 is typed key by key, so its last key is 2.
		shadowOf(s.activity.getPackageManager()).addResolveInfoForIntent(scan, ri);
		s.menu("Scan barcode");
		Intent asked = shadowOf(s.activity).getNextStartedActivityForResult().intent;
		assertEquals(scan.getAction(), asked.getAction());
		shadowOf(s.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "42"));
		assertTrue(waitFor(() -> outputHas(out[0], "(keysym 0x32, 2)"), 5000));
	}

	@Test
	public void bellFromAnXProgramRings() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is recorded, so a ring shows up as a non-empty list.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		s = new SessionTestSupport(6019);
		// a shown window means the stand-in holds its X connection, which hears bells only from then on
		s.run("xev");
		assertNotNull(s.window("Event Tester"));
		// xkbbell rings the bell on the display.
		s.run("xkbbell");
		assertTrue(waitFor(() -> !players.isEmpty(), 5000));
	}
}
