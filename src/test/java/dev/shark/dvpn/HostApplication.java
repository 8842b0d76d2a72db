package dev.shark.dvpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.CertificateFactory;

/**
 * Does the host's part that Robolectric leaves out: a device gives an installed package its
 * signing certificate before the application starts. Everything else is MainApplication's own.
 */
public class HostApplication extends MainApplication {

    @Override
    public void onCreate() {
        try (InputStream certificate = getClass().getResourceAsStream("/host-cert.pem")) {
            byte[] encoded = CertificateFactory.getInstance("X.509").generateCertificate(certificate).getEncoded();
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[]{new Signature(encoded)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
