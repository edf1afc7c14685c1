// Stand-in for play-services-gcm's GoogleCloudMessaging, written for this app: the scope name
// under which InstanceID hands out push tokens.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
