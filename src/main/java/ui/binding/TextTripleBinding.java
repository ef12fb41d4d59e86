/*
 * Binds a LinearLayout holding three text views, found by the header, title and footer ids.
 * inflate builds it from the textTriple layout, and bind resolves all three or throws on the first
 * missing one. The binding just exposes those references, together with the root, for callers to
 * fill.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class TextTripleBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootLayout;

    /**
     * Uses the header id, which DetailsLayoutBinding binds to a LinearLayout. In this layout the
     * view under that id must be a TextView.
     */
    @NonNull
    public final TextView headerText;

    @NonNull
    public final TextView titleText;

    /**
     * Uses the footer id, which DetailsLayoutBinding binds as a LinearLayout. Here it must be a
     * TextView.
     */
    @NonNull
    public final TextView footerText;

    /**
     * All three text parameters share a type, so the argument order has to match bind's, or the
     * header, title and footer fields get swapped.
     */
    public TextTripleBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull TextView headerText,
            @NonNull TextView titleText,
            @NonNull TextView footerText
    ) {
        this.rootLayout = rootLayout;
        this.headerText = headerText;
        this.titleText = titleText;
        this.footerText = footerText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootLayout;
    }

    /**
     * No parent and no attachment, so the root has no container layout params.
     */
    @NonNull
    public static TextTripleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TextTripleBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent only shapes the root's layout params here; attachment follows below.
        View root = inflater.inflate(AppResources.Layouts.textTriple, parent, false);
        // Attaching needs a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TextTripleBinding bind(@NonNull View rootView) {
        // The lookups run header, title, footer. If title and footer were both missing, the
        // message would name title.
        int id = AppResources.Ids.header;
        TextView headerText = ViewBindings.findChildViewById(rootView, id);
        if (headerText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.title;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.footer;
        TextView footerText = ViewBindings.findChildViewById(rootView, id);
        if (footerText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root cast throws ClassCastException if the textTriple layout's top element is not a
        // LinearLayout, and only after all three text views are found.
        return new TextTripleBinding(
                (LinearLayout) rootView,
                headerText,
                titleText,
                footerText
        );
    }
}
