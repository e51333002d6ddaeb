/*
 * Runs one remote session over either plain telnet or SSH and drives a scripted login on it. A
 * MySocketClass thread connects and reads the socket. In telnet mode it strips and answers option
 * negotiation, buffers the data bytes in a ring, and hands them to data3270Message. In SSH mode it
 * passes the raw bytes to ingoing_ssh, which exchanges banners and cuts the stream into packets
 * for the ssh object. Incoming text is scanned for prompt, user and password markers, and the
 * replies are queued through do_local_edit. send_any_host_data then flushes them, escaping IAC for
 * telnet or handing them to the ssh object.
 */
package dk.zalnonia.x11lite;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance serves one entry of myconfig.hostary, chosen by param_my_session, and shares its
 * state with the inner socket class through st and its tn field.
 */
public class telnet {

    private static final boolean DEBUG7 = false;
    private static final boolean DEBUG8 = false;
    private static final boolean DEBUG9 = false;
    private static final boolean DEBUG = false;
    private static final boolean DEBUG99 = false;
    private static final boolean DEBUG88 = false;

    public stop10task stop10event;

    /**
     * After an IAC this byte is copied back into the data stream, together with the IAC, rather
     * than being consumed as a command.
     */
    private static final byte EOR = (byte) 239;
    private static final byte IAC = (byte) 255;
    /**
     * Held by data3270Message while SSH input is parsed and the replies are flushed, so the ssh
     * buffer and the queued output are handled by one thread at a time.
     */
    public final ReentrantLock ssh_lock = new ReentrantLock();

    /**
     * Receives every log line and every session-stop notice, and is handed this object in each
     * client_stopped call.
     */
    public MySessionActivity mother;

    public int param_my_session;
    /**
     * Created in start only when the host uses SSH; it stays null for telnet sessions.
     */
    public ssh myssh;
    /**
     * Both flags are set only for telnet sessions, and each is cleared after its search string has
     * been answered once.
     */
    public boolean auto_search1_use = false;
    public boolean auto_search2_use = false;

    /**
     * Created only when a prompt has been seen and the host has closeafter10 set.
     */
    public Timer stop10timer;
    /**
     * Set true by the socket thread once the streams are open, and false by StopSocket.
     */
    public boolean online = false;
    /**
     * When true, the socket class logs each option command received and sent.
     */
    public boolean negotiate_display = false;

    /**
     * Outgoing bytes queued by do_local_edit; they count as pending only while response is true.
     */
    private byte[] response_data;
    private boolean response = false;
    /**
     * Cleared at the first prompt match, so the configured command is sent at most once per
     * session.
     */
    private boolean flag_look_for_prompt = true;

    public int keep_alive_counter = 0;
    public boolean running = true;
    /**
     * start sets this true for telnet hosts and false for SSH hosts.
     */
    public boolean send_keep_alive_flag = false;

    /**
     * Makes ssh_close act only on its first call; nothing in this class clears it again.
     */
    private boolean ssh_close_flag = false;

    public volatile boolean force_more_netdata = false;

    private final int MAX_SSH_LENGTH = 65535;
    /**
     * Holds received SSH bytes that do not yet form a whole banner line or packet.
     */
    byte[] ssh_buffer_ing = new byte[MAX_SSH_LENGTH];
    /**
     * Number of valid bytes at the front of ssh_buffer_ing.
     */
    public int ssh_buffer_ing_p = 0;

    /**
     * False until the server's banner line has been seen and the client banner sent.
     */
    boolean ssh2_hello = false;
    /**
     * True when the first 8 bytes of the packet at the buffer front have already been decrypted in
     * place, so a partial packet is not decrypted twice when more data arrives.
     */
    boolean first_block_decrypted = false;

    /**
     * Substituted for $IP in the display command built by send_command.
     */
    String myip = "";

    /**
     * Does nothing before start has created the socket object.
     */
    public void close_down() {
        if (st != null) {
            st.StopSocket();
        }
    }

    public MySocketClass st = null;

    /**
     * Returns the number of bytes read from the socket so far, or 0 before start.
     */
    public int traffic_counter() {
        if (st != null) {
            return st.traffic;
        }
        return 0;
    }

    /**
     * The port, server and SSH state must all be set before RunSocket, because the socket thread
     * reads them as soon as it starts.
     */
    public void start(int param_my_session, MySessionActivity mother, String myip) {
        this.param_my_session = param_my_session;
        this.mother = mother;
        this.myip = myip;
        // The ssh object and the auto-login searches are mutually exclusive: SSH sessions take
        // their credentials from the myhusk fields below instead.
        if (myconfig.hostary[this.param_my_session].use_ssh) {
            myssh = new ssh(this);
        } else {
            auto_search1_use = true;
            auto_search2_use = true;
        }
        st = new MySocketClass(this);
        st.reset();
        // Stays 23 when the configured port string does not parse, in SSH mode as well.
        int myport = 23;
        try {
            if (myconfig.hostary[this.param_my_session].use_ssh) {
                myport = Integer.parseInt(myconfig.param_ssh_port);
            } else {
                myport = Integer.parseInt(myconfig.param_telnet_port);
            }
        } catch (Exception e) {
        }
        if (myconfig.hostary[this.param_my_session].use_ssh) {
            if (myssh != null) {
                myssh.reset_cipher();
                // Clears the packet buffer and the banner state so that a restarted session begins
                // with a new banner exchange.
                ssh_buffer_ing_p = 0;
                ssh2_hello = false;
                first_block_decrypted = false;
                myssh.ssh_user = new String(myconfig.myhusk_userid);
                myssh.ssh_password = new String(myconfig.myhusk_password);
            }
        }
        st.Port = myport;

        st.Server = myconfig.hostary[this.param_my_session].ip.trim();

        send_keep_alive_flag = true;
        if (myconfig.hostary[this.param_my_session].use_ssh) {
            send_keep_alive_flag = false;
        }
        // Starts the thread that connects and reads, so start returns before the connection
        // exists.
        st.RunSocket();
    }

    public void log_telnet(String text) {
        mother.log_telnet(text);
    }

    /**
     * Passes true and the message to client_stopped when text is non-null, and false with null
     * otherwise.
     */
    public void ssh_close(String text) {

        if (ssh_close_flag == false) {
            ssh_close_flag = true;
            close_down();
            if (text != null) {
                mother.client_stopped(true, text, this);
            } else {
                mother.client_stopped(false, text, this);
            }
        }
    }

    /**
     * Writes the bytes directly, without IAC doubling, because SSH data is not telnet-escaped.
     */
    public void ssh_send_to_net(byte[] my_outg, int counter) {
        if (st != null) {
            st.telnet_send(my_outg, counter);
        }
    }

    /**
     * Maps each byte to the char of the same value (0 to 255), logs the text, and runs the same
     * one-time prompt search as the telnet path.
     */
    public void ssh_onterminaldata(byte[] data, int offset, int len) {
        int ix;
        char[] chars = new char[len];
        for (ix = 0; ix < len; ix++) {
            chars[ix] = (char) (data[offset + ix] & 0xff);
        }
        String text = new String(chars);
        log_telnet(text);

        if (text.length() > 0) {
            if (flag_look_for_prompt && myconfig.param_prompt_search.length() > 0) {
                int aa;
                // The flag in the loop condition ends the scan at the first prompt character found
                // anywhere in the text.
                for (aa = 0; (flag_look_for_prompt) && (aa < myconfig.param_prompt_search.length()); aa++) {
                    if (text.indexOf(myconfig.param_prompt_search.charAt(aa)) >= 0) {
                        flag_look_for_prompt = false;
                        send_command();
                        if (myconfig.hostary[param_my_session].closeafter10) {
                            // After 10 seconds stop10task stops the socket and reports the session
                            // as ended.
                            stop10event = new stop10task();
                            stop10timer = new Timer();
                            stop10timer.schedule(stop10event, 10 * 1000);
                        }
                    }
                }
            }
        }
    }

    // Parses param_return, where a backslash starts an octal escape of up to three digits
    void send_enter() {
        // Builds the bytes in out and then queues them one by one; for example, "\15\12" yields
        // the bytes 13 and 10, and "\15x" yields 13 followed by 'x'.
        String ret = myconfig.param_return;
        int my_len = 0;
        byte[] out;

        boolean backslash_mem = false;
        int octal_value = 0;
        int octal_digits = 0;
        // The decoded sequence must fit in 80 bytes.
        out = new byte[80];

        int i;
        for (i = 0; i < ret.length(); i++) {

            int ch = (int) ret.charAt(i);
            // A control character ends parsing, and whatever was decoded before it is still
            // queued.
            if (ch < 32) {
                break;
            }
            if (ch == 92) {
                if (backslash_mem == false) {
                    backslash_mem = true;
                    continue;
                }
                // A backslash while an escape is open ends that escape with its value, and the new
                // escape begins with the value and digit count reset below.
                out[my_len++] = (byte) octal_value;
            } else {

                if (backslash_mem == false) {
                    out[my_len++] = (byte) ch;
                    continue;
                }

                // Only the digits 0 to 7 are taken, at most three; in "\0151" the fourth digit
                // ends the escape with 13, and then '1' is emitted as a plain character.
                if ((octal_digits < 3) && ((ch >= 48) && (ch <= 55))) {
                    octal_value = octal_value * 8;
                    octal_value += ch - 48;
                    octal_digits++;
                    continue;
                }

                // Stepping i back makes the loop reprocess the character that ended the escape as
                // a plain one.
                out[my_len++] = (byte) octal_value;
                i--;
                backslash_mem = false;
            }
            octal_value = 0;
            octal_digits = 0;
        }

        // An escape still open at the end of the string, such as the trailing "\12", is emitted
        // here.
        if (backslash_mem) {
            out[my_len++] = (byte) octal_value;
        }
        // The bytes are only queued; the caller must still call send_any_host_data to send them.
        for (i = 0; i < my_len; i++) {
            do_local_edit((int) out[i]);
        }
    }

    /**
     * Returns true when b occurs anywhere in a; for example, a "login:" and b "in:" give jj = 4,
     * and the match is found at i = 3. An empty a always gives false.
     */
    public boolean jancontains(String a, String b) {
        int jj = a.length();
        if (b.length() > 1) {
            jj = jj - (b.length() - 1);
        }
        for (int i = 0; i < jj; i++) {
            if (a.substring(i).startsWith(b)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Queues each char as one byte, keeping only its low 8 bits, and then flushes the queue.
     */
    public void send_to_net(String text) {
        int i;

        for (i = 0; i < text.length(); i++) {
            do_local_edit((int) text.charAt(i));
        }
        send_any_host_data();
    }

    /**
     * Grows the pending array by one element per call, copying the old contents each time; a call
     * made after read starts a fresh one-byte array.
     */
    public void do_local_edit(int b) {
        if (response) {
            byte[] tmp_aa = response_data;
            int tmp_len = tmp_aa.length;
            byte[] tmp_array_ptr = new byte[tmp_len + 1];
            for (int i = 0; i < tmp_len; i++) {
                tmp_array_ptr[i] = tmp_aa[i];
            }
            tmp_array_ptr[tmp_len] = (byte) b;
            tmp_aa = null;
            response_data = tmp_array_ptr;
        } else {
            response_data = new byte[1];
            response_data[0] = (byte) b;
            response = true;
        }

    }

    /**
     * Hands over the pending bytes and marks the queue empty, or returns a zero-length array when
     * nothing is queued.
     */
    public byte[] read() {
        if (response) {
            response = false;
            return response_data;
        }
        return (new byte[0]);
    }

    /**
     * Sends nothing when the queue is empty.
     */
    public void send_any_host_data() {
        byte[] data = read();
        if (data.length > 0) {
            int out_len = 0;
            if (myconfig.hostary[param_my_session].use_ssh) {
                // SSH output goes through the ssh object, and no telnet escaping is applied.
                myssh.ssh2_send_it(data, data.length);
            } else {

                // Telnet requires IAC bytes in the data stream to be doubled
                int iac_count = 0;
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == IAC) {
                        iac_count++;
                    }
                }
                // For example, the bytes 65, 255, 66 give iac_count 1 and a 4-byte output of 65,
                // 255, 255, 66.
                byte[] my_outg = new byte[data.length + iac_count];
                for (int in_pos = 0; in_pos < data.length; in_pos++) {
                    if (data[in_pos] == IAC) {
                        my_outg[out_len] = IAC;
                        out_len++;
                    }
                    my_outg[out_len] = data[in_pos];
                    out_len++;
                }
                st.telnet_send(my_outg, out_len);
            }
        }
    }

    /**
     * Called by the socket thread with each batch of received bytes; in SSH mode these are raw
     * network bytes, and in telnet mode they are data already stripped of negotiation.
     */
    public void data3270Message(byte[] data) {
        if (myconfig.hostary[param_my_session].use_ssh) {
            // Any replies produced while parsing are flushed before the lock is released.
            ssh_lock.lock();
            ingoing_ssh(data, data.length);
            send_any_host_data();
            ssh_lock.unlock();
            return;
        }

        int ix;
        char[] chars = new char[data.length];
        for (ix = 0; ix < data.length; ix++) {
            chars[ix] = (char) (data[ix] & 0xff);
        }
        String text = new String(chars);
        log_telnet(text);

        // The prompt search below is the same one used in ssh_onterminaldata: any single character
        // of param_prompt_search found in the text triggers the command.
        if (text.length() > 0) {
            if (flag_look_for_prompt && myconfig.param_prompt_search.length() > 0) {
                int aa;
                for (aa = 0; (flag_look_for_prompt) && (aa < myconfig.param_prompt_search.length()); aa++) {
                    if (text.indexOf(myconfig.param_prompt_search.charAt(aa)) >= 0) {
                        flag_look_for_prompt = false;
                        send_command();
                        if (myconfig.hostary[param_my_session].closeafter10) {
                            stop10event = new stop10task();
                            stop10timer = new Timer();
                            stop10timer.schedule(stop10event, 10 * 1000);
                        }
                    }
                }
            }
        }

        // The user search is checked before the password search, so a batch that contains both
        // markers queues the user name, an enter, the password and an enter, in that order.
        if (auto_search1_use || auto_search2_use) {
            // A batch of one character is never searched, so a marker that arrives split across
            // reads can be missed.
            if (text.length() > 1) {

                if (auto_search1_use) {
                    if (jancontains(text, myconfig.param_user_search)) {
                        auto_search1_use = false;
                        send_to_net(myconfig.hostary[param_my_session].user);
                        send_enter();
                    }
                }
                if (auto_search2_use) {
                    if (jancontains(text, myconfig.param_password_search)) {
                        auto_search2_use = false;
                        send_to_net(myconfig.hostary[param_my_session].password);
                        send_enter();

                    }
                }
            }

        }
        // Sends whatever the searches queued; nothing is sent when no search matched.
        send_any_host_data();


    }

    /**
     * When X11 forwarding is off and a display string is configured, it is prefixed with $IP
     * replaced by myip, so "DISPLAY=$IP:0" and the command "xterm" give "DISPLAY=<myip>:0;xterm".
     */
    void send_command() {
        String cmd;
        if ((myconfig.hostary[param_my_session].x11forward == false) && myconfig.param_send_display
                && myconfig.param_display.length() > 0) {
            cmd = myconfig.param_display.replace("$IP", myip) + ";" + myconfig.hostary[param_my_session].command;
        } else {
            cmd = myconfig.hostary[param_my_session].command;
        }

        send_to_net(cmd);
        send_enter();
        send_any_host_data();
    }

    /**
     * Runs on the Timer's thread, not on the socket thread.
     */
    public class stop10task extends TimerTask {

        @Override
        public void run() {
            if (st != null) {
                st.StopSocket();
            }
            mother.log_telnet("Session stopped after 10 seconds as requested in configuration");
            if (st != null) {
                // Reported only when the socket object exists, passing its tn back as the session.
                mother.client_stopped(false, "", st.tn);
            }
        }
    }

    /**
     * Appends the new bytes, then handles as many whole units as the buffer holds: first the
     * server banner line, then length-prefixed packets, each of which is passed to the ssh object.
     */
    public void ingoing_ssh(byte[] data, int len) {

        // The buffer never grows past 65535 bytes; input that would overflow it closes the session
        // instead.
        if (ssh_buffer_ing_p + len > MAX_SSH_LENGTH) {
            System.out.println("ssh overrun");
            ssh_close("SSH data overrun");
            return;
        }

        int ix;
        for (ix = 0; ix < len; ix++) {
            ssh_buffer_ing[ssh_buffer_ing_p + ix] = data[ix];
        }
        ssh_buffer_ing_p = ssh_buffer_ing_p + len;

        while (true) {
            int ssh2_found_lf = 0;
            // The banner counts as complete once any line feed is present in the buffer.
            if (!ssh2_hello) {
                for (ix = 0; ix < ssh_buffer_ing_p; ix++) {
                    if (ssh_buffer_ing[ix] == (byte) 10) {
                        ssh2_found_lf = 1;
                    }
                }
            }

            if ((!ssh2_hello) && (ssh2_found_lf == 1)) {

                byte[] client_banner = "SSH-2.0-1.0.00\n".getBytes();

                // The whole buffered server banner is passed together with the client banner to
                // set up the exchange; the buffer is then emptied, and the method returns without
                // parsing any packet.
                myssh.init_ssh2(client_banner, ssh_buffer_ing, ssh_buffer_ing_p);

                ssh_send_to_net(client_banner, client_banner.length);

                ssh2_hello = true;
                ssh_buffer_ing_p = 0;
                return;
            }

            // A packet length needs at least 4 bytes.
            if (ssh_buffer_ing_p < 4) {
                return;
            }

            int length = 0;
            // Once encryption is active, the length is read only after the first 8 bytes have been
            // decrypted in place.
            if ((myssh.cipher2) && (first_block_decrypted == false)) {
                if (ssh_buffer_ing_p < 8) {
                    return;
                } else {
                    myssh.get_first_8_bytes_with_cipher(ssh_buffer_ing);
                    length = myssh.get32(ssh_buffer_ing, 0);
                    // A length outside 0 to 1048575 is treated as 0, so a corrupt length yields a
                    // 4-byte packet instead of an endless wait.
                    if ((length < 0) || (length > 1048575)) {
                        length = 0;
                    }
                    first_block_decrypted = true;
                }
            } else {
                length = myssh.get32(ssh_buffer_ing, 0);
            }
            if ((length < 0) || (length > 1048575)) {
                length = 0;
            }

            // The total adds the 4-byte length field itself, plus 20 more bytes when cipher2 is
            // set; for example, length 28 gives 32 bytes unencrypted or 52 with the cipher.
            length = length + 4;
            if (myssh.cipher2) {
                length = length + 20;
            }

            // A partial packet waits for more data, and first_block_decrypted stays true, so its
            // first 8 bytes are not decrypted again.
            if (ssh_buffer_ing_p < length) {
                return;
            }
            first_block_decrypted = false;

            byte[] aa = new byte[length];
            for (ix = 0; ix < length; ix++) {
                aa[ix] = ssh_buffer_ing[ix];
            }
            // The bytes after the packet are moved to the front; for example, 40 buffered bytes
            // and a 32-byte packet leave 8 bytes at index 0.
            if (ssh_buffer_ing_p > length) {
                ssh_buffer_ing_p = ssh_buffer_ing_p - length;
                for (ix = 0; ix < ssh_buffer_ing_p; ix++) {
                    ssh_buffer_ing[ix] = ssh_buffer_ing[ix + length];
                }
            } else {
                ssh_buffer_ing_p = 0;
            }


            // Called after the buffer is compacted, so the ssh object may feed data back in
            // without touching this packet.
            myssh.ssh_gotdata_ssh2(aa, length);
        }
    }

    public void ssh_we_are_online() {
    }

    /**
     * Owns the socket and its reader thread, and keeps the telnet negotiation state and the ring
     * of decoded data bytes.
     */
    class MySocketClass implements Runnable {

        private static final boolean DEBUG = false;

        protected Socket sk = null;
        private InputStream ing_Stream = null;
        public OutputStream outg_Stream = null;

        public byte X = 1, Y = 1;
        public String Server = "";
        /**
         * Total bytes read from the socket; it is read from other threads through traffic_counter.
         */
        public int traffic = 0;
        public int Port = 23;
        /**
         * volatile because StopSocket clears it from another thread while run loops on it.
         */
        public volatile boolean running = true;
        public int sum_ingoing = 0;
        public int login_failed = 0;
        /**
         * The last command byte (SB, WILL, WONT, DO or DONT) seen after an IAC; it decides how the
         * following option byte is handled.
         */
        private int iac_manner = 0;
        /**
         * True after an IAC byte, while the next byte is still expected.
         */
        private boolean iac_mode = false;
        /**
         * True while subnegotiation bytes are being collected into sb_data up to SE.
         */
        private boolean sb_mode = false;
        private static final byte SE = (byte) 240;
        private static final byte TN_EOR = (byte) 25;
        private static final byte TN_NOP = (byte) 241;
        private static final byte TN_DM = (byte) 242;
        private static final int TELNET_NOPTIONS = 250;
        /**
         * Indexed by option number: remote marks options the host has agreed to do, local those
         * this side has agreed to do.
         */
        private boolean[] telnet_remote = new boolean[TELNET_NOPTIONS];
        private boolean[] telnet_local = new boolean[TELNET_NOPTIONS];
        private static final byte TN_TERMTYPE = 24;
        private static final byte TN_TRANSMIT_BINARY = (byte) 0;
        private static final byte TN_TIMING_MARK = (byte) 6;
        private static final byte TN_ECHO = (byte) 1;
        private static final byte TN_SUPPRESS_GA = (byte) 3;
        private static final byte WILL = (byte) 251;
        private static final byte WONT = (byte) 252;
        private static final byte DO = (byte) 253;
        private static final byte DONT = (byte) 254;
        private static final byte IAC = (byte) 255;
        private static final byte SB = (byte) 250;
        private static final byte IS = (byte) 0;
        private static final byte SEND = (byte) 1;
        /**
         * sb_data[0] holds the option, followed by at most 79 payload bytes.
         */
        private byte[] sb_data = new byte[81];
        private int sb_index = 0;
        private static final byte TN_STATUS = 5;
        public int action_counter = 0;
        private int RINGSIZE = 65000;
        /**
         * ring_ing is the next write index and ring_outg the next read index; they are equal when
         * the ring is empty.
         */
        private int ring_ing = 0;
        private int ring_outg = 0;
        private byte[] ring = new byte[RINGSIZE];
        public Thread mythead;

        private telnet tn;

        /**
         * Creates the thread but does not start it; RunSocket does that.
         */
        public MySocketClass(telnet tn) {

            this.tn = tn;

            mythead = new Thread(this);

        }

        public void RunSocket() {

            mythead.start();
        }

        /**
         * Interruption does not end a blocked socket read; the loop notices running is false
         * within the 5-second read timeout.
         */
        public void StopSocket() {
            running = false;
            tn.online = false;
            try {
                mythead.interrupt();
            } catch (SecurityException e) {
            }
        }

        /**
         * Connects, reports each setup failure to mother and gives up, then reads until EOF, an
         * error or StopSocket.
         */
        @Override
        public void run() {


            // Clears the negotiation and ring state again, because reset is also run from start
            // before the thread begins.
            reset();

            InetAddress current;
            try {
                current = InetAddress.getByName(Server);
            } catch (UnknownHostException e) {
                tn.log_telnet("DNS says unknown host " + Server + "<br>");
                tn.mother.client_stopped(true, "DNS says unknown host " + Server, tn);
                return;
            }
            tn.log_telnet("Connecting to " + Server + ":" + Port + "<br>");

            try {
                sk = new Socket(current, Port);

                sk.setKeepAlive(true);
                sk.setTcpNoDelay(true);

            } catch (IOException e) {

                tn.log_telnet("Cannot connect to Server: " + Server + ":" + Port + " <br>");

                tn.mother.client_stopped(true, "Cannot connect to Server: " + Server + ":" + Port, tn);
                return;
            }

            try {
                ing_Stream = sk.getInputStream();
                outg_Stream = sk.getOutputStream();

            } catch (IOException e) {

                tn.log_telnet("Cannot open socket data layer " + Server + ":" + Port + " " + e + "<br>");
                tn.mother.client_stopped(true, "Cannot open socket data layer: " + Server + ":" + Port, tn);
                return;
            }
            try {
                sk.setKeepAlive(true);
            } catch (IOException e) {
            }

            tn.online = true;
            tn.log_telnet("Connected<br>");

            // Each read takes at most 6048 bytes, and that batch is drained from the ring before
            // the next read, so the 65000-byte ring cannot wrap onto unread data.
            byte[] detect_bb = new byte[6048];

            while (running) {
                try {
                    // The 5-second timeout surfaces as SocketTimeoutException, which is ignored so
                    // that running is checked again.
                    sk.setSoTimeout(5000);

                    // A closed or shut-down socket ends the loop without a read.
                    if (sk.isClosed() || !sk.isConnected()) {
                        running = false;
                        tn.mother.client_stopped(false, "", tn);
                    }
                    if (sk.isInputShutdown() || sk.isOutputShutdown()) {
                        tn.mother.client_stopped(false, "", tn);
                        running = false;
                    }

                    if (running) {
                        int bytes_read = ing_Stream.read(detect_bb);
                        if (bytes_read > 0) {
                            traffic += bytes_read;
                        }

                        // EOF is reported with a message in SSH mode and silently in telnet mode,
                        // and then the loop ends.
                        if (bytes_read < 0) {
                            if (myconfig.hostary[tn.param_my_session].use_ssh) {
                                if (myconfig.hostary[tn.param_my_session].x11forward) {
                                    tn.log_telnet("X11forward channel has been closed<br>");
                                    tn.mother.client_stopped(true, "X11forward channel has been closed", tn);
                                } else {
                                    tn.log_telnet("SSH client has closed the session<br>");
                                    tn.mother.client_stopped(true, "SSH client has closed the session", tn);
                                }
                            } else {
                                tn.mother.client_stopped(false, "", tn);
                            }
                            break;
                        }
                        // SSH bytes are copied to an array of exactly the bytes read, because
                        // ingoing_ssh uses the array length.
                        if (myconfig.hostary[tn.param_my_session].use_ssh) {
                            byte[] xx;
                            xx = new byte[bytes_read];
                            for (int m = 0; m < bytes_read; m++) {
                                xx[m] = detect_bb[m];
                            }
                            tn.data3270Message(xx);
                        } else {
                            // Negotiation is answered while the data bytes are collected, and then
                            // the ring is emptied in frames until it returns an empty one.
                            do_negotiate(detect_bb, 0, bytes_read);
                            boolean more = true;

                            while (more) {
                                byte[] xx = next_ring_frame();
                                if (xx.length > 0) {
                                    tn.data3270Message(xx);
                                } else {
                                    more = false;
                                }
                            }
                        }
                    }


                } catch (SocketTimeoutException ste) {
                } catch (Exception e) {
                    // Any other error stops the session; the continue leads to the loop test,
                    // which is now false.
                    tn.log_telnet("Telnet Server has closed the session (n)<br>");
                    tn.mother.client_stopped(false, "", tn);
                    running = false;
                    try {
                        sk.close();
                    } catch (IOException ee) {
                        Log.e("stop", "sk.close fails. harmless");
                    }
                    continue;
                }
            }
            // Reached after EOF or a stop; it also runs after the catch above has already closed
            // the socket.
            try {
                sk.close();
            } catch (IOException e) {
            }
        }

        /**
         * Local echo starts on, so the first DONT ECHO is answered and a DO ECHO is not.
         */
        public void reset() {
            login_failed = 0;
            iac_manner = 0;
            iac_mode = false;
            sb_mode = false;
            for (int cc = 0; cc < TELNET_NOPTIONS; cc++) {
                telnet_remote[cc] = false;
                telnet_local[cc] = false;
            }
            telnet_local[TN_ECHO] = true;
            action_counter = 0;
            sb_index = 0;
            ring_ing = 0;
            ring_outg = 0;
            // Also clears the enclosing object's SSH buffer fill, which reset shares with
            // ingoing_ssh.
            tn.ssh_buffer_ing_p = 0;

        }

        /**
         * Gives a log label for an option byte, or its signed value when the byte is not one of
         * the listed options.
         */
        private String gettype(byte b) {
            switch (b) {
                case SB:
                    return ("TELNET_NOPTIONS");
                case TN_EOR:
                    return ("TN_EOR");
                case TN_TIMING_MARK:
                    return ("TN_TIMING_MARK");
                case TN_SUPPRESS_GA:
                    return ("TN_SUPPRESS_GA");
                case TN_ECHO:
                    return ("TN_ECHO");
                case TN_TRANSMIT_BINARY:
                    return ("TN_TRANSBIT_BINARY");
                case TN_STATUS:
                    return ("TN_STATUS");
                case TN_TERMTYPE:
                    return ("TN_TERMTYPE");
            }
            return " " + (int) b;
        }

        /**
         * IAC NOP is a telnet command with no effect, so it keeps the connection active without
         * sending data.
         */
        public void keep_alive() {
            byte[] a = new byte[2];
            a[0] = IAC;
            a[1] = TN_NOP;
            telnet_send(a, 2);
        }

        /**
         * For TERMTYPE the three-byte reply is followed by two spaces and a zero byte; all other
         * replies are three bytes.
         */
        private void telnet_answer(byte option1, byte option2) {
            byte[] b = new byte[6];
            b[0] = IAC;
            b[1] = option1;
            b[2] = option2;
            b[3] = (byte) 32;
            b[4] = (byte) 32;
            b[5] = (byte) 0;
            if (option2 == TN_TERMTYPE) {
                telnet_send(b, 6);
            } else {
                telnet_send(b, 3);
            }
            if (tn.negotiate_display) {
                tn.log_telnet("CLIENT: IAC " + getopcode(option1) + " " + gettype(option2) + "<br>");
            }
        }

        /**
         * Accepts TERMTYPE, binary and suppress-go-ahead with DO, only on the first WILL, so
         * repeated offers do not cause a reply loop.
         */
        private void telnet_option_will(byte opt, int opt_unsigned) {
            if (tn.negotiate_display) {
                tn.log_telnet("HOST: IAC WILL " + gettype(opt) + "<br>");
            }
            switch (opt) {
                case TN_TERMTYPE:
                case TN_TRANSMIT_BINARY:
                case TN_SUPPRESS_GA:
                    if (telnet_remote[opt]) {
                        return;
                    }
                    telnet_remote[opt] = true;
                    telnet_answer(DO, opt);
                    break;
                // When the host echoes, local echo is turned off before DO ECHO is sent.
                case TN_ECHO:
                    telnet_local[opt] = false;
                    if (telnet_remote[opt]) {
                        return;
                    }
                    telnet_remote[opt] = true;
                    telnet_answer(DO, opt);
                    break;
                // Every other option is refused with DONT, each time it is offered.
                default:
                    telnet_answer(DONT, opt);
            }
            return;
        }

        /**
         * DONT is sent only when the option was enabled, acknowledging the change once.
         */
        private void telnet_option_wont(byte opt, int opt_unsigned) {
            if (tn.negotiate_display) {
                tn.log_telnet("HOST: IAC WONT " + gettype(opt) + "<br>");
            }
            switch (opt) {
                case (TN_ECHO):
                    if (telnet_remote[opt] == false) {
                        return;
                    }
                    telnet_remote[opt] = false;
                    break;
                default:
                    // opt_unsigned is used as the index, because the signed opt is negative for
                    // options 128 and above.
                    if (opt_unsigned <= TELNET_NOPTIONS) {
                        if (telnet_remote[opt_unsigned] == false) {
                            return;
                        }
                        telnet_remote[opt_unsigned] = false;
                    }
            }
            telnet_answer(DONT, opt);
        }

        /**
         * Replies only to a terminal-type SEND request, with IAC SB TERMTYPE IS "VT100" IAC SE in
         * 11 bytes.
         */
        private void telnet_option_sb() {

            if (tn.negotiate_display) {
                tn.log_telnet("HOST: IAC SB " + gettype(sb_data[0]));
                // sb_data ends with the IAC that came before SE, so the logged payload leaves out
                // its last byte.
                for (int cc = 1; cc < sb_index - 1; cc++) {
                    tn.log_telnet(" " + ((int) sb_data[cc]));
                }
                tn.log_telnet(" SE\n\r");
            }

            if ((sb_data[1] == SEND) && (sb_data[0] == TN_TERMTYPE)) {
                byte[] buffer = new byte[11];
                String term = "VT100";
                buffer[0] = IAC;
                buffer[1] = SB;
                buffer[2] = TN_TERMTYPE;
                buffer[3] = IS;
                int cc;
                for (cc = 0; cc < 5; cc++) {
                    buffer[cc + 4] = (byte) term.charAt(cc);
                }
                buffer[9] = IAC;
                buffer[10] = SE;
                try {
                    telnet_send(buffer, 11);
                } catch (Exception e) {
                }

                if (tn.negotiate_display) {
                    tn.log_telnet("CLIENT: IAC SB TERMTYPE IS " + term + " IAC SE\n\r");
                }

            }

        }

        /**
         * Agrees to TERMTYPE and suppress-go-ahead with WILL once; binary transmission and every
         * other option get WONT.
         */
        private void telnet_option_do(byte opt, int opt_unsigned) {
            if (tn.negotiate_display) {
                tn.log_telnet("HOST: IAC DO " + gettype(opt) + "<br>");
            }
            switch (opt) {
                case (TN_TERMTYPE):
                case (TN_SUPPRESS_GA):
                    if (telnet_local[opt]) {
                        return;
                    }
                    telnet_local[opt] = true;

                    telnet_answer(WILL, opt);
                    break;
                // A DO ECHO switches echoing to this side and marks the remote echo as off.
                case TN_ECHO:
                    telnet_remote[opt] = false;
                    if (telnet_local[opt]) {
                        return;
                    }
                    telnet_local[opt] = true;
                    telnet_answer(WILL, opt);
                    break;
                default:
                    telnet_answer(WONT, opt);
            }
            return;
        }

        /**
         * Mirrors telnet_option_wont for options this side performs, answering WONT only when
         * something was enabled.
         */
        private void telnet_option_dont(byte opt, int opt_unsigned) {
            if (tn.negotiate_display) {
                tn.log_telnet("HOST: IAC DONT " + gettype(opt) + "<br>");
            }
            switch (opt) {
                case (TN_ECHO):
                    if (telnet_local[opt] == false) {
                        return;
                    }
                    telnet_local[opt] = false;
                    break;
                default:
                    if (opt_unsigned <= TELNET_NOPTIONS) {
                        if (telnet_local[opt_unsigned] == false) {
                            return;
                        }
                        telnet_local[opt_unsigned] = false;
                    }
            }
            telnet_answer(WONT, opt);
        }

        /**
         * A byte-by-byte state machine whose state survives between calls, so a command split
         * across two reads is still parsed; the data bytes go into the ring.
         */
        private void do_negotiate(byte[] data, int offset, int len) {
            int i, unsigned_b = 0;
            for (i = 0; i < len; i++) {
                byte bb = data[i + offset];
                // Converts the signed byte to 0 to 255; for example, -6 becomes 250.
                if (bb < 0) {
                    unsigned_b = bb + 256;
                } else {
                    unsigned_b = data[i + offset];
                }
                if (sb_mode) {
                    if (bb == SE) {
                        sb_mode = false;
                        telnet_option_sb();
                    } else if (sb_index < 80) {
                        sb_data[sb_index++] = bb;
                    }
                } else if ((bb == IAC) || (iac_mode)) {
                    // As signed bytes SB is -6 and IAC is -1, so this range covers the commands
                    // 250 to 254, whose option byte comes next while iac_mode stays set.
                    if ((bb >= SB) && (bb < IAC)) {
                        iac_manner = (int) bb;
                    } else if (bb == IAC) {
                        // IAC IAC is an escaped data byte 255 and is stored once in the ring.
                        if (iac_mode) {
                            iac_mode = false;
                            ring[ring_ing] = bb;
                            ring_ing++;
                            if (ring_ing >= RINGSIZE) {
                                ring_ing = 0;
                            }
                        } else {
                            iac_mode = true;
                        }
                    } else if (bb == TN_DM) {
                        if (tn.negotiate_display) {
                            tn.log_telnet("HOST: IAC DM<br>");
                        }
                        iac_mode = false;
                    } else if (bb == TN_NOP) {
                        iac_mode = false;
                    } else if (bb == EOR) {
                        ring[ring_ing] = IAC;
                        ring_ing++;
                        if (ring_ing >= RINGSIZE) {
                            ring_ing = 0;
                        }
                        ring[ring_ing] = bb;
                        ring_ing++;
                        if (ring_ing >= RINGSIZE) {
                            ring_ing = 0;
                        }
                        iac_mode = false;
                    } else {
                        iac_mode = false;
                        if (iac_manner == (int) WILL) {
                            telnet_option_will(bb, unsigned_b);
                        } else if (iac_manner == (int) WONT) {
                            telnet_option_wont(bb, unsigned_b);
                        } else if (iac_manner == (int) DO) {
                            telnet_option_do(bb, unsigned_b);
                        } else if (iac_manner == (int) DONT) {
                            telnet_option_dont(bb, unsigned_b);
                        } else if (iac_manner == (int) SB) {
                            sb_index = 1;
                            sb_data[0] = bb;
                            sb_mode = true;
                        }
                    }
                } else {
                    // Ring writes wrap at RINGSIZE without checking for unread data; the batch
                    // size limit in run keeps this from overwriting.
                    ring[ring_ing] = bb;
                    ring_ing++;
                    if (ring_ing >= RINGSIZE) {
                        ring_ing = 0;
                    }
                }
            }

        }

        /**
         * Returns all unread ring bytes as one array and marks them as read; for example,
         * ring_outg 64998 and ring_ing 2 give 4 bytes across the wrap.
         */
        private byte[] next_ring_frame() {
            if (ring_outg == ring_ing) {
                return (new byte[0]);
            }
            int len = 0;
            int rout = ring_outg;
            while (rout != ring_ing) {
                len++;
                rout++;
                if (rout >= RINGSIZE) {
                    rout = 0;
                }
            }
            byte[] result = new byte[len];
            rout = ring_outg;
            len = 0;
            while (rout != ring_ing) {
                result[len++] = ring[rout];
                rout++;
                if (rout >= RINGSIZE) {
                    rout = 0;
                }
            }
            ring_outg = ring_ing;
            return result;
        }

        /**
         * Write errors, and a call made before the stream is open, are only logged; the caller is
         * not told.
         */
        public void telnet_send(byte[] data, int data_len) {
            try {
                outg_Stream.write(data, 0, data_len);
            } catch (Exception e) {
                tn.log_telnet("Telnet Server has closed the connection<br>");
            }
        }

        /**
         * Logs a hex dump of 16 bytes per line, followed by a column that shows printable
         * characters and a dot for the rest.
         */
        void savedata(String header, byte[] data, int offset, int len) {


            Log.e("BEGIN", header + " size " + len);
            int i;
            for (int dd = 0; dd < len; dd = i) {
                String aa = "";

                for (i = dd; (i < len) && (i < (dd + 16)); i++) {
                    aa = aa + tohex((int) data[i + offset]) + " ";
                }
                aa = aa + " ";
                for (i = dd; (i < len) && (i < (dd + 16)); i++) {
                    // A negative byte becomes a char above 127 and so prints as a dot.
                    char xxx = (char) data[i + offset];
                    if ((xxx < 32) || (xxx > 127)) {
                        aa = aa + ".";
                    } else {
                        aa = aa + "" + xxx;
                    }
                }
                Log.e("DATA", aa);
            }
            Log.e("END", "");


        }

        /**
         * Gives two lowercase hex digits of the low 8 bits; for example, -1 gives "ff" and 58
         * gives "3a".
         */
        public String tohex(int my) {
            char[] my_c = new char[2];
            int mmy = my;
            mmy = mmy & 255;
            int cc;
            cc = mmy / 16;
            mmy = mmy & 15;
            if (cc <= 9) {
                int cc2;
                cc2 = cc + 48;
                my_c[0] = (char) cc2;
            } else {
                cc = cc - 10;
                my_c[0] = (char) (cc + 97);
            }
            if (mmy <= 9) {
                mmy = mmy + 48;
                my_c[1] = (char) mmy;
            } else {
                mmy = mmy - 10;
                my_c[1] = (char) (mmy + 97);
            }
            return (new String(my_c));
        }

        /**
         * The leading space is part of each label, and " BUG" is returned for any byte that is not
         * WILL, WONT, DO or DONT.
         */
        private String getopcode(byte opt) {
            if (opt == WILL) {
                return " WILL";
            }
            if (opt == WONT) {
                return " WONT";
            }
            if (opt == DO) {
                return " DO";
            }
            if (opt == DONT) {
                return " DONT";
            }
            return (" BUG");
        }
    }
}
