package app.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import app.build.AppResources;

/** Central helper for the phone package's Android view construction: creates views, drawables, layouts and fonts
 * sized in design points (dp, scaled by the given density factor), and applies colour/opacity helpers and
 * simple layer-based backgrounds. **/
public final class ViewFactory {

    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_NEARLY_WHITE = 0xFFFFFFFE;
    public static final int COLOR_WHITE_DIM = 0x1CFFFFFF;
    public static final int COLOR_WHITE_FAINT = 0x11FFFFFF;
    public static final int COLOR_CREAM_FAINT = 0x61F4EBE1;
    public static final int COLOR_CREAM_MUTED = 0x94F4EBE1;
    public static final int COLOR_CREAM = 0xFFF4EBE1;
    public static final int COLOR_DARK_BROWN = 0xFF1D1005;
    public static final int COLOR_CORAL = 0xFFFF6159;
    public static final int COLOR_DEEP_ORANGE = 0xFFFF6A00;
    public static final int COLOR_AMBER = 0xFFFFB341;
    public static final int COLOR_ORANGE = 0xFFFF9000;
    public static final int COLOR_GREEN = 0xFF3DD68C;

    public static final String TAG = "PhUi";

    public final Context context;
    public final float scale;
    public final Typeface fontRegular;
    public final Typeface fontBold;
    public final Typeface fontSemiBold;
    public final Typeface fontMedium;
    public final Typeface fontLight;

    public ViewFactory(Context who, float scale) {
        this.context = who;
        this.scale = scale;
        this.fontRegular = loadFont(AppResources.FontFamily.regular, Typeface.DEFAULT);
        this.fontBold = loadFont(AppResources.FontFamily.bold, Typeface.DEFAULT_BOLD);
        this.fontSemiBold = loadFont(AppResources.FontFamily.semiBold, Typeface.DEFAULT_BOLD);
        this.fontMedium = loadFont(AppResources.FontFamily.medium, Typeface.DEFAULT_BOLD);
        this.fontLight = loadFont(AppResources.FontFamily.light, Typeface.DEFAULT);
    }

    // Screen-build helpers.

    public static TextView withTabularNumbers(TextView view) {
        view.setFontFeatureSettings("tnum");
        return view;
    }

    public static int withAlpha(int color, float alpha) {
        // alpha must lie between 0 and 1, or the shifted value spills past the top byte. For
        // example, 0.5 gives round(127.5) = 128, which becomes 0x80 in the alpha byte; the RGB
        // bits are kept.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255F) << 24);
    }

    public static boolean hasIcon(Context context, String name) {
        // getIdentifier returns 0 when no drawable with that name exists.
        return name != null && !name.isEmpty()
                && context.getResources().getIdentifier("ph_ic_" + name, "drawable", context.getPackageName()) != 0;
    }

    public static <T extends View> T withPressFeedback(T view) {
        view.setOnTouchListener(ViewFactory::animateTouch);
        return view;
    }

    public static FrameLayout.LayoutParams frameParams(int width, int height, int alignment) {
        return new FrameLayout.LayoutParams(width, height, alignment);
    }

    /** Converts a hue in degrees plus saturation and lightness between 0.0 and 1.0 (HSL) to an opaque ARGB
     * colour. **/
    public static int hslToColor(float h, float s, float l) {
        // Brings any hue into [0, 360), including negative ones; for example, -30 becomes 330.
        h = (h % 360F + 360F) % 360F;
        var c = s * (1F - Math.abs(2F * l - 1F));
        var x = c * (1F - Math.abs((h / 60F) % 2F - 1F));
        var m = l - c / 2F;
        float r = 0, g = 0, b = 0;
        if (h < 60) {
            r = c;
            g = x;
        } else if (h < 120) {
            r = x;
            g = c;
        } else if (h < 180) {
            g = c;
            b = x;
        } else if (h < 240) {
            g = x;
            b = c;
        } else if (h < 300) {
            r = x;
            b = c;
        } else {
            r = c;
            b = x;
        }
        // Example: h = 0, s = 1, l = 0.5 gives c = 1, x = 0, m = 0, so the result is 0xFFFF0000.
        return 0xFF000000
                | (Math.round((r + m) * 255F) << 16)
                | (Math.round((g + m) * 255F) << 8)
                | Math.round((b + m) * 255F);
    }

    public static int parseColor(String text, int fallback) {
        final int value;
        try {
            // The alpha byte is always forced to opaque. A null text throws inside the try and
            // also returns the fallback, as does any text that is not hex.
            value = Integer.parseInt(text.replace("#", ""), 16) | 0xFF000000;
        } catch (Exception e) {
            return fallback;
        }
        return value;
    }

    public static boolean animateTouch(View view, MotionEvent event) {
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            view.animate().scaleX(0.96F).scaleY(0.96F).alpha(0.85F).setDuration(80).start();
            break;
        case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL:
            view.animate().scaleX(1.0F).scaleY(1.0F).alpha(1F).setDuration(120).start();
            break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs after the animation starts.
        return false;
    }

    /** A flexible, changeable space that has no width or height. **/
    public View createFlexSpacer() {
        final var spacer = new View(context);
        // Zero size with weight 1 makes the spacer take all leftover space in a LinearLayout
        // parent.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        return spacer;
    }

    /** Creates a new {@link TextView} to display the provided text. The font size and colour must also be
     * provided. {@code textSizeDp} is specified in dp and is scaled up by this factory's density
     * {@link #scale} automatically. **/
    public TextView createText(CharSequence textSpec, float textSizeDp, int textColor, Typeface fontFamily) {
        final var view = new TextView(context);
        view.setText(textSpec);
        // The size is already scaled to pixels, so it is set as PX; setting it in dp or sp would
        // apply density a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(textSizeDp));
        view.setTextColor(textColor);
        view.setTypeface(fontFamily);
        // Removes the font's extra top and bottom padding so text height matches the requested
        // size more closely.
        view.setIncludeFontPadding(false);
        return view;
    }

    public LinearLayout.LayoutParams setMarginsDp(LinearLayout.LayoutParams params,
            float top, float right, float bottom, float left) {
        // Arguments are taken top, right, bottom, left, but setMargins expects left, top, right,
        // bottom.
        params.setMargins(toPixelSize(left), toPixelSize(top), toPixelSize(right), toPixelSize(bottom));
        return params;
    }

    public LayeredBackground createBackgroundBuilder(float cornerRadiusDp) {
        return new LayeredBackground(scaleFloat(cornerRadiusDp));
    }

    public final Typeface loadFont(int fontResId, Typeface fallback) {
        try {
            final var f = ResourcesCompat.getFont(context, fontResId);
            if (f != null) return f;
        } catch (Exception ex) {
            Log.e(TAG, "font: " + ex.getMessage());
        }
        return fallback;
    }

    /** Multiplies the provided floating point value by this instance's density {@link #scale}. Applies the translation
     * from design space to the device display. **/
    public float scaleFloat(float value) {
        return value * scale;
    }

    /** Multiplies the provided {@code value}, in design space, by this instance's density {@link #scale} and then rounds
     * it to the nearest integer. **/
    public int toPixelSize(float value) {
        return Math.round(value * scale);
    }

    // Convenience shorthands.

    /** Returns an empty {@link View} of width and height dimensions given as design-space dimensions. **/
    public View createSpacer(float widthDp, float heightDp) {
        final var view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(toPixelSize(widthDp), toPixelSize(heightDp)));
        return view;
    }

    /**
     * At least 1 px, so hairline strokes still show. For example, 0.1 dp at scale 3 rounds to 0 px
     * and becomes 1 px.
     */
    public int strokeWidth(float dp) { return Math.max(1, toPixelSize(dp)); }

    /** Creates an {@link ImageView} that displays an application icon. The icon is chosen by looking up a drawable
     * resource with the name {@code ph_ic_<name>}. If this drawable does not exist, then {@code ph_ic_pin} is
     * substituted instead. {@code name} specifies the name of the icon, {@code color} the solid colour of the icon,
     * and {@code sizeDp} the width and height of the icon, in design points. **/
    public ImageView createIcon(String name, int color, float sizeDp) {
        return createIconView(name, color, sizeDp, false);
    }

    /** Returns a rounded, stroked background whose stroke is brighter while the view is focused. **/
    public Drawable createButtonBackground(float cornerRadiusDp) {
        final var states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the focused entry must come before
        // the empty set, which matches every state.
        states.addState(new int[]{android.R.attr.state_focused}, createStrokedDrawable(
                0x13FFFFFF, 0x99FF9000, 0.15F, cornerRadiusDp));
        states.addState(new int[0],
                createStrokedDrawable(0x13FFFFFF, 0x0FFFFFFF, 0.1F, cornerRadiusDp));
        return states;
    }

    /** Creates a vertical {@link LinearLayout} that is intended for stacking views top-to-bottom. **/
    public LinearLayout createVerticalLayout() {
        final var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout.LayoutParams weightedParams(float weight) {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
    }

    public GradientDrawable createSolidDrawable(int color) {
        final var drawable = new GradientDrawable();
        // The drawable is an oval, not a rectangle.
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /** Sets the provided View's padding to the given values, given in design-point scale, and is scaled to the
     * actual display. **/
    public void setPaddingDp(View view, float top, float right, float bottom, float left) {
        // Arguments are taken top, right, bottom, left, and reordered here to View's left, top,
        // right, bottom.
        view.setPadding(toPixelSize(left), toPixelSize(top), toPixelSize(right), toPixelSize(bottom));
    }

    public LinearLayout createHorizontalRow() {
        final var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** Creates a {@link TextView} in single line mode that truncates overflowing text at the end. **/
    public TextView createEllipsizedText(CharSequence textSpec, float textSizeDp, int textColor, Typeface fontFamily) {
        final var view = createText(textSpec, textSizeDp, textColor, fontFamily);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public GradientDrawable createStrokedDrawable(
            int color, int strokeColor, float strokeWidthDp, float cornerRadiusDp) {
        final var drawable = createRoundedDrawable(color, cornerRadiusDp);
        drawable.setStroke(strokeWidth(strokeWidthDp), strokeColor);
        return drawable;
    }

    /** Returns a {@link android.graphics.drawable.Drawable} with a flat {@code color} and rounded corners. The
     * corner radius is specified with {@code cornerRadiusDp}. **/
    public GradientDrawable createRoundedDrawable(int color, float cornerRadiusDp) {
        final var drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(scaleFloat(cornerRadiusDp));
        return drawable;
    }

    /** Like {@link #createIcon}, but looks up {@code ph_icf_<name>} without a fallback when {@code emptyIcon}
     * is set. **/
    public ImageView createIconView(String name, int color, float sizeDp, boolean emptyIcon) {
        final var view = new ImageView(context);
        var drawableId = context.getResources().getIdentifier(
                (emptyIcon ? "ph_icf_" : "ph_ic_") + name, "drawable", context.getPackageName());
        // The ph_ic_pin fallback applies only to the ph_ic_ lookup. With emptyIcon set and no
        // matching resource, the view has no image.
        if (drawableId == 0 && emptyIcon == false) {
            drawableId = context.getResources().getIdentifier("ph_ic_pin", "drawable", context.getPackageName());
        }
        if (drawableId != 0) {
            view.setImageDrawable(context.getResources().getDrawable(drawableId, null));
        }
        // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the given
        // colour.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        view.setLayoutParams(new LinearLayout.LayoutParams(toPixelSize(sizeDp), toPixelSize(sizeDp)));
        return view;
    }

    public static LinearLayout.LayoutParams linearParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /** A drawable that paints a solid colour, linear and radial gradient layers and an optional stroke into a
     * rounded rectangle or oval. **/
    public static final class LayeredBackground extends Drawable {

        /**
         * linearOffsets, linearColors and linearStops are index-aligned, as are radialStops and
         * radialColors. Entries are appended together only through addLinearStop and
         * addRadialGradient.
         */
        public final List<Float> linearOffsets;
        public final List<int[]> linearColors;
        public final List<float[]> linearStops;
        public final List<float[]> radialStops;
        public final List<Integer> radialColors;
        public final Paint paint;
        public final RectF bounds;
        public int solidColor = 0x00000000;
        public final float cornerRadius;
        public boolean oval;
        public int strokeColor = 0x00000000;
        public float strokeWidth = 0;

        public LayeredBackground(float cornerRadius) {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.bounds = new RectF();
            this.linearOffsets = new ArrayList<>();
            this.linearColors = new ArrayList<>();
            this.linearStops = new ArrayList<>();
            this.radialStops = new ArrayList<>();
            this.radialColors = new ArrayList<>();
            this.cornerRadius = cornerRadius;
        }

        /** Paints the rectangular or oval region bounded by {@link #getBounds()}. The area is first filled with
         * the solid colour, then with the linear gradients and then the radial gradients, each in the order they
         * were added, and finally the optional stroke is drawn. **/
        @Override
        public void draw(Canvas canvas) {
            final var realBounds = getBounds();
            final var width = realBounds.width();
            final var height = realBounds.height();
            // With an empty area there is nothing to paint, and the gradients would get zero-sized
            // geometry.
            if (width <= 0 || height <= 0) {
                return;
            }

            // bounds is reused and inset for the stroke at the end, so it is reset from
            // getBounds() on every draw.
            bounds.set(realBounds);
            paint.setStyle(Paint.Style.FILL);

            // Draw the solid colour, if one is set.
            if (solidColor != 0) {
                paint.setShader(null);
                paint.setColor(solidColor);
                drawShape(canvas);
            }

            // The paint's alpha scales shader output, so an opaque colour lets the gradient
            // colours draw unchanged.
            paint.setColor(0xFFFFFFFF);
            for (int i = 0; i < linearOffsets.size(); i++) {
                // Linear gradient with degrees.
                final var degrees = Math.toRadians(linearOffsets.get(i));

                // Length of the bounds projected onto the gradient direction, so the gradient
                // spans the whole shape at any angle.
                final var length = (float) (Math.abs(width * Math.sin(degrees)) + Math.abs(height * Math.cos(degrees)));

                final var centerX = realBounds.exactCenterX();
                final var centerY = realBounds.exactCenterY();

                // At 0 degrees the gradient runs from bottom to top, with length equal to the
                // height. At 90 degrees it runs from left to right, with length equal to the
                // width.
                final var offsetX = (float) Math.sin(degrees) * length / 2F;
                final var offsetY = -(float) Math.cos(degrees) * length / 2F;

                paint.setShader(new LinearGradient(centerX - offsetX, centerY - offsetY,
                        centerX + offsetX, centerY + offsetY,
                        linearColors.get(i), linearStops.get(i), Shader.TileMode.CLAMP));
                drawShape(canvas);
            }

            for (int i = 0; i < radialStops.size(); i++) {
                // Radial gradient in the specified location.
                final var coords = radialStops.get(i);
                // Radii are clamped to at least 1 px because RadialGradient rejects a radius of
                // zero or less.
                final var radiusX = Math.max(1F, coords[0] / 100F * width);
                final var radiusY = Math.max(1F, coords[1] / 100F * height);
                final var centerX = realBounds.left + coords[2] / 100F * width;
                final var centerY = realBounds.top + coords[3] / 100F * height;

                // Setup a radial gradient with a transparent edge.
                final var radialColor = radialColors.get(i);
                // The outer colour keeps the RGB but drops the alpha, so each layer fades to
                // transparent. A stop of at least 0.01 keeps the fade from collapsing onto the
                // centre.
                final var radial = new RadialGradient(centerX, centerY, radiusX,
                        new int[]{radialColor, radialColor & 0x00FFFFFF},
                        new float[]{0F, Math.max(0.01F, coords[4])},
                        Shader.TileMode.CLAMP);

                // Scale the circle to an ellipse.
                final var ellipse = new Matrix();
                // Squashes the circle of radius radiusX vertically about the centre. For example,
                // radiusX 50 and radiusY 25 give a y-scale of 0.5.
                ellipse.setScale(1F, radiusY / radiusX, centerX, centerY);
                radial.setLocalMatrix(ellipse);

                paint.setShader(radial);
                drawShape(canvas);
            }

            // Draw an optional stroke, which is always at the very inside of the background's bounds.
            paint.setShader(null);
            if (strokeColor != 0 && strokeWidth > 0F) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(strokeColor);
                // The stroke is centred on its path, so insetting by half its width keeps the
                // whole stroke inside the bounds.
                bounds.inset(strokeWidth / 2F, strokeWidth / 2F);
                if (oval) {
                    // Draw the oval border.
                    canvas.drawOval(bounds, paint);
                } else {
                    // Draw a rounded rectangle border.
                    canvas.drawRoundRect(bounds,
                            Math.max(0F, cornerRadius - strokeWidth / 2F),
                            Math.max(0F, cornerRadius - strokeWidth / 2F), paint);
                }
            }
        }

        /** Adds a two-colour linear gradient layer, rotated clockwise by {@code rotationDegrees} degrees, running
         * from {@code colorAtStart} to {@code colorAtEnd} across the whole area. **/
        public LayeredBackground addLinearGradient(float rotationDegrees,
                int colorAtStart, int colorAtEnd) {
            return addLinearStop(rotationDegrees, new int[]{colorAtStart, colorAtEnd}, new float[] {0F, 1F});
        }

        /**
         * colors and stops are passed to LinearGradient, which requires both arrays to have the
         * same length.
         */
        public LayeredBackground addLinearStop(float rotation, int[] colors, float[] stops) {
            linearOffsets.add(rotation);
            linearColors.add(colors);
            linearStops.add(stops);
            return this;
        }

        public LayeredBackground setOval() {
            this.oval = true;
            return this;
        }

        /** Adds an elliptic radial gradient layer. The radii and the centre are given in percent of the bounds'
         * width and height. The gradient starts in the given colour at the centre and fades to transparent at
         * the given stop position (0 to 1). **/
        public LayeredBackground addRadialGradient(float radiusXPercent, float radiusYPercent,
                float leftPercent, float topPercent, int rgbContrast, float stopPositionPercent) {
            radialStops.add(new float[]{
                    radiusXPercent, radiusYPercent, leftPercent, topPercent, stopPositionPercent});
            radialColors.add(rgbContrast);
            return this;
        }

        public final void drawShape(Canvas canvas) {
            if (oval) {
                canvas.drawOval(bounds, paint);
            } else {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        public LayeredBackground setSolidColor(int rgb) {
            // A value of 0 disables the solid fill in draw().
            this.solidColor = rgb;
            return this;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /** Sets an oval or rounded rectangle border that is drawn inside the drawable's bounds. **/
        public LayeredBackground setStroke(int color, float widthPrecise) {
            this.strokeColor = color;
            this.strokeWidth = widthPrecise;
            return this;
        }
    }
}
