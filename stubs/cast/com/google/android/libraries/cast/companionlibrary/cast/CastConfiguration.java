// Stand-in for the Cast Companion Library's CastConfiguration, written for this app: holds the
// receiver application id that VideoCastManager.initialize is given.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    final String applicationId;

    private CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public CastConfiguration build() {
            return new CastConfiguration(applicationId);
        }
    }
}
