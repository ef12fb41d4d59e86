/*
 * Shows a server-driven NPC conversation as an overlay that dims the screen, with a bottom card
 * holding a round portrait, the speaker's name, the line text, a line counter and two buttons. The
 * constructor builds the whole view tree once and attaches it to the activity with zero sizes;
 * applyLayout later sizes everything in proportion to the root height. onNpcEvent feeds showLine
 * or hide. Button taps go through sendUiEvent, which locks the buttons and starts an auto-hide
 * timer. The next showLine or hide cancels that timer. The busy, visible and portrait fields carry
 * this state between calls, all on the main thread.
 */
package ui.npc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;

import app.build.AppResources;

import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

/**
 * HUD-диалог с NPC. Сервер присылает имя, текст и счётчик реплик, а вёрстку собираем здесь: затемнение
 * экрана, тёмная карточка внизу с круглым портретом NPC, выступающим сверху слева. Под текстом — строка
 * «Реплика N из M» и кнопки «Закрыть» / «Продолжить». Нажатие кнопки отправляет UI-событие на сервер,
 * который решает, что показать дальше; если ответа нет, экран скрывается сам через AUTO_HIDE_DELAY_MS.
 */
public class NpcTalkScreen {
    public static final String TAG = "NpcTalkScreen";
    /**
     * Passed to setUiScreenVisibleSafe in showLine and hide, so the host is told when this overlay
     * opens and closes.
     */
    public static final int UI_SCREEN_ID = 2;
    public static final long AUTO_HIDE_DELAY_MS = 5000L; // если сервер не пришлёт фразу/закрытие в течение 5 с

    public static final int ACCENT_COLOR = 0xFFFF9000; // оранжевый акцент: рамка, имя, номер реплики, кнопка

    public final SAMP samp;
    public final Typeface boldFont;
    public final Typeface regularFont;
    /**
     * Bound to the main looper so hideRunnable runs on the UI thread, where touching views is
     * allowed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final FrameLayout root;
    public final FrameLayout panel;
    public final TextView nameView;
    public final TextView subtitleView;
    public final TextView messageView;
    public final TextView counterView;
    public final TextView skipButton;
    public final TextView nextButton;
    public final FrameLayout portraitFrame;
    public final ImageView portraitImage;
    public final TextView initialView;
    /**
     * Owned by this screen. clearPortrait recycles it, so it must not be shared with other views.
     */
    public Bitmap portrait;
    /**
     * -1 means no portrait is loaded. setPortrait compares against it to skip decoding the same
     * skin twice.
     */
    public int currentPortraitId = -1;
    public boolean isLastLine = false;
    /**
     * True from a button tap until the next line or hide. While set, further taps are dropped.
     */
    public boolean busy = false;
    /**
     * Tracks whether the overlay is shown, so the fade-in and host notification happen once per
     * opening and hide does nothing when already closed.
     */
    public boolean visible = false;

    /**
     * A single shared instance, so removeCallbacks in hide and setBusy can cancel exactly the
     * pending auto-hide.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            hide();
        }
    };

    public NpcTalkScreen(SAMP samp) {
        this.samp = samp;
        boldFont = loadFont(AppResources.FontFamily.BOLD);
        regularFont = loadFont(AppResources.FontFamily.REGULAR);

        root = new FrameLayout(samp);
        root.setVisibility(View.GONE);
        root.setClickable(true); // перехватывает касания, чтобы они не уходили под диалог
        root.setClipChildren(false); // портрет рисуется не только на панели, но и выступает за её верхний край
        // Vertical gradient, fully transparent at the top and darkest at the bottom, so the screen
        // dims most behind the card.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                0x00000000, 0x14000000, 0x73000000, 0xB3000000
        }));

        panel = new FrameLayout(samp);
        panel.setClipChildren(false); // портрет рисуется частично вне панели (верхний левый угол)
        // Zero width and height are placeholders. applyLayout replaces them once the root size is
        // known.
        root.addView(panel, new FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        LinearLayout inner = new LinearLayout(samp);
        inner.setOrientation(LinearLayout.VERTICAL);
        panel.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(samp);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.BOTTOM);
        nameView = new TextView(samp);
        nameView.setTextColor(ACCENT_COLOR);
        nameView.setTypeface(boldFont);
        nameView.setSingleLine(true);
        subtitleView = new TextView(samp);
        subtitleView.setTextColor(0xFF9A9CA8);
        subtitleView.setTypeface(regularFont);
        subtitleView.setSingleLine(true);
        header.addView(nameView);
        header.addView(subtitleView);
        inner.addView(header);

        messageView = new TextView(samp);
        messageView.setTextColor(0xFFF4F4F6);
        messageView.setTypeface(boldFont);
        messageView.setMaxLines(4); // не больше четырёх строк текста
        // Zero height with weight 1 lets the message take whatever vertical space the header and
        // bottom row leave, up to the panel's minimum height.
        inner.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottomRow = new LinearLayout(samp);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        counterView = new TextView(samp);
        counterView.setTextColor(0xFF9A9CA8);
        counterView.setTypeface(regularFont);
        bottomRow.addView(counterView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        skipButton = createButton("Закрыть", false);
        nextButton = createButton("Продолжить", true);
        bottomRow.addView(skipButton);
        bottomRow.addView(nextButton);
        inner.addView(bottomRow);

        // Both buttons route through sendUiEvent, so a tap while busy is ignored.
        skipButton.setOnClickListener(v -> sendUiEvent("skip"));
        nextButton.setOnClickListener(v -> sendUiEvent("next"));

        portraitFrame = new FrameLayout(samp);
        portraitImage = new ImageView(samp);
        portraitImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        initialView = new TextView(samp);
        initialView.setTextColor(ACCENT_COLOR);
        initialView.setTypeface(boldFont);
        initialView.setGravity(Gravity.CENTER);
        // The initial letter is added first and the image on top, so when no portrait bitmap is
        // set the letter shows through.
        portraitFrame.addView(initialView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        portraitFrame.addView(portraitImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Paired with setClipToOutline, the oval outline crops the frame and the photo inside it
        // to a circle.
        portraitFrame.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        portraitFrame.setClipToOutline(true);
        // Also sized later by applyLayout, which gives it a negative top margin so it overhangs
        // the card.
        panel.addView(portraitFrame, new FrameLayout.LayoutParams(
                0, 0, Gravity.TOP | Gravity.START));

        samp.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Строка «Реплика N из M»: номер текущей реплики выделяем акцентным цветом. */
    public static CharSequence buildCounterText(int index, int count) {
        // "Реплика " is 8 characters, so for index 2 and count 5 the span covers only the "2" at
        // positions 8 to 9, and the result reads "Реплика 2 из 5".
        SpannableStringBuilder text = new SpannableStringBuilder("Реплика ");
        int start = text.length();
        text.append(String.valueOf(index));
        text.setSpan(new ForegroundColorSpan(ACCENT_COLOR), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(" из ").append(String.valueOf(count));
        return text;
    }

    /**
     * Поддержка {RRGGBB}-вставок в тексте реплики: всё от вставки и до конца строки
     * (или до следующей вставки) закрашиваем этим цветом. Вставки, которые не разбираются как hex,
     * остаются в тексте как есть.
     */
    public static CharSequence parseColorTags(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Zero means no tag seen yet. Text before the first tag gets no span and keeps the view's
        // default colour, while a {000000} tag still yields nonzero opaque black.
        int color = 0;
        int spanStart = 0;
        int i = 0;
        while (i < text.length()) {
            // A tag needs '{', a hex first digit and a '}' exactly seven characters on. For "Hi
            // {FF0000}red{00FF00}green" the output is "Hi redgreen", with red on 3 to 6 and green
            // on 6 to 11.
            if (text.charAt(i) == '{' && i + 7 < text.length() && text.charAt(i + 7) == '}' && Character.digit(text.charAt(i + 1), 16) >= 0) {
                int parsed;
                try {
                    parsed = Integer.parseInt(text.substring(i + 1, i + 7), 16);
                } catch (NumberFormatException e) {
                    // Only the '{' is consumed here, so the rest of an unparsable tag is copied
                    // character by character as ordinary text.
                    builder.append(text.charAt(i++));
                    continue;
                }
                // Closes the previous colour's run. The length check skips zero-length spans when
                // two tags sit next to each other.
                if (color != 0 && builder.length() > spanStart) {
                    builder.setSpan(new ForegroundColorSpan(color), spanStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                color = 0xFF000000 | parsed;
                spanStart = builder.length();
                // Skips the whole eight-character tag so it never appears in the displayed text.
                i += 8;
            } else {
                builder.append(text.charAt(i++));
            }
        }
        // The last colour runs to the end of the text because no later tag closes it.
        if (color != 0 && builder.length() > spanStart) {
            builder.setSpan(new ForegroundColorSpan(color), spanStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** Отправляет действие на сервер и блокирует кнопки до ответа (или до автоскрытия). */
    public final void sendUiEvent(String action) {
        if (busy) return;
        // Dims the buttons and starts the auto-hide timer before sending, so the screen closes on
        // its own if no reply arrives.
        setBusy(true);
        samp.sendUiEventSafe("npcTalk", action);
    }

    /**
     * Only the text and colour are set here. Size, padding and background come from styleButton
     * during applyLayout. With focus set, the dark text sits on the orange gradient.
     */
    public final TextView createButton(String text, boolean focus) {
        TextView button = new TextView(samp);
        button.setText(text);
        button.setTypeface(boldFont);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(focus ? 0xFF1A1206 : 0xFFECECEC);
        button.setSingleLine(true);
        return button;
    }

    public void hide() {
        // Runs before the visibility check, so a stray timer or busy flag is cleared even when the
        // screen is already hidden.
        handler.removeCallbacks(hideRunnable);
        busy = false;
        if (!visible) return;
        visible = false;
        // Stops a fade-in still running from showLine, so it cannot keep animating on a hidden
        // panel.
        panel.animate().cancel();
        root.setVisibility(View.GONE);
        clearPortrait();
        samp.setUiScreenVisibleSafe(UI_SCREEN_ID, false);
    }

    public final void clearPortrait() {
        // Detaches the bitmap before recycling it, so the ImageView never draws a recycled bitmap.
        portraitImage.setImageDrawable(null);
        if (portrait != null) portrait.recycle();
        portrait = null;
        // Forces the next setPortrait to decode again rather than trust a cleared bitmap.
        currentPortraitId = -1;
    }

    public final Typeface loadFont(int familyId) {
        try {
            Typeface typeface = ResourcesCompat.getFont(samp, familyId);
            // The bold default is the fallback for both families, so a missing regular font also
            // renders bold.
            return typeface != null ? typeface : Typeface.DEFAULT_BOLD;
        } catch (Exception e) {
            Log.e(TAG, "font: " + e.getMessage());
            return Typeface.DEFAULT_BOLD;
        }
    }

    public final void applyLayout() {
        int rootWidth = root.getWidth();
        int rootHeight = root.getHeight();
        // Before the first layout pass the root reports zero, so the full display size stands in.
        if (rootWidth <= 0 || rootHeight <= 0) {
            rootWidth = samp.getResources().getDisplayMetrics().widthPixels;
            rootHeight = samp.getResources().getDisplayMetrics().heightPixels;
        }

        // On a 1920x1080 root this is min(1305.6, 1350), giving 1305 pixels. The height cap keeps
        // the card narrower on very wide screens.
        int panelWidth = (int) Math.min(rootWidth * 0.68f, rootHeight * 1.25f); // ~68% ширины
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        params.width = panelWidth;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Minimum height with WRAP_CONTENT lets the card grow for long text but never shrink below
        // 27% of the root height.
        panel.setMinimumHeight((int) (rootHeight * 0.27f));
        params.bottomMargin = (int) (rootHeight * 0.042f);

        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xF01B1C27);
        panelBackground.setStroke(Math.max(1, (int) (rootHeight * 0.0012f)), 0x24FFFFFF);
        panelBackground.setCornerRadius(rootHeight * 0.024f);
        panel.setBackground(panelBackground);
        panel.setElevation(rootHeight * 0.01f);

        // At 1080 pixels high the portrait is 159 px, its left margin 38 and its top margin -54,
        // so about a third of it sits above the card.
        int portraitSize = (int) (rootHeight * 0.148f);
        FrameLayout.LayoutParams portraitParams = (FrameLayout.LayoutParams) portraitFrame.getLayoutParams();
        portraitParams.width = portraitSize;
        portraitParams.height = portraitSize;
        portraitParams.leftMargin = (int) (rootHeight * 0.036f);
        portraitParams.topMargin = -(int) (portraitSize * 0.34f); // портрет заметно выступает над верхним краем панели
        GradientDrawable portraitBackground = new GradientDrawable();
        portraitBackground.setShape(GradientDrawable.OVAL);
        portraitBackground.setColors(new int[]{0xFF3A4152, 0xFF1E2230});
        portraitBackground.setStroke(Math.max(3, (int) (rootHeight * 0.0036f)), ACCENT_COLOR);
        portraitFrame.setBackground(portraitBackground);
        // The background ring is covered by the photo, so the same ring is drawn again as a
        // foreground to stay visible over the bitmap.
        GradientDrawable portraitRingForeground = new GradientDrawable();
        portraitRingForeground.setShape(GradientDrawable.OVAL);
        portraitRingForeground.setColor(0x00000000);
        portraitRingForeground.setStroke(Math.max(3, (int) (rootHeight * 0.0036f)), ACCENT_COLOR);
        portraitFrame.setForeground(portraitRingForeground);
        portraitFrame.setElevation(rootHeight * 0.012f);
        initialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, portraitSize * 0.45f);

        // Walks from nameView up through header to the inner column. This depends on the nesting
        // built in the constructor.
        View textColumn = (View) nameView.getParent().getParent();
        // The left padding clears the portrait. At 1080 high it is 38 + 159 + 30 = 227 px, so the
        // text starts to the right of the circle.
        textColumn.setPadding(
                portraitParams.leftMargin + portraitSize + (int) (rootHeight * 0.028f),
                (int) (rootHeight * 0.034f),
                (int) (rootHeight * 0.034f),
                (int) (rootHeight * 0.028f));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rootHeight * 0.034f);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rootHeight * 0.0175f);
        subtitleView.setPadding((int) (rootHeight * 0.013f), 0, 0, (int) (rootHeight * 0.004f));

        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rootHeight * 0.0265f);
        messageView.setLineSpacing(rootHeight * 0.008f, 1f);
        messageView.setPadding(0, (int) (rootHeight * 0.012f), 0, 0);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rootHeight * 0.018f);

        // At 1080 high both buttons are 69 px tall. Close is at least 194 px wide and Continue at
        // least 244 px.
        styleButton(skipButton, false, (int) (rootHeight * 0.064f), (int) (rootHeight * 0.18f), rootHeight);
        styleButton(nextButton, true, (int) (rootHeight * 0.064f), (int) (rootHeight * 0.226f), rootHeight);
        ((LinearLayout.LayoutParams) nextButton.getLayoutParams()).leftMargin = (int) (rootHeight * 0.014f);
        // The layout params were changed in place, so a new layout pass is needed for them to take
        // effect.
        root.requestLayout();
    }

    public void onNpcEvent(String type, String json) {
        try {
            // Only these two event types act. Others are ignored, and a JSON parse failure is
            // logged without changing the screen.
            if (type.equals("npc:say")) {
                showLine(new JSONObject(json));
            } else if (type.equals("npc:close")) {
                hide();
            }
        } catch (Exception e) {
            Log.e(TAG, type + ": " + e.getMessage());
        }
    }

    public final void showLine(JSONObject line) {
        String name = line.optString("n", "");
        // Missing index and count both default to 1, so a bare line counts as the last one.
        int index = line.optInt("i", 1);
        int count = line.optInt("c", 1);
        // For i=3 and c=3 the line is last: Close is hidden and Continue is relabelled Закрыть,
        // although it still sends "next" and the server decides what follows.
        isLastLine = index >= count;

        nameView.setText(name);
        subtitleView.setText(line.optString("q", ""));
        messageView.setText(parseColorTags(line.optString("t", "")));
        counterView.setText(buildCounterText(index, count));
        skipButton.setVisibility(isLastLine ? View.GONE : View.VISIBLE);
        nextButton.setText(isLastLine ? "Закрыть" : "Продолжить");

        setPortrait(line.optInt("s", 0), name);
        // Unlocks the buttons and cancels the auto-hide timer started by the tap that asked for
        // this line.
        setBusy(false);

        if (!visible) {
            visible = true;
            root.setVisibility(View.VISIBLE);
            samp.setUiScreenVisibleSafe(UI_SCREEN_ID, true);
            // Kept invisible until the post below runs, so the card is never drawn before it has
            // its real size.
            panel.setAlpha(0f);
            // Posted so the root has been measured and applyLayout can use its real size. The
            // panel then slides up from 5% of the root height while fading in over 160 ms.
            root.post(() -> {
                applyLayout();
                panel.setTranslationY(root.getHeight() * 0.05f);
                panel.animate().alpha(1f).translationY(0f).setDuration(160).start();
            });
        }
    }

    public final void setBusy(boolean value) {
        busy = value;
        nextButton.setAlpha(value ? 0.6f : 1f);
        skipButton.setAlpha(value ? 0.6f : 1f);
        // The old timer is always removed. Only a busy state posts a new one, so each tap restarts
        // the full five seconds.
        handler.removeCallbacks(hideRunnable);
        if (value) handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
    }

    public final void setPortrait(int skinId, String name) {
        // The initial letter is refreshed on every line, even when the portrait is reused.
        initialView.setText(name.isEmpty() ? "" : name.substring(0, 1));
        // Reuses the loaded bitmap for the same skin. If an earlier decode failed, the bitmap is
        // null and the load is tried again.
        if (skinId == currentPortraitId && portrait != null) return;
        clearPortrait();
        currentPortraitId = skinId;
        // Skin ids map to "npc/<id>.png" among the UI assets. A missing "s" key gives id 0.
        try (InputStream in = UiAssets.openStream(samp, "npc/" + skinId + ".png")) {
            portrait = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // On any failure the image stays empty and the initial letter underneath remains
            // visible.
            portrait = null;
        }
        portraitImage.setImageBitmap(portrait);
    }

    public final void styleButton(TextView button, boolean focus, int height, int minWidth, int rootHeight) {
        // Relies on the button already sitting in the LinearLayout bottom row, whose params are
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.height = height;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        button.setMinWidth(minWidth);
        // The minimum width, not the padding, keeps short labels at a uniform size. At 1080 high
        // the padding is 21 px a side and the text 25.92 px.
        int horizontalPadding = (int) (rootHeight * 0.02f);
        button.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, rootHeight * 0.024f);
        GradientDrawable background;
        if (focus) {
            background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFFB340, ACCENT_COLOR});
        } else {
            background = new GradientDrawable();
            background.setColor(0x14FFFFFF);
            background.setStroke(Math.max(1, (int) (rootHeight * 0.0012f)), 0x33FFFFFF);
        }
        background.setCornerRadius(rootHeight * 0.016f);
        button.setBackground(background);
    }
}
