// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform;
// not the library, which Maven Central does not serve). There is no consent server: the consent
// information answers as the platform does for a user whom no consent is required of (outside the
// regions that need one): after an update, ads may be requested, no consent form is shown and no
// privacy options form is required. Before the first update of the process the status is unknown
// and ads may not be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    /** No consent form is required: the listener hears at once that none was shown. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** No privacy options form is required, so none can be shown. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required"));
    }
}
