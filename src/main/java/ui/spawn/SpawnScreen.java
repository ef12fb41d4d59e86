/*
 * Shows a full-screen overlay where the player picks a spawn point, driven by JSON messages and
 * answering with UI events through the SAMP host. handleMessage routes "spawn:open" to show, which
 * parses and sorts the items, resets state and posts layoutCards to run once the root has been
 * measured. layoutCards sizes the text and places a fanned row of cards built by createCard. A tap
 * goes to pickCard, which either shows a reason note or marks the card, locks further picks with
 * busy and sends "spawnPick". Delayed Runnables on a main-looper Handler clear the lock and the
 * note, and clearCards recycles every decoded Bitmap held in bitmaps.
 */
package ui.spawn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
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

import ru.alrivio.mobile.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

public class SpawnScreen {

    public static final String TAG = "SpawnScreen";
    /**
     * Orange used both for the note border and for the outline of the selected card.
     */
    public static final int STROKE_COLOR = 0xFFFF9000;
    public static final long NOTE_DURATION_MS = 3500;
    /**
     * A pick left unanswered frees the busy lock after this delay, so the player can tap again.
     */
    public static final long BUSY_TIMEOUT_MS = 6000;

    /**
     * Sort key for cards: kindOrder returns the index here, so kinds not listed sort after all of
     * these.
     */
    public static final List<String> PROPERTY_ORDER =
        Arrays.asList("last", "home", "flat", "trailer", "org", "hotel", "famhome");

    /**
     * Each kind maps to {card title, default status line}; createCard falls back to {kind, ""} for
     * kinds not in this map.
     */
    public static final Map<String, String[]> PROPERTY_TEXTS = new HashMap<>();
    /**
     * Keyed by the server's reason codes ("why" on items, "c" on notes); showNote ignores unknown
     * codes and statusText shows a generic text for them.
     */
    public static final Map<Integer, String> NOTE_MESSAGES = new HashMap<>();
    /**
     * Keyed by the item's "city" value; statusText shows an empty line for ids not listed here.
     */
    public static final Map<Integer, String> CITY_NAMES = new HashMap<>();

    static {
        PROPERTY_TEXTS.put("last", new String[] {"Последнее место", "Там, где вы вышли"});
        PROPERTY_TEXTS.put("home", new String[] {"Дом", "Ваш собственный"});
        PROPERTY_TEXTS.put("famhome", new String[] {"Семейный дом", "Дом, купленный семьёй"});
        PROPERTY_TEXTS.put("flat", new String[] {"Квартира", "Апартаменты"});
        PROPERTY_TEXTS.put("trailer", new String[] {"Трейлер", "Стоянка у трассы"});
        PROPERTY_TEXTS.put("hotel", new String[] {"Отель", "Номер в городе"});
        PROPERTY_TEXTS.put("org", new String[] {"Организация", "Здание вашей фракции"});

        NOTE_MESSAGES.put(1, "Позиция не сохранена");
        NOTE_MESSAGES.put(2, "Вы не в организации");
        NOTE_MESSAGES.put(3, "Дома нет");
        NOTE_MESSAGES.put(4, "Вы не в семье");
        NOTE_MESSAGES.put(5, "У семьи нет дома");
        NOTE_MESSAGES.put(6, "Дом арестован");
        NOTE_MESSAGES.put(7, "Трейлера нет");
        NOTE_MESSAGES.put(8, "Квартиры нет");
        NOTE_MESSAGES.put(9, "Только при входе на сервер");
        NOTE_MESSAGES.put(10, "Рядом идёт захват");
        NOTE_MESSAGES.put(11, "Вы вышли в багажнике");

        CITY_NAMES.put(1, "Los Santos");
        CITY_NAMES.put(2, "San Fierro");
        CITY_NAMES.put(3, "Las Venturas");
    }

    public final SAMP samp;
    /**
     * Bound to the main looper so the delayed note and unlock tasks touch views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final FrameLayout root;
    public final TextView titleView;
    public final TextView subtitleView;
    public final FrameLayout cardContainer;
    public final TextView noteView;
    public final TextView closeButton;

    public final Typeface titleFont;
    public final Typeface textFont;

    /**
     * Bitmaps decoded for the current cards; this screen owns them and recycles them in
     * clearCards.
     */
    public final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Cards now shown, kept so pickCard can drop the highlight from all of them before marking
     * one.
     */
    public final List<View> cards = new ArrayList<>();

    /**
     * Mode 2 is the "default spawn point" screen with a close button; any other value gives the
     * normal spawn choice.
     */
    public int mode = 1;
    /**
     * Matched against SpawnItem.id when cards are built, to outline the preselected entry.
     */
    public int selectedId = -1;
    public boolean busy = false;

    /**
     * Builds the view tree once, hidden, and attaches it to the activity; sizes and margins that
     * depend on screen height are set later in layoutCards.
     */
    public SpawnScreen(SAMP samp) {
        this.samp = samp;
        this.titleFont = loadFont(R.font.spawn_title);
        this.textFont = loadFont(R.font.spawn_text);

        root = new FrameLayout(samp);
        root.setVisibility(View.GONE);
        // A clickable root consumes touches, so taps on the overlay do not reach views underneath.
        root.setClickable(true);
        // Dark at top and bottom behind the header and note, transparent through the middle where
        // the cards sit.
        root.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xEB040508, 0x8C040508, 0x00040508, 0x00040508, 0x80040508, 0xEB040508}));

        LinearLayout header = new LinearLayout(samp);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);

        titleView = new TextView(samp);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(titleFont);
        titleView.setLetterSpacing(0.12f);
        titleView.setGravity(Gravity.CENTER);

        subtitleView = new TextView(samp);
        subtitleView.setTextColor(0xFFB4B4BA);
        subtitleView.setTypeface(textFont);
        subtitleView.setGravity(Gravity.CENTER);

        header.addView(titleView);
        header.addView(subtitleView);
        root.addView(header, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        cardContainer = new FrameLayout(samp);
        // Both containers stop clipping so rotated, elevated cards and their shadows can draw past
        // their bounds.
        cardContainer.setClipChildren(false);
        root.setClipChildren(false);
        root.addView(cardContainer, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        noteView = new TextView(samp);
        noteView.setTextColor(0xFFFFFFFF);
        noteView.setTypeface(textFont);
        noteView.setGravity(Gravity.CENTER);
        noteView.setVisibility(View.GONE);
        root.addView(noteView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        closeButton = new TextView(samp);
        closeButton.setText("Закрыть");
        closeButton.setTextColor(0xFFECECEC);
        closeButton.setTypeface(titleFont);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mode 2 screen may be closed by the player; in the normal mode the
                // button is hidden and the tap does nothing.
                if (mode != 2) return;
                samp.sendUiEventSafe("spawnClose", "");
                hide();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END));

        samp.addContentView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Cancels both pending tasks first, so a late unlock or note hide does not run against a
     * hidden screen, then frees the cards and their bitmaps.
     */
    public void hide() {
        handler.removeCallbacks(hideNoteTask);
        handler.removeCallbacks(unlockTask);
        busy = false;
        root.setVisibility(View.GONE);
        clearCards();
        samp.setUiScreenVisibleSafe(false);
    }

    /**
     * Unknown types are ignored; bad JSON or a missing "items" array is logged here instead of
     * being thrown to the caller.
     */
    public void handleMessage(String type, String payload) {
        try {
            if (type.equals("spawn:open")) {
                show(new JSONObject(payload));
            } else if (type.equals("spawn:note")) {
                // A note from the server ends the pending pick, so the player can try another
                // card.
                setBusy(false);
                // A missing "c" gives 0, which has no message, so no note is shown.
                showNote(new JSONObject(payload).optInt("c", 0));
            } else if (type.equals("spawn:close")) {
                hide();
            }
        } catch (Exception e) {
            Log.e(TAG, type + ": " + e.getMessage());
        }
    }

    public final void show(JSONObject request) throws Exception {
        mode = request.optInt("m", 1);
        selectedId = request.optInt("sel", -1);
        JSONArray entries = request.getJSONArray("items");
        final List<SpawnItem> items = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            SpawnItem item = new SpawnItem();
            item.kind = entry.optString("k", "");
            item.id = entry.optInt("id", -1);
            item.ok = entry.optInt("ok", 0);
            item.reason = entry.optInt("why", 0);
            item.number = entry.optInt("num", 0);
            item.room = entry.optInt("sub", 0);
            item.city = entry.optInt("city", 0);
            // Entries with no "id" or a negative one are dropped.
            if (item.id < 0) continue;
            items.add(item);
        }
        // List.sort is stable, so items of the same kind keep payload order; kinds
        // ["hotel","home","x"] become home (1), hotel (5), x (7).
        items.sort((a, b) -> kindOrder(a.kind) - kindOrder(b.kind));

        // Old cards and bitmaps are released before the new set is built, since show can be called
        // while already open.
        clearCards();
        setBusy(false);
        noteView.setVisibility(View.GONE);
        boolean normal = mode != 2;
        titleView.setText(normal ? "ГДЕ ВЫ ПОЯВИТЕСЬ" : "ТОЧКА ПОЯВЛЕНИЯ ПО УМОЛЧАНИЮ");
        subtitleView.setText(normal
            ? "Выберите место — и добро пожаловать в игру"
            : "Здесь вы будете появляться при следующих входах");
        closeButton.setVisibility(normal ? View.GONE : View.VISIBLE);
        root.setVisibility(View.VISIBLE);
        samp.setUiScreenVisibleSafe(true);

        // Posted so it runs after the now-visible root has been laid out and has a real size;
        // spawnReady is sent only once the cards exist.
        root.post(new Runnable() {
            @Override
            public void run() {
                layoutCards(items);
                samp.sendUiEventSafe("spawnReady", "");
            }
        });
    }

    public final void layoutCards(List<SpawnItem> items) {
        int sw = root.getWidth();
        int sh = root.getHeight();
        // If the root has not been measured yet, the display size stands in.
        if (sw <= 0 || sh <= 0) {
            sw = samp.getResources().getDisplayMetrics().widthPixels;
            sh = samp.getResources().getDisplayMetrics().heightPixels;
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sh * 0.045f);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sh * 0.024f);
        // The title sits in the header LinearLayout, so the top margin goes on the header's
        // params.
        FrameLayout.LayoutParams titleLp = (FrameLayout.LayoutParams) ((View) titleView.getParent()).getLayoutParams();
        titleLp.topMargin = (int) (sh * 0.06f);

        noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sh * 0.026f);
        int pad = (int) (sh * 0.018f);
        noteView.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable noteBg = new GradientDrawable();
        noteBg.setColor(0xE6141418);
        noteBg.setStroke(Math.max(2, (int) (sh * 0.002f)), STROKE_COLOR);
        noteBg.setCornerRadius(sh * 0.030f);
        noteView.setBackground(noteBg);
        FrameLayout.LayoutParams noteLp = (FrameLayout.LayoutParams) noteView.getLayoutParams();
        noteLp.bottomMargin = (int) (sh * 0.07f);

        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sh * 0.026f);
        closeButton.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(0x1FFFFFFF);
        closeBg.setStroke(Math.max(2, (int) (sh * 0.0015f)), 0x3DFFFFFF);
        closeBg.setCornerRadius(sh * 0.030f);
        closeButton.setBackground(closeBg);
        FrameLayout.LayoutParams closeLp = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        closeLp.topMargin = (int) (sh * 0.05f);
        closeLp.rightMargin = (int) (sh * 0.05f);

        // Needed so the margin changes made on the existing params take effect.
        root.requestLayout();

        // At least 1 keeps the width division defined when there are no items; the loop then adds
        // nothing.
        int n = Math.max(1, items.size());
        float spacing = sw * 0.008f;
        float totalW = sw * 0.94f;
        // Width fills 94% of the screen, capped by height, then both shrink if the 2.3:1 card is
        // too tall; sw=2400, sh=1080, 7 items gives w=291.6, h=670.7>669.6, so h=669.6 and
        // w≈291.1.
        float w = Math.min((totalW - spacing * (n - 1)) / n, sh * 0.27f);
        float h = w * 2.3f;
        if (h > sh * 0.62f) {
            h = sh * 0.62f;
            w = h / 2.3f;
        }
        float totalRow = w * n + spacing * (n - 1);
        // Centres the row; with the numbers above the row is ≈2153 px wide, so startX≈123 and
        // baseY=583.2-334.8=248.4.
        float startX = (sw - totalRow) / 2f;
        float baseY = sh * 0.54f - h / 2f;

        // Cards are fanned out: offset from the middle drives a slight arc and tilt.
        for (int i = 0; i < items.size(); i++) {
            // t is symmetric around the middle card, e.g. -2..2 for five cards, so outer cards
            // drop by t²·h·1.2% and tilt by ±4.8°.
            float t = (i - (n - 1) / 2f);
            View card = createCard(items.get(i), (int) w, (int) h);
            card.setX(startX + i * (w + spacing));
            card.setY(baseY + t * t * h * 0.012f);
            card.setRotation(t * 2.4f);
            cardContainer.addView(card);
            cards.add(card);
        }
    }

    /**
     * Views are removed before their bitmaps are recycled, so no shown ImageView draws a recycled
     * bitmap.
     */
    public final void clearCards() {
        cardContainer.removeAllViews();
        cards.clear();
        for (Bitmap bitmap : bitmaps) bitmap.recycle();
        bitmaps.clear();
    }

    /**
     * Each card stacks a rounded dark face, the kind's photo, a bottom shade and the name/status
     * text, then either the selected outline or the locked look.
     */
    public final View createCard(final SpawnItem item, int w, int h) {
        String[] texts = PROPERTY_TEXTS.containsKey(item.kind)
            ? PROPERTY_TEXTS.get(item.kind)
            : new String[] {item.kind, ""};
        float radius = w * 0.080f;

        FrameLayout card = new FrameLayout(samp);
        card.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        GradientDrawable face = new GradientDrawable();
        face.setColor(0xFF1A1C24);
        face.setCornerRadius(radius);
        card.setBackground(face);
        // The outline provider plus setClipToOutline rounds the photo's corners too and gives the
        // elevation shadow its shape.
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        card.setClipToOutline(true);
        card.setElevation(w * 0.04f);

        ImageView image = new ImageView(samp);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = loadBitmap(item.kind, w);
        // When no picture can be loaded, the dark face shows through instead.
        if (bitmap != null) image.setImageBitmap(bitmap);
        card.addView(image, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View shade = new View(samp);
        shade.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, 0x33000000, 0xD9000000}));
        card.addView(shade, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, (int) (h * 0.5f), Gravity.BOTTOM));

        LinearLayout text = new LinearLayout(samp);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView name = new TextView(samp);
        name.setText(texts[0]);
        name.setTextColor(0xFFFFFFFF);
        name.setTypeface(titleFont);
        name.setGravity(Gravity.CENTER);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 0.115f);
        name.setShadowLayer(w * 0.02f, 0, w * 0.01f, 0xCC000000);

        TextView status = new TextView(samp);
        status.setText(statusText(item, texts[1]));
        // Reddish status text marks an unavailable entry.
        status.setTextColor(item.ok != 0 ? 0xFFD8DCE2 : 0xFFFFB0A0);
        status.setTypeface(textFont);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 0.075f);

        text.addView(name);
        text.addView(status);
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM);
        textLp.bottomMargin = (int) (w * 0.100f);
        textLp.leftMargin = textLp.rightMargin = (int) (w * 0.05f);
        card.addView(text, textLp);

        if (item.ok != 0) {
            // selectedId is matched against the item's "id", not its position in the row.
            if (item.id == selectedId) highlightBorder(card, radius, w);
        } else {
            // Unavailable: desaturate and darken the picture, add a badge.
            ColorMatrix gray = new ColorMatrix();
            gray.setSaturation(0f);
            // After desaturation, scales R, G and B to 55% and leaves alpha unchanged.
            gray.postConcat(new ColorMatrix(new float[] {
                0.55f, 0, 0, 0, 0, 0, 0.55f, 0, 0, 0, 0, 0, 0.55f, 0, 0, 0, 0, 0, 1f, 0
            }));
            image.setColorFilter(new ColorMatrixColorFilter(gray));
            name.setAlpha(0.65f);

            ImageView lock = new ImageView(samp);
            lock.setImageResource(R.drawable.spawn_badge);
            int size = (int) (w * 0.140f);
            FrameLayout.LayoutParams lockLp = new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | Gravity.END);
            lockLp.topMargin = lockLp.rightMargin = (int) (w * 0.07f);
            card.addView(lock, lockLp);
        }

        // Unavailable cards get the listener too, so a tap on them shows the reason note.
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { pickCard(item, view, radius); }
        });
        return card;
    }

    /**
     * Drawn as the foreground, so the border sits above the photo and shade; the fill is
     * transparent and the stroke is at least 3 px.
     */
    public final void highlightBorder(View card, float radius, int w) {
        GradientDrawable stroke = new GradientDrawable();
        stroke.setColor(0x00000000);
        stroke.setStroke(Math.max(3, (int) (w * 0.015f)), STROKE_COLOR);
        stroke.setCornerRadius(radius);
        card.setForeground(stroke);
    }

    /**
     * Unavailable cards show their reason even while busy, since that check comes before the busy
     * check.
     */
    public final void pickCard(SpawnItem item, View card, float radius) {
        if (item.ok == 0) {
            showNote(item.reason);
            return;
        }
        // Further taps are ignored until the server answers, hide or show runs, or the timeout
        // fires.
        if (busy) return;
        setBusy(true);
        for (View existing : cards) existing.setForeground(null);
        // card.getWidth() is the laid-out width, equal to the w given to createCard.
        highlightBorder(card, radius, card.getWidth());
        card.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90)
            .withEndAction(new Runnable() {
                @Override public void run() { card.animate().scaleX(1f).scaleY(1f).setDuration(120); }
            }).start();
        // Payload is "id room", e.g. "12 3"; room is 0 for entries without a "sub" value.
        samp.sendUiEventSafe("spawnPick", item.id + " " + item.room);
    }

    /**
     * Always cancels the pending timeout first, so each lock restarts the full 6 s and an unlock
     * leaves nothing queued.
     */
    public final void setBusy(boolean value) {
        busy = value;
        handler.removeCallbacks(unlockTask);
        if (value) handler.postDelayed(unlockTask, BUSY_TIMEOUT_MS);
    }

    /**
     * Codes without a message are ignored; a new note replaces the text and restarts the 3.5 s
     * timer.
     */
    public final void showNote(int code) {
        String message = NOTE_MESSAGES.get(code);
        if (message == null) return;
        noteView.setText(message);
        noteView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideNoteTask);
        handler.postDelayed(hideNoteTask, NOTE_DURATION_MS);
    }

    public final Runnable hideNoteTask = new Runnable() {
        @Override public void run() { noteView.setVisibility(View.GONE); }
    };

    public final Runnable unlockTask = new Runnable() {
        @Override public void run() { setBusy(false); }
    };

    /**
     * Falls back to DEFAULT_BOLD when the font resource is missing, fails to load or yields null.
     */
    public final Typeface loadFont(int resourceId) {
        try {
            Typeface typeface = ResourcesCompat.getFont(samp, resourceId);
            if (typeface != null) return typeface;
        } catch (Exception e) {
            Log.e(TAG, "font: " + e.getMessage());
        }
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * Returns null on any failure, such as a missing asset, and the card is then built without a
     * picture.
     */
    public final Bitmap loadBitmap(String kind, int displayWidth) {
        try (InputStream stream = UiAssets.openStream(samp, "spawn/" + kind + ".jpg")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 halves memory against ARGB_8888; a JPEG has no alpha to lose.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 1;
            // Halve the 440px-wide source while it still covers the card width.
            while (440 / (options.inSampleSize * 2) >= displayWidth) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            // Recorded so clearCards can recycle it with the cards.
            if (bitmap != null) bitmaps.add(bitmap);
            return bitmap;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Priority: reason text when unavailable, then number, then room, then city, then the kind's
     * default line; ok=1, num=0, sub=4 gives "комната № 4".
     */
    public static String statusText(SpawnItem item, String fallback) {
        if (item.ok == 0) {
            return NOTE_MESSAGES.containsKey(item.reason) ? NOTE_MESSAGES.get(item.reason) : "Сейчас недоступно";
        }
        if (item.number > 0) return "№ " + item.number;
        if (item.room > 0) return "комната № " + item.room;
        if (item.city > 0) return CITY_NAMES.containsKey(item.city) ? CITY_NAMES.get(item.city) : "";
        return fallback;
    }

    /**
     * Unknown kinds get PROPERTY_ORDER.size() (7), which puts them after all listed kinds.
     */
    public static int kindOrder(String kind) {
        int result = PROPERTY_ORDER.indexOf(kind);
        return result < 0 ? PROPERTY_ORDER.size() : result;
    }

    /**
     * One spawn choice, filled in show from the JSON keys k, id, ok, why, num, sub and city; ok is
     * zero when unavailable.
     */
    public static class SpawnItem {
        public String kind;
        public int id;
        public int ok;
        public int reason;
        public int number;
        public int room;
        public int city;
    }
}
