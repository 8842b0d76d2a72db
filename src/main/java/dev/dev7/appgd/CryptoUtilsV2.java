/*
 * Encrypts and decrypts strings with AES in CBC mode, under a key derived from a passphrase, and
 * packs everything decryption needs into one text token. encryptThis draws a fresh salt and IV
 * from the shared SecureRandom and derives a key with deriveKey. It outputs salt, IV and
 * ciphertext as Base64 joined by "]". decryptThis splits that token, rebuilds the key from the
 * stored salt and reverses the cipher. Both methods return their input unchanged when they fail.
 */
package dev.dev7.appgd;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtilsV2 {

    private static final int PKCS5_SALT_LENGTH = 32;
    private static final String DELIMITER = "]";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final SecureRandom random = new SecureRandom();
    private static final String PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATION_COUNT = 1000;
    private static final int KEY_LENGTH = 256;


    /**
     * The key is derived before the try block, so a failure in deriveKey (for example a null
     * passphrase) escapes as a RuntimeException instead of falling back to returning the clear
     * text.
     */
    public static String encryptThis(final String clearTextDataToEncrypt, final String cryptographyPassKey) {
        byte[] salt = generateSalt();
        SecretKey pbekey = deriveKey(cryptographyPassKey, salt);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            byte[] iv = generateIv(cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, pbekey, new IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(clearTextDataToEncrypt.getBytes(StandardCharsets.UTF_8));
            // With a 32-byte salt and AES's 16-byte block, the token is 44 Base64 characters, "]",
            // 24 characters, "]", then the ciphertext. Base64 never produces "]", so the separator
            // cannot clash with the fields.
            return String.format("%s%s%s%s%s", toBase64(salt), DELIMITER, toBase64(iv), DELIMITER, toBase64(ciphertext));
        } catch (Exception e) {
            Log.e("CANT_ENCRYPT", e.toString());
        }
        return clearTextDataToEncrypt;
    }

    public static String decryptThis(final String dataToDecrypt, final String cryptoPassKey) {
        try {
            // Exactly three fields are required. Any other count means the input is not a token
            // from encryptThis, so it is returned as is.
            String[] fields = dataToDecrypt.split(DELIMITER);
            if (fields.length != 3) {
                return dataToDecrypt;
            }
            byte[] salt = fromBase64(fields[0]);
            byte[] iv = fromBase64(fields[1]);
            byte[] ciphertext = fromBase64(fields[2]);
            SecretKey key = deriveKey(cryptoPassKey, salt);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] plaintext = cipher.doFinal(ciphertext);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("CANT_DECRYPT", e.toString());
        }
        return dataToDecrypt;
    }

    private static byte[] generateSalt() {
        byte[] b = new byte[PKCS5_SALT_LENGTH];
        random.nextBytes(b);
        return b;
    }


    private static byte[] generateIv(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1000 rounds and a 256-bit length yields 32 key bytes, so the same
     * passphrase and salt always rebuild the same AES-256 key.
     */
    private static SecretKey deriveKey(final String password, byte[] salt) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
            byte[] keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] fromBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Each byte takes three characters except the last, which has no trailing colon. For {0x0A,
     * 0xFF} the array is 2*3-1 = 5 chars: 10 gives '0','A' and 255 gives 'F','F', producing
     * "0A:FF". At least one byte is needed, since zero bytes would make the array length -1.
     */
    public static String toHexStringWithColons(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[(bytes.length * 3) - 1];
        for (int j = 0; j < bytes.length; ++j) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v / 16];
            hexChars[j * 3 + 1] = hexArray[v % 16];
            if (j < bytes.length - 1) {
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }
}
