package dk.zalnonia.x11lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The clients of the session's "Start a Client": SSH against Debian's sshd, started here on
 * a free loopback port (needs root and the account x11test / x11pass, which .ci/run creates), and telnet
 * against the small peer below. The device's address is 127.0.0.1 (Wi-Fi DhcpInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    static final String USER = "x11test", PASS = "x11pass";
    static int sshPort;
    static Process sshd;
    SessionTestSupport s;

    @BeforeClass
    public static void startSshd() throws Exception {
        File dir = new File("target/sshd").getAbsoluteFile(), key = new File(dir, "key"), cfg = new File(dir, "cfg");
        sshPort = freePort();
        dir.mkdirs();
        new File("/run/sshd").mkdirs(); // sshd's privilege separation directory
        if (!key.exists()) {
            new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", key.getPath()).start().waitFor();
        }
        Files.write(cfg.toPath(), ("Port " + sshPort + "\nListenAddress 127.0.0.1\nHostKey " + key
                + "\nPidFile " + dir + "/pid\nUsePAM yes\nPasswordAuthentication yes\nKbdInteractiveAuthentication yes"
                + "\nX11Forwarding yes\nX11UseLocalhost yes\nX11DisplayOffset 50\nPrintMotd no\nAllowUsers " + USER + "\n").getBytes());
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", cfg.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        for (int i = 0; i < 100 && sshd.isAlive(); i++) { // up to 10 s
            try (Socket c = new Socket("127.0.0.1", sshPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("sshd does not listen, see target/sshd/log");
    }

    static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return ss.getLocalPort();
        }
    }

    @AfterClass
    public static void stopSshd() {
        if (sshd != null) sshd.destroy();
    }

    @After
    public void endSession() throws Exception {
        if (s != null) s.close(); // Disconnect, so its Xvfb stops
    }

    /** A session with its X server on xport; hosts go to myconfig.hostary after load_registry ran. */
    static SessionTestSupport session(int xport, String crlf, int telnetPort) throws Exception {
        SessionTestSupport.prefs().edit().putString("SSHPORT", "" + sshPort).putString("CRLF", crlf)
                .putString("TELNETPORT", "" + telnetPort).commit();
        return new SessionTestSupport(xport);
    }

    static void host(int i, String ip, String user, String password, String command, boolean ssh, boolean x11) {
        myconfig.host_list h = myconfig.hostary[i];
        h.ip = ip;
        h.user = user;
        h.password = password;
        h.command = command;
        h.use_ssh = ssh;
        h.x11forward = x11;
    }

    static void until(String what, BooleanSupplier done, int seconds) throws InterruptedException {
        assertTrue("timed out: " + what, SessionTestSupport.waitFor(done, seconds * 1000L));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : "" + shadowOf(d).getMessage();
    }

    @Test
    public void sshAsksForThePasswordLogsInAndRunsTheCommandWithDisplay() throws Exception {
        File out = new File("/tmp/x11lite-ssh-" + System.nanoTime());
        s = session(6020, "\\012", 23);
        host(0, "127.0.0.1", USER, "", "echo \"$DISPLAY\" >" + out, true, false);
        s.menu("Start a Client");

        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(USER, ((EditText) login.findViewById(R.id.EditText1)).getText().toString());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the password is empty
        idle();
        assertEquals("Required : User name and password for SSH sign on", "" + ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(login, again);
        ((EditText) again.findViewById(R.id.EditText2)).setText(PASS);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        until("the command ran on the host", () -> out.length() > 0, 30);
        assertEquals("127.0.0.1:0\n", new String(Files.readAllBytes(out.toPath())));
        out.delete();
        s.menu("Client log");
        WebView log = ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
        String shown = shadowOf(log).getLastLoadData().data;
        assertTrue(shown, shown.contains("Connected<br>") && shown.contains("Sign on<br>") && shown.contains(">" + out));
    }

    @Test
    public void sshX11ForwardingShowsTheWindowOfTheCommandInTheSession() throws Exception {
        s = session(6021, "\\012", 23);
        // xeyes comes after xwd took the whole screen through the tunnel, in replies of more than one packet, and
        // after a client that left 2000 keyboard mapping replies unread ended, so that sshd closed its channel
        host(0, "127.0.0.1", USER, PASS, "xwd -root -silent >/dev/null && bash -c 'd=${DISPLAY#*:}; exec 3<>/dev/tcp/"
                + "127.0.0.1/$((6000+${d%.*})); printf \"l\\0\\13\\0\\0\\0\\0\\0\\0\\0\\0\\0\" >&3"
                + "; printf \"e\\0\\2\\0\\10\\370\\0\\0%.0s\" $(seq 2000) >&3; sleep 1' && xeyes", true, true);
        s.menu("Start a Client");
        until("the xeyes window", () -> {
            for (int i = 0; i < s.activity.xvt.janus_antal_windows; i++) {
                if (("" + vncxvt.janus_windows[i].name).contains("xeyes")) return true;
            }
            return false;
        }, 30);
    }

    @Test
    public void sshWithAWrongPasswordSaysSo() throws Exception {
        s = session(6022, "\\012", 23);
        host(0, "127.0.0.1", USER, "wrong", "true", true, false);
        s.menu("Start a Client");
        until("the message", () -> message().equals("User name and/or password is not valid"), 30);
        until("the client hangs up", () -> {
            try {
                return new String(Files.readAllBytes(new File("target/sshd/log").toPath()))
                        .contains("Connection closed by authenticating user " + USER);
            } catch (IOException e) {
                return false;
            }
        }, 10);
    }

    @Test
    public void anUnknownHostAndAClosedPortPickedFromTheListShowTheirMessages() throws Exception {
        int closed = freePort();
        s = session(6023, "\\012", closed);
        host(0, "nosuch.invalid", USER, PASS, "true", true, false);
        host(5, "127.0.0.1", "u", "p", "true", false, false); // slots 1 to 4 are empty
        String[] expect = {"DNS says unknown host nosuch.invalid", "Cannot connect to Server: 127.0.0.1:" + closed};
        for (int i = 0; i < 2; i++) {
            s.menu("Start a Client");
            PopupMenu list = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(2, list.getMenu().size());
            shadowOf(list).getOnMenuItemClickListener().onMenuItemClick(list.getMenu().getItem(i));
            String want = expect[i];
            until(want, () -> message().equals(want), 20);
        }
    }

    @Test
    public void telnetLogsInSendsTheCommandWithCrlfAndClosesAfterTenSeconds() throws Exception {
        TelnetPeer peer = new TelnetPeer(false);
        s = session(6024, "\\015\\012", peer.ss.getLocalPort());
        host(3, "127.0.0.1", "tuser", "tpass", "ls", false, false); // the only host, not in slot 0
        myconfig.hostary[3].closeafter10 = true;
        s.menu("Start a Client");
        until("the client closes", () -> peer.closedAt > 0, 25);
        String got = peer.got.toString("ISO-8859-1");
        assertTrue(got, got.startsWith("\u00ff\u00fd\u0001")); // IAC DO ECHO answers IAC WILL ECHO
        assertTrue(got, got.contains("tuser\r\n") && got.contains("tpass\r\n"));
        assertTrue(got, got.endsWith("\r\nDISPLAY=127.0.0.1:0;export DISPLAY;ls\r\n"));
        assertTrue(peer.closedAt - peer.promptAt > 9500);
        assertTrue(s.activity.mylog.contains("Session stopped after 10 seconds"));

        TelnetPeer quits = new TelnetPeer(true); // a host that hangs up after the command: the session drops the client
        myconfig.param_telnet_port = "" + quits.ss.getLocalPort();
        myconfig.hostary[3].closeafter10 = false;
        s.menu("Start a Client");
        until("the host hangs up", () -> quits.closedAt > 0, 25);
        until("the client is no longer counted", () -> s.activity.get_client_traffic_counter() == 0, 5);
    }

    /** A telnet host on a loopback port: login and password prompts, a shell prompt, then it keeps what came. */
    static class TelnetPeer extends Thread {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        final boolean hangUp; // closes after the command instead of waiting for the client to close
        volatile long promptAt, closedAt;

        TelnetPeer(boolean hangUp) throws IOException {
            this.hangUp = hangUp;
            start();
        }

        @Override
        public void run() {
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                out.write(new byte[]{(byte) 255, (byte) 251, 1}); // IAC WILL ECHO
                out.write("Debian 12\r\nlogin: ".getBytes());
                line(in);
                out.write("Password: ".getBytes());
                line(in);
                out.write("\r\n$ ".getBytes());
                promptAt = System.currentTimeMillis();
                line(in);
                while (!hangUp && in.read() >= 0) ;
                closedAt = System.currentTimeMillis();
            } catch (IOException e) {
            }
        }

        void line(InputStream in) throws IOException {
            for (int c = in.read(); c >= 0; c = in.read()) {
                got.write(c);
                if (c == '\n') return;
            }
        }
    }
}
