/*
 * Binds a ScrollView-rooted panel with six LinearLayout sections and an icon. inflate produces the
 * tree from the scrollPanel layout, and bind resolves the top, middle, bottom, icon, left, right
 * and extra views in that order. All seven are required, and the first missing one stops binding
 * with an exception naming its id. A ScrollView can host only one direct child, so these sections
 * sit deeper in the tree, and the lookup searches the root's whole subtree below it.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class ScrollPanelBinding implements ViewBinding {
    /**
     * Typed as ScrollView because bind casts the root to it; getRoot returns the same object.
     */
    @NonNull
    public final ScrollView rootScroll;

    @NonNull
    public final LinearLayout topLayout;

    @NonNull
    public final LinearLayout middleLayout;

    @NonNull
    public final LinearLayout bottomLayout;

    /**
     * Resolved from the id panelIcon, which SettingsScrollBinding also uses for its icon.
     */
    @NonNull
    public final ImageView iconView;

    @NonNull
    public final LinearLayout leftLayout;

    @NonNull
    public final LinearLayout rightLayout;

    @NonNull
    public final LinearLayout extraLayout;

    /**
     * Six of the eight parameters are LinearLayout, so their order must match bind's call exactly.
     * Swapping two of them compiles but binds the wrong sections.
     */
    public ScrollPanelBinding(
            @NonNull ScrollView rootScroll,
            @NonNull LinearLayout topLayout,
            @NonNull LinearLayout middleLayout,
            @NonNull LinearLayout bottomLayout,
            @NonNull ImageView iconView,
            @NonNull LinearLayout leftLayout,
            @NonNull LinearLayout rightLayout,
            @NonNull LinearLayout extraLayout
    ) {
        this.rootScroll = rootScroll;
        this.topLayout = topLayout;
        this.middleLayout = middleLayout;
        this.bottomLayout = bottomLayout;
        this.iconView = iconView;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
        this.extraLayout = extraLayout;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootScroll;
    }

    /**
     * A detached inflate with no parent, so the root has no container layout params.
     */
    @NonNull
    public static ScrollPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollPanelBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The false argument prevents automatic attachment. parent, when given, only supplies
        // layout params for the root.
        View root = inflater.inflate(AppResources.Layouts.scrollPanel, parent, false);
        // A true attachToParent needs a non-null parent, as addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScrollPanelBinding bind(@NonNull View rootView) {
        // The checks follow field order. If topSection and extraSection were both missing, only
        // topSection would be reported.
        int id = AppResources.Ids.topSection;
        LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
        if (topLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.middleSection;
        LinearLayout middleLayout = ViewBindings.findChildViewById(rootView, id);
        if (middleLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.bottomSection;
        LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
        if (bottomLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The icon lookup sits between the section lookups, matching its position among the
        // constructor arguments.
        id = AppResources.Ids.panelIcon;
        ImageView iconView = ViewBindings.findChildViewById(rootView, id);
        if (iconView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.leftSection;
        LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
        if (leftLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.rightSection;
        LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
        if (rightLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.extraSection;
        LinearLayout extraLayout = ViewBindings.findChildViewById(rootView, id);
        if (extraLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast to ScrollView only after all seven children are found. Any other root
        // class throws ClassCastException here.
        return new ScrollPanelBinding(
                (ScrollView) rootView,
                topLayout,
                middleLayout,
                bottomLayout,
                iconView,
                leftLayout,
                rightLayout,
                extraLayout
        );
    }
}
