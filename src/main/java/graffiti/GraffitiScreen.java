package graffiti;

import app.ui.TextScreen;

import ru.alrivio.mobile.core.SAMP;

/**
 * Нативный оверлей граффити: "graffiti:open" показывает то, что пришло в событии, "graffiti:close" закрывает;
 * «Закрыть» и «Назад» отправляют "graffitiClose ok".
 */
public class GraffitiScreen extends TextScreen {
    public static final int SCREEN_ID = 1024;

    public GraffitiScreen(SAMP samp) {
        super(samp, "graffiti", "Граффити", SCREEN_ID);
    }

    public boolean onBackPressed() {
        return handleBack();
    }

    public void handleEvent(String name, String value) {
        onEvent(name, value);
    }
}
