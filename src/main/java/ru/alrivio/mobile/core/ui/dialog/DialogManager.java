package ru.alrivio.mobile.core.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import app.build.AppResources;
import ru.alrivio.launcher.utils.CustomRecyclerView;
import ru.alrivio.launcher.utils.ViewUtils;
import ru.alrivio.mobile.core.SAMP;

/**
 * Server dialog over the game. Styles: 0 message, 1 input, 2 list, 3 password input, 4 tab list,
 * 5 tab list whose first row is the header. The left button answers 1, the right one 0, and a
 * second tap on the selected row answers 1. The answer goes to native code with the list item
 * (-1 outside lists) and the input or the row's first column as UTF-8, as showDialog decodes.
 */
public class DialogManager {
    public static final int STYLE_MESSAGE = 0;
    public static final int STYLE_INPUT = 1;
    public static final int STYLE_LIST = 2;
    public static final int STYLE_PASSWORD = 3;
    public static final int STYLE_TABLIST = 4;
    public static final int STYLE_TABLIST_HEADERS = 5;

    public final SAMP samp;
    /**
     * Stays true while the dialog is paused, so it comes back on resume.
     */
    public boolean isShowing;
    public int dialogId = -1;
    public int style;
    public int listItem = -1;
    public String listText = "";

    public final FrameLayout root;
    public final TextView titleView;
    public final TextView bodyView;
    public final EditText inputView;
    public final ColumnListAdapter.RowViewHolder header;
    public final CustomRecyclerView listView;
    public final Button leftButton;
    public final Button rightButton;

    public DialogManager(SAMP samp) {
        this.samp = samp;
        // The dimmed root takes the touches, so the game under the dialog gets none.
        root = new FrameLayout(samp);
        root.setBackgroundColor(0x99000000);
        root.setClickable(true);
        LinearLayout box = new LinearLayout(samp);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xF810131D);
        int padding = (int) ViewUtils.scaleDimension(samp, 32f);
        box.setPadding(padding, padding, padding, padding);
        root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        titleView = new TextView(samp);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFFF5A524);
        box.addView(titleView);
        bodyView = new TextView(samp);
        bodyView.setTextColor(0xFFFFFFFF);
        box.addView(bodyView);
        inputView = new EditText(samp);
        inputView.setSingleLine(true);
        inputView.setTextColor(0xFFFFFFFF);
        box.addView(inputView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The header is a list row, so its columns line up with the rows below it.
        header = new ColumnListAdapter.RowViewHolder(samp.getLayoutInflater().inflate(AppResources.Layouts.column_list_row, box, false));
        ViewUtils.scaleViewToScreen(samp, header.rowView);
        header.selectedIcon.setVisibility(View.GONE);
        header.expandLabel.setVisibility(View.GONE);
        box.addView(header.rowView);
        listView = new CustomRecyclerView(samp);
        listView.setLayoutManager(new LinearLayoutManager(samp));
        box.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(samp);
        buttons.setGravity(Gravity.CENTER);
        leftButton = new Button(samp);
        leftButton.setOnClickListener(v -> respond(1));
        buttons.addView(leftButton);
        rightButton = new Button(samp);
        rightButton.setOnClickListener(v -> respond(0));
        buttons.addView(rightButton);
        // The button row wraps its buttons, so the box is at least as wide as both with their words.
        LinearLayout.LayoutParams buttonRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonRow.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(buttons, buttonRow);
        root.setVisibility(View.GONE);
        samp.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show(int dialogId, int style, String title, String body, String left, String right) {
        this.dialogId = dialogId;
        this.style = style;
        listItem = -1;
        listText = "";
        boolean list = style == STYLE_LIST || style == STYLE_TABLIST || style == STYLE_TABLIST_HEADERS;
        boolean input = style == STYLE_INPUT || style == STYLE_PASSWORD;
        titleView.setText(ViewUtils.fromColorTagHtml(title));
        bodyView.setText(ViewUtils.fromColorTagHtml(body));
        bodyView.setVisibility(list ? View.GONE : View.VISIBLE);
        inputView.setText("");
        inputView.setInputType(style == STYLE_PASSWORD
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        inputView.setVisibility(input ? View.VISIBLE : View.GONE);

        // List rows are the body's lines; style 5 takes the first one as the header.
        ArrayList<String> rows = new ArrayList<>();
        if (list) rows.addAll(Arrays.asList(body.split("\n")));
        String headerRow = style == STYLE_TABLIST_HEADERS && !rows.isEmpty() ? rows.remove(0) : null;
        Animation fadeIn = AnimationUtils.loadAnimation(samp, android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(samp, android.R.anim.fade_out);
        ColumnListAdapter adapter = new ColumnListAdapter(rows, samp, fadeIn, fadeOut, fadeIn, style != STYLE_LIST);
        adapter.setOnItemSelectedListener((position, value) -> {
            listItem = position;
            listText = value;
        });
        adapter.setOnReselectListener(() -> respond(1));
        header.rowView.setVisibility(headerRow == null ? View.GONE : View.VISIBLE);
        if (headerRow != null) {
            // Each column is as wide as the wider of its header cell and its rows.
            ColumnListAdapter headerCells = new ColumnListAdapter(new ArrayList<>(Arrays.asList(headerRow)), samp, fadeIn, fadeOut, fadeIn, true);
            headerCells.measureColumns(header.columns[0]);
            adapter.measureColumns(header.columns[0]);
            int[] widths = adapter.mergeColumnWidths(headerCells.columnWidths);
            String[] cells = headerRow.split("\t");
            for (int i = 0; i < 4; i++) {
                header.columns[i].setText(ViewUtils.fromColorTagHtml(i < cells.length ? cells[i] : ""));
                header.columns[i].getLayoutParams().width = widths[i];
                header.columns[i].setVisibility(i < Math.max(headerCells.columnCount, adapter.columnCount) ? View.VISIBLE : View.GONE);
            }
            header.rowView.requestLayout();
        }
        listView.setAdapter(adapter);
        listView.setVisibility(list ? View.VISIBLE : View.GONE);

        leftButton.setText(ViewUtils.fromColorTagHtml(left));
        rightButton.setText(ViewUtils.fromColorTagHtml(right));
        rightButton.setVisibility(right.isEmpty() ? View.GONE : View.VISIBLE);
        isShowing = true;
        resume();
    }

    public void respond(int button) {
        String text = style == STYLE_INPUT || style == STYLE_PASSWORD ? inputView.getText().toString() : listText;
        hide();
        try {
            samp.sendDialogResponse(dialogId, button, listItem, text.getBytes(StandardCharsets.UTF_8));
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", "sendDialogResponse: " + e.getMessage());
        }
    }

    public void hide() {
        isShowing = false;
        root.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) samp.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    public void pause() {
        root.setVisibility(View.GONE);
    }

    public void resume() {
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }
}
