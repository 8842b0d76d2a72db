/*
 * Checks at startup that the installed package is signed with an expected certificate and stores
 * the verdict in the static IS_APPLICATION_HEALTHY flag that other classes read. The certificate
 * is read three ways: through the package manager, by opening the APK as a ZipFile, and by
 * streaming the APK with ZipInputStream. Their SHA-1 fingerprints, formatted by
 * CryptoUtilsV2.toHexStringWithColons, must agree, and then one must match a reference fingerprint
 * returned by the native library loaded in the static block. The native methods are callable only
 * after that library has loaded.
 */
package dev.dev7.appgd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class GDController {

    public static boolean IS_APPLICATION_HEALTHY = false;
    private final Context context;

    static {
        System.loadLibrary("gd");
    }

    /**
     * The flag becomes true only when the readings agree, one fingerprint matches a native
     * reference and signChecked() also returns true. With throwException true a mismatch raises a
     * RuntimeException, but the catch block below wraps it in a second RuntimeException, so
     * callers see the first one as the cause.
     */
    public GDController(Context context, boolean throwException)  {
        this.context = context;
        try {
            // One MessageDigest serves every comparison because digest() resets it after each
            // call.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

            if (CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())).equals(CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPK())))) {
                // The streamed-APK reading is compared only on Android 11 (API 30) and later.
                // Older versions compare just the package manager and ZipFile readings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())).equals(CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromSVC())))) {
                        IS_APPLICATION_HEALTHY = false;
                        if (throwException)
                            throw new RuntimeException("Application is not sign with original signature!");
                        return;
                    }
                }
                // The debug and release references are compared with the package manager
                // fingerprint and the Google reference with the ZipFile one. Both were already
                // found equal, so a match on any of the three is enough.
                if (CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())).equals(getDebugSign()) ||
                        CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPK())).equals(getGoogleSign()) ||
                        CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())).equals(getReleaseSign())) {
                    IS_APPLICATION_HEALTHY = signChecked();
                    return;
                }
            }
            IS_APPLICATION_HEALTHY = false;
            if (throwException)
                throw new RuntimeException("Application is not sign with original signature!");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a single fingerprint when all three readings agree, and otherwise one labelled line
     * per source so the disagreement shows. Any exception is returned as its text instead of being
     * thrown.
     */
    public String getSingInfo() {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            if (CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())).equals(CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPK()))) &&
                    CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())).equals(CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromSVC())))) {
                return CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI()));
            } else {
                return "API : " + CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPI())) + "\nAPK : " + CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromAPK())) +
                        "\nSVC : " + CryptoUtilsV2.toHexStringWithColons(messageDigest.digest(signatureFromSVC()));
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    private byte[] signatureFromAPI() {
        try {
            // Only the first certificate in the returned array is used.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first entry whose full name lies under META-INF/ and ends in .RSA, .DSA or .EC,
     * parses it as an X.509 certificate and returns its encoding. If no entry matches or reading
     * fails, the bytes of the text "null" are returned, and the constructor digests and compares
     * them like any other reading.
     */
    private byte[] signatureFromAPK() {
        try (ZipFile zipFile = new ZipFile(context.getPackageResourcePath())) {
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                if (zipEntry.getName().matches("(META-INF/.*)\\.(RSA|DSA|EC)")) {
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(inputStream);
                    zipFile.close();
                    return certificate.getEncoded();
                }
            }
        } catch (Exception e) {
            Log.e("signatureFromAPK", e.toString());
        }
        return "null".getBytes();
    }

    /**
     * Reads the same entries in order through a ZipInputStream on the file's descriptor rather
     * than through ZipFile's central directory. After getNextEntry the stream sits at that entry's
     * data, so the certificate is parsed straight from zis. The fallback is the same as in
     * signatureFromAPK.
     */
    private byte[] signatureFromSVC() {
        try {
            File file = new File(context.getPackageResourcePath());
            FileInputStream fileInputStream = new FileInputStream(file);
            ZipInputStream zis = new ZipInputStream(new FileInputStream(fileInputStream.getFD()));
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (zipEntry.getName().matches("(META-INF/.*)\\.(RSA|DSA|EC)")) {
                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(zis);
                    fileInputStream.close();
                    zis.close();
                    return certificate.getEncoded();
                }
            }
        } catch (Exception e) {
            Log.e("signatureFromSVC", e.toString());
        }
        return "null".getBytes();
    }

    /**
     * Public access point to the private native getSecureKey.
     */
    public static String getSecuredKey() {
        return getSecureKey();
    }

    private static native  String getReleaseSign();

    private static native  String getDebugSign();

    private static native  String getGoogleSign();

    private static native boolean signChecked();

    private static native  String getSecureKey();

}
