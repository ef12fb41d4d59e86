/*
 * Binds a settings screen rooted at a ScrollView. inflate creates the tree from the settingsScroll
 * layout, and bind resolves nine required descendants into final fields, including two SeekBars, a
 * SwitchCompat and two text views. The binding only hands out references; listeners for the seek
 * bars and switch, and the text shown in the labels, are set by whoever holds it. Any missing id
 * aborts bind with an exception naming that id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.build.AppResources;

public final class SettingsScrollBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the inflated root to ScrollView, so the layout's top element
     * must be one.
     */
    @NonNull
    public final ScrollView rootScroll;

    @NonNull
    public final LinearLayout contentLayout;

    /**
     * Both seek bars share a type and differ only by id, leftSeekBar versus rightSeekBar. Mixing
     * up the ids in the layout would swap them silently.
     */
    @NonNull
    public final SeekBar leftSeekBar;

    @NonNull
    public final SeekBar rightSeekBar;

    @NonNull
    public final ImageView iconView;

    /**
     * Typed as the appcompat SwitchCompat. A view of another switch class under the toggleSwitch
     * id fails the assignment with ClassCastException.
     */
    @NonNull
    public final SwitchCompat toggleSwitch;

    @NonNull
    public final LinearLayout sectionLayout;

    /**
     * Filled from the id label.
     */
    @NonNull
    public final TextView labelText;

    /**
     * Filled from the id valueLabel, not from an id named value.
     */
    @NonNull
    public final TextView valueText;

    /**
     * Filled from the id settingsFooter.
     */
    @NonNull
    public final LinearLayout footerLayout;

    /**
     * Takes ten views in bind's order. Adjacent arguments of the same type, such as the two
     * SeekBars or the two TextViews, can be swapped without a compile error.
     */
    public SettingsScrollBinding(
            @NonNull ScrollView rootScroll,
            @NonNull LinearLayout contentLayout,
            @NonNull SeekBar leftSeekBar,
            @NonNull SeekBar rightSeekBar,
            @NonNull ImageView iconView,
            @NonNull SwitchCompat toggleSwitch,
            @NonNull LinearLayout sectionLayout,
            @NonNull TextView labelText,
            @NonNull TextView valueText,
            @NonNull LinearLayout footerLayout
    ) {
        this.rootScroll = rootScroll;
        this.contentLayout = contentLayout;
        this.leftSeekBar = leftSeekBar;
        this.rightSeekBar = rightSeekBar;
        this.iconView = iconView;
        this.toggleSwitch = toggleSwitch;
        this.sectionLayout = sectionLayout;
        this.labelText = labelText;
        this.valueText = valueText;
        this.footerLayout = footerLayout;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootScroll;
    }

    /**
     * Inflates without a parent and leaves the root detached.
     */
    @NonNull
    public static SettingsScrollBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsScrollBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The inflater never attaches the root here. parent only influences the root's layout
        // params.
        View root = inflater.inflate(AppResources.Layouts.settingsScroll, parent, false);
        // Attaching with a null parent throws in addView, so callers passing true must supply a
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SettingsScrollBinding bind(@NonNull View rootView) {
        // The lookups run in field order, which decides which id appears in the exception when
        // several are missing.
        int id = AppResources.Ids.content;
        LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
        if (contentLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.leftSeekBar;
        SeekBar leftSeekBar = ViewBindings.findChildViewById(rootView, id);
        if (leftSeekBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.rightSeekBar;
        SeekBar rightSeekBar = ViewBindings.findChildViewById(rootView, id);
        if (rightSeekBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The same panelIcon id as ScrollPanelBinding. Each binding searches only its own root's
        // subtree.
        id = AppResources.Ids.panelIcon;
        ImageView iconView = ViewBindings.findChildViewById(rootView, id);
        if (iconView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The switch lookup depends on the view under toggleSwitch being a SwitchCompat, as noted
        // on the field.
        id = AppResources.Ids.toggleSwitch;
        SwitchCompat toggleSwitch = ViewBindings.findChildViewById(rootView, id);
        if (toggleSwitch == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.settingsSection;
        LinearLayout sectionLayout = ViewBindings.findChildViewById(rootView, id);
        if (sectionLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.label;
        TextView labelText = ViewBindings.findChildViewById(rootView, id);
        if (labelText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.valueLabel;
        TextView valueText = ViewBindings.findChildViewById(rootView, id);
        if (valueText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = AppResources.Ids.settingsFooter;
        LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
        if (footerLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The ScrollView cast comes after all nine checks, so a wrong root class is reported as
        // ClassCastException, not as a missing view.
        return new SettingsScrollBinding(
                (ScrollView) rootView,
                contentLayout,
                leftSeekBar,
                rightSeekBar,
                iconView,
                toggleSwitch,
                sectionLayout,
                labelText,
                valueText,
                footerLayout
        );
    }
}
