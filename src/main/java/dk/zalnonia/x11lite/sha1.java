package dk.zalnonia.x11lite;

import java.security.MessageDigest;

/* SHA-1 for the SSH2 client, with a SHA-256 beside it for the sha256 key exchange */
public class sha1 {
    private MessageDigest md;
    public MessageDigest sha256;

    public sha1() {
        try {
            md = MessageDigest.getInstance("SHA-1");
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void bytes(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    public byte[] shafinal() {
        return md.digest();
    }

    // take over the SHA-1 state of s
    public void Copy(sha1 s) {
        try {
            md = (MessageDigest) s.md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] len32(int n) {
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    // add an SSH string: a 4 byte length, then the bytes
    public void sha_string(byte[] data, int offset, int length) {
        bytes(len32(length), 0, 4);
        bytes(data, offset, length);
        sha_string_256(data, offset, length);
    }

    public void sha_string_256(byte[] data, int offset, int length) {
        sha256.update(len32(length));
        sha256.update(data, offset, length);
    }
}
