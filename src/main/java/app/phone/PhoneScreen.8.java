package app.phone;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import ru.alrivio.mobile.core.SAMP;

public class PhoneScreen {
    public static final int MAX_DIAL_LENGTH = 7;
    public static final String[][] TEXT_GROUPS;
    public static final String[] TEXTS;
    public static final String[] EXTRA_TEXTS;
    public static final Map<Integer, String[]> TEXTS_BY_ID;
    public SliderWidgets.SliderView progressSlider;
    public TextView positionLabel;
    public TextView durationLabel;
    public FrameLayout phoneLayout;
    public FrameLayout inputPanel;
    public ViewFactory ui;
    public int counter;
    public int callIndex;
    public int activeCallId;
    public MediaPlayer player;
    public LinearLayout playerPanel;
    /**
     * Work posted here runs on the main thread, which is the only thread allowed to touch these
     * views.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean visible = false;
    public final Map<Integer, ChatThread> threads = new HashMap<>();
    public final List<Object[]> recentCalls = new ArrayList<>();
    public int pendingCount = 0;
    public int extraCount = 0;
    public long startTime = 0L;
    public String currentTab = null;
    public String activeSection = "keys";
    public String searchText = "";
    public JSONArray messages = null;
    public int activeChatId = 0;
    public int activeMessageId = 0;
    public int selectedId = -1;
    public String activeKey = "";
    public final Map<String, String> fieldValues = new HashMap<>();
    public int selectedIndex = -1;
    public int imeHeight;
    public String mediaType;
    public int volume;
    public boolean musicPlaying;
    public boolean active;
    public final Runnable clockTask;
    public final Runnable animTask;
    public final SAMP ctx;
    public final FrameLayout root;

    public final void resetFields() {
        // Every dial and text field must hold a non-null value before the other methods read it.
        // appendDigit, deleteDigit and dialNumber call String methods on these values directly.
        for (String k : new String[]{"dial", "q", "add", "ren", "bladd", "reply", "to", "text", "gnum"}) fieldValues.put(k, "");
        selectedIndex = -1;
    }
    
    public final void handleKeyPress(int sign, String num, View w) {
        // 1 adds a GPS point and 2 switches to number entry for this key with an empty "gnum"
        // field. Any other value shows the GPS route.
        if (sign == 1) {
            addGps(num);
        } else if (sign == 2) {
            activeKey = num;
            fieldValues.put("gnum", "");
            setMode("num");
        } else {
            showGpsGo(num);
        }
    }

    // Shifts the phone layout up so that the focused input stays above the keyboard.
    public final void adjustForKeyboard() {
        if (phoneLayout == null || ui == null || !visible) return;
        View focus = root.findFocus();
        float target = 0f;
        if ((focus instanceof EditText) && imeHeight > 0) {
            int[] fp = new int[2], rp = new int[2];
            focus.getLocationInWindow(fp);
            root.getLocationInWindow(rp);
            // The current translation is subtracted so the measurement is taken from the unshifted
            // layout. Otherwise each call would measure from the position the previous call
            // produced. Example: with the field bottom at 900 px, the root at 0 and the layout
            // already shifted by -120, this gives 1020.
            int after = fp[1] - rp[1] + focus.getHeight() - Math.round(phoneLayout.getTranslationY());
            // This is the lowest y the focused field may reach: root height minus keyboard height
            // minus a one-unit gap. Example: 1600 - 700 - 10 = 890.
            int visibleTop = root.getHeight() - imeHeight - ui.toPixelSize(1.0f);
            // The target is never positive, so the layout only ever moves up. Using the numbers
            // above, 1020 - 890 = 130 gives a target of -130. With no keyboard or no focused
            // EditText the target stays 0, which undoes the shift.
            target = -Math.max(0, after - visibleTop);
        }
        // Skipping the animation when already at the target avoids restarting it on every repeated
        // call.
        if (phoneLayout.getTranslationY() != target) {
            // A relayout is requested once the move finishes, so views that depend on the final
            // position are placed again.
            phoneLayout.animate().translationY(target).setDuration(180).withEndAction(root::requestLayout).start();
        }
    }

    public final void focusInput(String key) {
        // A null key does nothing. If a key has no EditText in the input panel, nothing happens
        // either.
        if (key == null) return;
        View focus = inputPanel.findViewWithTag("in:" + key);
        if (focus instanceof EditText) {
            focus.requestFocus();
            EditText et = (EditText) focus;
            // The cursor moves to the end so that typing continues after the existing text.
            et.setSelection(et.getText().length());
        }
    }

    public final void sendSmsToAll(View w) {
        for (JSONArray p : getActiveCalls()) {
            // Index 4 of every active call is set to 1 before the event is sent, so the refresh
            // already shows the new state. A failed put is skipped, so one bad entry cannot stop
            // the loop.
            try { p.put(4, 1); } catch (Exception ignored) {}
        }
        enqueueEvent("smsall");
        refreshScreen();
    }

    public final void appendDigit(String d, View w) { 
        String v = fieldValues.get("dial"); 
        // The limit of 7 is the same value as MAX_DIAL_LENGTH. A digit typed at the limit is
        // dropped.
        if (v.length() < 7) setDialNumber(v + d); 
    }

    public final void deleteDigit(View w) { 
        String v = fieldValues.get("dial"); 
        // Deleting from an empty number leaves it empty rather than throwing.
        setDialNumber(v.isEmpty() ? "" : v.substring(0, v.length() - 1)); 
    }

    public final void dialNumber() {
        String n = fieldValues.get("dial");
        // An empty dial field does not place a call. It fills in the first recent call whose
        // number is positive, so a second press dials that number. The status message appears only
        // when no such entry exists.
        if (n.isEmpty()) {
            for (Object[] c : recentCalls) {
                if ((Integer) c[1] > 0) { setDialNumber(String.valueOf(c[1])); return; }
            }
            showStatus("Наберите номер", false, false);
            return;
        }
        enqueueEvent("dial " + n);
        // The field is cleared only after the dial event is queued.
        setDialNumber("");
    }

    public final void turnGpsOff(View w) {
        enqueueEvent("gpsoff");
    }

    public final void onDialClick(View w) {
        dialNumber();
    }

    public final LinearLayout newRow() { return ui.createVerticalLayout(); }

    public final View createCallButton(boolean end, float dp) {
        FrameLayout b = new FrameLayout(ctx);
        b.setBackground(ui.createBackgroundBuilder(0)
                .setOval()
                .addLinearGradient(160,
                        end ? 0xFF5BE39A : 0xFFFF7A70,
                        end ? 0xFF19A65A : 0xFFE2281E));
        View ic = ui.createIconView("call", 0xFFFFFFFF, 3, true);
        // Only the variant with end set to false is rotated by 135 degrees and drawn with the red
        // gradient. The true variant is green and not rotated.
        if (!end) ic.setRotation(135f);
        b.addView(ic, ViewFactory.frameParams(ui.toPixelSize(3), ui.toPixelSize(3), Gravity.CENTER));
        b.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(dp), ui.toPixelSize(dp)));
        return ViewFactory.withPressFeedback(b);
    }

    public final View createSpacer(float dp) {
        View v = new View(ctx);
        v.setBackground(ui.createSolidDrawable(0xFFFF9000));
        v.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(dp), ui.toPixelSize(dp)));
        return v;
    }

    public final View createLoadingLabel() {
        TextView tv = ui.createText("Загрузка…", 1.3f, 0x94F4EBE1, ui.fontRegular);
        tv.setGravity(Gravity.CENTER);
        ui.setPaddingDp(tv, 3, 0, 3, 0);
        return tv;
    }

    public final void applyRoundOutline(View v, float radiusDp) {
        final float radius = ui.scaleFloat(radiusDp);
        v.setOutlineProvider(new ViewOutlineProvider() {
            // The radius is fixed at creation, but width and height are read each time the outline
            // is asked for. The rounding therefore follows later size changes.
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
    }

    public final View createTile(String iconKey, String title, String sub) {
        LinearLayout b = ui.createVerticalLayout();
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.setPaddingDp(b, 4.4f, 1.6f, 4.4f, 1.6f);
        View ic = ui.createIcon(iconKey, 0x94F4EBE1, 4.2f);
        ic.setAlpha(0.5f);
        b.addView(ic, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.2f), ui.toPixelSize(4.2f)), 0, 0, 1.2f, 0));
        TextView tv = ui.createText(title, 1.5f, 0xFFF4EBE1, ui.fontSemiBold);
        tv.setGravity(Gravity.CENTER);
        b.addView(tv);
        // The subtitle is optional. With a max width it wraps onto several centred lines instead
        // of widening the tile.
        if (sub != null && !sub.isEmpty()) {
            TextView sv = ui.createText(sub, 1.25f, 0x94F4EBE1, ui.fontRegular);
            sv.setGravity(Gravity.CENTER);
            sv.setLineSpacing(0, 1.3f);
            sv.setMaxWidth(ui.toPixelSize(24));
            b.addView(sv, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.6f, 0, 0, 0));
        }
        return b;
    }

    public final View createMediaButton(String iconKey, float dp, float icon, int bg, int fg, Runnable action) {
        FrameLayout b = new FrameLayout(ctx);
        // A background colour of 0 means the button has no background.
        if (bg != 0) b.setBackground(ui.createSolidDrawable(bg));
        b.addView(ui.createIconView(iconKey, fg, icon, true),
                ViewFactory.frameParams(ui.toPixelSize(icon), ui.toPixelSize(icon), Gravity.CENTER));
        b.setOnClickListener(v -> runAction(action, v));
        b.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(dp), ui.toPixelSize(dp)));
        return ViewFactory.withPressFeedback(b);
    }

    public final LinearLayout createInfoCard(View leading, CharSequence title, int titleColor,
                                        CharSequence desc, int descColor, View trailing) {
        LinearLayout card = ui.createHorizontalRow();
        ui.setPaddingDp(card, 1.0f, 1.1f, 1.0f, 1.1f);
        card.setBackground(ui.createStrokedDrawable(0x11FFFFFF, 0x0AFFFFFF, 0.1f, 1.6f));
        if (leading != null) card.addView(leading);

        LinearLayout text = ui.createVerticalLayout();
        text.addView(ui.createEllipsizedText(title, 1.5f, titleColor, ui.fontSemiBold));
        if (desc != null) {
            text.addView(ui.createEllipsizedText(desc, 1.22f, descColor, ui.fontRegular),
                    ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        }
        // The side gap next to the text is added only when there is a leading view to separate it
        // from.
        card.addView(text, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 1.1f, 0, leading != null ? 1.1f : 0));
        if (trailing != null) card.addView(trailing);
        return card;
    }

    public final EditText createInputField(final String key, String hint, final int maxLen,
                                      final int lines, boolean bigText, boolean numeric) {
        EditText et = new EditText(ctx);
        // This tag is the key focusInput uses to find the field again. It must stay "in:" followed
        // by the field key.
        et.setTag("in:" + key);
        et.setText(fieldValues.get(key));
        et.setHint(hint);
        et.setHintTextColor(0x61F4EBE1);
        et.setTextColor(0xFFF4EBE1);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleFloat(bigText ? 1.6f : 1.45f));
        et.setBackground(ui.createButtonBackground(1.4f));
        // The length filter also cuts text pasted in beyond maxLen.
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        // The numeric type takes precedence, even when the field has more than one line.
        if (numeric) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (lines > 1) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            // Single-line text fields use the visible-password variation together with
            // no-suggestions, so keyboards do not autocorrect what is typed.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        et.setTypeface(ui.fontBold);
        et.setIncludeFontPadding(false);
        if (lines > 1) {
            et.setSingleLine(false);
            et.setGravity(Gravity.TOP | Gravity.START);
            et.setLineSpacing(0, 1.35f);
            // Turning off full-screen and extract UI keeps the phone layout visible while the
            // keyboard is open, including in landscape.
            et.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            et.setHorizontallyScrolling(false);
            ui.setPaddingDp(et, 0.85f, 1.3f, 0.85f, 1.3f);
        } else {
            et.setSingleLine(true);
            et.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ui.setPaddingDp(et, 0, 1.3f, 0, 1.3f);
        }

        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void afterTextChanged(Editable s) {
                // Every edit is stored right away, so rebuilding the screen recreates the field
                // with the same text.
                savePref(PhoneScreen.this, key, s.toString());
                if (lines > 1) {
                    View overlay = getOverlay(PhoneScreen.this);
                    // The refresh is posted instead of run directly, so the views are not rebuilt
                    // while the EditText is still dispatching its own text change.
                    overlay.post(() -> refreshAll(PhoneScreen.this));
                }
            }
        });
        et.setOnFocusChangeListener(this::onInputFocusChanged);
        et.setOnEditorActionListener((v, actionId, event) -> onEditorAction(key, v, actionId, event));
        // The cursor is placed at the end of the restored text rather than at the start.
        et.setSelection(et.getText().length());
        return et;
    }

    public final TextView createTextButton(String text, View.OnClickListener click) {
        TextView b = ui.createText(text, 1.2f, 0xFFF4EBE1, ui.fontSemiBold);
        ui.setPaddingDp(b, 0.6f, 1.2f, 0.6f, 1.2f);
        b.setBackground(ui.createRoundedDrawable(0x17FFFFFF, 1.2f));
        b.setOnClickListener(click);
        return (TextView) ViewFactory.withPressFeedback(b);
    }

    public final LinearLayout createCaptionCard(View leading, String cap, int capColor,
                                           View editor, View trailing) {
        LinearLayout card = ui.createHorizontalRow();
        ui.setPaddingDp(card, 1.0f, 1.1f, 1.0f, 1.1f);
        card.setBackground(ui.createStrokedDrawable(0x11FFFFFF, 0x0AFFFFFF, 0.1f, 1.6f));
        if (leading != null) card.addView(leading);

        LinearLayout col = ui.createVerticalLayout();
        col.addView(ui.createEllipsizedText(cap, 1.5f, capColor, ui.fontSemiBold));
        col.addView(editor, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        card.addView(col, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 1.1f, 0, 1.1f));
        if (trailing != null) card.addView(trailing);
        return card;
    }

    public final void buildPlayerPanel() {
        LinearLayout panel = playerPanel;
        // Without a panel there is nowhere to draw, so nothing happens. Otherwise the panel is
        // rebuilt from scratch on each call.
        if (panel == null) return;
        panel.removeAllViews();
        ui.setPaddingDp(panel, 1.3f, 1.4f, 1.1f, 1.4f);
        panel.setBackground(ui.createBackgroundBuilder(2.4f)
                .setSolidColor(0x0FFFFFFF)
                .addRadialGradient(80, 90, 0, 0, 0x33B06CF0, 0.6f)
                .setStroke(0x12FFFFFF, ui.scaleFloat(0.1f)));

        JSONArray data = getCurrentTracks();
        boolean playing = isPlaying();

        LinearLayout info = ui.createHorizontalRow();
        info.addView(createCover(mediaType, data, 5.4f, 1.5f, 1.6f));

        LinearLayout meta = ui.createVerticalLayout();
        meta.addView(ui.createEllipsizedText(data != null ? data.optString(0) : "Ничего не играет", 1.6f, 0xFFF4EBE1, ui.fontSemiBold));
        meta.addView(ui.createEllipsizedText(buildStatusText(data), 1.22f, 0x94F4EBE1, ui.fontRegular),
                ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        info.addView(meta, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0, 0, 1.1f));
        panel.addView(info, ViewFactory.linearParams(-1, -2));

        if ("p".equals(mediaType) && data != null) {
            progressSlider = new SliderWidgets.SliderView(ctx,
                    ui.scaleFloat(0.7f), 0, 0x1FFFFFFF, 0xFFB06CF0, 0xFFE0B0FF, 0);
            progressSlider.setProgress(getProgress());
            progressSlider.setListener(this::onSeek);
            panel.addView(progressSlider, ui.setMarginsDp(
                    ViewFactory.linearParams(-1, ui.toPixelSize(2.3f)), 0.5f, 0, 0, 0));

            LinearLayout times = ui.createHorizontalRow();
            int pos = 0, dur = 0;
            if (player != null && musicPlaying) {
                // Positions are read in seconds, for example 185000 ms becomes 185. If the player
                // throws in its current state, both values stay 0.
                try { pos = player.getCurrentPosition() / 1000; dur = player.getDuration() / 1000; } catch (Exception ignored) {}
            }
            positionLabel = ViewFactory.withTabularNumbers(ui.createText(formatDuration(pos), 1.1f, 0x94F4EBE1, ui.fontRegular));
            times.addView(positionLabel, ViewFactory.weightedParams(1));
            durationLabel = ViewFactory.withTabularNumbers(ui.createText(
                    dur > 0 ? formatDuration(dur) : (data.optInt(3, 0) <= 0 ? "-:--" : formatDuration(data.optInt(3))), 1.1f, 0x94F4EBE1, ui.fontRegular));
            times.addView(durationLabel);
            panel.addView(times, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.5f, 0, 0, 0));
        } else {
            LinearLayout live = ui.createHorizontalRow();
            View dot = new View(ctx);
            dot.setBackground(ui.createSolidDrawable(playing && data != null ? 0xFFFF4D42 : 0x40FFFFFF));
            if (playing && data != null) {
                // The live dot blinks between full and 35% opacity every 700 ms, reversing
                // forever. It blinks only while playing with track data present.
                Animation blink = new AlphaAnimation(1, 0.35f);
                blink.setDuration(700);
                blink.setRepeatMode(Animation.REVERSE);
                blink.setRepeatCount(Animation.INFINITE);
                dot.startAnimation(blink);
            }
            live.addView(dot, ViewFactory.linearParams(ui.toPixelSize(0.9f), ui.toPixelSize(0.9f)));
            TextView liveText = ui.createText(data != null ? "Прямой эфир" : "Выберите станцию или трек", 1.15f, playing && data != null ? 0xFFFF9D96 : 0x94F4EBE1, ui.fontSemiBold);
            liveText.setAllCaps(true);
            liveText.setLetterSpacing(0.08f);
            live.addView(liveText, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0, 0, 0, 0.6f));
            panel.addView(live, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.2f, 0, 0, 0));
        }

        LinearLayout bar = ui.createHorizontalRow();
        bar.setGravity(Gravity.CENTER);
        bar.addView(createMediaButton("prev", 4.2f, 2.2f, 0, 0xFFF4EBE1, this::playPrevious));
        View play = createMediaButton(playing ? "pause" : "play", 6.0f, 2.8f, 0xFFF4EBE1, 0xFF15111C, this::togglePlayback);
        bar.addView(play, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(6.0f), ui.toPixelSize(6.0f)), 0, 0, 0, 1.8f));
        bar.addView(createMediaButton("next", 4.2f, 2.2f, 0, 0xFFF4EBE1, this::playNext),
                ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.2f), ui.toPixelSize(4.2f)), 0, 0, 0, 1.8f));
        bar.addView(createMediaButton("stop", 4.2f, 2.2f, 0, 0xFFF4EBE1, this::stopPlayback),
                ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.2f), ui.toPixelSize(4.2f)), 0, 0, 0, 1.8f));
        panel.addView(bar, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.1f, 0, 0, 0));

        LinearLayout volRow = ui.createHorizontalRow();
        volRow.addView(ui.createIcon("vol", 0x94F4EBE1, 1.8f));
        SliderWidgets.SliderView vol = new SliderWidgets.SliderView(ctx,
                ui.scaleFloat(0.6f), ui.scaleFloat(1.8f), 0x29FFFFFF, 0, 0, 0xFFF4EBE1);
        // Volume is stored as 0..100 and the slider works in 0..1, so 40 becomes 0.4.
        vol.setProgress(volume / 100f);
        vol.setListener(this::setMusicVolume);
        volRow.addView(vol, ui.setMarginsDp(new LinearLayout.LayoutParams(0, ui.toPixelSize(2.0f), 1), 0, 0, 0, 1.0f));
        panel.addView(volRow, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.0f, 0, 0, 0));
    }

    public final TextView createCaptionLabel(String text) {
        TextView tv = ui.createText(text, 1.1f, 0x94F4EBE1, ui.fontSemiBold);
        tv.setAllCaps(true);
        tv.setLetterSpacing(0.12f);
        return tv;
    }

    public static final class PendingAction {
        public String title;
        public String subtitle;
        public Runnable action;
        public boolean enabled;

        public PendingAction() {}
    }

    public static final class ChatThread {
        public int unreadCount;
        public int flags;
        public long lastTime;
        public final List<Object[]> messages = new ArrayList<>();
        public final int id;
        public String label;

        public ChatThread(int id, String label) {
            this.id = id;
            // A null label is stored as an empty string, so readers never need a null check.
            this.label = label == null ? "" : label;
        }
    }

    public static final class Holder {
        public View header;
        public View footer;
        public View bodyView;
        public int columns;
        public String title = "";

        public Holder() {}
    }

    public static final class BorderStyles {
        public static void applyBorder(View view, ViewFactory factory, float radiusDp, float widthDp) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(0xFF3DD68C);
            bg.setStroke(factory.strokeWidth(widthDp), 0xFF12161D);
            view.setBackground(bg);
        }
    }
}
