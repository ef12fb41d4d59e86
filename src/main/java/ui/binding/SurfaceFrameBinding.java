/*
 * Binds a FrameLayout-rooted layout that holds a SurfaceView and an overlay frame. inflate builds
 * it from the surfaceFrame layout, and bind looks up the surface and overlay by id. frameRoot and
 * contentFrame end up as one object, so a change made through either field affects the same view.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class SurfaceFrameBinding implements ViewBinding {
    @NonNull
    public final FrameLayout frameRoot;

    /**
     * The same instance as frameRoot. Adding children here adds them directly to the root.
     */
    @NonNull
    public final FrameLayout contentFrame;

    @NonNull
    public final SurfaceView surfaceView;

    /**
     * Required like the surface. bind throws if the overlay id is absent.
     */
    @NonNull
    public final FrameLayout overlayFrame;

    /**
     * Nothing here requires frameRoot and contentFrame to differ; bind passes the same object for
     * both.
     */
    public SurfaceFrameBinding(
            @NonNull FrameLayout frameRoot,
            @NonNull FrameLayout contentFrame,
            @NonNull SurfaceView surfaceView,
            @NonNull FrameLayout overlayFrame
    ) {
        this.frameRoot = frameRoot;
        this.contentFrame = contentFrame;
        this.surfaceView = surfaceView;
        this.overlayFrame = overlayFrame;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return frameRoot;
    }

    /**
     * Inflates with no parent, so the root starts detached and without container layout params.
     */
    @NonNull
    public static SurfaceFrameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SurfaceFrameBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // With false, the inflater only uses parent for layout params and leaves attaching to the
        // check below.
        View root = inflater.inflate(AppResources.Layouts.surfaceFrame, parent, false);
        // A true attachToParent requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SurfaceFrameBinding bind(@NonNull View rootView) {
        // The root frame also serves as the content frame
        FrameLayout frameRoot = (FrameLayout) rootView;

        // The surface is checked before the overlay, so if both are missing only the surface id is
        // reported.
        int id = AppResources.Ids.surface;
        SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
        if (surfaceView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The overlay's own variable carries its id into the exception message if the lookup
        // fails.
        int idOverlay = AppResources.Ids.overlay;
        FrameLayout overlayFrame = ViewBindings.findChildViewById(rootView, idOverlay);
        if (overlayFrame == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(idOverlay));
        }

        // frameRoot is passed twice, filling both the root and content fields with the same
        // FrameLayout.
        return new SurfaceFrameBinding(
                frameRoot,
                frameRoot,
                surfaceView,
                overlayFrame
        );
    }
}
