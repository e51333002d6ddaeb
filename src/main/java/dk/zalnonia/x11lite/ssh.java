/*
 * Runs the client side of an SSH-2 session that carries a terminal channel and X11 forwarding
 * channels over a byte stream handled by the telnet object. Each received packet enters through
 * ssh_gotdata_ssh2, which copies it into the pktin buffer, decrypts and MAC-checks it once keys
 * exist, and dispatches on its message number. Every reply is built in the single pktout buffer:
 * s_wrpkt_start_ssh2 sets the type and body length, the caller writes the body, and s_wrpkt_ssh2
 * pads it, adds the MAC, encrypts it and hands it to ssh_send_to_net. The exchange runs in a fixed
 * order. init_ssh2 comes first. The server KEXINIT leads to do_kexinit_ssh2, the KEXDH reply to
 * do_kexdh_reply_ssh, and the server NEWKEYS to ssh2_build_cipher and the user-auth request.
 * Authentication success then opens local channel 27 and asks for x11-req, pty-req and shell.
 */
package dk.zalnonia.x11lite;

import android.os.Build;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;
import java.util.Vector;

/**
 * One instance holds all protocol state for one connection. pktin and pktout are single shared
 * buffers, so every method that reads or writes a packet assumes no other packet is being handled
 * at the same time; only ssh2_send_tunneldata_to_client takes ssh_lock around its use of pktout.
 */
public class ssh {

    private final boolean DEBUG = false;

    /* Convert the low byte of dec to two lowercase hex digits */
    public String tohex(int dec) {
        // Example: dec 0xAB gives high nibble 10, which becomes 'a' (10 - 10 + 97), and low nibble
        // 11, which becomes 'b', so the result is "ab".
        char ascii[] = new char[2];
        int tal;
        // A negative byte such as -1 is widened to int 0xFFFFFFFF, and the mask turns it into 255,
        // so it prints as "ff" rather than a sign-extended value.
        dec &= 0xFF; //clear sign bit

        tal = dec >> 4;
        if (tal <= 9) {
            // 48 is the code of '0', so nibbles 0 to 9 map to the digits '0' to '9'.
            tal += 48;
            ascii[0] = (char) tal;
        } else {
            tal -= 10;
            // Nibbles 10 to 15 are shifted down by 10 and added to 97, the code of 'a', giving 'a'
            // to 'f'.
            ascii[0] = (char) (tal + 97);
        }
        tal = dec & 15;
        if (tal <= 9) {
            tal += 48;
            ascii[1] = (char) tal;
        } else {
            tal -= 10;
            ascii[1] = (char) (tal + 97);
        }

        return new String(ascii);
    }

    //Log a hexdump of a byte array
    void savedata(String tail, byte arr[], int offset, int max) {
        // The size logged here is the size before the cut to 200 bytes, so it can be larger than
        // what is dumped.
        Log.e("BEGIN", tail + " size " + max);
        //only dump the first 200 bytes
        if (max > 200) max = 200;

        int addr = 0;
        // Each pass of this loop produces one log line of up to 16 bytes: hex pairs, then the same
        // bytes as text. 200 bytes give 12 full lines and a last line of 8.
        while (addr < max) {
            int i = addr;
            String hlptxt = "";
            String linie = "";
            int lustige = 0;
            // i moves ahead over the bytes of this line, while addr stays at the line start so the
            // text column below can walk the same bytes.
            while (i < max && lustige < 16) {
                hlptxt = hlptxt + tohex(arr[i + offset]) + " ";
                i++;
                lustige++;
            }
            lustige = 0;
            linie = hlptxt + " ";
            while (addr < i && lustige < 16) {
                // A negative byte cast to char becomes a value of 0xFF80 or above, so it fails the
                // range test and prints as a dot like other non-printable bytes.
                char c = (char) arr[addr + offset];
                if (c >= 32 && c <= 127) {
                    linie = linie + c;
                } else {
                    linie = linie + ".";
                }
                addr++;
                lustige++;
            }

            Log.e("DATA", linie);
            addr = i;
        }
        Log.e("END", "");
    }

    /* debug hook, does nothing */
    void savedata_string(String s) {
    }

    /* just a packet. Hold info about a SSH packet you want to send or have received */
    class Packet {
        public long crc;
        /**
         * The message number. For pktin it is read from byte 5 of the packet. For pktout it is set
         * by s_wrpkt_start_ssh2.
         */
        public int type;
        /**
         * For pktout this counts the type byte plus the body. For pktin it is the packet-length
         * field plus 4, which is where the MAC is expected.
         */
        public int length;
        /**
         * For pktout this is 5, the offset of the type byte. For pktin it is 6, the first body
         * byte after the type.
         */
        public int body_p;
        public byte data[];
    }

    /**
     * Sets up one connection. ssh2_my_channel 27 is the local terminal channel number; the data,
     * EOF and close handlers compare incoming channel numbers with the literal 27.
     */
    public ssh(telnet p) {

        pktin = new Packet();
        pktout = new Packet();
        // Both buffers hold MAX_SSH_LENGTH bytes, and ssh_gotdata_ssh2 closes the session on any
        // packet whose length field plus 4 would reach this size.
        pktin.data = new byte[MAX_SSH_LENGTH];
        pktout.data = new byte[MAX_SSH_LENGTH];
        tn = p;

        tunnel_ary = new Vector();

        my_random = new SecureRandom();

        tunnel_index = 0;
        my_window_size_tty = 16000;
        host_window = 0;
        ssh2_server_channel = 0;
        ssh2_my_channel = 27;

        ssh2_shell_online = false;
        ssh2_wait_channel_success = false;
        ssh2_wait_x11_success = 0;
        ssh2_wait_cookie = 0;

        // exhash accumulates the exchange hash for the current key exchange, and exhashbase keeps
        // the state after the two version strings so each exchange can start from it.
        exhash = new sha1();
        exhashbase = new sha1();

        sha1_cs_mac_s1 = new sha1();
        sha1_cs_mac_s2 = new sha1();
        sha1_sc_mac_s1 = new sha1();
        sha1_sc_mac_s2 = new sha1();

        // This is the modulus used when KEXINIT names the group1 exchange. do_kexinit_ssh2 and
        // do_kexdh_reply_ssh choose between it and primtal_14 with the same test on
        // param_encryption and only_prime2, so the two stay in agreement.
        primtal_2 = new BigInteger("ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381ffffffffffffffff", 16);
        primtal_14 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
        // This is replaced in do_kexdh_reply_ssh by a digest of 20 bytes on the SHA-1 path or 32
        // bytes on the SHA-256 path.
        exchange_hash = new byte[32];
    }

    /**
     * This copy is taken at NEWKEYS because do_ssh2_password2 and do_ssh2_password_oldway set
     * ssh_password to null after reading it. The password fallback after the first
     * USERAUTH_FAILURE restores ssh_password from here.
     */
    String husk_ssh_password;
    boolean ssh2_shell_online;
    int unix_window_size_tty;
    private final int MAX_SSH_LENGTH = 196607;
    private boolean has_rsa_sha_256 = false; // host offers rsa-sha2-256
    int max_packet_size_tunnel = 0; // from the last channel open request
    int max_packet_size_tty = 0; // from the last channel open request
    public String ssh_password = null;
    public String ssh_user = null;
    /**
     * Read cursor into pktin.data. Callers set it to 6, the first body byte, before calling
     * ssh2_pkt_getstring, which advances it past each string.
     */
    int pktin_read = 0;
    Packet pktin;
    Packet pktout;
    private aes128 aes = new aes128();
    private rc4 arcfour = new rc4();
    /**
     * Set from the server KEXINIT. It selects SHA-256 over SHA-1 for the exchange hash, the mpint
     * hashing in sha_mpint and key derivation in ssh2_mkkey, so it must not change between KEXINIT
     * and ssh2_build_cipher.
     */
    boolean has_sha256 = false; // has host sha256 support ?


    /**
     * This is the receive window and maximum packet size advertised for channel 27 and for each
     * accepted X11 channel. The data handler tops a window back up to this value once it falls
     * below half.
     */
    private final int MY_MAX_WINDOW = 16384;

    //Select encrypt
    //0 = 3des-cbc
    //1 = 3des-cbc
    //2 = blowfish-cbc
    //3 = arcfour
    //4 = aes128-ctr
    int param_encryption = 3; //Select encrypt

    private byte[] keyspace;
    private final int STATE_INIT = 0;
    private final int STATE_WAIT_SMSG_SUCCESS = 1;
    private final int STATE_WAIT_SIGNON = 2;
    private final int STATE_WAIT_PASSWORD = 3;
    private final int STATE_WAIT_PTY = 4;
    private final int STATE_DATA = 5;
    private final int SSH2_MSG_DEBUG = 4;

    private final int SSH_MSG_DISCONNECT = 1;
    private final int SSH_SMSG_PUBLIC_KEY = 2;
    private final int SSH_CMSG_SESSION_KEY = 3;
    private final int SSH_CMSG_USER = 4;
    private final int SSH_CMSG_AUTH_PASSWORD = 9;
    private final int SSH_CMSG_REQUEST_PTY = 10;
    private final int SSH_CMSG_EXEC_SHELL = 12;
    private final int SSH_CMSG_STDIN_DATA = 16;
    private final int SSH_SMSG_STDOUT_DATA = 17;
    private final int SSH_SMSG_STDERR_DATA = 18;
    private final int SSH_SMSG_SUCCESS = 14;
    private final int SSH_SMSG_FAILURE = 15;
    private final int SSH_SMSG_EXITSTATUS = 20;
    private final int SSH_MSG_IGNORE = 32;
    private final int SSH_CMSG_EXIT_CONFIRMATION = 33;
    private final int SSH_MSG_DEBUG = 36;
    private final int SSH_CMSG_AUTH_TIS = 39;
    private final int SSH_SMSG_AUTH_TIS_CHALLENGE = 40;
    private final int SSH_CMSG_AUTH_TIS_RESPONSE = 41;
    private final int SSH2_MSG_USERAUTH_INFO_REQUEST = 60;
    private final int SSH2_MSG_USERAUTH_INFO_RESPONSE = 61;

    /**
     * Allows one fallback from keyboard-interactive to the plain password method. It is set back
     * to true at each NEWKEYS that comes before the shell is online.
     */
    boolean try_simple_password = true;

    private final int SSH_AUTH_TIS = 5;

    public telnet tn;
    /**
     * Holds the x11forward entries for accepted X11 channels. Entries are found by local channel
     * number and are removed on channel EOF or close.
     */
    Vector tunnel_ary;
    private Random my_random;
    /**
     * Added to 257 to number each accepted X11 channel, so the first is 257, the next 258, and so
     * on.
     */
    int tunnel_index;
    /**
     * The bytes the server may still send on channel 27 before this side grants more with a
     * WINDOW_ADJUST.
     */
    long my_window_size_tty;
    /**
     * The server's window for channel 27, taken from the open confirmation and increased by each
     * WINDOW_ADJUST for channel 27.
     */
    long host_window;
    int ssh2_server_channel;
    int ssh2_my_channel;
    boolean ssh2_wait_channel_success;
    /**
     * This is 1 while the reply to the x11-req is pending, so the first CHANNEL_SUCCESS is taken
     * as that reply and not as the reply to the pty request.
     */
    int ssh2_wait_x11_success;
    int ssh2_wait_cookie;

    private final int SSH2_MSG_KEXINIT = 20;
    private final int SSH_MSG_KEXDH_INIT = 30;
    private final int SSH_KEXDH_REPLY = 31;
    private final int SSH2_MSG_NEWKEYS = 21;
    private final int SSH2_MSG_IGNORE = 2;

    //ssh2
    private final int SSH2_MSG_SERVICE_REQUEST = 5;
    private final int SSH2_MSG_SERVICE_ACCEPT = 6;
    private final int SSH2_MSG_USERAUTH_REQUEST = 50;
    private final int SSH2_MSG_USERAUTH_FAILURE = 51;
    private final int SSH2_MSG_USERAUTH_SUCCESS = 52;
    private final int SSH2_MSG_USERAUTH_BANNER = 53;
    private final int SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ = 60;

    private final int SSH2_MSG_CHANNEL_OPEN = 90;
    private final int SSH2_MSG_CHANNEL_OPEN_CONFIRMATION = 91;
    private final int SSH2_MSG_CHANNEL_OPEN_FAILURE = 92;
    private final int SSH2_MSG_CHANNEL_WINDOW_ADJUST = 93;
    private final int SSH2_MSG_CHANNEL_DATA = 94;
    private final int SSH2_MSG_CHANNEL_EXTENDED_DATA = 95;
    private final int SSH2_MSG_CHANNEL_EOF = 96;
    private final int SSH2_MSG_CHANNEL_CLOSE = 97;
    private final int SSH2_MSG_CHANNEL_REQUEST = 98;
    private final int SSH2_MSG_CHANNEL_SUCCESS = 99;
    private final int SSH2_MSG_CHANNEL_FAILURE = 100;
    private sha1 exhash;
    private sha1 exhashbase;
    private sha1 exhashbase_256;
    /**
     * _e is this side's Diffie-Hellman public value, _x the private exponent, and _k the shared
     * secret, which is kept for key derivation in ssh2_build_cipher.
     */
    private BigInteger _e;
    private BigInteger _x;
    private BigInteger _k;
    byte[] exchange_hash;
    private sha1 sha1_cs_mac_s1;
    private sha1 sha1_cs_mac_s2;
    private sha1 sha1_sc_mac_s1;
    private sha1 sha1_sc_mac_s2;
    /**
     * Counts every packet sent since the last reset, with or without a MAC, and goes into the
     * outgoing HMAC as the sequence number.
     */
    private long outg_mac_sequence = 0;
    private int mac_len = 0;
    /**
     * When true, outgoing packets get a MAC and are encrypted, and incoming packets are decrypted
     * and MAC-checked. ssh2_build_cipher sets it, and init_ssh2 and reset_cipher clear it.
     */
    public boolean cipher2 = false;
    /**
     * This is the exchange hash of the first key exchange only. Later exchanges keep deriving keys
     * with it.
     */
    private byte[] ssh2_session_id;
    long ing_mac_sequence = 0;
    boolean first_key_exchange = false;
    boolean wait_ssh2_msg_newkeys = false;
    boolean only_prime2 = false;
    long timex = 0;

    String KEX_ALGORITME_1 = "diffie-hellman-group1-sha1";
    String KEX_ALGORITME_14 = "diffie-hellman-group14-sha1";
    String KEX_ALGORITME_14_256 = "diffie-hellman-group14-sha256";
    String SERVER_HOST_KEY_ALGORITME = "ssh-rsa";
    String SERVER_HOST_KEY_ALGORITME256 = "rsa-sha2-256";
    String ENCRYPT_3DES = "3des-cbc";
    String ENCRYPT_BLOWFISH = "blowfish-cbc";
    String ENCRYPT_ARCFOUR = "arcfour";
    String MAC_ALGO = "hmac-sha1";
    String COMPRESS_ALGO = "none";
    String ENCRYPT_AES128 = "aes128-ctr";

    BigInteger primtal_2;
    BigInteger primtal_14;

    /**
     * Prepares the two halves of an HMAC key. The key is XORed with the 0x36 and 0x5C pads in a
     * 64-byte block, which is hashed into s1 and s2. sha1_do_hmac later copies these keyed states
     * for each packet instead of rehashing the key. Key bytes past 64 are not used.
     */
    void sha1_key(sha1 s1, sha1 s2, byte[] key, int len) {
        byte foo[] = new byte[64];
        int i;

        for (i = 0; i < 64; i++) {
            foo[i] = (byte) 0x36;
        }
        for (i = 0; i < len && i < 64; i++) {
            foo[i] ^= key[i];
        }
        s1.bytes(foo, 0, 64);

        for (i = 0; i < 64; i++) {
            foo[i] = (byte) 0x5C;
        }
        for (i = 0; i < len && i < 64; i++) {
            foo[i] ^= key[i];
        }
        s2.bytes(foo, 0, 64);

        // The padded key block is zeroed before the method returns.
        for (i = 0; i < 64; i++) foo[i] = 0x00;
    }

    /**
     * Only the first 20 bytes of the derived key are used, out of the 40 or 64 that ssh2_mkkey
     * returns.
     */
    void sha1_cskey(byte[] key) {
        byte cs_mac_key[] = new byte[20];
        int i;
        for (i = 0; i < 20; i++) cs_mac_key[i] = key[i];
        sha1_key(sha1_cs_mac_s1, sha1_cs_mac_s2, key, 20);
    }

    void sha1_sckey(byte[] key) {
        sha1_key(sha1_sc_mac_s1, sha1_sc_mac_s2, key, 20);
    }

    /**
     * Computes HMAC over a 4-byte big-endian sequence number followed by data[0..length). It
     * copies s1 and s2 rather than hashing into them, so the keyed states stay ready for the next
     * packet. The 20-byte result is written at result[offset], so the caller must leave room
     * there.
     */
    void sha1_do_hmac(sha1 s1, sha1 s2, byte[] data, int length, long sequence, byte[] result, int offset) {

        byte header[] = new byte[20];
        int i;

        byte[] foo = null;

        // Only the low 32 bits of the sequence are used. For example, sequence 258 gives header
        // bytes 00 00 01 02.
        header[0] = (byte) ((sequence >> 24) & 0xFF);
        header[1] = (byte) ((sequence >> 16) & 0xFF);
        header[2] = (byte) ((sequence >> 8) & 0xFF);
        header[3] = (byte) (sequence & 0xFF);
        sha1 shs1 = new sha1();
        shs1.Copy(s1);
        shs1.bytes(header, 0, 4);
        shs1.bytes(data, 0, length);
        foo = shs1.shafinal();
        shs1 = new sha1();
        shs1.Copy(s2);
        shs1.bytes(foo, 0, 20);
        foo = shs1.shafinal();

        for (i = 0; i < foo.length; i++) {
            result[offset + i] = foo[i];
        }
    }

    void sha1_generate(byte[] data, int length, long sequence) {
        // The MAC is written straight after the covered bytes, at data[length], so the buffer must
        // have 20 free bytes there; s_wrpkt_ssh2 passes the end of its padding as length.
        sha1_do_hmac(sha1_cs_mac_s1, sha1_cs_mac_s2, data, length, sequence, data, length);
    }

    /**
     * Recomputes the MAC with the server-to-client states and compares it byte by byte with the 20
     * bytes stored at data[length]. It returns false at the first difference.
     */
    boolean sha1_verify(byte[] data, int length, long sequence) {
        boolean correct = true;
        int i;
        byte hmac[] = new byte[20];
        sha1_do_hmac(sha1_sc_mac_s1, sha1_sc_mac_s2, data, length, sequence, hmac, 0);
        for (i = 0; i < 20 && correct == true; i++) {
            byte d = data[length + i];
            if (d != hmac[i]) {
                correct = false;
            }
        }
        return correct;
    }

    /**
     * Builds an SSH mpint: a 4-byte length followed by the two's-complement bytes. Example: 255
     * gives toByteArray {00, FF}, so the output is 00 00 00 02 00 FF.
     */
    byte[] ssh2_mpint_fmt(BigInteger b) {
        byte[] p;
        int i;
        byte[] foo = b.toByteArray();
        int bytes = foo.length;
        int outbytes = bytes;
        int extra = 0;

        // toByteArray() gives signed two's-complement, so a positive value
        // already carries the leading zero byte the mpint format needs.
        // A byte is never >= 128, so no extra padding is added here.
        if (foo[0] >= 128) {
            extra = 1;
            outbytes++;
        }

        p = new byte[outbytes + 4];
        put32(p, 0, outbytes);
        for (i = 0; i < bytes; i++) p[i + 4 + extra] = foo[i];

        return p;
    }

    /**
     * The same has_sha256 test chooses the digest in ssh2_mkkey and do_kexdh_reply_ssh, so an
     * mpint always goes into the digest that the rest of the exchange uses.
     */
    void sha_mpint(sha1 s, BigInteger bignum) {

        byte[] mpint = ssh2_mpint_fmt(bignum);

        if (has_sha256) {
            s.sha256.update(mpint, 0, mpint.length);
        } else {
            s.bytes(mpint, 0, mpint.length);
        }
    }

    //String to bytes in the platform charset
    private byte[] StrToByteArray(String str) {
        return str.getBytes();
    }


    //Derive key material: HASH(K || H || chr || session_id) followed by HASH(K || H || first)
    byte[] ssh2_mkkey(BigInteger K, byte[] H, byte[] sessid, byte chr) {
        // Each call returns two concatenated digest blocks: 64 bytes on the SHA-256 path or 40
        // bytes on the SHA-1 path. Callers take as many leading bytes as their cipher or MAC
        // needs.
        sha1 s = new sha1();

        byte[] foo = new byte[1];

        foo[0] = chr;
        if (has_sha256) {
            byte[] bar;
            byte[] foo2;
            sha_mpint(s, K);
            s.sha256.update(H, 0, 32);
            s.sha256.update(foo, 0, 1);
            // ssh2_session_id is always 32 bytes. On the SHA-1 path only its first 20 bytes are
            // hashed, below, so the zero bytes left after a 20-byte exchange hash are never used.
            s.sha256.update(sessid, 0, 32);
            bar = s.sha256.digest();
            s = new sha1();
            sha_mpint(s, K);
            s.sha256.update(H, 0, 32);
            s.sha256.update(bar, 0, 32);
            foo2 = s.sha256.digest();
            byte[] bbbb = new byte[64];
            int r;
            for (r = 0; r < 32; r++) bbbb[r] = bar[r];
            for (r = 0; r < 32; r++) bbbb[r + 32] = foo2[r];
            return bbbb;
        } else {
            byte[] foo2 = null;
            byte[] bar = null;

            // K goes in as an mpint through sha_mpint, while H and the session id go in as raw
            // bytes with no length prefix.
            sha_mpint(s, K);
            s.bytes(H, 0, 20);
            s.bytes(foo, 0, 1);
            s.bytes(sessid, 0, 20);
            bar = s.shafinal();

            s = new sha1();
            sha_mpint(s, K);
            s.bytes(H, 0, 20);
            s.bytes(bar, 0, 20);
            foo2 = s.shafinal();
            byte[] bbbb = new byte[40];
            int r;
            for (r = 0; r < 20; r++) bbbb[r] = bar[r];
            for (r = 0; r < 20; r++) bbbb[r + 20] = foo2[r];
            return bbbb;
        }
    }

    /**
     * Derives the session keys after both NEWKEYS messages. Each letter picks one key stream: 'A'
     * and 'B' feed the two AES IVs, 'C' and 'D' the client-to-server and server-to-client cipher
     * keys, and 'E' and 'F' the two MAC keys, as the calls below show.
     */
    void ssh2_build_cipher() {
    /*
     * Set up session ID on the first key exchange.
     */

        if (first_key_exchange == true) {
            first_key_exchange = false;
            ssh2_session_id = new byte[32];
            int i;
            for (i = 0; i < 32; i++) {
                if (i >= exchange_hash.length) {
                    break;
                }
                ssh2_session_id[i] = exchange_hash[i];
            }
        }

        // Set before the keys are filled in. Nothing else runs in between, so the next packet sent
        // is the first encrypted one.
        cipher2 = true;

        keyspace = new byte[20 * 7];
        if (param_encryption == 4) {
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'C');
            aes.aes128_cskey(keyspace);
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'D');
            aes.aes128_sckey(keyspace);
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'A');
            aes.aes128_csiv(keyspace);
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'B');
            aes.aes128_sciv(keyspace);
        }

        // The rc4 path uses the first 16 bytes of the 'C' and 'D' outputs as the two directional
        // keys.
        if (param_encryption == 3) {
            byte cs_key[] = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'C');
            byte sc_key[] = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'D');
            byte cs_key2[] = new byte[16];
            byte sc_key2[] = new byte[16];
            int i;
            for (i = 0; i < 16; i++) {
                if (i < cs_key.length) {
                    cs_key2[i] = cs_key[i];
                }
            }
            for (i = 0; i < 16; i++) {
                if (i < sc_key.length) {
                    sc_key2[i] = sc_key[i];
                }
            }
            arcfour.sesskey_rc4(cs_key2, sc_key2);
        }

        if (param_encryption == 2) {
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'C');
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'D');
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'A');
            keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'B');
        }
        // The MAC keys are derived for every cipher choice, so hmac-sha1 is active whichever
        // cipher was negotiated.
        keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'E');
        sha1_cskey(keyspace);
        keyspace = ssh2_mkkey(_k, exchange_hash, ssh2_session_id, (byte) 'F');
        sha1_sckey(keyspace);
    }

    public void get_first_8_bytes_with_cipher(byte[] ud) {
        // Once keys are active, this runs the first 8 bytes through the negotiated cipher.
        // ssh_gotdata_ssh2 relies on those bytes already being clear when it decrypts from offset
        // 8 onward.
        if (cipher2 == true) {
            if (param_encryption == 4) {
                aes.aes128_decrypt(ud, 0, 8);
            } else {
                arcfour.decrypt_rc4(ud, 0, 8);
            }
        }
    }

    //Start SSH. Hash our hello and the server banner into exhashbase
    //(each up to the first CR or LF) and reset the key exchange state.
    public void init_ssh2(byte[] client_version, byte[] server_banner, int server_banner_length) {
        int i;
        exhashbase = new sha1();
        exhashbase_256 = new sha1();

        // This scan stops at the first CR or LF, so i becomes the hashed length. For example,
        // "SSH-2.0-x\r\n" gives i = 9.
        for (i = 0; i < client_version.length; i++) {
            if (client_version[i] == (char) 13 || client_version[i] == (char) 10) break;
        }
        exhashbase.sha_string(client_version, 0, i);
        // Both the SHA-1 and SHA-256 bases receive the versions, because has_sha256 is only known
        // later from the server KEXINIT, when do_kexinit_ssh2 picks one of them.
        exhashbase_256.sha_string_256(client_version, 0, i);

        for (i = 0; i < server_banner_length && i < server_banner.length; i++) {
            if (server_banner[i] == (char) 13 || server_banner[i] == (char) 10) break;
        }
        exhashbase.sha_string(server_banner, 0, i);
        exhashbase_256.sha_string_256(server_banner, 0, i);

        ing_mac_sequence = 0;
        outg_mac_sequence = 0;

        // Makes ssh2_build_cipher take the exchange hash of the coming exchange as the session id.
        first_key_exchange = true;
        reset_cipher();
        ssh2_shell_online = false;
        cipher2 = false;
    }

    /**
     * Clears the outgoing sequence and cipher flag, but leaves ing_mac_sequence as it is.
     */
    public void reset_cipher() {
        outg_mac_sequence = 0;
        cipher2 = false;
        ssh2_wait_channel_success = false;
        wait_ssh2_msg_newkeys = false;
    }

    /**
     * Reads a big-endian 32-bit value. Each byte is masked so it is not sign-extended, but a first
     * byte of 0x80 or more still gives a negative int, which ssh2_pkt_getstring tests for.
     */
    public int get32(final byte z[], final int off) {
        return (z[off + 0] & 0xff) << 24 | (z[off + 1] & 0xff) << 16 | (z[off + 2] & 0xff) << 8 |
                (z[off + 3] & 0xff);
    }

    private void put32(byte buf[], final int offset, int n) {
        // Each masked value is shifted right and cast to byte, which keeps only the low 8 bits, so
        // negative n is encoded correctly too. For example, -1 gives FF FF FF FF.
        buf[offset + 0] = (byte) (((n) & 0xFF000000) >> 24);
        buf[offset + 1] = (byte) (((n) & 0x00FF0000) >> 16);
        buf[offset + 2] = (byte) (((n) & 0x0000FF00) >> 8);
        buf[offset + 3] = (byte) (((n) & 0x000000FF));
    }

    //Write a 32 bit value and return the offset after it
    private int add_a_int32(byte buf[], int offset, int n) {
        // Same big-endian encoding as put32, but returns offset + 4 so writes can be chained.
        buf[offset + 0] = (byte) (((n) & 0xFF000000) >> 24);
        buf[offset + 1] = (byte) (((n) & 0x00FF0000) >> 16);
        buf[offset + 2] = (byte) (((n) & 0x0000FF00) >> 8);
        buf[offset + 3] = (byte) (((n) & 0x000000FF));

        return offset + 4;
    }

    //Add a string to a pktout packet
    private int add_a_string(byte buf[], int offset, String n) {
        // Writes an SSH string: a 4-byte length, then the bytes. A null string is written as
        // length 0. For example, "session" at offset 6 puts 7 in bytes 6 to 9, the text in 10 to
        // 16, and returns 17.
        int i, length;
        byte barr[] = null;
        if (n != null) {
            barr = StrToByteArray(n);
            length = barr.length;
        } else {
            length = 0;
        }
        int new_offset = add_a_int32(buf, offset, length);
        for (i = 0; i < length; i++) {
            buf[i + new_offset] = barr[i];
        }
        return i + new_offset;
    }

    //Generate a random byte
    private byte random_byte() {
        // SecureRandom feeds the padding, the KEXINIT cookie, the X11 cookie and the
        // Diffie-Hellman exponent.
        return (byte) (my_random.nextInt(256) & 0xff);
    }

    //Write a SSH2 packet to the tn system.
    //Encrypt it and build a checksum
    private void s_wrpkt_ssh2() {
        // Sends pktout in this layout: bytes 0 to 3 hold the packet length, byte 4 the padding
        // length, byte 5 the type, then the body, the random padding and, once keys are active, a
        // 20-byte MAC.
        int pkt_len, i;

        /* == builds a random padding array ===== */
        byte pad = 0;
        if (param_encryption == 4) {
            // Padding brings 4 + 1 + payload to a multiple of the cipher block, 16 for AES and 8
            // otherwise, with at least 4 bytes. Example with block 8 and payload 17: 22 % 8 is 6,
            // giving 2, raised to 10, for a total of 32.
            pad = (byte) (16 - ((pktout.length + 4 + 1) % 16));
            if (pad < 4) pad += 16;
            // A very short payload gets one more block of padding, so the packet is never shorter
            // than 16 bytes.
            if ((pad + 4 + 1 + pktout.length) < 16) {
                pad += 16; // minimum packet body 16
            }
        } else {
            pad = (byte) (8 - ((pktout.length + 4 + 1) % 8));
            if (pad < 4) pad += 8;
            if ((pad + 4 + 1 + pktout.length) < 16) {
                pad += 8; // minimum packet body 16
            }
        }

        pktout.data[4] = pad;
        for (i = 0; i < pad; i++) {
            pktout.data[pktout.length + 4 + 1 + i] = random_byte();
        }

        /* end of the padding, where the mac is written */
        int crypto_start = (pktout.length + 4 + 1 + pad);

        /* add packet len to pktout */
        pkt_len = pktout.length + 1 + pad;
        pktout.data[0] = (byte) ((pkt_len >> 24) & 0xFF);
        pktout.data[1] = (byte) ((pkt_len >> 16) & 0xFF);
        pktout.data[2] = (byte) ((pkt_len >> 8) & 0xFF);
        pktout.data[3] = (byte) (pkt_len & 0x0FF);

        // Before keys exist no MAC is appended, and mac_len 0 keeps it out of the sent length.
        mac_len = 0;
        if (cipher2 == true) {
            mac_len = 20;
            // The MAC covers the whole clear packet, from the length field to the end of the
            // padding, and is computed before encryption.
            sha1_generate(pktout.data, crypto_start, outg_mac_sequence);
        }
        // The sequence number advances for every packet, including those sent before a MAC is
        // used.
        outg_mac_sequence++;

        // Encryption covers the length field through the padding. The MAC after it is sent in the
        // clear.
        int datalen = pkt_len + 4;
        if (cipher2 == true) {
            if (param_encryption == 4) {
                aes.aes128_encrypt(pktout.data, 0, datalen);
                tn.ssh_send_to_net(pktout.data, datalen + mac_len);
            } else {
                arcfour.encrypt_rc4(pktout.data, 0, datalen);
                tn.ssh_send_to_net(pktout.data, datalen + mac_len);
            }
        } else {
            tn.ssh_send_to_net(pktout.data, datalen + mac_len);
        }
        return;
    }

    /**
     * Callers usually call this twice: once with length 0 to place the type byte, then again after
     * writing the body at offset 6, with the final offset minus body_p as the length.
     */
    private void s_wrpkt_start_ssh2(int pkt_type, int length) {
        pktout.length = length;
        pktout.type = pkt_type;
        pktout.body_p = 4 + 1;
        pktout.data[pktout.body_p + 0] = (byte) pkt_type;
    }

    public boolean ssh2_send_it(final byte buf[], int len) {
        int ret = 0;

        // The length covers the type byte, the recipient channel, the data length and the data.
        // For example, len 100 gives 109.
        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_DATA, 1 + 4 + len + 4);
        // The data goes to the server's channel number for the terminal, learned from the open
        // confirmation. The method always returns true.
        ret = add_a_int32(pktout.data, pktout.body_p + 1, ssh2_server_channel);
        put32(pktout.data, ret, len);
        for (int i = 0; i < len; i++) {
            pktout.data[ret + 4 + i] = buf[i];
        }

        s_wrpkt_ssh2();
        return true;
    }

    /**
     * A linear search over tunnel_ary for the entry whose get_channel value equals port. It
     * returns null when nothing matches, and callers treat that as an unknown channel.
     */
    x11forward get_tunnel_from_port(int port) {
        x11forward x1 = null;

        int x;
        for (x = 0; x < tunnel_ary.size(); x++) {
            x1 = (x11forward) tunnel_ary.elementAt(x);
            if (x1 != null) {
                if (x1.st.get_channel() == port) {
                    return x1;
                }
            }
        }
        return null;
    }

    void ssh2_send_tunneldata_to_client(final byte buf[], int len, x11forward x11) {

        // The lock is held across building and sending, because pktout and the outgoing sequence
        // number are shared with the packet handlers.
        tn.ssh_lock.lock();
        int ret = 0;

        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_DATA, 1 + 4 + len + 4);
        ret = add_a_int32(pktout.data, pktout.body_p + 1, x11.st.get_remote_channel());
        put32(pktout.data, ret, len);
        int i;
        for (i = 0; i < len; i++) {
            pktout.data[ret + 4 + i] = buf[i];
        }

        // This recomputes the length from the final offset. For len 100, ret is 10, so the length
        // is 10 + 4 + 100 - 5 = 109.
        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_DATA, (ret + 4 + len) - pktout.body_p);
        s_wrpkt_ssh2();

        int remotewindow = x11.st.get_remote_window_size();
        // The bytes just sent are taken off the peer's window for this tunnel. Incoming
        // WINDOW_ADJUST messages add them back.
        remotewindow = remotewindow - len;
        x11.st.set_remote_window_size(remotewindow);
        tn.ssh_lock.unlock();
    }

    void do_ssh2_password(boolean fast) {
        // Starts keyboard-interactive authentication. The two empty strings are the language tag
        // and the submethods, and the server answers with USERAUTH_INFO_REQUEST.
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, 0);

        int l = pktout.body_p + 1;
        l = add_a_string(pktout.data, l, ssh_user);
        l = add_a_string(pktout.data, l, "ssh-connection");
        l = add_a_string(pktout.data, l, "keyboard-interactive");
        l = add_a_string(pktout.data, l, "");
        l = add_a_string(pktout.data, l, "");
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, l - pktout.body_p);
        s_wrpkt_ssh2();
    }

    void do_ssh2_password2() {
        // Skips the name, instruction and language strings of the INFO_REQUEST, then reads the
        // prompt count.
        pktin_read = 4 + 1 + 1;
        ssh2_pkt_getstring();
        ssh2_pkt_getstring();
        ssh2_pkt_getstring();
        int num = get32(pktin.data, pktin_read);
        pktin_read += 4;

        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_INFO_RESPONSE, 0);
        String tingnok = null;
        if (ssh_password != null) {
            tingnok = new String(ssh_password);
        }
        // The password is taken only once. A later INFO_REQUEST gets an empty response, since
        // add_a_string writes a null string as length 0.
        ssh_password = null;
        int l = pktout.body_p + 1;
        // The reply repeats the prompt count, but at most one response, the password, is written.
        // It is only written when the count is above zero.
        put32(pktout.data, l, num);
        l += 4;

			/* num er nummeret pa dem der kom denne specielle gang */
        if (num > 0) l = add_a_string(pktout.data, l, tingnok);
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_INFO_RESPONSE, l - pktout.body_p);
        s_wrpkt_ssh2();
    }

    void do_ssh2_password_oldway() {
        String tingnok = null;
        if (ssh_user != null) {
            tingnok = new String(ssh_user);
        }
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, 0);

        String tingnokz = null;
        if (ssh_password != null) {
            tingnokz = new String(ssh_password);
        }
        ssh_password = null;
        int l = pktout.body_p + 1;
        l = add_a_string(pktout.data, l, tingnok);
        l = add_a_string(pktout.data, l, "ssh-connection");
        l = add_a_string(pktout.data, l, "password");
        // The zero byte is the FALSE flag before the password, meaning this is not a password
        // change.
        pktout.data[l] = 0;
        l = add_a_string(pktout.data, l + 1, tingnokz);
        s_wrpkt_start_ssh2(SSH2_MSG_USERAUTH_REQUEST, l - pktout.body_p);
        s_wrpkt_ssh2();
    }

    //Receive an incoming SSH2 packet from the ssh host
    public void ssh_gotdata_ssh2(byte packet[], int length) {
        int i;
        int packetlen = 0;

        // Packets of 4 bytes or less are ignored, because they cannot hold even the length field.
        if (packet.length <= (4)) return;

        /* OK, every time we load a new pkt we need to reset all pointers */
        for (i = 0; i < length; i++) {
            pktin.data[i] = packet[i];
        }

        // the first 8 bytes are already decrypted, the last 20 bytes are the mac
        int CRDEC = 8;

        // Only the part between the already-clear first 8 bytes and the trailing 20-byte MAC is
        // decrypted. For example, length 60 decrypts bytes 8 to 39.
        if (length > (CRDEC + 20)) {
            if (cipher2 == true) {
                if (param_encryption == 4) {
                    aes.aes128_decrypt(pktin.data, CRDEC, length - (CRDEC + 20));
                } else {
                    arcfour.decrypt_rc4(pktin.data, CRDEC, length - (CRDEC + 20));
                }
            }
        }

        // The length is read from the caller's array, not from pktin, which is safe because the
        // first 8 bytes were already clear there.
        packetlen = get32(packet, 0);

        // long, so 4 + packetlen cannot overflow
        long full_length = 4L + (long) packetlen;
        // The MAC check below covers pktin.data up to this length and expects the MAC right after
        // it.
        pktin.length = (int) full_length;

        // the packet must fit in the buffer
        if (full_length >= MAX_SSH_LENGTH) {
            tn.ssh_close("Illegal SSH message. Out of memory");
            return;
        }

        pktin.type = pktin.data[4 + 1];
        pktin.body_p = 4 + 1 + 1;

        if (cipher2) {
            boolean correct = sha1_verify(pktin.data, pktin.length, ing_mac_sequence);
            // A packet that fails the MAC check is dropped without a reply, and ing_mac_sequence
            // is not advanced for it.
            if (!correct) {
                return;
            }
        }
        // Counts each packet that got past the MAC check, or every packet before keys exist, so it
        // matches the server's outgoing sequence.
        ing_mac_sequence++;

        switch (pktin.type) {
            case SSH2_MSG_SERVICE_ACCEPT:
                // The server accepted ssh-userauth, so authentication starts with
                // keyboard-interactive.
                tn.log_telnet("Sign on<br>");
                do_ssh2_password(false);
                break;
            case SSH2_MSG_USERAUTH_INFO_REQUEST:
                do_ssh2_password2();
                break;
            case SSH2_MSG_USERAUTH_FAILURE:
                // The first failure retries once with the plain password method, using the copy
                // saved at NEWKEYS. A second failure closes the session.
                if (try_simple_password) {
                    try_simple_password = false;
                    ssh_password = husk_ssh_password;
                    do_ssh2_password_oldway();
                } else {
                    tn.log_telnet("User name and/or password is not valid<br>");
                    tn.ssh_close("User name and/or password is not valid");
                }
                break;
            case SSH2_MSG_USERAUTH_SUCCESS:
                // open the session channel for the terminal
                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN, 0);
                // The open request has type "session", local channel 27, an initial window of
                // 16384 and a maximum packet size of 16384.
                i = add_a_string(pktout.data, pktout.body_p + 1, "session");
                i = add_a_int32(pktout.data, i, ssh2_my_channel);
                my_window_size_tty = MY_MAX_WINDOW;
                i = add_a_int32(pktout.data, i, (int) my_window_size_tty);
                i = add_a_int32(pktout.data, i, MY_MAX_WINDOW);
                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN, i - pktout.body_p);
                s_wrpkt_ssh2();
                break;
            case SSH2_MSG_KEXINIT:
                // Each KEXINIT, including a later one for a new exchange, clears the pending
                // channel and X11 reply state before answering.
                ssh2_wait_channel_success = false;
                ssh2_wait_x11_success = 0;
                ssh2_wait_cookie = 0;
                tn.log_telnet("SSH negotiation<br>");
                ssh2_wait_channel_success = false;
                do_kexinit_ssh2();
                break;

            case SSH_KEXDH_REPLY:
                long tid = System.currentTimeMillis();
                do_kexdh_reply_ssh();
                long sumtid = System.currentTimeMillis() - tid;
                tn.log_telnet("Calculates hash codes in " + sumtid + " ms<br>");
                break;

            case SSH2_MSG_NEWKEYS:
                // NEWKEYS is accepted only after do_kexdh_reply_ssh has checked the signature and
                // sent its own NEWKEYS.
                if (wait_ssh2_msg_newkeys) {
                    wait_ssh2_msg_newkeys = false;
                    ssh2_build_cipher();
                    // Authentication is started only while no shell is online. After a later key
                    // exchange the session simply continues with the new keys.
                    if (ssh2_shell_online == false) {
                        try_simple_password = true;
                        if (ssh_password != null) {
                            husk_ssh_password = new String(ssh_password);
                        } else {
                            husk_ssh_password = null;
                        }
                        // The length 17 is the type byte (1), the string length (4) and
                        // "ssh-userauth" (12).
                        s_wrpkt_start_ssh2(SSH2_MSG_SERVICE_REQUEST, 5 + 12);
                        add_a_string(pktout.data, pktout.body_p + 1, "ssh-userauth");
                        s_wrpkt_ssh2();
                    }
                } else {
                    //NEWKEYS without a key exchange in progress
                    tn.ssh_close(null);
                }
                break;
            case SSH2_MSG_CHANNEL_OPEN_CONFIRMATION:
                ssh2_shell_online = true;

                // The recipient channel sits at offsets 6 to 9, so the server's own channel number
                // is read at 10 and its initial window at 14.
                ssh2_server_channel = get32(pktin.data, 4 + 1 + 4 + 1);

                host_window = get32(pktin.data, 4 + 1 + 4 + 1 + 4);

                if (myconfig.hostary[tn.param_my_session].x11forward == true) {
                    // When X11 forwarding is configured, the x11-req goes out before the pty
                    // request. ssh2_wait_x11_success makes the first CHANNEL_SUCCESS count as its
                    // reply.
                    ssh2_wait_x11_success = 1;
                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST, 0);

                    i = pktout.body_p + 1;
                    i = add_a_int32(pktout.data, i, ssh2_server_channel);
                    i = add_a_string(pktout.data, i, "x11-req");
                    // The two flag bytes are want_reply true and single_connection false.
                    pktout.data[i] = 0x01;
                    pktout.data[i + 1] = 0x00;

                    i = i + 1 + 1;

                    i = add_a_string(pktout.data, i, "MIT-MAGIC-COOKIE-1");
                    String cookie = ""; // random for each session
                    // 16 random bytes become a 32-character hex cookie. The last int written is
                    // screen number 0.
                    for (int c = 0; c < 16; c++) cookie += tohex(random_byte());
                    i = add_a_string(pktout.data, i, cookie);
                    i = add_a_int32(pktout.data, i, 0);

                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST, i - pktout.body_p);
                    s_wrpkt_ssh2();
                }

                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST, 0);

                i = pktout.body_p + 1;
                i = add_a_int32(pktout.data, i, ssh2_server_channel);


                i = add_a_string(pktout.data, i, "pty-req");
                // want_reply is true, because its CHANNEL_SUCCESS is what triggers the shell
                // request.
                pktout.data[i] = 0x01;
                i = i + 1;

                i = add_a_string(pktout.data, i, "vt100");
                // The terminal is 80 columns by 24 rows with zero pixel sizes. The modes string
                // "\0" is one zero byte.
                i = add_a_int32(pktout.data, i, 80);
                i = add_a_int32(pktout.data, i, 24);
                i = add_a_int32(pktout.data, i, 0);
                i = add_a_int32(pktout.data, i, 0);
                i = add_a_string(pktout.data, i, "\0");
                s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST, i - pktout.body_p);
                s_wrpkt_ssh2();
                // Set after the pty request, so the next CHANNEL_SUCCESS not taken by the X11
                // branch sends the shell request.
                ssh2_wait_channel_success = true;


                break;

            case SSH2_MSG_CHANNEL_WINDOW_ADJUST:
                // The recipient channel is at offset 6 and the byte count at 10. Channel 27 grows
                // host_window; any other number is looked up among the tunnels.
                int id = get32(pktin.data, 4 + 1 + 1);
                int nbytes = get32(pktin.data, 4 + 1 + 1 + 4);
                if (id == 27) {
                    host_window += nbytes;
                } else {
                    x11forward x = get_tunnel_from_port(id);
                    if (x != null) {
                        int remotewindow = x.st.get_remote_window_size();
                        x.st.set_remote_window_size(remotewindow + nbytes);
                    }
                }
                break;

            case SSH2_MSG_CHANNEL_EXTENDED_DATA:
            case SSH2_MSG_CHANNEL_DATA:
                int channel;
                long l;
                int offset = 4 + 1 + 1;
                // Extended data skips the recipient channel and the data type code, and is always
                // delivered to the terminal as channel 27.
                if (pktin.type == SSH2_MSG_CHANNEL_EXTENDED_DATA) {
                    // skip recipient channel and data type code
                    offset += 4 + 4;
                    l = get32(pktin.data, offset);
                    channel = 27;
                    offset += 4;
                } else {
                    channel = get32(pktin.data, offset);
                    offset += 4;
                    l = get32(pktin.data, offset);
                    offset += 4;
                }

                // 27 is the terminal channel
                if (channel == 27) {
                    tn.ssh_onterminaldata(pktin.data, offset, (int) l);

                    /* Only do this on a shell */
                    my_window_size_tty -= l;
                    if (my_window_size_tty < (MY_MAX_WINDOW / 2)) {
                        // The length 1 + 4 is a placeholder. It is recomputed after the body is
                        // written.
                        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST, 1 + 4);
                        offset = add_a_int32(pktout.data, pktout.body_p + 1, ssh2_server_channel);
                        int bytes_to_add = (int) (MY_MAX_WINDOW - my_window_size_tty);
                        offset = add_a_int32(pktout.data, offset, bytes_to_add);
                        my_window_size_tty = MY_MAX_WINDOW;
                        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST, offset - pktout.body_p);
                        s_wrpkt_ssh2();
                    }
                } else {

                    x11forward x = get_tunnel_from_port(channel);

                    if (x != null) {
                        x.st.send_to_x11_server_raw(pktin.data, offset, (int) l);

                        // Tunnels use the same threshold of 8192, half of MY_MAX_WINDOW, and are
                        // topped back up to MY_MAX_WINDOW.
                        int tunnelwindow = (int) (x.st.get_my_window_size() - l);
                        x.st.set_my_window_size(tunnelwindow);

                        if (tunnelwindow < 8192) {
                            s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST, 1 + 4);

                            offset = add_a_int32(pktout.data, pktout.body_p + 1, x.st.get_remote_channel());
                            int bytes_to_add = MY_MAX_WINDOW - tunnelwindow;
                            offset = add_a_int32(pktout.data, offset, bytes_to_add);
                            x.st.set_my_window_size(MY_MAX_WINDOW);
                            s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_WINDOW_ADJUST, offset - pktout.body_p);
                            s_wrpkt_ssh2();
                        }
                    }
                }
                break;
            case SSH2_MSG_CHANNEL_OPEN_FAILURE:
                tn.ssh_close("UNIX host rejects a new session");
                break;
            case SSH2_MSG_CHANNEL_OPEN:
                if (myconfig.hostary[tn.param_my_session].x11forward == true) {
                    // Reads the channel-open fields in order: the type string, then the server's
                    // sender channel, its initial window and its maximum packet size.
                    pktin_read = 4 + 1 + 1;
                    byte channel_type[] = ssh2_pkt_getstring();
                    int channel_type_length = (channel_type != null) ? channel_type.length : 0;
                    int sender_channel = get32(pktin.data, pktin_read);
                    pktin_read += 4;
                    int window = get32(pktin.data, pktin_read);
                    pktin_read += 4;
                    int packetsize = get32(pktin.data, pktin_read);
                    pktin_read += 4;
                    // Any type other than the three bytes "x11" is refused with reason code 1,
                    // along with a description and a language tag.
                    if ((channel_type_length != 3) || (channel_type[0] != 'x') || (channel_type[1] != '1') || (channel_type[2] != '1')) {
                        max_packet_size_tty = packetsize;
                        unix_window_size_tty = window;

                        //Reject the tunnel package as this computer only serves x11
                        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN_FAILURE, 1);
                        i = add_a_int32(pktout.data, pktout.body_p + 1, sender_channel);
                        i = add_a_int32(pktout.data, i, 0x01);
                        i = add_a_string(pktout.data, i, "x11 request on none x11forwarding");
                        i = add_a_string(pktout.data, i, "us");
                        s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN_FAILURE, i - pktout.body_p);
                        s_wrpkt_ssh2();
                        break;
                    }

                    max_packet_size_tunnel = packetsize;

                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN_CONFIRMATION, 1);
                    i = add_a_int32(pktout.data, pktout.body_p + 1, sender_channel);

                    // Local numbers start at 257, clear of the terminal's 27, and grow by one with
                    // each accepted tunnel.
                    int add = 257;
                    i = add_a_int32(pktout.data, i, tunnel_index + add);

                    final x11forward x11 = new x11forward();
                    x11.setmother(this, tunnel_index + add, sender_channel);
                    x11.st.set_remote_window_size(window);
                    x11.st.set_my_window_size(MY_MAX_WINDOW);
                    tunnel_ary.addElement(x11);

                    //wait up to a second for the tunnel to start
                    int ff = 0;
                    // The confirmation is sent only after this wait. If the flag never turns true,
                    // it is still sent after 10 polls of 100 ms.
                    while (x11.st.running == false && ff < 10) {
                        ff++;
                        try {
                            Log.e("X11", "sleep " + ff);
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }

                    tunnel_index++;

                    // The confirmation advertises 16384 as this side's window and repeats the
                    // server's maximum packet size.
                    i = add_a_int32(pktout.data, i, MY_MAX_WINDOW);
                    i = add_a_int32(pktout.data, i, packetsize);
                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN_CONFIRMATION, i - pktout.body_p);
                    s_wrpkt_ssh2();
                } else {
                    //Reject the tunnel package as this computer only serves x11
                    pktin_read = 4 + 1 + 1;
                    ssh2_pkt_getstring(); // the channel type, then the sender channel
                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN_FAILURE, 1);
                    i = add_a_int32(pktout.data, pktout.body_p + 1, get32(pktin.data, pktin_read));
                    i = add_a_int32(pktout.data, i, 0x01);
                    i = add_a_string(pktout.data, i, "x11 request on none x11forwarding");
                    i = add_a_string(pktout.data, i, "us");
                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_OPEN_FAILURE, i - pktout.body_p);
                    s_wrpkt_ssh2();
                    break;
                }

                break;
            case SSH2_MSG_CHANNEL_EOF:
                channel = get32(pktin.data, 4 + 1 + 1);
                // EOF on channel 27 ends the session and closes every tunnel before the list is
                // emptied.
                if (channel == 27) {
                    /* the terminal channel ends: close all tunnels too */
                    tn.ssh_close("X11 tunnel has been closed");

                    for (int y = 0; y < tunnel_ary.size(); y++) {
                        x11forward x1 = (x11forward) tunnel_ary.elementAt(y);
                        if (x1.st != null) {
                            x1.st.closedown();
                        }
                    }
                    tunnel_ary.clear();
                } else {
                    x11forward x1 = get_tunnel_from_port(channel);
                    if (x1 != null) {
                        if (x1.st != null) {
                            x1.st.closedown();
                        }
                        tunnel_ary.remove(x1);
                    }
                }
                break;
            case SSH2_MSG_CHANNEL_CLOSE:
                channel = get32(pktin.data, 4 + 1 + 1);
                if (channel == 27) {
                    tn.ssh_close("SSH server has closed the session");
                } else {
                    // only this X11 tunnel ends
                    x11forward x1 = get_tunnel_from_port(channel);
                    if (x1 != null) {
                        x1.st.closedown();
                        tunnel_ary.remove(x1);
                    }
                }
                break;

            case SSH2_MSG_CHANNEL_SUCCESS:
                // The X11 reply is checked first. With X11 on, the first SUCCESS answers the
                // x11-req and the second answers the pty-req, which then sends the shell request.
                if (ssh2_wait_x11_success == 1) {
                    ssh2_wait_x11_success = 0;
                    ssh2_wait_cookie = 1;
                } else if (ssh2_wait_channel_success) {
                    // pty accepted, now request the shell
                    ssh2_wait_channel_success = false;

                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST, 0);
                    i = pktout.body_p + 1;
                    i = add_a_int32(pktout.data, i, ssh2_server_channel);
                    i = add_a_string(pktout.data, i, "shell");
                    pktout.data[i] = 0x01;
                    i = i + 1;

                    s_wrpkt_start_ssh2(SSH2_MSG_CHANNEL_REQUEST, i - pktout.body_p);
                    s_wrpkt_ssh2();
                    tn.ssh_we_are_online();
                }
                break;

            case SSH2_MSG_CHANNEL_FAILURE:
                tn.ssh_close("SSH server has rejected the session");
                break;

            default:
                break;

        }


        if (pktin.type == SSH2_MSG_DEBUG) {
            // Offset 7 skips the always_display byte. Only messages of 1 to 199 bytes are logged.
            int prea = 4 + 1 + 1 + 1;
            int str_size = get32(pktin.data, prea);
            if (str_size > 0 && str_size < 200) {
                byte lbyte[] = new byte[str_size];
                for (i = 0; i < str_size; i++) {
                    lbyte[i] = pktin.data[prea + 4 + i];
                }
                String msg = new String(lbyte);
                tn.log_telnet(msg + "<br>");
            }
            return;
        }
    }

    /**
     * Reads an SSH string at pktin_read and moves the cursor past it. A negative length returns
     * null and leaves the cursor on the length field.
     */
    private byte[] ssh2_pkt_getstring() {
        int len = get32(pktin.data, pktin_read);
        if (len < 0) return null;
        pktin_read += 4;
        byte[] bbb = new byte[len];
        int i;
        for (i = 0; i < len; i++) {
            bbb[i] = pktin.data[pktin_read + i];
        }
        pktin_read += len;
        return bbb;
    }

    /**
     * Handles the server KEXDH reply. It reads the host key blob, the server value f and the
     * signature, computes K = f^x mod p with the same prime that do_kexinit_ssh2 used for e, and
     * then finishes the exchange hash.
     */
    void do_kexdh_reply_ssh() {

        byte[] f_raw = null;
        BigInteger K;
        BigInteger f;
        Log.e("X11", "MYHASH start");
        pktin_read = 4 + 1 + 1;
        byte[] host_key = ssh2_pkt_getstring();
        if (host_key == null) {
            return;
        }

        f_raw = ssh2_pkt_getstring();
        // f is read as an unsigned magnitude, so a leading byte of 0x80 or more does not make it
        // negative.
        f = new BigInteger(1, f_raw);

        byte sig[] = ssh2_pkt_getstring();
        if (param_encryption == 4 && only_prime2 == false) {
            K = f.modPow(_x, primtal_14);
        } else {
            K = f.modPow(_x, primtal_2);
        }
        Log.e("X11", "MYHASH 5");

        // The hash continues from the state do_kexinit_ssh2 left in exhash, which already covers
        // the versions and both KEXINIT payloads. It adds the host key, e, f and K in that order.
        exhash.sha_string(host_key, 0, host_key.length);
        sha_mpint(exhash, _e);
        sha_mpint(exhash, f);
        sha_mpint(exhash, K);
        if (has_sha256) {
            exchange_hash = exhash.sha256.digest();
        } else {
            exchange_hash = exhash.shafinal();
        }
        // The signature is checked before _k is stored or NEWKEYS is sent. A bad signature closes
        // the session, so no keys are derived from it.
        if (!verify_host_signature(host_key, sig, exchange_hash)) {
            tn.ssh_close("The SSH server's host key signature is not valid");
            return;
        }
        _k = K;

        s_wrpkt_start_ssh2(SSH2_MSG_NEWKEYS, 1);
        s_wrpkt_ssh2();

        wait_ssh2_msg_newkeys = true;
        Log.e("X11", "MYHASH done");
    }

    //Check the server's signature over the exchange hash with its host key of the negotiated algorithm
    boolean verify_host_signature(byte key[], byte sig[], byte H[]) {
        try {
            // The key blob holds three strings in a row (type, e, n), and each offset skips the
            // earlier strings plus their 4-byte lengths. A short blob makes getstring return null,
            // and the resulting exception returns false.
            byte[] type = getstring(key, 0);
            byte[] e = getstring(key, 4 + type.length);
            byte[] n = getstring(key, 8 + type.length + e.length);
            byte[] alg = getstring(sig, 0);
            byte[] s = getstring(sig, 4 + alg.length);
            String negotiated = has_rsa_sha_256 ? SERVER_HOST_KEY_ALGORITME256 : SERVER_HOST_KEY_ALGORITME;
            // The key must be "ssh-rsa", and the signature name must match the host key algorithm
            // offered in KEXINIT.
            if (!new String(type).equals(SERVER_HOST_KEY_ALGORITME) || !new String(alg).equals(negotiated)) {
                return false;
            }
            BigInteger modulus = new BigInteger(1, n);
            // The signature is left-padded with zeros to the modulus length. For example, a
            // 2048-bit modulus needs 256 bytes, so a 255-byte signature gets one leading zero.
            byte[] padded = new byte[Math.max(s.length, (modulus.bitLength() + 7) / 8)]; // the signature as long as the modulus
            System.arraycopy(s, 0, padded, padded.length - s.length, s.length);
            Signature v = Signature.getInstance(has_rsa_sha_256 ? "SHA256withRSA" : "SHA1withRSA");
            v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, new BigInteger(1, e))));
            v.update(H);
            return v.verify(padded);
        } catch (Exception ex) {
            return false;
        }
    }

    byte[] getstring(byte byt[], int offset) {
        int length = byt.length;
        // At least one byte must follow the length field. Lengths outside 1 to 32768 also return
        // null.
        if (length <= offset + 4) return null;

        int i, len;
        len = get32(byt, offset);

        if (len < 1 || len > 32768) return null;

        byte[] newbyte = new byte[len];
        for (i = 0; i < len; i++) {
            newbyte[i] = byt[offset + 4 + i];
        }
        return newbyte;
    }

    public int memcmp(byte b1[], byte b2[]) {
        // Compares over the length of b1. It returns the difference b2 minus b1 at the first
        // mismatch, or 0 when all compared bytes are equal.
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return b2[i] - b1[i];
            }
        }
        return 0;
    }

    public int memcmp(byte b1[], int start1, byte b2[], int start2, int tal) {
        for (int i = 0; i < tal; i++) {
            if (b1[start1 + i] != b2[start2 + i]) {
                return b2[start2 + i] - b1[start1 + i];
            }
        }
        return 0;
    }


    boolean dss_newkey(byte byt[], int offset) {

        byte[] bb0 = null;
        byte[] bb1 = null;
        // The offset argument is not used. The key's first string is always read from the start of
        // the array.
        bb0 = getstring(byt, 0);
        if (bb0 == null) return false;
        bb1 = StrToByteArray("ssh-dss");
        int ii = memcmp(bb0, bb1);
        if (ii != 0) {
            return false;
        }
        return true;
    }

    // true if indexingmen is found in tail at position start
    boolean er_ens(byte indexingmen[], byte tail[], int start) {
        int a;
        for (a = 0; a < indexingmen.length; a++) {
            if ((start + a) >= tail.length) break;
            if (indexingmen[a] != tail[start + a]) break;
        }
        // a reaches the full length only when every byte matched. A match cut short by the end of
        // tail stops early and returns false.
        if (a == indexingmen.length) {
            return true;
        }
        return false;
    }

    //s2 = the big array
    //s1 = the string to search for
    boolean lookup(String s1, byte[] s2, int length) {
        // Searches the raw packet bytes, not individual name-list fields, so a name counts as
        // offered if it appears anywhere in the first length bytes.
        if (s1 == null) {
            return false;
        }
        int my_length = length - s1.length();
        byte bb1[] = StrToByteArray(s1);
        boolean okkey = false;

        int i;

        for (i = 0; i < (my_length); i++) {
            okkey = er_ens(bb1, s2, i);
            if (okkey == true) {
                return true;
            }
        }
        return false;
    }

    //Answer the server KEXINIT and send our KEXDH_INIT
    void do_kexinit_ssh2() {
        int l;
        byte e_bytes[] = null;
        boolean has_aes_on_host = false;


        // These three tests on the server KEXINIT decide the host key signature, the cipher and
        // the hash used for the rest of the exchange.
        has_rsa_sha_256 = lookup("rsa-sha2-256", pktin.data, pktin.length);

        has_aes_on_host = lookup("aes128-ctr", pktin.data, pktin.length);


        has_sha256 = lookup(KEX_ALGORITME_14_256, pktin.data, pktin.length);

        // aes128-ctr is only used on API 18 and newer
        if (Build.VERSION.SDK_INT >= 18) {
            if (has_aes_on_host) param_encryption = 4;
        } else {
            if (has_aes_on_host) {
                tn.log_telnet("SSH2 server request aes128-ctr, but this old Android OS cannot support it! Tries arcfour<br>");
            }
        }

        // The host key's signature is checked in do_kexdh_reply_ssh; the key is not compared with a stored one.
        s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT, 1 + 32);
        l = pktout.body_p + 1;
        // A 16-byte random cookie starts the KEXINIT body.
        for (int u = 0; u < 16; u++) {
            pktout.data[l + u] = random_byte();
        }
        l = l + 16;

        // The exchange is named from the same test that later picks primtal_14 or primtal_2, so
        // the names sent and the prime used always agree.
        if ((param_encryption == 4) && (only_prime2 == false)) {
            if (has_sha256) {
                l = add_a_string(pktout.data, l, KEX_ALGORITME_14_256);
            } else {
                l = add_a_string(pktout.data, l, KEX_ALGORITME_14);
            }
        } else {
            l = add_a_string(pktout.data, l, KEX_ALGORITME_1);
        }

        if (has_rsa_sha_256) {
            l = add_a_string(pktout.data, l, SERVER_HOST_KEY_ALGORITME256);
        } else {
            l = add_a_string(pktout.data, l, SERVER_HOST_KEY_ALGORITME);
        }


        /* encryption client to server and server to client */
        for (int ec = 0; ec < 2; ec++) {
            switch (param_encryption) {
                case 0:
                case 1:
                    l = add_a_string(pktout.data, l, ENCRYPT_3DES);
                    break;
                case 2:
                    l = add_a_string(pktout.data, l, ENCRYPT_BLOWFISH);
                    break;
                case 3:
                    l = add_a_string(pktout.data, l, ENCRYPT_ARCFOUR);
                    break;
                case 4:
                    l = add_a_string(pktout.data, l, ENCRYPT_AES128);
                    break;
            }
        }

        l = add_a_string(pktout.data, l, MAC_ALGO);
        l = add_a_string(pktout.data, l, MAC_ALGO);
        l = add_a_string(pktout.data, l, COMPRESS_ALGO);
        l = add_a_string(pktout.data, l, COMPRESS_ALGO);

        /* empty language lists, first_kex_packet_follows and reserved */
        for (int lander = 0; lander < 13; lander++) {
            pktout.data[l + lander] = 0x00;
        }
        l = l + 13;

    /* initialise with the message we have sent */
        wait_ssh2_msg_newkeys = false;

        if (has_sha256) {
            exhash.sha256 = exhashbase_256.sha256;
        } else {
            exhash.Copy(exhashbase);
        }
        // This hashes this side's KEXINIT payload from the type byte onward, before the server's,
        // in that order.
        exhash.sha_string(pktout.data, 4 + 1, l - pktout.body_p); //loop all the packet (but not length)

        // The server payload excludes the length, the padding-length byte and the padding.
        // Example: with length 300 and padding 8, 287 bytes are hashed from offset 5.
        int ups = 4 + 1 + pktin.data[4];
        exhash.sha_string(pktin.data, 4 + 1, pktin.length - ups); //loop all the packet (but not length and padding)
        s_wrpkt_start_ssh2(SSH2_MSG_KEXINIT, l - pktout.body_p);
        s_wrpkt_ssh2();


        // one byte shorter than the group's prime, so the exponent has the size of the group and stays below it
        byte[] modrandom = new byte[(((param_encryption == 4) && (only_prime2 == false)) ? primtal_14 : primtal_2).bitLength() / 8 - 1];
        for (int i = 0; i < modrandom.length; i++) {
            modrandom[i] = random_byte();
        }

        // The generator is 2. The exponent is random, with its length set by the prime that was
        // chosen.
        BigInteger generator = new BigInteger("2", 16);
        BigInteger randomnumber = new BigInteger(1, modrandom);
        _x = randomnumber;

        if ((param_encryption == 4) && (only_prime2 == false)) {
            _e = generator.modPow(randomnumber, primtal_14);
        } else {
            _e = generator.modPow(randomnumber, primtal_2);
        }

        s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT, 0);
        // toByteArray of a positive value already has mpint form, with a leading zero when the top
        // bit is set, so it is written directly behind its length.
        e_bytes = _e.toByteArray();
        put32(pktout.data, pktout.body_p + 1, e_bytes.length);
        for (int i = 0; i < e_bytes.length; i++) {
            pktout.data[pktout.body_p + 1 + 4 + i] = e_bytes[i];
        }
        // The length counts the type byte, the 4-byte length and the bytes of e.
        s_wrpkt_start_ssh2(SSH_MSG_KEXDH_INIT, e_bytes.length + 1 + 4);
        s_wrpkt_ssh2();
    }

}
