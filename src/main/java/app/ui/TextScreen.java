package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.build.AppResources;

import ru.alrivio.mobile.core.SAMP;

/**
 * Простой нативный оверлей: заголовок, «Закрыть» и текст события.
 * <p>
 * "&lt;prefix&gt;:open" открывает экран и показывает то, что пришло в событии; "&lt;prefix&gt;:close" закрывает его
 * без ответа серверу. «Закрыть» и «Назад» закрывают экран и отправляют "&lt;prefix&gt;Close ok".
 */
public class TextScreen {

    public static final String TAG = "TextScreen";

    public final SAMP samp;
    public final String prefix;
    public final int screenId;
    public final float density;
    public final FrameLayout overlay;
    public final TextView titleView;
    public final TextView bodyView;
    /** true, пока оверлей открыт. */
    public boolean isOpen = false;

    public TextScreen(SAMP samp, String prefix, String title, int screenId) {
        this.samp = samp;
        this.prefix = prefix;
        this.screenId = screenId;
        density = samp.getResources().getDisplayMetrics().density;

        overlay = new FrameLayout(samp);
        overlay.setVisibility(View.GONE);
        // The clickable overlay keeps touches from reaching the game beneath it while it is shown.
        overlay.setClickable(true);
        overlay.setBackgroundColor(0x9E060A08);

        LinearLayout panel = new LinearLayout(samp);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        panel.setPadding(dp(20), dp(14), dp(20), dp(14));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xF0181E26);
        panelBg.setCornerRadius(dp(14));
        panel.setBackground(panelBg);
        overlay.addView(panel, new FrameLayout.LayoutParams(dp(420), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout header = new LinearLayout(samp);
        header.setGravity(Gravity.CENTER_VERTICAL);
        titleView = text(title, AppResources.FontFamily.bold, 18f, 0xFFEAF0F6);
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView closeButton = text("Закрыть", AppResources.FontFamily.bold, 14f, 0xFFCFD9E3);
        closeButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        closeButton.setOnClickListener(v -> close(true));
        header.addView(closeButton);
        panel.addView(header);

        // содержимое события — как пришло
        bodyView = text("", AppResources.FontFamily.regular, 14f, 0xFFB4C2D0);
        ScrollView scroll = new ScrollView(samp);
        scroll.addView(bodyView);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = dp(10);
        panel.addView(scroll, scrollParams);

        samp.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final int dp(float value) {
        return Math.round(value * density);
    }

    public final TextView text(String value, int fontRes, float sizeSp, int color) {
        TextView view = new TextView(samp);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        try {
            view.setTypeface(ResourcesCompat.getFont(samp, fontRes));
        } catch (Exception e) {
            Log.e(TAG, "font: " + e.getMessage());
        }
        return view;
    }

    /** «Назад» закрывает открытый экран так же, как кнопка «Закрыть»; закрытый экран его не берёт. */
    public boolean handleBack() {
        if (!isOpen) {
            return false;
        }
        close(true);
        return true;
    }

    /** Unknown names are ignored. */
    public void onEvent(String name, String value) {
        if (name.equals(prefix + ":open")) {
            open(value);
        } else if (name.equals(prefix + ":close")) {
            close(false);
        }
    }

    /** A repeated open while the screen is open only replaces the text. */
    public final void open(String value) {
        bodyView.setText(value);
        if (!isOpen) {
            isOpen = true;
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            samp.setUiScreenVisibleSafe(screenId, true);
        }
    }

    /** notify is false when the close comes from "&lt;prefix&gt;:close", so no "&lt;prefix&gt;Close" goes back for it. */
    public final void close(boolean notify) {
        if (!isOpen) {
            return;
        }
        isOpen = false;
        overlay.setVisibility(View.GONE);
        samp.setUiScreenVisibleSafe(screenId, false);
        if (notify) {
            samp.sendUiEventSafe(prefix + "Close", "ok");
        }
    }
}
