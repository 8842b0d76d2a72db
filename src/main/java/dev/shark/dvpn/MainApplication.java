/*
 * Runs process-wide setup before any activity starts: the signature check, the preferences context
 * and V2Ray controller initialisation.
 */
package dev.shark.dvpn;

import android.app.Application;

import dev.dev7.appgd.GDController;
import dev.shark.dvpn.utils.PreferencesUtils;
import dev.shark.lib.v2ray.V2rayController;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // throwException is false, so a failed check only leaves
        // GDController.IS_APPLICATION_HEALTHY false for MainActivity to act on.
        new GDController(this, false);

        PreferencesUtils.setPreferenceContext(this);

        V2rayController.init(this,R.drawable.ic_launcher,"Shark VPN");

    }

}
