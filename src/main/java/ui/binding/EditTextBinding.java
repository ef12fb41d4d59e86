/*
 * Binds the edit-text layout and keeps its root as a plain View, so bind accepts any root class
 * without a cast. Three children are required, and bind throws if any is missing. The container
 * under optionalContainer is looked up but may come back null, so callers must null-check
 * optionalLayout before using it.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class EditTextBinding implements ViewBinding {
    @NonNull
    public final View rootView;

    /**
     * Null when the inflated layout has no view with id optionalContainer. The other three view
     * fields are always set by bind.
     */
    @Nullable
    public final LinearLayout optionalLayout;

    @NonNull
    public final EditText inputText;

    @NonNull
    public final ImageView actionIcon;

    @NonNull
    public final LinearLayout actionLayout;

    /**
     * optionalLayout is the only parameter that may be null. The rest are expected to be the views
     * bind found.
     */
    public EditTextBinding(
            @NonNull View rootView,
            @Nullable LinearLayout optionalLayout,
            @NonNull EditText inputText,
            @NonNull ImageView actionIcon,
            @NonNull LinearLayout actionLayout
    ) {
        this.rootView = rootView;
        this.optionalLayout = optionalLayout;
        this.inputText = inputText;
        this.actionIcon = actionIcon;
        this.actionLayout = actionLayout;
    }

    /**
     * Returns the root exactly as passed to bind, with no narrowing to a layout class.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static EditTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditTextBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent is used only to derive layout params for the root. Attachment is decided below by
        // attachToParent.
        View root = inflater.inflate(AppResources.Layouts.editText, parent, false);
        // A true attachToParent with a null parent throws when addView is called.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EditTextBinding bind(@NonNull View rootView) {
        // Optional view: may be absent, so no null check
        LinearLayout optionalLayout = ViewBindings.findChildViewById(rootView, AppResources.Ids.optionalContainer);

        // The required lookups start after the optional one. Their order decides which id the
        // exception reports when more than one is missing.
        int id = AppResources.Ids.input;
        EditText inputText = ViewBindings.findChildViewById(rootView, id);
        if (inputText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.actionIcon;
        ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
        if (actionIcon == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.actionContainer;
        LinearLayout actionLayout = ViewBindings.findChildViewById(rootView, id);
        if (actionLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // rootView is passed on uncast, unlike the bindings whose root must be a specific layout
        // class.
        return new EditTextBinding(
                rootView,
                optionalLayout,
                inputText,
                actionIcon,
                actionLayout
        );
    }
}
