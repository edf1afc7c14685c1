// Stand-in for ExoPlayer 2.7's DefaultRenderersFactory, written for this app. The stand-in player
// has no renderers, so this only fills the factory's parameter.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
