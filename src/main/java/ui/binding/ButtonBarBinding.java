/*
 * Wraps the button-bar layout so its views can be used through typed fields. inflate turns the
 * layout resource into a view tree. bind then looks up five required descendants by id and keeps
 * them next to the ConstraintLayout root. Callers read the public final fields instead of calling
 * findViewById again, and getRoot returns the root for adding to a parent or setting as content.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

import ru.alrivio.launcher.utils.CustomEditText;

public final class ButtonBarBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final Button firstButton;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final Button thirdButton;

    /**
     * Typed as the project's CustomEditText. The view under id inputField must be that class or a
     * subclass, or the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final CustomEditText inputText;

    /**
     * Filled from the id buttonBar, not from an id matching the field name.
     */
    @NonNull
    public final LinearLayout bottomLayout;

    /**
     * Stores the given views as they are, with no lookups or checks. bind is the path that
     * confirms each view exists before calling this.
     */
    public ButtonBarBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull Button firstButton,
            @NonNull Button secondButton,
            @NonNull Button thirdButton,
            @NonNull CustomEditText inputText,
            @NonNull LinearLayout bottomLayout
    ) {
        this.rootLayout = rootLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.inputText = inputText;
        this.bottomLayout = bottomLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    /**
     * No parent is given, so the root gets no layout params from a container and is returned
     * detached.
     */
    @NonNull
    public static ButtonBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ButtonBarBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing parent with false lets the inflater build the root's layout params from parent
        // without attaching it. Attaching is done separately below.
        View root = inflater.inflate(AppResources.Layouts.buttonBar, parent, false);
        // If attachToParent is true, parent must be non-null, or addView is called on null and
        // throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ButtonBarBinding bind(@NonNull View rootView) {
        // The lookups run in field order. When several ids are missing, the exception names only
        // the first: with firstButton present and secondButton absent, the message names the
        // secondButton id.
        int id = AppResources.Ids.firstButton;
        Button firstButton = ViewBindings.findChildViewById(rootView, id);
        if (firstButton == null) {
            // getResourceName gives the full package:type/entry name of the id, so the message
            // identifies exactly which view the layout lacks.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.secondButton;
        Button secondButton = ViewBindings.findChildViewById(rootView, id);
        if (secondButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.thirdButton;
        Button thirdButton = ViewBindings.findChildViewById(rootView, id);
        if (thirdButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.inputField;
        CustomEditText inputText = ViewBindings.findChildViewById(rootView, id);
        if (inputText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.buttonBar;
        LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
        if (bottomLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast throws ClassCastException if the layout's top element is not a
        // ConstraintLayout. It runs only after all five children have been found.
        return new ButtonBarBinding(
                (ConstraintLayout) rootView,
                firstButton,
                secondButton,
                thirdButton,
                inputText,
                bottomLayout
        );
    }
}
