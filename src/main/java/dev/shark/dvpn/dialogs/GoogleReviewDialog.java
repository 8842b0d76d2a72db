/*
 * Counts app opens in preferences and, once a remote threshold is reached, asks the Play in-app
 * review API for review info and launches the review flow. The constructor does all the work: it
 * increments the counter, checks three gates (not yet reviewed, count at least the configured
 * step, show status), then requests review info asynchronously and launches the flow when that
 * request succeeds. Completion of the flow marks the review as seen; a failed request is only
 * reported as an event.
 */
package dev.shark.dvpn.dialogs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import dev.shark.dvpn.api.ApiJobHandler;
import dev.shark.dvpn.utils.AppConfigs;
import dev.shark.dvpn.utils.PreferencesUtils;

import java.util.Random;

public class GoogleReviewDialog {


    public GoogleReviewDialog(Context context, Activity activity) {
        try {
            // The counter is stored as a string and incremented on every construction, even when
            // no review follows; "4" becomes "5". A non-numeric stored value makes parseInt throw,
            // and the catch skips the whole attempt.
            PreferencesUtils.setStringSinglePref("user_app_open_steps", String.valueOf(Integer.parseInt(PreferencesUtils.getStringSinglePrefs("user_app_open_steps", "0")) + 1));
            // The conditions short-circuit left to right, so the random draw in
            // shouldShowGoogleDialog happens only after the first two pass. With
            // google_review_show_steps "3", the counter passes from its third increment on. A
            // missing config key throws and is swallowed.
            if (PreferencesUtils.getStringSinglePrefs("user_saw_in_app_review", "false").equals("false") &&
                    (Integer.parseInt(PreferencesUtils.getStringSinglePrefs("user_app_open_steps", "0")) >= Integer.parseInt(AppConfigs.APP_DATA.getString("google_review_show_steps"))) &&
                    shouldShowGoogleDialog(AppConfigs.APP_DATA.getString("google_review_show_status"))) {
                ReviewManager manager = ReviewManagerFactory.create(context);
                Task<ReviewInfo> request = manager.requestReviewFlow();

                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();

                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        // Setting user_saw_in_app_review to "true" makes every later construction
                        // stop at the first condition.
                        flow.addOnCompleteListener(task2 -> {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            PreferencesUtils.setStringSinglePref("user_saw_in_app_review", "true");
                            ApiJobHandler.setEvent(activity, "GOOGLE_REVIEW_SUCCESSFUL", "user rate to application");
                        });
                    } else {
                        // There was some problem, continue regardless of the result.
                        ApiJobHandler.setEvent(activity, "GOOGLE_REVIEW_NOT_SUCCESSFUL", "error in google review loader");
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Maps the remote status: "enable" gives true, "random" gives true when nextInt(10) is one of
     * 0, 2, 4, 6 or 8 (five of ten values, about half the time), and any other text gives false.
     */
    private boolean shouldShowGoogleDialog(String show_status) {
        if (show_status.equals("enable")) {
            return true;
        } else if (show_status.equals("random")) {
            return new Random().nextInt(10) % 2 == 0;
        } else {
            return false;
        }
    }


}
