// Stand-in for Fabric, written for this app: there is no Twitter sign-in here, so setting up kits
// does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
