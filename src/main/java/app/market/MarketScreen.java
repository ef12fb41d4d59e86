package app.market;

import app.ui.TextScreen;

import ru.alrivio.mobile.core.SAMP;

/**
 * Нативный оверлей рынка: "market:open" показывает то, что пришло в событии, "market:close" закрывает;
 * «Закрыть» и «Назад» отправляют "marketClose ok".
 */
public class MarketScreen extends TextScreen {
    public static final int SCREEN_ID = 64;

    public MarketScreen(SAMP samp) {
        super(samp, "market", "Рынок", SCREEN_ID);
    }

    public boolean handleBackPressed() {
        return handleBack();
    }

    public void onMarketEvent(String name, String value) {
        onEvent(name, value);
    }
}
