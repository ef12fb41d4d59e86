/*
 * Shows a tree overlay whose fruit the player taps away, driven by string messages and reporting
 * back through `samp`. `onMessage` parses the JSON payload and routes it to `open`,
 * `updateCounter` or `close`. `open` loads the bitmaps once, sizes every view from the display,
 * fills the counter, places the fruit and then shows the overlay. Each accepted tap animates one
 * fruit falling and decrements `remainingApples`; at zero a delayed `close` is posted on the
 * main-looper handler. `isOpen` gates taps, back handling and `close`, and `treeFrame` always
 * keeps the tree image as child 0 with fruit after it.
 */
package app.garden;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.build.AppResources;

import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

/**
 * Нативный оверлей «Апельсиновое дерево».
 * <p>
 * "garden:open" открывает экран и раскладывает на дереве плоды (поле "apples"), игрок жмёт на них —
 * они падают и исчезают. "garden:data" обновляет счётчик ящика, "garden:close" закрывает экран.
 * Картинки берутся из ассетов: garden/tree.png и garden/orange.png.
 */
public class GardenScreen {

    public static final String TAG = "GardenScreen";
    /**
     * Passed to `setUiScreenVisibleSafe` as true in `open` and false in `close`, so the two calls
     * stay paired.
     */
    public static final int SCREEN_ID = 128;
    /** минимальный интервал между принятыми тапами, мс. */
    public static final long TAP_COOLDOWN_MS = 185;

    public final SAMP samp;
    /**
     * Holds only the delayed auto-close posted by `tapApple`; `close` clears every callback on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Typeface boldFont;
    public final Typeface lightFont;

    public final FrameLayout overlay;
    public final LinearLayout panel;
    public final TextView titleView;
    public final TextView counterView;
    public final FrameLayout treeFrame;
    public final ImageView treeImage;
    public final TextView hintView;
    public final TextView closeButton;

    /**
     * Stays null when decoding fails, and is then never shown.
     */
    public Bitmap treeBitmap;
    public Bitmap appleBitmap;
    public boolean assetsLoaded = false;
    /** true, пока оверлей открыт. */
    public boolean isOpen = false;
    /** сколько плодов ещё не сорвано; при 0 экран закрывается. */
    public int remainingApples = 0;
    /** момент последнего принятого тапа (uptimeMillis). */
    public long lastTapTime = 0;

    /** ширина рабочей области дерева в px (см. {@link #layoutViews()}). */
    public int fieldWidth = 0;
    /** высота рабочей области дерева в px. */
    public int fieldHeight = 0;

    /** пропорция картинки дерева: {@link #REF_BACKGROUND_WIDTH} × {@link #REF_BACKGROUND_HEIGHT}. */
    public static final float REF_BACKGROUND_WIDTH = 603f, REF_BACKGROUND_HEIGHT = 919f;

    /** позиции 12 плодов на дереве, в процентах от рабочей области. */
    public static final float[][] APPLE_POSITIONS = new float[][]{
            {42.5f, 16.2f}, {29.5f, 20.0f}, {70.3f, 21.9f}, {50.9f, 29.5f},
            {33.8f, 33.3f}, {66.0f, 35.3f}, {53.1f, 44.7f}, {23.1f, 46.6f},
            {36.0f, 46.6f}, {48.9f, 58.0f}, {61.7f, 58.0f}, {29.5f, 61.8f}
    };

    /**
     * Builds the view tree once and adds it hidden to the `samp` content. Sizes, paddings and text
     * sizes stay unset until `layoutViews` runs on each `open`.
     */
    public GardenScreen(SAMP samp) {
        this.samp = samp;
        boldFont = loadFont(AppResources.FontFamily.bold);
        lightFont = loadFont(AppResources.FontFamily.light);

        overlay = new FrameLayout(samp);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);
        overlay.setBackgroundColor(0x9E060A08);
        // A tap on the dimmed area outside the panel closes the screen with a `gardenClose` event.
        overlay.setOnClickListener(v -> close(true));

        panel = new LinearLayout(samp);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A clickable panel consumes its own touches, so taps inside it do not reach the overlay's
        // close listener.
        panel.setClickable(true);
        // `layoutViews` casts this background to `GradientDrawable` to set radius and stroke, so
        // replacing it with another drawable type would make that cast fail.
        GradientDrawable panelBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF018201A, 0xF50F1511});
        panel.setBackground(panelBg);
        overlay.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout header = new LinearLayout(samp);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.BOTTOM);

        titleView = new TextView(samp);
        titleView.setText("Апельсиновое дерево");
        titleView.setTextColor(0xFFEAF3EA);
        titleView.setTypeface(boldFont);
        titleView.setSingleLine(true);

        counterView = new TextView(samp);
        counterView.setTextColor(0xFF9FD6A6);
        counterView.setTypeface(lightFont);
        counterView.setSingleLine(true);
        counterView.setGravity(Gravity.END);

        // The title takes all spare width through weight 1, which pushes the counter to the right
        // edge.
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        header.addView(counterView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(header);

        treeFrame = new FrameLayout(samp);
        // плоды у края дерева не обрезаются
        treeFrame.setClipChildren(false);
        treeImage = new ImageView(samp);
        // FIT_XY растягивает картинку дерева на весь контейнер, так что процентные позиции плодов
        // совпадают с картинкой.
        treeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The tree image is added first, so it sits at index 0; `spawnApples` and `close` remove
        // only indices from 1 upward.
        treeFrame.addView(treeImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        panel.addView(treeFrame);

        LinearLayout footer = new LinearLayout(samp);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        hintView = new TextView(samp);
        hintView.setText("Нажимайте на апельсины — они падают в ящик");
        hintView.setTextColor(0xFF8FA694);
        hintView.setTypeface(lightFont);
        hintView.setMaxLines(2);
        closeButton = new TextView(samp);
        closeButton.setText("Закрыть");
        closeButton.setTextColor(0xFFCFE3D2);
        closeButton.setTypeface(boldFont);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setSingleLine(true);
        closeButton.setOnClickListener(v -> close(true));
        footer.addView(hintView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        footer.addView(closeButton);
        panel.addView(footer);

        samp.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the resource font, or `Typeface.DEFAULT_BOLD` when the lookup returns null or
     * throws, so even the light font falls back to bold.
     */
    public final Typeface loadFont(int resId) {
        try {
            Typeface t = ResourcesCompat.getFont(samp, resId);
            if (t != null) {
                return t;
            }
        } catch (Exception e) {
            Log.e(TAG, "font: " + e.getMessage());
        }
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * Размеры под текущий экран:
     * <ul>
     *   <li>{@code scale = min(w,h) / 900} — база для отступов и размеров текста;</li>
     *   <li>при соотношении сторон больше 1.85 scale увеличивается на 25 %;</li>
     *   <li>высота дерева — 74 % короткой стороны, ширина — по пропорции
     *       {@link #REF_BACKGROUND_WIDTH} к {@link #REF_BACKGROUND_HEIGHT}.</li>
     * </ul>
     */
    public final void layoutViews() {
        // Example: on a 1080×2340 screen shortSide is 1080 and scale is 1.2; the aspect ratio is
        // 2.17, above 1.85, so scale becomes 1.5. fieldHeight is round(799.2) = 799, fieldWidth is
        // round(799·603/919) = 524, and panelPad is 30.
        DisplayMetrics dm = samp.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        float shortSide = Math.min(w, h);
        float scale = shortSide / 900f;
        if (Math.max(w, h) / shortSide > 1.85f) {
            scale *= 1.25f;
        }

        // дерево: высота — 74 % короткой стороны, ширина — по пропорции картинки
        fieldHeight = Math.round(shortSide * 0.74f);
        fieldWidth = Math.round(fieldHeight * REF_BACKGROUND_WIDTH / REF_BACKGROUND_HEIGHT);
        // This replaces the frame's layout params on every call, so the tree's top margin has to
        // be set after this line or it would be lost.
        treeFrame.setLayoutParams(new LinearLayout.LayoutParams(fieldWidth, fieldHeight));

        // панель: отступы, скругление, обводка
        int panelPad = Math.round(20f * scale);
        panel.setPadding(panelPad, Math.round(14f * scale), panelPad, Math.round(12f * scale));
        GradientDrawable panelBgDrawable = (GradientDrawable) panel.getBackground();
        panelBgDrawable.setCornerRadius(14f * scale);
        // A stroke of at least 1 px keeps the border visible when the scale is below 0.5.
        panelBgDrawable.setStroke(Math.max(1, Math.round(scale)), 0x298CBE96);

        // шрифты
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * scale);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scale);
        ((LinearLayout.LayoutParams) counterView.getLayoutParams()).leftMargin = Math.round(24f * scale);

        // отступ над деревом
        ((LinearLayout.LayoutParams) treeFrame.getLayoutParams()).topMargin = Math.round(8f * scale);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * scale);

        // кнопка закрытия
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
        closeButton.setPadding(Math.round(16f * scale), Math.round(8f * scale), Math.round(16f * scale), Math.round(8f * scale));
        // The button background is rebuilt on each call so its radius and stroke follow the
        // current scale.
        GradientDrawable btnDrawable = new GradientDrawable();
        btnDrawable.setColor(0x1FFFFFFF);
        btnDrawable.setCornerRadius(10f * scale);
        btnDrawable.setStroke(Math.max(1, Math.round(scale)), 0x338CBE96);
        closeButton.setBackground(btnDrawable);
        ((LinearLayout.LayoutParams) closeButton.getLayoutParams()).leftMargin = Math.round(24f * scale);
        ((ViewGroup.MarginLayoutParams) ((View) hintView.getParent()).getLayoutParams())
                .topMargin = Math.round(6f * scale);

        // панель не уже дерева с боковыми отступами
        panel.setMinimumWidth(fieldWidth + panelPad * 2);
    }

    /** читает картинку из ассетов; null при ошибке (тогда плод рисуется кружком). */
    public final Bitmap loadBitmap(String path) {
        // Try-with-resources closes the stream. The method returns null on any exception, and also
        // when `decodeStream` cannot decode the data.
        try (InputStream stream = UiAssets.openStream(samp, path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Log.e(TAG, "no " + path + ": " + e.getMessage());
            return null;
        }
    }

    public final void loadImages() {
        if (assetsLoaded) {
            return;
        }
        // The flag is set before loading, so a failed image is not retried on later opens. A null
        // fruit bitmap makes `spawnApples` draw an orange oval instead.
        assetsLoaded = true;
        treeBitmap = loadBitmap("garden/tree.png");
        appleBitmap = loadBitmap("garden/orange.png");
        // With no tree bitmap the image view stays empty, but the frame keeps its computed size.
        if (treeBitmap != null) {
            treeImage.setImageBitmap(treeBitmap);
        }
    }

    /** «Назад» закрывает открытый экран так же, как кнопка «Закрыть». */
    public boolean handleBack() {
        // Returns false when closed, so the caller can handle the back press itself.
        if (!isOpen) {
            return false;
        }
        close(true);
        return true;
    }

    /**
     * Parse errors and any exception from the handlers are logged here, not thrown, and unknown
     * types are ignored.
     */
    public void onMessage(String type, String payload) {
        try {
            switch (type) {
                case "garden:open":
                    open(new JSONObject(payload));
                    break;
                case "garden:data":
                    updateCounter(new JSONObject(payload));
                    break;
                case "garden:close":
                    // No `gardenClose` event is sent when the close comes in as a message.
                    close(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, type + ": " + e.getMessage());
        }
    }

    /**
     * The order matters: images must load before `spawnApples` picks bitmap or oval, and
     * `layoutViews` must fill fieldWidth and fieldHeight before fruit sizes and positions are
     * computed from them.
     */
    public final void open(JSONObject payload) {
        loadImages();
        layoutViews();
        updateCounter(payload);
        // At least one fruit is placed: a missing or zero "apples" gives 1, and 20 is later capped
        // to 12 by `spawnApples`.
        int apples = Math.max(1, payload.optInt("apples", 1));
        spawnApples(apples);
        // A reset to 0 makes the first tap pass the cooldown at once, because uptimeMillis is far
        // above 185.
        lastTapTime = 0;
        // Opening again while already open only refreshes the layout, counter and fruit;
        // visibility and the screen flag are set once. `gardenOpen` is still sent on every call.
        if (!isOpen) {
            isOpen = true;
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            samp.setUiScreenVisibleSafe(SCREEN_ID, true);
        }
        samp.sendUiEventSafe("gardenOpen", "ok");
    }

    /** создаёт {@code count} кликабельных плодов на дереве, убирая прежние. */
    public final void spawnApples(int count) {
        // всё, кроме картинки дерева (индекс 0), убираем
        for (int i = treeFrame.getChildCount() - 1; i >= 1; i--) {
            treeFrame.removeViewAt(i);
        }
        // The cap matches the loop's bound of positions.size(), so remainingApples equals the
        // number of fruit actually created and reaches 0 after the last one falls.
        remainingApples = Math.min(count, APPLE_POSITIONS.length);

        List<float[]> positions = new ArrayList<>();
        for (float[] p : APPLE_POSITIONS) {
            positions.add(p);
        }
        // Shuffling picks a random subset and order of the 12 spots on each open.
        Collections.shuffle(positions);

        // размер плода — 9.5 % ширины дерева
        int appleSize = Math.round(fieldWidth * 0.095f);
        // область нажатия в 1.6 раза больше плода, разница уходит в паддинг
        int hitSize = Math.round(appleSize * 1.6f);
        // Example: fieldWidth 524 gives appleSize round(49.78) = 50, hitSize 80 and applePad 15.
        // The image is drawn inside the padding, while the whole 80 px square takes taps.
        int applePad = (hitSize - appleSize) / 2;

        for (int i = 0; i < count && i < positions.size(); i++) {
            float[] pos = positions.get(i);
            final ImageView apple = new ImageView(samp);
            if (appleBitmap != null) {
                apple.setImageBitmap(appleBitmap);
            } else {
                GradientDrawable fallback = new GradientDrawable();
                fallback.setShape(GradientDrawable.OVAL);
                fallback.setColor(0xFFFF9A2E);
                apple.setImageDrawable(fallback);
            }
            apple.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // позиция — в процентах от размеров дерева, по центру плода
            FrameLayout.LayoutParams appleParams = new FrameLayout.LayoutParams(hitSize, hitSize);
            int halfHit = hitSize / 2;
            // Margins place the centre of the hit square on the percentage point. Example with
            // {42.5, 16.2} on 524×799: left is 223 − 40 = 183 and top is 129 − 40 = 89. Near an
            // edge the margins can go out of the frame, which is why the frame does not clip its
            // children.
            appleParams.leftMargin = Math.round(fieldWidth * pos[0] / 100f) - halfHit;
            appleParams.topMargin = Math.round(fieldHeight * pos[1] / 100f) - halfHit;
            apple.setOnClickListener(v -> tapApple(apple));
            apple.setPadding(applePad, applePad, applePad, applePad);
            treeFrame.addView(apple, appleParams);
        }
    }

    public final void tapApple(ImageView apple) {
        // A non-null tag marks a fruit that has already fallen, so repeat taps on it are ignored,
        // as are taps after closing.
        if (!isOpen || apple.getTag() != null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The cooldown is shared by all fruit, not kept per fruit. Example: taps at 1000 and 1100
        // ms are 100 ms apart, so the second one is dropped.
        if (now - lastTapTime < TAP_COOLDOWN_MS) {
            return;
        }
        lastTapTime = now;

        // The fruit is marked and made unclickable before the animation starts, so a tap during
        // the fall cannot count it twice.
        apple.setTag("taken");
        apple.setClickable(false);
        remainingApples--;

        // One `gardenTap` event is sent for each accepted tap.
        samp.sendUiEventSafe("gardenTap", "ok");

        // плод падает: вниз на две свои высоты, сжимается, поворачивается и гаснет за 320 мс
        apple.animate()
                .translationYBy(apple.getHeight() * 2f)
                .scaleX(0.45f).scaleY(0.45f)
                .rotation(28f)
                .alpha(0f)
                .setDuration(320)
                .setInterpolator(new android.view.animation.AccelerateInterpolator())
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    // The hidden fruit stays in treeFrame until the next `spawnApples` or `close`
                    // removes it.
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // после анимации плод скрывается
                        apple.setVisibility(View.GONE);
                    }
                })
                .start();

        // последний плод сорван — закрываем экран после анимации
        if (remainingApples <= 0) {
            // The 340 ms delay lets the 320 ms fall finish first. If the screen is closed sooner,
            // `close` drops this callback together with the rest of the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close(true);
                }
            }, 340);
        }
    }

    /**
     * The null check guards direct calls; missing "have" or "max" fields show as 0.
     */
    public final void updateCounter(JSONObject payload) {
        if (payload == null) {
            return;
        }
        int have = payload.optInt("have", 0);
        int max = payload.optInt("max", 0);
        SpannableStringBuilder sb = new SpannableStringBuilder("Ящик: ");
        // The span starts after the label, so only the number is white and bold. Example: have 3
        // and max 10 give "Ящик: 3 / 10" with just "3" styled.
        int start = sb.length();
        sb.append(String.valueOf(have));
        sb.setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(" / ").append(String.valueOf(max));
        counterView.setText(sb);
    }

    public final void close(boolean notify) {
        // Callbacks are cleared even when already closed, so a pending auto-close can never fire
        // after a later reopen.
        handler.removeCallbacksAndMessages(null);
        // A repeated close does nothing, so no duplicate `gardenClose` event or screen-flag change
        // is sent.
        if (!isOpen) {
            return;
        }
        isOpen = false;
        overlay.setVisibility(View.GONE);
        // убираем плоды, картинка дерева (индекс 0) остаётся
        for (int i = treeFrame.getChildCount() - 1; i >= 1; i--) {
            // All fruit views are removed from the end down to index 1, leaving the tree image.
            treeFrame.removeViewAt(i);
        }
        remainingApples = 0;
        samp.setUiScreenVisibleSafe(SCREEN_ID, false);
        // The value is true for closes started from the overlay tap, the close button, back or the
        // last fruit, and false only for the "garden:close" message.
        if (notify) {
            samp.sendUiEventSafe("gardenClose", "ok");
        }
    }
}
