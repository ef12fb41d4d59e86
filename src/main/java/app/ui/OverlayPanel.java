/*
 * Adds a full-screen layer over the activity's content once, when constructed, and afterwards only
 * switches its visibility.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.build.AppResources;

/**
 * OverlayPanel - полноэкранный оверлей поверх активити.
 */
public class OverlayPanel {

    public Activity activity;
    public ConstraintLayout layout;

    public OverlayPanel(Activity root)
    {
        activity = root;
        layout = (ConstraintLayout)root.getLayoutInflater().inflate(AppResources.Layouts.overlay, null);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addContentView(layout, params);
    }

    public void hide()
    {
        // INVISIBLE, unlike GONE, keeps the layer's size and place in the layout while hidden.
        layout.setVisibility(View.INVISIBLE);
    }

    public void show()
    {
        layout.setVisibility(View.VISIBLE);
    }
}
