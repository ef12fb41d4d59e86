/*
 * Builds an overlay chat keyboard in code, adds it over the activity's content, and collects typed
 * text into a buffer shown on a preview line. buildUi creates the fixed parts once: a pin chip
 * bar, a control row with slash, preview and history arrows, and an empty key area. show resets
 * state and fills in the pins and keys; after that, each key press edits the input buffer and
 * redraws the preview. Shift, caps lock and layout mode live in fields that rebuildKeys reads to
 * recreate every key view. Submit and cancel hide the panel and notify the KeyboardListener, and
 * submitted text is also kept in a static history list.
 */
package app.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.build.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On-screen chat keyboard.
 */
public class ChatKeyboard {

    /**
     * appendChar refuses characters once the buffer holds this many, and setInput truncates longer
     * values to this length.
     */
    public static final int MAX_INPUT_LENGTH = 128;

    /**
     * Applied both when pins are loaded and when they are saved, so neither path can exceed it.
     */
    public static final int MAX_PINS = 20;
    /**
     * submit drops the oldest entries from the end of HISTORY until at most this many remain.
     */
    public static final int MAX_HISTORY = 20;

    /**
     * Pins are stored under this key as one comma-joined string, so a pin containing a comma comes
     * back as several pins when loaded.
     */
    public static final String PREFS_NAME = "wl_chat_keyboard";
    public static final String PINS_KEY = "pins";
    /**
     * Used only when no stored value exists; a saved empty list is stored as an empty string,
     * which loadPins reads back as an empty list, not as these defaults.
     */
    public static final String[] DEFAULT_PINS = {"me", "do", "try", "todo", "b", "s", "o", "ad", "r", "d", "f", "m"};

    /**
     * Indexed by LANG_RU and LANG_EN; each layout has exactly three rows, and rebuildKeys places
     * the third between shift and backspace.
     */
    public static final String[][] LAYOUTS = {
            {"йцукенгшщзхъ", "фывапролджэ", "ячсмитьбю."},
            {"qwertyuiop", "asdfghjkl", "zxcvbnm."},
    };
    /**
     * Same three-row shape as LAYOUTS, so rebuildKeys can build it with the same code, except that
     * it has no shift key.
     */
    public static final String[] SYMBOL_LAYOUT = {"1234567890", "-/:;()_+=\"", "$@#%&*'№."};

    /**
     * The two language values double as indexes into LAYOUTS; MODE_SYMBOLS is not a valid index,
     * so rebuildKeys checks for it before indexing.
     */
    public static final int LANG_RU = 0;
    public static final int LANG_EN = 1;
    public static final int MODE_SYMBOLS = 2;

    /**
     * ARGB colors; the values with low alpha and white RGB are translucent overlays drawn on the
     * dark panel.
     */
    public static final int COLOR_PANEL = 0xF810131D;
    public static final int COLOR_KEY = 0x1AFFFFFF;
    public static final int COLOR_KEY_BG = 0x0CFFFFFF;
    public static final int COLOR_ACCENT = 0xFFF5A524;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_LIGHT_TEXT = 0xFFC9CCD6;
    public static final int COLOR_DARK_TEXT = 0xFF1A1206;
    public static final int COLOR_HINT = 0xFF8D93A3;

    public static final String LOG_TAG = "AXL";

    /**
     * onSubmit receives the trimmed text, which may be empty; both callbacks run after the panel
     * is already hidden.
     */
    public interface KeyboardListener {
        void onSubmit(String text);
        void onCancel();
    }

    public final Activity activity;
    public final KeyboardListener listener;
    /**
     * Main-thread handler for the long-press and backspace-repeat timers; hidePanel clears every
     * pending callback on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Typeface keyTypeface;
    public Typeface labelTypeface;
    public Typeface symbolTypeface;
    /**
     * Set in buildUi before any dp() call; dp() depends on it.
     */
    public float density;

    public FrameLayout panel;
    public LinearLayout body;
    public LinearLayout pinRow;
    public LinearLayout keyRows;
    public TextView previewView;

    public final StringBuilder input = new StringBuilder();
    /**
     * -1 means not browsing history; 0 is the most recent entry.
     */
    public int historyIndex = -1;
    /**
     * One-shot uppercase that appendChar clears after the next letter; capsLock keeps uppercase
     * until shift is tapped again.
     */
    public boolean shifted;
    public boolean capsLock;
    public long lastShiftTime;
    /**
     * lastLayoutMode remembers which language to return to when leaving symbol mode, and it labels
     * the keys shown while in symbol mode.
     */
    public int layoutMode = LANG_RU;
    public int lastLayoutMode = LANG_RU;

    /**
     * Static, newest entry first, and shared by every ChatKeyboard instance in the process.
     */
    public static final ArrayList<String> HISTORY = new ArrayList<>();

    /**
     * Sizes derived in buildUi from the panel height and reused each time rebuildKeys recreates
     * the keys.
     */
    public int keyHeight;
    public int keyTextSize;
    public int keyMargin;
    public int keyRadius;
    /**
     * True when the screen's short side is under 500dp; it selects the compact set of sizes
     * throughout.
     */
    public boolean phone;
    public boolean visible;

    /**
     * Builds the panel right away, so it is attached to the activity while still hidden (GONE)
     * before the first show().
     */
    public ChatKeyboard(Activity activity, KeyboardListener listener) {
        this.activity = activity;
        this.listener = listener;
        buildUi();
    }

    /**
     * Any exception or a null font falls back to the default bold typeface, so callers never
     * receive null.
     */
    public final Typeface loadFont(int fontRes) {
        try {
            Typeface typeface = ResourcesCompat.getFont(activity, fontRes);
            if (typeface != null) return typeface;
        } catch (Throwable ignored) {
        }
        return Typeface.DEFAULT_BOLD;
    }

    public final void buildUi() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;
        // The short side in dp decides phone mode; the pixel value is reused below for the panel
        // height.
        float shortSide = Math.min(metrics.heightPixels, metrics.widthPixels) / density;
        phone = shortSide < 500f;

        keyTypeface = loadFont(AppResources.FontFamily.keyFontRes);
        labelTypeface = loadFont(AppResources.FontFamily.labelFontRes);
        symbolTypeface = loadFont(AppResources.FontFamily.symbolFontRes);

        // Example: a 360dp short side at density 2 is 720px, so on a phone panelHeight = round(720
        // × 0.64) = 461px.
        int panelHeight = Math.round(Math.min(metrics.heightPixels, metrics.widthPixels) * (phone ? .64f : .53f));
        Log.i(LOG_TAG, "[kb] build: screen " + metrics.widthPixels + "x" + metrics.heightPixels
                + " dens " + density + " phone " + phone + " panelH " + panelHeight);
        int padding = dp(phone ? 8 : 14);
        int gap = dp(phone ? 6 : 10);
        int chipHeight = dp(phone ? 30 : 38);
        int controlHeight = dp(phone ? 38 : 52);
        // Continuing the example: padding 16, gap 12, chip 60 and control 76 give 461 − 32 − 60 −
        // 76 − 24 = 269px for the keys.
        int verticalSpace = panelHeight - padding * 2 - chipHeight - controlHeight - gap * 2;
        // Four key rows share that space, so 269 / 4 = 67px. This value only sets the text size
        // (round(67 × 0.42) = 28px); the rows themselves are sized by layout weight.
        keyHeight = verticalSpace / 4;
        keyTextSize = Math.round(keyHeight * (phone ? .42f : .36f));
        keyMargin = dp(phone ? 2.5f : 4);
        keyRadius = dp(phone ? 8 : 11);

        panel = new FrameLayout(activity);
        // The panel covers the whole screen, so taps that fall outside the body reach this
        // listener and cancel the keyboard.
        panel.setClickable(true);
        panel.setOnClickListener(view -> onPanelTap(view));
        panel.setVisibility(View.GONE);

        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Making the body clickable consumes its own taps, so they never reach the panel's cancel
        // listener.
        body.setClickable(true);
        GradientDrawable bodyBg = new GradientDrawable();
        bodyBg.setColor(COLOR_PANEL);
        float radius = dp(22);
        // Radii come as x/y pairs starting at the top-left corner and going clockwise, so only the
        // top two corners are rounded.
        bodyBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        bodyBg.setStroke(1, 0x14FFFFFF);
        body.setBackground(bodyBg);
        body.setPadding(padding, padding, padding, padding);
        panel.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, panelHeight, Gravity.BOTTOM));

        LinearLayout pinBar = new LinearLayout(activity);
        pinBar.setOrientation(LinearLayout.HORIZONTAL);
        pinBar.setGravity(Gravity.CENTER_VERTICAL);
        // The chips scroll horizontally; the scroll view takes width 0 with weight 1, so the
        // "more" chip stays pinned at the right edge.
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(dp(40));
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pinRow = new LinearLayout(activity);
        pinRow.setOrientation(LinearLayout.HORIZONTAL);
        pinRow.setGravity(Gravity.CENTER_VERTICAL);
        scrollView.addView(pinRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, chipHeight));
        pinBar.addView(scrollView, new LinearLayout.LayoutParams(0, chipHeight, 1f));
        // Not accented, so no slash prefix is drawn on this chip.
        TextView moreButton = makeChip("Ещё…", false);
        moreButton.setOnClickListener(view -> showAllCommandsInfo(view));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, chipHeight);
        moreParams.leftMargin = dp(8);
        pinBar.addView(moreButton, moreParams);
        body.addView(pinBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, chipHeight));

        LinearLayout controlRow = new LinearLayout(activity);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        controlRow.addView(makeIconKey("/", controlHeight, () -> insertSlash()),
                new LinearLayout.LayoutParams(controlHeight, controlHeight));
        previewView = new TextView(activity);
        previewView.setTypeface(symbolTypeface);
        previewView.setTextSize(TypedValue.COMPLEX_UNIT_PX, controlHeight * .4f);
        previewView.setTextColor(COLOR_WHITE);
        previewView.setSingleLine(true);
        // Ellipsizing at the start keeps the end of long input and the cursor visible.
        previewView.setEllipsize(TextUtils.TruncateAt.START);
        previewView.setGravity(Gravity.CENTER_VERTICAL);
        previewView.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable previewBg = roundedBackground(0x12FFFFFF, dp(14));
        previewBg.setStroke(dp(1.5f), 0x8CF5A524);
        previewView.setBackground(previewBg);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, controlHeight, 1f);
        previewParams.leftMargin = dp(8);
        previewParams.rightMargin = dp(8);
        controlRow.addView(previewView, previewParams);
        // ▲ steps toward older entries (+1) and ▼ back toward newer ones and finally to empty
        // input.
        controlRow.addView(makeIconKey("▲", controlHeight, () -> historyForward()),
                new LinearLayout.LayoutParams(controlHeight, controlHeight));
        LinearLayout.LayoutParams downParams = new LinearLayout.LayoutParams(controlHeight, controlHeight);
        downParams.leftMargin = dp(8);
        controlRow.addView(makeIconKey("▼", controlHeight, () -> historyBack()), downParams);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controlHeight);
        controlParams.topMargin = gap;
        body.addView(controlRow, controlParams);

        keyRows = new LinearLayout(activity);
        keyRows.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with height 0 gives the key area whatever height the pin bar and control row
        // leave.
        LinearLayout.LayoutParams keysParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        // Each key already has a top margin of keyMargin, so subtracting it makes the visible gap
        // equal to gap.
        keysParams.topMargin = gap - keyMargin;
        body.addView(keyRows, keysParams);

        // Adds the panel on top of the activity's existing content rather than replacing it.
        activity.addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final void onPanelTap(View unused) {
        cancel();
    }

    /**
     * The "more" chip only shows this short toast.
     */
    public final void showAllCommandsInfo(View unused) {
        Toast.makeText(activity, "Все команды - в следующей версии", Toast.LENGTH_SHORT).show();
    }

    /**
     * Because the constructor already built the panel, the null check normally does nothing. Each
     * show clears the input, history position and shift state, reloads pins from preferences, and
     * returns from symbol mode to the last language.
     */
    public void show() {
        Log.i(LOG_TAG, "[kb] show: built " + (panel != null));
        if (panel == null) buildUi();
        input.setLength(0);
        historyIndex = -1;
        shifted = false;
        capsLock = false;
        if (layoutMode == MODE_SYMBOLS) layoutMode = lastLayoutMode;
        rebuildPins();
        rebuildKeys();
        refreshPreview();
        // bringToFront keeps the panel above content views added after construction.
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        panel.requestLayout();
        visible = true;
    }

    /**
     * Does nothing if the panel is already hidden. Clearing the handler stops a running backspace
     * repeat or a pending long press, which would otherwise keep editing the hidden input. The
     * input itself is only cleared on the next show().
     */
    public void hidePanel() {
        Log.i(LOG_TAG, "[kb] hide: shown " + visible);
        if (panel == null || !visible) return;
        visible = false;
        handler.removeCallbacksAndMessages(null);
        panel.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the press was consumed by closing a visible keyboard.
     */
    public boolean onBackPressed() {
        if (!visible) return false;
        cancel();
        return true;
    }

    public boolean isShowing() {
        return visible;
    }

    /**
     * onCancel is reported even if the panel was already hidden.
     */
    public final void cancel() {
        Log.i(LOG_TAG, "[kb] cancel");
        hidePanel();
        if (listener != null) listener.onCancel();
    }

    /**
     * Hides the panel before notifying the listener. Non-empty text moves to the front of history
     * without duplicates: [a, b, c] plus "b" becomes [b, a, c]. Empty text is still passed to
     * onSubmit but is not recorded.
     */
    public final void submit() {
        String text = input.toString().trim();
        hidePanel();
        if (!text.isEmpty()) {
            HISTORY.remove(text);
            HISTORY.add(0, text);
            while (HISTORY.size() > MAX_HISTORY) HISTORY.remove(HISTORY.size() - 1);
        }
        if (listener != null) listener.onSubmit(text);
    }

    /**
     * Replaces the whole input with "/command " so the user can type arguments straight away.
     */
    public final void insertPin(String command, View anchor) {
        anchor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        setInput("/" + command + " ");
    }

    /**
     * Replaces the input rather than appending, so any typed text is discarded.
     */
    public final void insertSlash() {
        setInput("/");
    }

    public final void historyBack() {
        stepHistory(-1);
    }

    public final void historyForward() {
        stepHistory(1);
    }

    /**
     * Clamps the index between -1 and the last entry. With three entries and index -1, +1 steps
     * show entries 0, 1 and 2, then stay at 2; a -1 step from 0 gives empty input. With empty
     * history nothing changes. Typing afterwards keeps the index.
     */
    public final void stepHistory(int step) {
        if (HISTORY.isEmpty()) return;
        historyIndex = Math.max(-1, Math.min(HISTORY.size() - 1, historyIndex + step));
        setInput(historyIndex < 0 ? "" : HISTORY.get(historyIndex));
    }

    /**
     * Returns a new, modifiable list on every call, so callers may change it freely.
     */
    public List<String> loadPins() {
        String stored = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PINS_KEY, null);
        if (stored == null) return new ArrayList<>(Arrays.asList(DEFAULT_PINS));
        ArrayList<String> result = new ArrayList<>();
        for (String command : stored.split(",")) {
            if (!command.isEmpty() && result.size() < MAX_PINS) result.add(command);
        }
        return result;
    }

    /**
     * apply() writes asynchronously; chips are rebuilt only while the keyboard is visible, since
     * show() reloads them anyway.
     */
    public void savePins(List<String> pins) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PINS_KEY, TextUtils.join(",", pins.subList(0, Math.min(pins.size(), MAX_PINS)))).apply();
        if (visible) rebuildPins();
    }

    /**
     * Each chip's listener captures its own pin text; the first chip gets no left margin so the
     * row starts flush.
     */
    public final void rebuildPins() {
        pinRow.removeAllViews();
        boolean first = true;
        for (String pin : loadPins()) {
            TextView chip = makeChip(pin, true);
            chip.setOnClickListener(view -> insertPin(pin, view));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (!first) chipParams.leftMargin = dp(8);
            pinRow.addView(chip, chipParams);
            first = false;
        }
    }

    /**
     * Accented chips show the label with a "/" prefix in the accent color, while the label passed
     * in stays without the slash.
     */
    public final TextView makeChip(String label, boolean accented) {
        TextView chip = new TextView(activity);
        chip.setTypeface(labelTypeface);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, phone ? 13 : 15);
        chip.setTextColor(0xFFE7E9EF);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable background = roundedBackground(0x12FFFFFF, dp(19));
        background.setStroke(1, COLOR_KEY);
        chip.setBackground(background);
        if (accented) {
            SpannableStringBuilder spannable = new SpannableStringBuilder("/" + label);
            spannable.setSpan(new ForegroundColorSpan(COLOR_ACCENT), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            chip.setText(spannable);
        } else {
            chip.setText(label);
        }
        return chip;
    }

    /**
     * On empty input only the preview is refreshed.
     */
    public final void deleteChar() {
        if (input.length() > 0) input.setLength(input.length() - 1);
        refreshPreview();
    }

    public final void insertSpace() {
        appendChar(' ');
    }

    /**
     * The case comes from the shift state at the time the key was built, not at the time of the
     * press.
     */
    public final void insertYo(boolean upper) {
        appendChar(upper ? 'Ё' : 'ё');
    }

    public final void insertChar(char value) {
        appendChar(value);
    }

    /**
     * The length cap is checked before appending. One-shot shift clears only after a letter, so a
     * digit or space keeps it active; the keys are rebuilt so they show lowercase again.
     */
    public final void appendChar(char value) {
        if (input.length() >= MAX_INPUT_LENGTH) return;
        input.append(value);
        if (shifted && !capsLock && Character.isLetter(value)) {
            shifted = false;
            rebuildKeys();
        }
        refreshPreview();
    }

    /**
     * Truncates to MAX_INPUT_LENGTH and replaces the buffer completely; shift state is left
     * unchanged.
     */
    public final void setInput(String value) {
        input.setLength(0);
        input.append(value.length() > MAX_INPUT_LENGTH ? value.substring(0, MAX_INPUT_LENGTH) : value);
        refreshPreview();
    }

    /**
     * Caps lock on goes to off; shift on, tapped again within 350ms, goes to caps lock; otherwise
     * shift flips. Taps at 0 and 200ms give caps lock, while taps at 0 and 500ms turn shift on and
     * then off. The time is recorded on every tap.
     */
    public final void toggleShift() {
        long now = System.currentTimeMillis();
        if (capsLock) {
            capsLock = false;
            shifted = false;
        } else if (shifted && now - lastShiftTime < 350) {
            capsLock = true;
        } else {
            shifted = !shifted;
        }
        lastShiftTime = now;
        rebuildKeys();
    }

    /**
     * From symbol mode this leaves symbols and switches to the other language: Russian symbols
     * followed by this call gives English letters.
     */
    public final void toggleLanguage() {
        int current = layoutMode == MODE_SYMBOLS ? lastLayoutMode : layoutMode;
        int next = current == LANG_RU ? LANG_EN : LANG_RU;
        lastLayoutMode = next;
        layoutMode = next;
        rebuildKeys();
    }

    /**
     * Entering symbols stores the current language so leaving returns to it.
     */
    public final void toggleSymbols() {
        if (layoutMode == MODE_SYMBOLS) {
            layoutMode = lastLayoutMode;
        } else {
            lastLayoutMode = layoutMode;
            layoutMode = MODE_SYMBOLS;
        }
        rebuildKeys();
    }

    /**
     * All key views and their listeners are discarded and recreated, so any change to shift or
     * mode needs this call to show up. Uppercase never applies in symbol mode.
     */
    public final void rebuildKeys() {
        keyRows.removeAllViews();
        String[] rows = layoutMode == MODE_SYMBOLS ? SYMBOL_LAYOUT : LAYOUTS[layoutMode];
        boolean upper = layoutMode != MODE_SYMBOLS && (shifted || capsLock);

        // The first two rows hold only character keys of equal weight.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = newKeyRow();
            for (char letter : rows[r].toCharArray()) row.addView(letterKey(letter, upper), keyParams(1f));
            keyRows.addView(row, rowParams());
        }

        LinearLayout third = newKeyRow();
        // Symbol mode has no shift, so a narrow empty spacer takes its place.
        if (layoutMode == MODE_SYMBOLS) third.addView(spacer(), keyParams(.45f));
        else third.addView(shiftKey(), keyParams(1.45f));
        for (char letter : rows[2].toCharArray()) third.addView(letterKey(letter, upper), keyParams(1f));
        third.addView(backspaceKey(), keyParams(1.45f));
        keyRows.addView(third, rowParams());

        LinearLayout bottom = newKeyRow();
        String funcLabel;
        if (layoutMode == MODE_SYMBOLS) {
            // In symbol mode the label names the language the key returns to.
            funcLabel = lastLayoutMode == LANG_RU ? "АБВ" : "ABC";
        } else {
            funcLabel = "123";
        }
        bottom.addView(actionKey(funcLabel, () -> toggleSymbols()), keyParams(1.3f));
        // The label names the language the key switches to, not the one currently active.
        boolean rusActive = layoutMode == LANG_RU || (layoutMode == MODE_SYMBOLS && lastLayoutMode == LANG_RU);
        String langLabel = rusActive ? "EN" : "РУ";
        bottom.addView(actionKey(langLabel, () -> toggleLanguage()), keyParams(1.1f));
        // Punctuation keys pass false, so shift never changes them.
        bottom.addView(letterKey(',', false), keyParams(1f));
        // Tapping this key inserts a space; its fixed label is drawn small and faint so it does
        // not compete with the letters.
        TextView space = makeKey("BRIGHTVALE", COLOR_KEY);
        space.setTextColor(0x47FFFFFF);
        space.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyTextSize * .55f);
        space.setLetterSpacing(.3f);
        bindKeyTouch(space, COLOR_KEY, () -> insertSpace(), null);
        bottom.addView(space, keyParams(5.6f));
        bottom.addView(letterKey('?', false), keyParams(1f));
        bottom.addView(letterKey('!', false), keyParams(1f));
        TextView sendKey = makeKey("➤", COLOR_ACCENT);
        sendKey.setTextColor(COLOR_DARK_TEXT);
        bindKeyTouch(sendKey, COLOR_ACCENT, () -> submit(), null);
        bottom.addView(sendKey, keyParams(1.6f));
        keyRows.addView(bottom, rowParams());
    }

    public final LinearLayout newKeyRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    public final LinearLayout.LayoutParams rowParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    }

    /**
     * Width 0 with a weight makes each key's width proportional to its weight within the row.
     */
    public final LinearLayout.LayoutParams keyParams(float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        params.setMargins(keyMargin, keyMargin, keyMargin, keyMargin);
        return params;
    }

    /**
     * The shown character is captured when the key is built, so a press inserts exactly the case
     * that is displayed.
     */
    public final TextView letterKey(char letter, boolean upper) {
        char shown = upper ? Character.toUpperCase(letter) : letter;
        TextView key = makeKey(String.valueOf(shown), COLOR_KEY);
        // Holding the Cyrillic "е" key types "ё"
        Runnable hold = letter == '\u0435' ? () -> insertYo(upper) : null;
        if (hold != null) key.setText(new SpannableStringBuilder(String.valueOf(shown)));
        // If the key is held for 380ms the hold action runs and the tap insert is skipped on
        // release.
        bindKeyTouch(key, COLOR_KEY, () -> insertChar(shown), hold);
        return key;
    }

    public final TextView makeKey(String label, int background) {
        TextView key = new TextView(activity);
        key.setText(label);
        key.setTypeface(symbolTypeface);
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyTextSize);
        key.setTextColor(COLOR_WHITE);
        key.setGravity(Gravity.CENTER);
        key.setBackground(roundedBackground(background, keyRadius));
        key.setIncludeFontPadding(false);
        return key;
    }

    public final TextView actionKey(String label, Runnable action) {
        TextView key = makeKey(label, COLOR_KEY_BG);
        key.setTypeface(keyTypeface);
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyTextSize * .62f);
        key.setTextColor(COLOR_LIGHT_TEXT);
        bindKeyTouch(key, COLOR_KEY_BG, action, null);
        return key;
    }

    /**
     * Three looks: off, shift, and caps lock (which uses a different glyph). The active background
     * is passed to bindKeyTouch so a release restores it.
     */
    public final TextView shiftKey() {
        boolean active = shifted || capsLock;
        int background = active ? 0x33F5A524 : COLOR_KEY_BG;
        TextView key = makeKey(capsLock ? "⇪" : "⇧", background);
        key.setTextColor(active ? COLOR_ACCENT : COLOR_LIGHT_TEXT);
        bindKeyTouch(key, background, () -> toggleShift(), null);
        return key;
    }

    /**
     * The one-element array lets the lambda refer to itself and reschedule itself every 55ms.
     */
    public final TextView backspaceKey() {
        TextView key = makeKey("⌫", COLOR_KEY_BG);
        key.setTextColor(COLOR_LIGHT_TEXT);
        Runnable[] repeat = new Runnable[1];
        repeat[0] = () -> {
            deleteChar();
            handler.postDelayed(repeat[0], 55);
        };
        key.setOnTouchListener((view, event) -> onBackspaceTouch(repeat, view, event));
        return key;
    }

    /**
     * A press deletes one character at once, then repeats from 420ms every 55ms. Holding for 1s
     * deletes 1 + 11 = 12 characters. The repeat stops only on up or cancel.
     */
    public final boolean onBackspaceTouch(Runnable[] repeat, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackground(roundedBackground(COLOR_ACCENT, keyRadius));
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                deleteChar();
                handler.postDelayed(repeat[0], 420);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeat[0]);
                view.setBackground(roundedBackground(COLOR_KEY_BG, keyRadius));
                return true;
        }
        return true;
    }

    /**
     * An empty view that only takes up weighted space in a row.
     */
    public final View spacer() {
        return new View(activity);
    }

    /**
     * The one-element array gives the lambdas a flag they can both change. The text color is read
     * now, so callers must set it before binding, as the space and send keys do.
     */
    public final void bindKeyTouch(TextView key, int normalColor, Runnable action, Runnable longPress) {
        boolean[] longPressed = {false};
        Runnable lp = longPress == null ? null : () -> {
            longPressed[0] = true;
            key.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            longPress.run();
        };
        int textColor = key.getCurrentTextColor();
        key.setOnTouchListener((view, event) -> onKeyTouch(longPressed, key, lp, normalColor, textColor, action, view, event));
    }

    /**
     * The action runs on ACTION_UP wherever the finger is lifted, unless the long press already
     * fired. Cancel only restores the look. Returning true for every event keeps this key
     * receiving the whole gesture.
     */
    public final boolean onKeyTouch(boolean[] longPressed, TextView key, Runnable longPressRunnable, int normalColor, int textColor, Runnable action, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed[0] = false;
                view.setBackground(roundedBackground(COLOR_ACCENT, keyRadius));
                key.setTextColor(COLOR_DARK_TEXT);
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (longPressRunnable != null) handler.postDelayed(longPressRunnable, 380);
                return true;
            case MotionEvent.ACTION_UP:
                if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);
                view.setBackground(roundedBackground(normalColor, keyRadius));
                key.setTextColor(textColor);
                if (!longPressed[0]) action.run();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable);
                view.setBackground(roundedBackground(normalColor, keyRadius));
                key.setTextColor(textColor);
                return true;
        }
        return true;
    }

    /**
     * Uses a plain click listener instead of bindKeyTouch, so there is no pressed highlight or
     * long press; the slash glyph is drawn larger than the arrows.
     */
    public final TextView makeIconKey(String label, int size, Runnable action) {
        TextView key = new TextView(activity);
        key.setText(label);
        key.setTypeface(labelTypeface);
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * (label.equals("/") ? .42f : .3f));
        key.setTextColor(0xFFE7E9EF);
        key.setGravity(Gravity.CENTER);
        key.setBackground(roundedBackground(0x12FFFFFF, dp(14)));
        key.setOnClickListener(view -> runWithHaptic(action, view));
        return key;
    }

    public static void runWithHaptic(Runnable action, View view) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        action.run();
    }

    /**
     * Returns a new drawable on every call, so views never share a background whose state could
     * change for all of them.
     */
    public static GradientDrawable roundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Rebuilt from the whole buffer on each change. A zero-width space carries the cursor span; on
     * empty input the cursor sits before the grey hint text.
     */
    public final void refreshPreview() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (input.length() == 0) {
            text.append("\u200B");
            text.setSpan(new CursorSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = text.length();
            text.append("Сообщение или /команда");
            text.setSpan(new ForegroundColorSpan(COLOR_HINT), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text.append(input);
            int cursor = text.length();
            text.append("\u200B");
            text.setSpan(new CursorSpan(), cursor, cursor + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        previewView.setText(text);
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(2.5f) = 6.5625, which rounds to 7.
     */
    public final int dp(float value) {
        return Math.round(value * density);
    }

    /**
     * Replaces the zero-width character with a slot 3.5dp wide and draws a 2dp accent bar inset
     * 1dp. Because ascent is negative, the bar runs from 80% of the ascent above the baseline to
     * 25% of the descent below it. The paint color is restored so the following text keeps its own
     * color.
     */
    public final class CursorSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return dp(3.5f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            int previousColor = paint.getColor();
            paint.setColor(COLOR_ACCENT);
            float width = dp(2f);
            float cursorTop = y + paint.ascent() * .8f;
            float cursorBottom = y + paint.descent() * .25f;
            canvas.drawRect(x + dp(1f), cursorTop, x + dp(1f) + width, cursorBottom, paint);
            paint.setColor(previousColor);
        }
    }
}
