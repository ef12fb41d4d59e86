package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import ru.alrivio.mobile.R;

/**
 * Home screen layout: a frame that holds the launcher WebView (launcherContainer).
 */
public final class ActivityHomeBinding implements ViewBinding {
    @NonNull
    public final FrameLayout launcherContainer;

    private ActivityHomeBinding(@NonNull FrameLayout launcherContainer) {
        this.launcherContainer = launcherContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return launcherContainer;
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityHomeBinding((FrameLayout) inflater.inflate(R.layout.activity_home, null, false));
    }
}
