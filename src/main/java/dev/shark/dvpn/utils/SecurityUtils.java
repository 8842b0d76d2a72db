/*
 * Decides at construction whether the installed package's signing certificates match configured
 * issuer names and SHA-256 fingerprints, and stores a positive result in preferences. A stored
 * "true" skips all checking for later instances, while a negative result is never stored, so the
 * check runs again each time. isApplicationSafe returns only the flag that the constructor set.
 */
package dev.shark.dvpn.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SecurityUtils {
    private boolean IS_APPLICATION_SAFE = false;

    public SecurityUtils(Context context){
        // A missing preference reads as "false". Any value other than exactly "true" runs the full
        // check.
        String IS_APP_SAFE = PreferencesUtils.getStringSinglePrefs("IS_APPLICATION_SAFE", "false");
        if(IS_APP_SAFE.equals("true")){
            this.IS_APPLICATION_SAFE = true;
            return;
        }
        //Check signature
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES
                                                                                );
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                //Convert to X509Certificate
                byte[] signatureBytes = signature.toByteArray();
                InputStream certStream = new ByteArrayInputStream(signatureBytes);
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                // Each signature is parsed as an X.509 certificate only so that its issuer can be
                // read.
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certStream);

                //Check SHA256 value
                MessageDigest mdHash = MessageDigest.getInstance("SHA-256");
                //Issuers list for check
                for (String issuer : AppConfigs.SK_ISS) {
                    // The issuer test is a case-insensitive substring match against each SK_ISS
                    // entry.
                    String x509Principal = cert.getIssuerDN().toString().toLowerCase();
                    if (x509Principal.contains(issuer.toLowerCase())) {
                        for (String hash : AppConfigs.SK_SHA256) {
                            // The digest covers the raw signature bytes rather than the parsed
                            // certificate. Each digest() call resets mdHash, so reusing it starts
                            // fresh.
                            String sha256Sign = CryptoUtils.toHexStringWithColons(
                                    mdHash.digest(signature.toByteArray())
                                                                                 );
                            if (sha256Sign.equals(CryptoUtils.Base64Decode(hash))) {
                                IS_APPLICATION_SAFE = true;
                                // This leaves only the hash loop. The remaining issuers and
                                // signatures still run, and only the catch block clears the flag.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, even after an earlier match, ends the check with false.
            this.IS_APPLICATION_SAFE = false;
            Log.e("CERTIFICATE", e.toString());
        }
        if(IS_APPLICATION_SAFE){
            PreferencesUtils.setStringSinglePref("IS_APPLICATION_SAFE", "true");
        }
    }


    public boolean isApplicationSafe(){
        return this.IS_APPLICATION_SAFE;
    }
}
