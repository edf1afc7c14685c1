// Stand-in for Twitter Kit's TwitterAuthConfig, written for this app: the consumer key and secret
// given to the Twitter kit, which does nothing with them.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
