/*
 * Static helpers for views, text and files. They show, hide and fade views, measure text, scale
 * layouts from a 1920×1080 reference to the current display, turn {XXXXXX} colour tags into HTML
 * or remove them, group digits, delete file trees, check connectivity and read a stream as UTF-8.
 * colorTagsToHtml and stripColorTags find tags with the same test, so both treat a string the same
 * way. scaleDimension and scaleViewToScreen use the same factor: the smaller of width/1920 and
 * height/1080.
 */
package ru.alrivio.launcher.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ViewUtils {

    public static String lastValue = "";
    public static String lastLabel = "";
    public static int counter = 0;

    /**
     * Reciprocals of the reference resolution. Multiplying the display size by them gives the
     * factor, e.g. 1280 × (1/1920) ≈ 0.667.
     */
    public static final float scaleX = (1f / 1920);
    public static final float scaleY = (1f / 1080);

    // the animate flag is not used
    public static void show(View view, boolean animate) {
        if (view != null) {
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static int measureTextWidth(String textString, TextPaint textPaint) {
        StaticLayout textLayout = new StaticLayout(textString, textPaint, Integer.MAX_VALUE, Layout.Alignment
                .ALIGN_NORMAL, 1.0f, 0f, false);
        return (int) textLayout.getLineWidth(0);
    }

    // the animate flag is not used
    public static void hide(View view, boolean animate) {
        if (view != null) {
            view.setAlpha(0f);
            view.setVisibility(View.GONE);
        }
    }

    public static String formatWithSpaces(int value) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        // This local counter shadows the static field, which is left untouched.
        int counter = 0;
        // Groups digits in threes from the right, e.g. 1234567 → "1 234 567" and -123456 → "-123
        // 456"; the '-' check keeps a space from following the sign. Walking right to left means
        // each insert only shifts characters already passed.
        for (int i = sb.length() - 1; i >= 0; i--) {
            counter++;
            if (counter == 3 && i != 0 && sb.charAt(i - 1) != '-') {
                sb.insert(i, ' ');
                counter = 0;
            }
        }
        return sb.toString();
    }

    public static void deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        // Children are deleted first because a directory can only be removed once it is empty. If
        // listFiles returns null, the directory delete is still attempted.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Only alpha is animated, over 500 ms, and visibility is not changed, so a view left GONE by
     * hide or fadeOut must be made visible first. Its listener also replaces the one fadeOut set
     * on the view's shared animator.
     */
    public static void fadeIn(final View view) {
        if (view != null) {
            view.animate().setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).alpha(1f);
        }
    }

    /**
     * After the 500 ms fade the view is set GONE, so it stops taking space and touches.
     */
    public static void fadeOut(final View view) {
        if (view != null) {
            view.animate().setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    super.onAnimationEnd(animation);
                }
            }).alpha(0f);
        }
    }

    /**
     * Преобразование строки с цветовыми тегами в CharSequence
     */
    public static CharSequence fromColorTagHtml(String textWithColorTags) {
        return Html.fromHtml(colorTagsToHtml(textWithColorTags));
    }

    public static String colorTagsToHtml(String textWithColorTags) {
        int length = textWithColorTags.length();
        int tagLength = 8; // {XXXXXX}
        boolean wasColorTags = false;
        int i = 0;
        StringBuilder builder = new StringBuilder();
        // A tag is any '{' whose seventh following character is '}'; the six characters between
        // are copied unchecked as the colour. E.g. "{FF0000}Hi{00FF00}!" → "<font
        // color=#FF0000>Hi</font><font color=#00FF00>!</font>".
        while (i < length) {
            if (textWithColorTags.charAt(i) == '{' && i + tagLength - 1 < length
                    && textWithColorTags.charAt(i + tagLength - 1) == '}') {
                // Each new tag closes the previous font element, so fonts never nest and at most
                // one is open.
                if (wasColorTags) {
                    builder.append("</font>");
                }
                wasColorTags = true;
                builder.append("<font color=#");
                int tagEnd = i + tagLength - 1;
                i++;
                while (i < tagEnd) {
                    builder.append(textWithColorTags.charAt(i));
                    i++;
                }
                builder.append('>');
                // skip the closing '}'
                i++;
                continue;
            }
            // Plain text is escaped, so "<id>" or "&lt;" in it is shown as written, not read as HTML.
            char c = textWithColorTags.charAt(i);
            builder.append(c == '<' ? "&lt;" : c == '&' ? "&amp;" : String.valueOf(c));
            i++;
        }
        if (wasColorTags) {
            builder.append("</font>");
        }
        // Newlines become <br/> because HTML rendering drops plain line breaks. i is 0 only for
        // empty input, which is returned as is.
        return i > 0 ? builder.toString().replace("\n", "<br/>") : textWithColorTags;
    }

    public static String stripColorTags(String textWithColorTags) {
        int length = textWithColorTags.length();
        int tagLength = 8; // {XXXXXX}
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < length) {
            // Skips all eight tag characters, e.g. "{FF0000}Hi" → "Hi"; the remaining text is
            // copied without escaping.
            if (textWithColorTags.charAt(i) == '{' && i + tagLength - 1 < length
                    && textWithColorTags.charAt(i + tagLength - 1) == '}') {
                i += tagLength;
                continue;
            }
            builder.append(textWithColorTags.charAt(i));
            i++;
        }
        return builder.toString();
    }

    /**
     * Connected and still-connecting both count as available; no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * E.g. on a 2400×1080 display the factors are 1.25 and 1.0, so 20 stays 20. Taking the smaller
     * factor keeps scaled content within both dimensions.
     */
    public static float scaleDimension(Activity context, float dimension) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float width = size.x;
        float height = size.y;
        float xDimension = width * scaleX;
        float yDimension = height * scaleY;
        // scales by the smaller factor
        return dimension * Math.min(xDimension, yDimension);
    }

    /**
     * Scales size, margins, padding, minimum sizes and text size by one factor, then recurses into
     * children. Each call multiplies the current values, so running it twice on the same tree
     * scales it twice.
     */
    public static void scaleViewToScreen(Activity context, View view) {

        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float width = size.x;
        float height = size.y;

        float xDimension = width * scaleX;
        float yDimension = height * scaleY;
        // choose smaller scale
        float scale = Math.min(xDimension, yDimension);

        ViewGroup.LayoutParams params = view.getLayoutParams();

        // MATCH_PARENT and WRAP_CONTENT are negative flag values and must not be multiplied. A
        // size that would truncate to 0 keeps its old value, e.g. 1 px at 0.667.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width != ViewGroup.LayoutParams.WRAP_CONTENT && (int) (params
                .width * scale) != 0) {
            params.width = (int) (params.width * scale);
        }
        if (params.height != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT && (int) (params
                .height * scale) != 0) {
            params.height = (int) (params.height * scale);
        }

        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            mlp.leftMargin = (int) (mlp.leftMargin * scale);
            mlp.rightMargin = (int) (mlp.rightMargin * scale);
            mlp.topMargin = (int) (mlp.topMargin * scale);
            mlp.bottomMargin = (int) (mlp.bottomMargin * scale);
        }

        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
            clp.matchConstraintMinHeight = (int) (clp.matchConstraintMinHeight * scale);
            clp.matchConstraintMinWidth = (int) (clp.matchConstraintMinWidth * scale);
            clp.matchConstraintMaxWidth = (int) (clp.matchConstraintMaxWidth * scale);
            clp.matchConstraintMaxHeight = (int) (clp.matchConstraintMaxHeight * scale);
        }

        view.setLayoutParams(params);
        view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
                (int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));
        view.setMinimumHeight((int) (view.getMinimumHeight() * scale));
        view.setMinimumWidth((int) (view.getMinimumWidth() * scale));

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // getTextSize returns pixels, so the unit must be PX; otherwise density would be
            // applied a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }

        if (view instanceof CustomRecyclerView) {
            CustomRecyclerView recycler = (CustomRecyclerView) view;
            recycler.setScrollBarSize((int)(recycler.getScrollBarSize() * scale));
        }

        // Each child is scaled after its parent, through its own layout params.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                scaleViewToScreen(context, child);
            }
        }
    }

    public static String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        // Line terminators are dropped and each line gets '\n', the last one included, so "a\r\nb"
        // reads as "a\nb\n". try-with-resources closes the reader and, with it, the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8192)) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            // On a read error the trace is printed and whatever text was read so far is returned.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
