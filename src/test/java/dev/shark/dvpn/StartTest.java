/*
 * Tests of the start-up signature check, run with the host's installed certificate. The first test
 * puts back the real failed result and expects a warning that cannot be cancelled, whose OK
 * finishes the activity. The second test compares getSingInfo against SHA-1 digests that sha1
 * formats as colon-separated hex.
 */
package dev.shark.dvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import dev.dev7.appgd.GDController;

import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    @Test
    public void failedSignatureCheckShowsSecurityWarningWhoseOkFinishes() {
        // Precondition: with this certificate the real check fails.
        assertFalse(signatureCheckPassed);
        GDController.IS_APPLICATION_HEALTHY = signatureCheckPassed;
        MainActivity activity = launch(Intent.ACTION_MAIN);
        waitForText("Security Warning");
        assertTrue(screenText().contains("This version is not safe"));
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        clickText("OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singInfoNamesEachSourceWhenTheyDisagree() throws Exception {
        byte[] certificate = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        String info = new GDController(app, false).getSingInfo();
        // API carries the installed certificate's digest, while APK and SVC each carry the digest
        // of the text "null".
        assertEquals("API : " + sha1(certificate) + "\nAPK : " + sha1("null".getBytes()) + "\nSVC : " + sha1("null".getBytes()), info);
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(data)) {
            // Uppercase pairs joined by colons, with no leading colon; for example, the bytes 0x0A
            // and 0xFF give "0A:FF".
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
