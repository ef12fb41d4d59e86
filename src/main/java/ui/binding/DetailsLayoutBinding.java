/*
 * Binds the details layout. inflate builds the view tree from its layout resource, and bind
 * resolves eleven required descendants into final fields next to the ConstraintLayout root: a
 * header row, an icon, three columns, a footer and five text views. Every lookup is mandatory, so
 * a layout variant without any one of these ids cannot be bound. The object holds references only;
 * text, images and visibility are set by whoever holds the binding.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class DetailsLayoutBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * Resolved from the id header. TextTripleBinding uses the same id for a TextView, so the type
     * here depends on this layout declaring a LinearLayout under that id. A different type makes
     * bind throw ClassCastException.
     */
    @NonNull
    public final LinearLayout sectionLayout;

    @NonNull
    public final ImageView iconView;

    @NonNull
    public final LinearLayout leftLayout;

    @NonNull
    public final LinearLayout middleLayout;

    @NonNull
    public final LinearLayout rightLayout;

    @NonNull
    public final TextView titleText;

    /**
     * Resolved from the id footer, which TextTripleBinding also uses, there as a TextView. The
     * type is settled per layout, not per id.
     */
    @NonNull
    public final LinearLayout footerLayout;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView valueText;

    @NonNull
    public final TextView captionText;

    @NonNull
    public final TextView hintText;

    /**
     * Takes the twelve views in the same order bind passes them. Swapping two arguments of the
     * same type, such as two of the five LinearLayouts or two of the five TextViews, still
     * compiles but mislabels the fields.
     */
    public DetailsLayoutBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull LinearLayout sectionLayout,
            @NonNull ImageView iconView,
            @NonNull LinearLayout leftLayout,
            @NonNull LinearLayout middleLayout,
            @NonNull LinearLayout rightLayout,
            @NonNull TextView titleText,
            @NonNull LinearLayout footerLayout,
            @NonNull TextView subtitleText,
            @NonNull TextView valueText,
            @NonNull TextView captionText,
            @NonNull TextView hintText
    ) {
        this.rootLayout = rootLayout;
        this.sectionLayout = sectionLayout;
        this.iconView = iconView;
        this.leftLayout = leftLayout;
        this.middleLayout = middleLayout;
        this.rightLayout = rightLayout;
        this.titleText = titleText;
        this.footerLayout = footerLayout;
        this.subtitleText = subtitleText;
        this.valueText = valueText;
        this.captionText = captionText;
        this.hintText = hintText;
    }

    /**
     * Returns the same object bind received as its root, narrowed to ConstraintLayout so callers
     * need no cast.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    /**
     * Equivalent to inflating with no parent and no attach, so the root has no layout params until
     * something adds it to a container.
     */
    @NonNull
    public static DetailsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DetailsLayoutBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent only supplies layout params here. The third argument is false, so the inflater
        // never attaches the root itself.
        View root = inflater.inflate(AppResources.Layouts.detailsLayout, parent, false);
        // Attaching requires a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DetailsLayoutBinding bind(@NonNull View rootView) {
        // The checks run top to bottom in field order, so the first missing id is the one named in
        // the exception. If both caption and hint were absent, only caption would appear in the
        // message.
        int id = AppResources.Ids.header;
        LinearLayout sectionLayout = ViewBindings.findChildViewById(rootView, id);
        if (sectionLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.detailsIcon;
        ImageView iconView = ViewBindings.findChildViewById(rootView, id);
        if (iconView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.leftColumn;
        LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
        if (leftLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.middleColumn;
        LinearLayout middleLayout = ViewBindings.findChildViewById(rootView, id);
        if (middleLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.rightColumn;
        LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
        if (rightLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The title id is also used by ImageTextBinding and TextTripleBinding. The lookup searches
        // only below this rootView, so views in other inflated layouts that share the id are not
        // found.
        id = AppResources.Ids.title;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.footer;
        LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
        if (footerLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.subtitle;
        TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
        if (subtitleText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Each of the five text views is looked up separately. A layout that merges two of them
        // under one id still fails on the id that no longer exists.
        id = AppResources.Ids.value;
        TextView valueText = ViewBindings.findChildViewById(rootView, id);
        if (valueText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.caption;
        TextView captionText = ViewBindings.findChildViewById(rootView, id);
        if (captionText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.hint;
        TextView hintText = ViewBindings.findChildViewById(rootView, id);
        if (hintText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast last, after all eleven children are confirmed. A root that is not a
        // ConstraintLayout therefore fails with ClassCastException rather than the missing-view
        // message.
        return new DetailsLayoutBinding(
                (ConstraintLayout) rootView,
                sectionLayout,
                iconView,
                leftLayout,
                middleLayout,
                rightLayout,
                titleText,
                footerLayout,
                subtitleText,
                valueText,
                captionText,
                hintText
        );
    }
}
