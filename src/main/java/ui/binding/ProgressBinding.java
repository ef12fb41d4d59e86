/*
 * Binds the progress layout, which needs a single ProgressBar under a ConstraintLayout root.
 * inflate builds the tree from its layout resource, and bind confirms the bar exists before
 * wrapping the root and the bar.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class ProgressBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Stores both views without validation; bind is the checked way to obtain them.
     */
    public ProgressBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull ProgressBar progressBar
    ) {
        this.rootLayout = rootLayout;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    @NonNull
    public static ProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ProgressBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent only provides layout params; attachment happens below and needs a non-null
        // parent.
        View root = inflater.inflate(AppResources.Layouts.progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProgressBinding bind(@NonNull View rootView) {
        // The only required child. If it is missing, bind throws with the progress id's resource
        // name.
        int id = AppResources.Ids.progress;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root cast happens after the bar is found, so a wrong root class surfaces as
        // ClassCastException.
        return new ProgressBinding(
                (ConstraintLayout) rootView,
                progressBar
        );
    }
}
