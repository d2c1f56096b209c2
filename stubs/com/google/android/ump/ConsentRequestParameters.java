// Stand-in for the User Messaging Platform's ConsentRequestParameters (see UserMessagingPlatform).
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
