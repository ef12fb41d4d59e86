/*
 * Builds the shop screen's views and drawables in code, with every size given in design units
 * scaled to the panel height passed to the constructor. The constructor fixes the scale factor and
 * loads two typefaces once; the builders then go through scaled() or multiply by scale, so the
 * whole layout grows or shrinks together. Text views are layered: text sets a pixel size and
 * typeface, singleLineText adds one-line ellipsizing, and buttons, chips, tags and badges add
 * backgrounds from the drawable helpers. Static helpers group digits with non-breaking spaces and
 * turn {RRGGBB} tags into coloured spans. Bitmaps from the donate/ asset folder are cached by name
 * until clearBitmapCache recycles them.
 */
package app.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.build.AppResources;
import ru.alrivio.mobile.core.ui.UiAssets;

/** Фабрика компонентов UI магазина: геометрия, ассеты. */
public final class DonUiFactory {

    public static final String TAG = "DonUi";

    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_OFF_WHITE = 0xFFFFFFFE;
    public static final int COLOR_TEXT_DARK = 0xFF15151F;
    public static final int COLOR_ORANGE = 0xFFFF9000;
    public static final int COLOR_CORAL = 0xFFFF6A5A;
    public static final int COLOR_ORANGE_LIGHT = 0xFFFFB341;
    public static final int COLOR_DARK = 0xFF1D1D27;
    public static final int COLOR_DARK_BLUEGRAY = 0xFF17171F;
    public static final int COLOR_CHARCOAL = 0xFF0E0E13;
    public static final int COLOR_SILVER = 0xFFCFCFD6;
    public static final int COLOR_SLATE = 0xFF5C5C66;
    public static final int COLOR_GRAY = 0xFF8D8D98;
    public static final int COLOR_GRAY_LIGHT = 0xFFECECEC;
    public static final int COLOR_DEEP_ORANGE = 0xFFFF6A00;
    public static final int COLOR_YELLOW = 0xFFFFCC00;
    public static final int COLOR_GREEN = 0xFF6FDC6F;
    /**
     * White at alpha 0x12, mostly transparent, used as the faint stroke in outlineDrawable.
     */
    public static final int COLOR_OVERLAY_LIGHT = 0x12FFFFFF;

    /** Загружает шрифт; при ошибке — системный жирный. */
    public final Typeface loadFont(int fontFamily) {
        try {
            // This reads the context field, so it only works once context is assigned. A null
            // typeface or an exception falls back to the system bold face, which means even the
            // regular style can come out bold.
            Typeface typeface = ResourcesCompat.getFont(context, fontFamily);
            if (typeface != null) {
                return typeface;
            }
        } catch (Exception e) {
            Log.e(TAG, "font: " + e.getMessage());
        }
        return Typeface.DEFAULT_BOLD;
    }

    public final Context context;
    /**
     * Pixels per design unit. It is used through scaled(), which rounds to whole pixels, and also
     * directly for float values such as corner radii and text size.
     */
    public final float scale;
    public final Typeface nunitoSans;
    public final Typeface nunitoSansBold;
    public final Map<String, Bitmap> bitmapCache = new HashMap<>();

    public DonUiFactory(Context context, int panelHeight) {
        this.context = context;
        // Sizes are design units for a 900-high panel. For example, panelHeight 1800 gives scale 2,
        // so scaled(14f) returns 28 px.
        this.scale = panelHeight / 900f;
        // The typefaces load after context is set, because loadFont reads that field.
        nunitoSans = loadFont(AppResources.FontFamily.REGULAR);
        nunitoSansBold = loadFont(AppResources.FontFamily.BOLD);
    }

    public int scaled(float dp) {
        // Rounds to the nearest pixel: at scale 1.5, 7 units is 10.5 and becomes 11 px.
        return Math.round(dp * scale);
    }

    public GradientDrawable solidDrawable(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * scale);
        return drawable;
    }

    public GradientDrawable solidDrawable(int color, int strokeColor, float strokeWidthDp, float radiusDp) {
        GradientDrawable drawable = solidDrawable(color, radiusDp);
        // Math.max(1, ...) keeps thin strokes visible. At scale 0.4, 1 unit rounds to 0 px and is
        // raised to 1 px.
        drawable.setStroke(Math.max(1, scaled(strokeWidthDp)), strokeColor);
        return drawable;
    }

    /** Вертикальный оранжевый градиент кнопки. */
    public GradientDrawable buttonGradient(float radiusDp) {
        // Runs from light orange at the top to full orange at the bottom.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{COLOR_ORANGE_LIGHT, COLOR_ORANGE});
        drawable.setCornerRadius(radiusDp * scale);
        return drawable;
    }

    /** Контурная подложка панели. */
    public GradientDrawable outlineDrawable(float radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{COLOR_DARK, COLOR_DARK_BLUEGRAY});
        drawable.setCornerRadius(radiusDp * scale);
        drawable.setStroke(Math.max(1, scaled(1f)), COLOR_OVERLAY_LIGHT);
        return drawable;
    }

    /** Оранжевая обводка карточки. */
    public GradientDrawable bannerDrawable(float radiusDp) {
        GradientDrawable drawable = outlineDrawable(radiusDp);
        // setStroke replaces the faint outline stroke with an orange one of at least 2 px; the
        // dark gradient fill and corner radius are kept.
        drawable.setStroke(Math.max(2, scaled(2f)), COLOR_ORANGE);
        return drawable;
    }

    public TextView createTagView(String text) {
        TextView tag = singleLineText(text, 13f, COLOR_ORANGE, nunitoSans);
        tag.setLetterSpacing(0.08f);
        // This is COLOR_ORANGE with alpha 0x1F, a translucent orange backdrop behind orange text.
        tag.setBackground(solidDrawable(0x1FFF9000, 8f));
        tag.setPadding(scaled(10f), scaled(5f), scaled(10f), scaled(5f));
        return tag;
    }

    public TextView text(CharSequence text, float sizeDp, int color, Typeface typeface) {
        TextView view = new TextView(context);
        view.setText(text);
        // The size is given in raw pixels, so the panel scale alone sets it and the system
        // font-size setting has no effect.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeDp * scale);
        view.setTextColor(color);
        view.setTypeface(typeface);
        // Without the extra font padding, the view's height follows the scaled text size and
        // padding more closely.
        view.setIncludeFontPadding(false);
        return view;
    }

    public TextView singleLineText(CharSequence text, float sizeDp, int color, Typeface typeface) {
        TextView view = text(text, sizeDp, color, typeface);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public LinearLayout createVerticalColumn() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout createHorizontalRow() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public View createSpacer() {
        View view = new View(context);
        // Zero size with weight 1 makes this view take the leftover space in a LinearLayout, which
        // pushes the siblings after it to the far end.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        return view;
    }

    public View createSizedView(float widthDp, float heightDp) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(scaled(widthDp), scaled(heightDp)));
        return view;
    }

    public LinearLayout.LayoutParams linearParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public LinearLayout.LayoutParams weightParams(float weight, int height) {
        // Width 0 with a weight lets the parent share out width by weight; height is passed
        // through unscaled, so callers supply pixels or a MATCH_PARENT/WRAP_CONTENT constant.
        return new LinearLayout.LayoutParams(0, height, weight);
    }

    public TextView primaryButton(String text, float heightDp, float textSizeDp, View.OnClickListener listener) {
        TextView button = singleLineText(text, textSizeDp, COLOR_TEXT_DARK, nunitoSansBold);
        button.setGravity(Gravity.CENTER);
        button.setBackground(buttonGradient(14f));
        // Vertical padding is 0, so the scaled minimum height sets the button height and the text
        // is centred by gravity.
        button.setPadding(scaled(14f), 0, scaled(14f), 0);
        button.setMinHeight(scaled(heightDp));
        // With a null listener nothing is attached, so the view keeps TextView's default of not
        // being clickable.
        if (listener != null) button.setOnClickListener(listener);
        return button;
    }

    public TextView createSecondaryButton(String text, float heightDp, float textSizeDp, View.OnClickListener listener) {
        TextView button = singleLineText(text, textSizeDp, COLOR_GRAY_LIGHT, nunitoSansBold);
        button.setGravity(Gravity.CENTER);
        // Translucent white fill (alpha 0x14) with a slightly stronger white 1-unit border (alpha
        // 0x33).
        button.setBackground(solidDrawable(0x14FFFFFF, 0x33FFFFFF, 1f, 14f));
        button.setPadding(scaled(14f), 0, scaled(14f), 0);
        button.setMinHeight(scaled(heightDp));
        if (listener != null) button.setOnClickListener(listener);
        return button;
    }

    public TextView createChipView(String text, float heightDp, float textSizeDp) {
        TextView button = singleLineText(text, textSizeDp, COLOR_GRAY, nunitoSansBold);
        button.setGravity(Gravity.CENTER);
        button.setBackground(solidDrawable(0x0FFFFFFF, 14f));
        button.setPadding(scaled(14f), 0, scaled(14f), 0);
        button.setMinHeight(scaled(heightDp));
        return button;
    }

    public View createGradientView(int color, float startCenterX, float startCenterY, float targetRadiusX) {
        View view = new View(context);
        GradientDrawable background = new GradientDrawable();
        background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // color & 0xFFFFFF keeps the RGB but zeroes the alpha, so the radial gradient fades to a
        // transparent version of the same hue; 0xFFFF9000 fades to 0x00FF9000.
        background.setColors(new int[]{color, color & 0xFFFFFF});
        // The centre is relative to the drawable bounds (0 to 1), so it holds at any view size.
        background.setGradientCenter(startCenterX, startCenterY);
        view.setBackground(background);
        // The width is unknown at creation, so the radius is set after each layout from the view's
        // current bounds.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> updateGradientRadius(targetRadiusX, background, v, l, t, r, b, ol, ot, orr, ob));
        return view;
    }

    public TextView createDiscountBadge(int percent, float textSizeDp) {
        // The label is built by concatenation, so 25 gives "-25%".
        TextView badge = singleLineText("-" + percent + "%", textSizeDp, COLOR_WHITE, nunitoSans);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{COLOR_DEEP_ORANGE, COLOR_ORANGE});
        float r = scale * 12f;
        // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. Only
        // the left corners are rounded, giving a tab shape with a square right edge.
        background.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
        badge.setBackground(background);
        badge.setPadding(scaled(14f), scaled(5f), scaled(16f), scaled(5f));
        return badge;
    }

    /**
     * Иконка из res/drawable/dn_ic_<name>, окрашенная в tint (SRC_IN).
     */
    public ImageView iconImageView(String name, int tint, float sizeDp) {
        ImageView icon = new ImageView(context);
        // The drawable is looked up by name at runtime; getIdentifier returns 0 when no such
        // resource exists.
        int resId = context.getResources().getIdentifier(
                "dn_ic_" + name, "drawable", context.getPackageName());
        // For a missing icon, the view is still returned with its tint and size but shows no
        // image.
        if (resId != 0) {
            Drawable drawable = context.getResources().getDrawable(resId, null);
            icon.setImageDrawable(drawable);
        }
        // SRC_IN keeps the drawable's alpha shape and paints all of it in the tint colour.
        icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        icon.setLayoutParams(new LinearLayout.LayoutParams(
                scaled(sizeDp), scaled(sizeDp)));
        return icon;
    }

    /**
     * Иконка в скруглённой подложке; вид подложки и цвет иконки зависят от active.
     */
    public FrameLayout createIconBadge(String name, boolean active, float sizeDp) {
        FrameLayout box = new FrameLayout(context);
        // The active state gets a subdued translucent fill and the inactive state the orange
        // button gradient. The corner radius is 28% of the box size, still in design units, so
        // solidDrawable and buttonGradient scale it.
        GradientDrawable bg = active
                ? solidDrawable(0x14FFFFFF, sizeDp * 0.28f)
                : buttonGradient(sizeDp * 0.28f);
        box.setBackground(bg);
        // The icon is 52% of the box, so a 40-unit box holds a 20.8-unit icon.
        float iconSize = sizeDp * 0.52f;
        int iconColor = active ? 0xFF9A9AA4 : COLOR_TEXT_DARK;
        ImageView icon = iconImageView(name, iconColor, iconSize);
        // These FrameLayout params replace the LinearLayout params set in iconImageView and centre
        // the icon in the box.
        box.addView(icon, new FrameLayout.LayoutParams(
                scaled(iconSize), scaled(iconSize), Gravity.CENTER));
        return box;
    }

    public static FrameLayout.LayoutParams frameParams(int w, int h, int gravity) {
        return new FrameLayout.LayoutParams(w, h, gravity);
    }

    public static void updateGradientRadius(float factor, GradientDrawable background, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The radius is the view width times the factor, with a floor of 1 px: a width of 300 with
        // factor 0.8 gives 240.
        float targetRadius = Math.max(1f, (right - left) * factor);
        // The radius is only reset when it changes by more than 1 px, so layout passes with an
        // almost unchanged width leave the drawable alone.
        if (Math.abs(background.getGradientRadius() - targetRadius) > 1f)
            background.setGradientRadius(targetRadius);
    }

    public static void strikeThrough(TextView view) {
        // OR-ing keeps the existing paint flags and only adds the strike-through.
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static String formatGrams(long grams) {
        // The non-breaking space keeps the number and unit together, so 1500 becomes "1 500 G"
        // with non-breaking spaces.
        return formatThousands(grams) + "\u00A0G";
    }

    public static String formatThousands(long value) {
        // The digits of the absolute value are grouped and the sign is added back at the end, so
        // -1234567 becomes "-1 234 567".
        String digits = String.valueOf(Math.abs(value));
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A separator goes before digit i when the number of digits from i to the end is a
            // multiple of 3; for "1234567" (length 7) that happens at i=1 and i=4.
            if (i > 0 && (digits.length() - i) % 3 == 0) result.append('\u00A0');
            result.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + result;
    }

    /** Убирает цветовые метки вида {RRGGBB}. */
    public static String stripColorTags(String text) {
        // Null becomes "". Only braces around exactly six hex digits are removed, so "{12345}" or
        // "{GGGGGG}" stay in the text.
        return text != null ? text.replaceAll("\\{[0-9a-fA-F]{6}\\}", "") : "";
    }

    /** Красит текст по меткам {RRGGBB}: цвет действует до следующей метки, сами метки убираются. */
    public static CharSequence colorize(String text) {
        String source = text != null ? text : "";
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher tag = Pattern.compile("\\{([0-9a-fA-F]{6})\\}").matcher(source);
        int from = 0;
        // 0 means no tag yet: text before the first tag keeps the view's own colour.
        int color = 0;
        while (true) {
            boolean found = tag.find();
            int start = out.length();
            // Appends the plain text between the end of the previous tag and the start of the next
            // tag, or the end of the string.
            out.append(source, from, found ? tag.start() : source.length());
            // A colour is applied only to a non-empty segment after a tag: "a{FF0000}b" leaves "a"
            // in the view's colour and makes "b" red.
            if (color != 0 && out.length() > start) {
                out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!found) return out;
            // Six hex digits carry no alpha, so full opacity is added: FF0000 becomes 0xFFFF0000.
            // This also keeps {000000} nonzero (0xFF000000), so black still gets a span.
            color = 0xFF000000 | Integer.parseInt(tag.group(1), 16);
            from = tag.end();
        }
    }

    /** Картинка из ассетов donate/, кэшируется (включая неудачные загрузки). */
    public Bitmap loadBitmap(String name) {
        // containsKey is used instead of a null check on get, so a cached null from a failed load
        // is returned without trying the asset again.
        if (bitmapCache.containsKey(name)) {
            return bitmapCache.get(name);
        }
        Bitmap bitmap = null;
        // Try-with-resources closes the stream. An open error leaves bitmap null, and so does data
        // that BitmapFactory cannot decode.
        try (InputStream stream = UiAssets.openStream(context, "donate/" + name)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) {
        }
        // The result is cached even when it is null, so each name costs at most one asset read
        // until the cache is cleared.
        bitmapCache.put(name, bitmap);
        return bitmap;
    }

    public ImageView createScaledImage(String name, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setScaleType(scaleType);
        Bitmap bitmap = loadBitmap(name);
        // Without a bitmap the ImageView is returned empty but keeps its scale type.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        return view;
    }

    public void clearBitmapCache() {
        for (Bitmap bitmap : bitmapCache.values()) {
            // Views from createScaledImage share these cached bitmaps, so they must not be drawn
            // after clearBitmapCache.
            if (bitmap != null) bitmap.recycle();
        }
        // Clearing after recycling makes the next loadBitmap read the asset again, instead of
        // returning a bitmap that has already been recycled.
        bitmapCache.clear();
    }
}
