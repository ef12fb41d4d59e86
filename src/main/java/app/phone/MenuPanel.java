package app.phone;

import android.util.Log;

import org.json.JSONObject;

import app.ui.TextScreen;

import ru.alrivio.mobile.core.SAMP;

/**
 * Панель страницы меню телефона.
 * <p>
 * "pmenu:page" с полем "p" открывает панель этой страницы (ключи — {@link PhoneScreen#MENU_ITEMS});
 * страницу "donate" берёт DonateScreen, панель её пропускает. "pmenu:close" закрывает панель без ответа
 * серверу. «Закрыть» и «Назад» закрывают её и отправляют "pmenuClose ok".
 */
public class MenuPanel extends TextScreen {
    public static final int SCREEN_ID = 8192;

    public MenuPanel(SAMP samp) {
        super(samp, "pmenu", "", SCREEN_ID);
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
                        titleView.setText(titleOf(p));
                        open(value);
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
    static String titleOf(String key) {
        for (String[] item : PhoneScreen.MENU_ITEMS) {
            if (item[0].equals(key)) {
                return item[1];
            }
        }
        return key;
    }
}
