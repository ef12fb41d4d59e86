package app.caseroll;

import app.ui.TextScreen;

import ru.alrivio.mobile.core.SAMP;

/**
 * Нативный оверлей открытия кейса.
 * <p>
 * Магазин отправляет "dnco <id>", чтобы открыть свой кейс; прокрутку и её итог показывают события
 * сервера "caseroll:": "caseroll:open" открывает экран и показывает то, что пришло в событии,
 * "caseroll:close" закрывает его без ответа серверу, «Закрыть» — с "caserollClose ok".
 * В цепочке «Назад» экрана нет.
 */
public class CaseRollScreen extends TextScreen {
    public static final int SCREEN_ID = 8;

    public CaseRollScreen(SAMP samp) {
        super(samp, "caseroll", "Открытие кейса", SCREEN_ID);
    }
}
