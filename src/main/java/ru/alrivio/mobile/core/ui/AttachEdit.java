/*
 * Adds a full-screen overlay with seven selectable cards and four buttons to an activity, and
 * bridges it to native methods. Clicking a card stores its slot number in selectedIndex and
 * highlights only that card. Cancel and confirm forward that index to AttachClick through the
 * shared touch listener, while save and exit hide the overlay before calling Save or Exit. The
 * overlay starts hidden; expand and collapse toggle it through ViewUtils and keep expanded in
 * step, while showLayout and hideLayout change visibility directly.
 */
package ru.alrivio.mobile.core.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.build.AppResources.ColorRes;
import app.build.AppResources.Ids;
import app.build.AppResources.Layouts;

import ru.alrivio.launcher.utils.ViewUtils;

public class AttachEdit {
    public Activity activity;
    public Button cancelButton;
    public Button confirmButton;
    public Button saveButton;
    public Button exitButton;
    public ConstraintLayout card2;
    public ConstraintLayout card0;
    public ConstraintLayout card1;
    public ConstraintLayout card3;
    public ConstraintLayout card4;
    public ConstraintLayout card5;
    public ConstraintLayout card6;
    public ConstraintLayout rootLayout;
    public boolean expanded;

    /**
     * The bodies come from native code; the Java side calls them only from view listeners.
     */
    public native void Exit();
    public native void AttachClick(int index, boolean isConfirm);
    public native void Save();

    /**
     * -1 means no card has been picked yet; pressing cancel or confirm before any card click
     * passes -1 to AttachClick as is.
     */
    public int selectedIndex = -1;

    /**
     * Each cardN listener stores slotN, so the cards map to indexes 0 through 6.
     */
    public final int slot0 = 0;
    public final int slot1 = 1;
    public final int slot2 = 2;
    public final int slot3 = 3;
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot6 = 6;

    /**
     * Counts down the move events ignored after a press before repeated AttachClick calls begin;
     * both buttons share it.
     */
    public int moveGuard = 0;

    public AttachEdit(Activity activity) {
        this.activity = activity;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent and attached through addContentView so it lies over the
        // existing content. The lookups below go through the activity, so they resolve only after
        // this call.
        ConstraintLayout layout = (ConstraintLayout) layoutInflater.inflate(Layouts.attach_edit, null);
        activity.addContentView(layout, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        cancelButton = (Button) activity.findViewById(Ids.cancel_button);
        // Cancel and confirm use touch listeners rather than click listeners so that holding the
        // button can repeat the call.
        cancelButton.setOnTouchListener(touchListener);
        confirmButton = (Button) activity.findViewById(Ids.confirm_button);
        confirmButton.setOnTouchListener(touchListener);
        saveButton = (Button) activity.findViewById(Ids.save_button);
        saveButton.setOnClickListener(this::onSaveClicked);
        exitButton = (Button) activity.findViewById(Ids.exit_button);
        exitButton.setOnClickListener(this::onExitClicked);
        card2 = (ConstraintLayout) activity.findViewById(Ids.card_2);
        card2.setOnClickListener(this::onCard2Clicked);
        card0 = (ConstraintLayout) activity.findViewById(Ids.card_0);
        card0.setOnClickListener(this::onCard0Clicked);
        card1 = (ConstraintLayout) activity.findViewById(Ids.card_1);
        card1.setOnClickListener(this::onCard1Clicked);
        card3 = (ConstraintLayout) activity.findViewById(Ids.card_3);
        card3.setOnClickListener(this::onCard3Clicked);
        card4 = (ConstraintLayout) activity.findViewById(Ids.card_4);
        card4.setOnClickListener(this::onCard4Clicked);
        card5 = (ConstraintLayout) activity.findViewById(Ids.card_5);
        card5.setOnClickListener(this::onCard5Clicked);
        card6 = (ConstraintLayout) activity.findViewById(Ids.card_6);
        card6.setOnClickListener(this::onCard6Clicked);
        rootLayout = (ConstraintLayout) activity.findViewById(Ids.root_layout);
        expanded = false;
        // The overlay starts hidden and marked as collapsed.
        ViewUtils.hide(rootLayout, true);
    }

    /**
     * Clears the tint on the first child of all seven cards, then tints the first child of v with
     * the card_selected color, so exactly one card stays highlighted. v must be a ConstraintLayout
     * with at least one child.
     */
    public void resetTints(View v) {
        card2.getChildAt(0).setBackgroundTintList(null);
        card0.getChildAt(0).setBackgroundTintList(null);
        card1.getChildAt(0).setBackgroundTintList(null);
        card3.getChildAt(0).setBackgroundTintList(null);
        card4.getChildAt(0).setBackgroundTintList(null);
        card5.getChildAt(0).setBackgroundTintList(null);
        card6.getChildAt(0).setBackgroundTintList(null);
        ((ConstraintLayout) v).getChildAt(0).setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(ColorRes.card_selected)));
    }

    public void collapse() {
        expanded = false;
        ViewUtils.hide(rootLayout, true);
    }

    /**
     * Sets GONE directly, bypassing ViewUtils and leaving expanded unchanged.
     */
    public void hideLayout() {
        rootLayout.setVisibility(View.GONE);
    }

    // Нажатие шлёт AttachClick сразу, удержание — повторно после паузы в несколько событий движения
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index bits, so multi-touch variants of an action still
            // match.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // A press only arms the guard; nothing is sent until a move or release.
                case MotionEvent.ACTION_DOWN:
                    moveGuard = 10;
                    break;
                // A release sends one AttachClick: cancelButton sends false, and any other view
                // using this listener (confirm) sends true.
                case MotionEvent.ACTION_UP:
                    if (v == cancelButton) {
                        AttachClick(AttachEdit.this.selectedIndex, false);
                    } else {
                        AttachClick(AttachEdit.this.selectedIndex, true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // After a press the guard is 10. Moves 1 to 9 bring it down to 9..1 and are
                    // swallowed, and the 10th brings it to 0 and sends. Every later move sends
                    // again, since the guard stays at 0.
                    if (moveGuard > 0 && --moveGuard > 0) {
                        return true;
                    }
                    if (v == cancelButton) {
                        AttachClick(AttachEdit.this.selectedIndex, false);
                    } else {
                        AttachClick(AttachEdit.this.selectedIndex, true);
                    }
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the buttons never reach their normal click handling.
            return true;
        }
    };

    /**
     * Hides the overlay first, then lets native code save.
     */
    public final void onSaveClicked(View v) {
        ViewUtils.hide(rootLayout, true);
        Save();
    }

    public final void onExitClicked(View v) {
        ViewUtils.hide(rootLayout, true);
        Exit();
    }

    public final void onCard2Clicked(View v) {
        selectedIndex = slot2;
        resetTints(v);
    }

    public final void onCard0Clicked(View v) {
        selectedIndex = slot0;
        resetTints(v);
    }

    public final void onCard1Clicked(View v) {
        selectedIndex = slot1;
        resetTints(v);
    }

    public final void onCard3Clicked(View v) {
        selectedIndex = slot3;
        resetTints(v);
    }

    public final void onCard4Clicked(View v) {
        selectedIndex = slot4;
        resetTints(v);
    }

    public final void onCard5Clicked(View v) {
        selectedIndex = slot5;
        resetTints(v);
    }

    public final void onCard6Clicked(View v) {
        selectedIndex = slot6;
        resetTints(v);
    }

    public void expand() {
        expanded = true;
        ViewUtils.show(rootLayout, true);
    }

    /**
     * Sets VISIBLE directly, bypassing ViewUtils and leaving expanded unchanged.
     */
    public void showLayout() {
        rootLayout.setVisibility(View.VISIBLE);
    }

}
