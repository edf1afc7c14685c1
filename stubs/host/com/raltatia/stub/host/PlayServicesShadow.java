package com.raltatia.stub.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's Play services: Robolectric's device has none. From install() to
 * reset() this shadow (named in robolectric.properties, so that every test shares one sandbox)
 * reports them available. The host, a TV device, installs them; each test chooses for itself and
 * resets when it ends.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    private static boolean sInstalled;

    @RealObject
    private GoogleApiAvailability mRealObject;

    public static void install() {
        sInstalled = true;
    }

    public static void reset() {
        sInstalled = false;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return sInstalled ? ConnectionResult.SUCCESS
                : reflector(Availability.class, mRealObject).isGooglePlayServicesAvailable(context);
    }

    @ForType(GoogleApiAvailability.class)
    interface Availability {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }
}
