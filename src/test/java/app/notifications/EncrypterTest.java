/*
 * Checks that Encrypter round trips bytes through a key the application stores. Input it cannot
 * decrypt, including null, comes back as an empty array and does not throw.
 */
package app.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncrypterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void roundTripWithTheStoredKey() {
        byte[] plain = "Hola, ¿cómo estás?".getBytes(StandardCharsets.UTF_8);
        byte[] secret = new Encrypter(app).encrypt(plain);
        assertFalse(Arrays.equals(plain, secret));
        // A second instance reads the same key from the preferences.
        assertArrayEquals(plain, new Encrypter(app).decrypt(secret));
        // encrypt(null) still yields output that decrypt accepts, and that output decrypts to an
        // empty array.
        assertArrayEquals(new byte[0], new Encrypter(app).decrypt(new Encrypter(app).encrypt(null)));
    }

    @Test
    public void whatCannotBeDecryptedComesBackEmpty() {
        Encrypter encrypter = new Encrypter(app);
        // Three arbitrary bytes are not something encrypt produced, so decrypt must fail quietly
        // and return length 0.
        assertEquals(0, encrypter.decrypt(new byte[] {1, 2, 3}).length);
        assertEquals(0, encrypter.decrypt(null).length);
    }
}
