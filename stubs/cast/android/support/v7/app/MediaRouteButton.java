// Stand-in for mediarouter-v7's MediaRouteButton, written for this app: a plain View that the
// layouts inflate. VideoCastManager.addMediaRouterButton gives it its click action.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
