/*
 * Hand-written view binding for the splash layout. inflate() builds the layout with no parent and
 * wraps its root in the binding. That root is cast to FrameLayout, so the layout's root element
 * must be a FrameLayout or the cast throws ClassCastException.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import ru.alrivio.mobile.R;

/**
 * Splash screen layout: a frame that holds the launcher WebView (launcherContainer).
 */
public final class ActivitySplashBinding implements ViewBinding {
    @NonNull
    public final FrameLayout launcherContainer;

    private ActivitySplashBinding(@NonNull FrameLayout launcherContainer) {
        this.launcherContainer = launcherContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // The container is the layout's root view itself; there is no wrapper view above it.
        return launcherContainer;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the returned root is not attached anywhere,
        // so the caller has to place it in a window.
        return new ActivitySplashBinding((FrameLayout) inflater.inflate(R.layout.activity_splash, null, false));
    }
}
