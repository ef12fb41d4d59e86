package ru.alrivio.mobile.core;

import android.app.Activity;

/**
 * Stand-in for GTASA, the game engine's activity (native renderer and game loop), which is not
 * rebuilt here. A plain Activity that loads no native library, so SAMP's native calls throw
 * UnsatisfiedLinkError, which SAMP catches. The engine pauses with the activity: onPause and
 * onResume report it through setPauseState, which SAMP overrides.
 */
public class GTASA extends Activity {

    public void setPauseState(boolean paused) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        setPauseState(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPauseState(false);
    }
}
