// Stand-in for play-services-gcm's InstanceID, written for this app: there is no push service
// here, so the instance id is a random UUID kept for the life of the process and a token is
// derived from it, the app's package name, the authorized entity and the scope.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {

    private static final String ID = UUID.randomUUID().toString();

    private final String mPackageName;

    private InstanceID(Context context) {
        mPackageName = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return ID;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String source = mPackageName + ":" + ID + ":" + authorizedEntity + ":" + scope;
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
