// Stand-in for the snowdream updater's UpdateOptions, written for this app: where and how often
// UpdateManager checks for an update.
package com.github.snowdream.android.app;

import android.content.Context;

public final class UpdateOptions {

    final String checkUrl;
    final UpdatePeriod updatePeriod;
    final boolean checkPackageName;

    private UpdateOptions(Builder builder) {
        checkUrl = builder.checkUrl;
        updatePeriod = builder.updatePeriod;
        checkPackageName = builder.checkPackageName;
    }

    public static class Builder {
        private String checkUrl;
        private UpdatePeriod updatePeriod = new UpdatePeriod(0);
        private boolean checkPackageName;

        public Builder(Context context) {
        }

        public Builder checkUrl(String checkUrl) {
            this.checkUrl = checkUrl;
            return this;
        }

        /** JSON is the only format (see UpdateManager), so there is nothing to keep. */
        public Builder updateFormat(UpdateFormat updateFormat) {
            return this;
        }

        public Builder updatePeriod(UpdatePeriod updatePeriod) {
            this.updatePeriod = updatePeriod;
            return this;
        }

        public Builder checkPackageName(boolean checkPackageName) {
            this.checkPackageName = checkPackageName;
            return this;
        }

        public UpdateOptions build() {
            return new UpdateOptions(this);
        }
    }
}
