package app.phone;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONObject;

import app.build.AppResources;

import ru.alrivio.mobile.core.SAMP;

/**
 * Панель страницы меню телефона.
 * <p>
 * "pmenu:page" с полем "p" открывает панель этой страницы (ключи — {@link PhoneScreen#MENU_ITEMS});
 * страницу "donate" берёт DonateScreen, панель её пропускает. "pmenu:close" закрывает панель без ответа
 * серверу. «Закрыть» и «Назад» закрывают её и отправляют "pmenuClose ok".
 */
public class MenuPanel {

    public static final String TAG = "MenuPanel";
    public static final int SCREEN_ID = 8192;

    public final SAMP samp;
    public final float density;
    public final FrameLayout overlay;
    public final TextView titleView;
    /** ключ открытой страницы; null, пока панель закрыта. */
    public String page = null;

    public MenuPanel(SAMP samp) {
        this.samp = samp;
        density = samp.getResources().getDisplayMetrics().density;

        overlay = new FrameLayout(samp);
        overlay.setVisibility(View.GONE);
        // The clickable overlay keeps touches from reaching the game beneath it while it is shown.
        overlay.setClickable(true);
        overlay.setBackgroundColor(0x9E060A08);

        LinearLayout panel = new LinearLayout(samp);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setClickable(true);
        panel.setPadding(dp(20), dp(14), dp(20), dp(14));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xF0181E26);
        panelBg.setCornerRadius(dp(14));
        panel.setBackground(panelBg);
        overlay.addView(panel, new FrameLayout.LayoutParams(dp(420), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        titleView = text("", AppResources.FontFamily.bold, 18f, 0xFFEAF0F6);
        panel.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView closeButton = text("Закрыть", AppResources.FontFamily.bold, 14f, 0xFFCFD9E3);
        closeButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        closeButton.setOnClickListener(v -> close(true));
        panel.addView(closeButton);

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

    /** «Назад» закрывает открытую панель так же, как кнопка «Закрыть». */
    public boolean handleBack() {
        if (page == null) {
            return false;
        }
        close(true);
        return true;
    }

    /**
     * Gets every "pmenu:" event after DonateScreen; the ones not named here are DonateScreen's.
     * Parse errors are logged and swallowed.
     */
    public void onMenuEvent(String name, String value) {
        try {
            switch (name) {
                case "pmenu:page":
                    String p = new JSONObject(value).optString("p");
                    if (!"donate".equals(p)) {
                        open(p);
                    }
                    break;
                case "pmenu:close":
                    close(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, name + ": " + e.getMessage());
        }
    }

    /** Заголовок — подпись страницы в меню телефона, для неизвестного ключа — сам ключ. */
    public final void open(String key) {
        String title = key;
        for (String[] item : PhoneScreen.MENU_ITEMS) {
            if (item[0].equals(key)) {
                title = item[1];
            }
        }
        titleView.setText(title);
        if (page == null) {
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            samp.setUiScreenVisibleSafe(SCREEN_ID, true);
        }
        page = key;
    }

    /** notify is false when the close comes from "pmenu:close", so no "pmenuClose" goes back for it. */
    public final void close(boolean notify) {
        if (page == null) {
            return;
        }
        page = null;
        overlay.setVisibility(View.GONE);
        samp.setUiScreenVisibleSafe(SCREEN_ID, false);
        if (notify) {
            samp.sendUiEventSafe("pmenuClose", "ok");
        }
    }
}
