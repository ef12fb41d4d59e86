/*
 * Binds a row built from a LinearLayout root holding an image and two text views. inflate creates
 * it from the imageText layout, and bind resolves image, title and description by id, throwing on
 * the first one that is absent. The resulting object just carries those references for callers to
 * fill with content.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class ImageTextBinding implements ViewBinding {
    /**
     * Typed as LinearLayout because bind casts the root to that class, and getRoot returns it with
     * the same narrowed type.
     */
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageView iconView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView descriptionText;

    /**
     * Assigns the four views without checking them. Only bind ensures they come from one inflated
     * tree.
     */
    public ImageTextBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull ImageView iconView,
            @NonNull TextView titleText,
            @NonNull TextView descriptionText
    ) {
        this.rootLayout = rootLayout;
        this.iconView = iconView;
        this.titleText = titleText;
        this.descriptionText = descriptionText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflates detached and without a parent, so no container layout params are applied to the
     * root.
     */
    @NonNull
    public static ImageTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImageTextBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The false argument keeps the inflater from attaching. parent, if given, only shapes the
        // root's layout params.
        View root = inflater.inflate(AppResources.Layouts.imageText, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageTextBinding bind(@NonNull View rootView) {
        // Filled into iconView from the id image. The lookups run image, title, description, so
        // the first missing one in that order is named.
        int id = AppResources.Ids.image;
        ImageView iconView = ViewBindings.findChildViewById(rootView, id);
        if (iconView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.title;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.description;
        TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
        if (descriptionText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Throws ClassCastException if the imageText layout's root is not a LinearLayout, after
        // all three children were found.
        return new ImageTextBinding(
                (LinearLayout) rootView,
                iconView,
                titleText,
                descriptionText
        );
    }
}
