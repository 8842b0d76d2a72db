/*
 * Unit tests of CryptoUtilsV2 encryption and hex output, and of SecurityUtils when no key is
 * configured.
 */
package dev.shark.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import dev.dev7.appgd.CryptoUtilsV2;
import dev.shark.dvpn.utils.PreferencesUtils;
import dev.shark.dvpn.utils.SecurityUtils;

import org.junit.Test;

public class UtilsTest extends AppTestBase {

    @Test
    public void cryptoRoundTripAndHexForm() {
        String encrypted = CryptoUtilsV2.encryptThis("server secret", "pass phrase");
        String[] parts = encrypted.split("]");
        // The encrypted text has three "]"-separated parts, with fixed lengths for the first two.
        assertEquals(3, parts.length);
        assertEquals(44, parts[0].length());
        assertEquals(24, parts[1].length());
        // Encrypting the same text twice gives different output.
        assertNotEquals(encrypted, CryptoUtilsV2.encryptThis("server secret", "pass phrase"));
        assertEquals("server secret", CryptoUtilsV2.decryptThis(encrypted, "pass phrase"));
        // A wrong phrase or input that is not encrypted is returned unchanged, with no exception.
        assertEquals(encrypted, CryptoUtilsV2.decryptThis(encrypted, "other phrase"));
        assertEquals("not]encrypted", CryptoUtilsV2.decryptThis("not]encrypted", "pass phrase"));
        assertEquals("0A:FF", CryptoUtilsV2.toHexStringWithColons(new byte[]{0x0A, (byte) 0xFF}));
    }

    @Test
    public void securityUtilsWithNoKeyConfiguredIsNotSafe() {
        assertFalse(new SecurityUtils(app).isApplicationSafe());
        // The safety flag reads "false" or is absent.
        assertEquals("false", PreferencesUtils.getStringSinglePrefs("IS_APPLICATION_SAFE", "false"));
    }
}
