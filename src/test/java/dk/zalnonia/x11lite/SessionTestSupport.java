package dk.zalnonia.x11lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a session (MySessionActivity) whose X server, the native stand-in, listens on loopback at
 * a given port, and drives it as a user would: X programs started against its display, taps in
 * bitmap coordinates, options menu items by title. close() ends it and its Xvfb.
 */
class SessionTestSupport {

	final ActivityController<MySessionActivity> controller;
	final MySessionActivity activity;
	final int port;
	private final List<Process> programs = new ArrayList<>();

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Settings put in prefs() before stay. Sets PORTPREF, a 640x480 X screen and Wi-Fi, the active
	 * network, with the address 127.0.0.1, starts the session and waits until its X server takes connections.
	 */
	SessionTestSupport(int port) throws Exception {
		this.port = port;
		Class.forName("dk.zalnonia.x11lite.MainActivity");	// loads the native lib
		prefs().edit().putString("PORTPREF", "" + port).putString("SCREENWIDTH", "640")
				.putString("SCREENHEIGHT", "480").commit();
		DhcpInfo d = new DhcpInfo();
		d.ipAddress = 0x0100007F;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setDhcpInfo(d);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		controller = Robolectric.buildActivity(MySessionActivity.class).setup();
		activity = controller.get();
		if (!waitFor(() -> listening() && activity.xvt.realbmp != null, 60000)) {
			close();
			throw new AssertionError("the X server did not start on port " + port);
		}
	}

	boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Polls c every 50 ms for up to ms, running the main looper's due tasks in between. */
	static boolean waitFor(BooleanSupplier c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
	}

	/** Starts an X program on the session's display; its output, line buffered, goes to the file. */
	File run(String... cmd) throws Exception {
		File out = File.createTempFile("xprog", ".txt");
		out.deleteOnExit();
		List<String> c = new ArrayList<>(List.of("stdbuf", "-oL"));
		c.addAll(List.of(cmd));
		ProcessBuilder pb = new ProcessBuilder(c).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("DISPLAY", "127.0.0.1:" + (port - 6000));
		programs.add(pb.start());
		return out;
	}

	static boolean outputHas(File out, String text) {
		try {
			return new String(Files.readAllBytes(out.toPath())).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	static int count(File out, String text) {
		try {
			return new String(Files.readAllBytes(out.toPath())).split(java.util.regex.Pattern.quote(text), -1).length - 1;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The shown X window whose name holds name, as last loaded, or null. */
	vncxvt.janus_window_t find(String name) {
		for (int i = 0; i < activity.xvt.janus_antal_windows; i++) {
			vncxvt.janus_window_t j = vncxvt.janus_windows[i];
			if (j != null && j.shown == 1 && j.name != null && j.name.contains(name)) return j;
		}
		return null;
	}

	/** Waits up to 20 s for find(name). */
	vncxvt.janus_window_t window(String name) throws InterruptedException {
		waitFor(() -> find(name) != null, 20000);
		return find(name);
	}

	/** Sends one finger event to the DotView at bitmap point (bx, by). */
	void touch(int action, long downTime, int bx, int by) {
		DotView t = activity.terminal;
		float s = t.zoom_factor / 10;
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				bx * s + t.x_offset + 0.5f, by * s + t.y_offset + t.extra_y + 0.5f, 0);
		t.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap at bitmap point (bx, by), confirmed once the double-tap time has passed. */
	void tap(int bx, int by) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, bx, by);
		touch(MotionEvent.ACTION_UP, down, bx, by);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A drag from (bx, by) by (dx, dy) in four steps. */
	void drag(int bx, int by, int dx, int dy) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, bx, by);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, down, bx + dx * i / 4, by + dy * i / 4);
		touch(MotionEvent.ACTION_UP, down, bx + dx, by + dy);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the window builds it; the item with this title, or null when it lacks it. */
	MenuItem item(String title) {
		Menu m = new RoboMenu(activity);
		activity.onCreateOptionsMenu(m);
		activity.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals("" + m.getItem(i).getTitle())) return m.getItem(i);
		return null;
	}

	/** Selects the options menu item with this title. */
	void menu(String title) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Disconnects (unless the session already closed), ends the activity and the X programs. */
	void close() throws InterruptedException {
		if (!activity.isFinishing()) menu("Disconnect");
		controller.pause().stop().destroy();
		for (Process p : programs) p.destroyForcibly();
		waitFor(() -> !listening(), 5000);
	}
}
