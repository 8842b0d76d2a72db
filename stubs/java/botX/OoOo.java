package botX;

import android.app.Activity;

/**
 * Stand-in for an outside library that MainActivity calls before anything else; it can't be
 * had here and does nothing the app's jobs depend on.
 */
public class OoOo {

    public static void get(Activity activity) {
    }
}
