package app.ixrario;

import app.ui.TextScreen;

import ru.alrivio.mobile.core.SAMP;

/**
 * Нативный оверлей IxraRio: "ixrario:open" показывает то, что пришло в событии, "ixrario:close" закрывает;
 * «Закрыть» и «Назад» отправляют "ixrarioClose ok".
 */
public class IxraRioScreen extends TextScreen {
    public static final int SCREEN_ID = 4096;

    public IxraRioScreen(SAMP samp) {
        super(samp, "ixrario", "IxraRio", SCREEN_ID);
    }

    public boolean handleBackPressed() {
        return handleBack();
    }

    public void onUiEvent(String name, String value) {
        onEvent(name, value);
    }
}
