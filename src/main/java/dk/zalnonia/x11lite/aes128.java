/*
 * Holds one AES counter-mode cipher per direction: cs encrypts outgoing data and sc decrypts
 * incoming data. Each direction needs its key set first; the IV call then builds the cipher from
 * that stored key. Only after that can encrypt or decrypt be called. Keys and IVs are cut to their
 * first 16 bytes, and data is transformed in place.
 */
package dk.zalnonia.x11lite;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* aes128-ctr for the SSH2 transport; each direction keeps its counter stream across calls */
public class aes128 {
    private byte[] cskey, sckey;
    private Cipher cs, sc;

    private static byte[] first16(byte[] b) {
        byte[] r = new byte[16];
        // An input shorter than 16 bytes throws. Longer inputs keep only their first 16 bytes.
        System.arraycopy(b, 0, r, 0, 16);
        return r;
    }

    private static Cipher ctr(byte[] key, byte[] iv) {
        try {
            // Encrypt mode serves both directions, because counter mode decrypts by the same XOR
            // with the keystream.
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(first16(iv)));
            return c;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void aes128_cskey(byte[] key) {
        cskey = first16(key);
    }

    public void aes128_sckey(byte[] key) {
        sckey = first16(key);
    }

    public void aes128_csiv(byte[] iv) {
        // Uses the key stored at this moment, so aes128_cskey must come first. A later key change
        // takes effect only at the next IV call.
        cs = ctr(cskey, iv);
    }

    public void aes128_sciv(byte[] iv) {
        sc = ctr(sckey, iv);
    }

    private static void run(Cipher c, byte[] data, int offset, int length) {
        try {
            // Output overwrites the input range. The counter carries on across calls, so 5 bytes
            // and then 11 bytes give the same result as one 16-byte call.
            c.update(data, offset, length, data, offset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void aes128_encrypt(byte[] data, int offset, int length) {
        run(cs, data, offset, length);
    }

    public void aes128_decrypt(byte[] data, int offset, int length) {
        run(sc, data, offset, length);
    }
}
