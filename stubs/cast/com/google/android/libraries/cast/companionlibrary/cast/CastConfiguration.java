// Stand-in for the Cast Companion Library's CastConfiguration, written for this app: what
// VideoCastManager.initialize is given. The single cast device here runs any receiver, so the
// receiver application id the builder is given is not kept.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    private CastConfiguration() {
    }

    public static class Builder {
        public Builder(String applicationId) {
        }

        public CastConfiguration build() {
            return new CastConfiguration();
        }
    }
}
