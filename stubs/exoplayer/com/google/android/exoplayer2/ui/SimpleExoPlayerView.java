// Stand-in for ExoPlayer 2.7's SimpleExoPlayerView, written for this app: an inflatable
// FrameLayout that holds the player and acts on media keys as the player's controller would.
// It draws neither video nor a controller, and reads no XML attributes of its own.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public final class SimpleExoPlayerView extends FrameLayout {
    private static final int FAST_FORWARD_MS = 15000;
    private static final int REWIND_MS = 5000;

    private Player player;
    private boolean useController = true;

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    /** There is no controller to draw, so this shows nothing. */
    public void showController() {
    }

    /**
     * With the controller in use, acts on a media key when it goes down: play/pause, play, pause,
     * fast forward and rewind. Returns whether the key is one of these.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (!useController || player == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down) {
                    player.setPlayWhenReady(true);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down) {
                    player.setPlayWhenReady(false);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (down) {
                    player.seekTo(player.getCurrentPosition() + FAST_FORWARD_MS);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) {
                    player.seekTo(Math.max(0, player.getCurrentPosition() - REWIND_MS));
                }
                return true;
            default:
                return false;
        }
    }
}
