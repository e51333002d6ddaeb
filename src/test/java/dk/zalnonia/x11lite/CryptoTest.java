/*
 * Checks two cipher helpers against results made independently of them. For x509, the JDK's
 * keytool creates an RSA key pair in a temporary PKCS12 store and exports its certificate as DER
 * bytes. The test compares x509's subject text, modulus and exponent with what the JDK's
 * CertificateFactory reads from the same bytes, then loads a truncated copy. For rc4, one keyed
 * instance is run over split calls, so the expected bytes only match if the key stream carries on
 * between calls.
 */
package dk.zalnonia.x11lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The certificate reader x509, which nothing in the app calls yet, and the arcfour cipher rc4 of the SSH client. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void x509ReadsSubjectModulusAndExponentOfACertificate() throws Exception {
        // A fresh directory per run means the keystore does not exist yet, so -genkeypair never
        // meets an alias "a" left from before.
        File dir = Files.createTempDirectory("x509").toFile();
        File ks = new File(dir, "ks"), der = new File(dir, "cert.der");
        keytool(ks, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Test Name, OU=Unit, O=Org, L=Town, ST=State, C=DK");
        keytool(ks, "-exportcert", "-file", der.getPath());
        byte[] data = Files.readAllBytes(der.toPath());

        x509 x = new x509(new ssh(null));
        x.load_x509(data, data.length);

        String s = new String(x.get_x509_subject(), "ISO-8859-1");
        // The subject buffer is cut at its first zero byte; the expected text lists the fields in
        // x509's own order, not the dname's. With no zero byte, indexOf gives -1 and substring
        // throws.
        assertEquals("Organisation: Org\nUnit : Unit\nName : Test Name\nLocality : Town\nState : State\nCountry : DK\n",
                s.substring(0, s.indexOf(0)));
        RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data)).getPublicKey();
        byte[] n = key.getModulus().toByteArray(); // 257 bytes: a sign byte, then the 256 of the modulus
        // A 2048-bit key has a 256-byte modulus; only the first 256 bytes of get_modulos are
        // compared, so its buffer may be longer.
        assertEquals(256, x.get_modulos_size());
        assertArrayEquals(Arrays.copyOfRange(n, 1, 257), Arrays.copyOf(x.get_modulos(), 256));
        // keytool's default exponent 65537 is 0x010001, three bytes with the top bit clear, so
        // BigInteger adds no sign byte and the arrays line up directly.
        assertEquals(3, x.get_exp_size());
        assertArrayEquals(key.getPublicExponent().toByteArray(), Arrays.copyOf(x.get_exp(), 3));

        x.load_x509(data, data.length / 2); // a cut certificate next leaves no key of the one before
        assertEquals(0, x.get_modulos_size());
        assertEquals(null, x.get_exp());
    }

    /**
     * Appends the shared alias, keystore and store options after the caller's arguments and runs
     * the JDK's keytool. Its output is thrown away and only exit code 0 is asserted, so a failure
     * shows as a code mismatch, not keytool's message.
     */
    static void keytool(File ks, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList("-alias", "a", "-keystore", ks.getPath(), "-storepass", "secret1", "-storetype", "pkcs12"));
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    @Test
    public void rc4GivesTheArcfourTestVectorsInEachDirection() {
        rc4 r = new rc4();
        r.sesskey_rc4("Key".getBytes(), "Wiki".getBytes());
        byte[] out = "Plaintext".getBytes();
        r.encrypt_rc4(out, 0, 4); // the key stream goes on from call to call
        r.encrypt_rc4(out, 4, 5);
        assertArrayEquals(hex("bbf316e8d940af0ad3"), out);
        byte[] in = hex("1021bf0420");
        // Decryption reuses the stream position after the 9 encrypted bytes, so these 5 bytes only
        // give "pedia" if that position is kept.
        r.decrypt_rc4(in, 0, 5);
        assertEquals("pedia", new String(in));
    }

    static byte[] hex(String h) {
        // Two hex digits make each byte, so an odd-length string loses its last digit. The cast
        // keeps the low 8 bits, so "ff" parses to 255 and is stored as -1.
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
