package com.google.android.ump;

/** Stand-in for the User Messaging Platform, which is not served here: only the members the app calls. */
public class ConsentRequestParameters {

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
