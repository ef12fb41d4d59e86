/*
 * Tests the inventory screen. Engine events carry compact JSON arrays, and the test checks the inv
 * commands the screen sends in answer, which inv() separates from the other calls. The first test
 * taps items, tabs and actions, the second drives crafting and three kinds of dialog, and the
 * third follows a timed note through a redraw and a close.
 */
package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.alrivio.mobile.core.ScreenEvents;

public class InventoryScreenTest extends ScreenEvents {
    /** What the inventory sent ("inv" events), the rest left out. */
    static List<String> inv() {
        List<String> out = new ArrayList<>();
        // The prefix "sendUiEvent inv " is 16 characters long, so substring(16) leaves only the
        // command, such as c b 0.
        for (String call : sent()) if (call.startsWith("sendUiEvent inv ")) out.add(call.substring(16));
        return out;
    }

    @Test
    public void tapsOnBagWornWeaponsAndSideGoToTheEngine() {
        // inv:on makes the screen send hello, before any open.
        event("inv:on", "");
        event("inv:open", "{\"b\":[[0,[0,0,3,0,\"oburger\",\"Бургер\"]]],\"a\":[[3,0,1,0,\"oshirt\",\"Рубашка\"]],"
                + "\"g\":[[24,50,\"Desert Eagle\"]],\"n\":[80,50,20],\"adm\":1,\"p\":[],\"pc\":10,\"t\":[1,\"Склад\"],"
                + "\"side\":{\"t\":2,\"n\":\"Багажник\",\"l\":[[0,[0,0,1,0,\"ocan\",\"Канистра\"]]],\"act\":[[\"lock\",\"Запереть\"]]}}");
        // Each of these twelve taps adds one command, in order. For example, Бургер gives c b 0,
        // Рубашка gives a 0, Канистра gives c r 0 and Бодрость gives need 1.
        for (String text : new String[]{"Бургер", "Рубашка", "Desert Eagle", "Пистолет", "Канистра", "Запереть", "Склад",
                "Рядом", "Мои товары", "Торговля", "Снять одежду", "Бодрость"}) tap(text);
        // After inv:sel picks the bag item, the four action taps send give, sell, drop and thing,
        // in that order.
        event("inv:sel", "{\"w\":\"b\",\"s\":0,\"i\":[0,0,3,0,\"oburger\",\"Бургер\"]}");
        assertNotNull(find("3 шт."));
        for (String text : new String[]{"Передать", "Продать", "Выбросить", "Подробнее"}) tap(text);
        event("inv:info", "{\"c\":\"Бургер\",\"t\":\"Сытный\"}");
        assertNotNull(find("Сытный"));
        // Back closes the info sheet first and sends nothing.
        back();
        assertNull(find("Сытный"));
        // The pager is two levels above its page label; its third child turns the page from 1 / 3
        // to 2 / 3.
        ViewGroup pager = (ViewGroup) find("1 / 3").getParent().getParent();
        pager.getChildAt(2).performClick();
        assertNotNull(find("2 / 3"));
        tap("Рюкзак");
        assertNotNull(find("0 / 10"));
        // The final Back closes the inventory and sends close.
        back();
        assertEquals(Arrays.asList("hello", "c b 0", "a 0", "g 0", "g 2", "c r 0", "act lock", "tab side", "tab near",
                "tab goods", "shop", "undress", "need 1", "give", "sell", "drop", "thing", "v p", "close"), inv());
    }

    @Test
    public void craftAndDialogsAnswerTheEngine() {
        event("inv:open", "{\"side\":{\"t\":11,\"n\":\"Верстак\"}}");
        event("inv:craft", "{\"t\":11,\"n\":\"Верстак\",\"pick\":\"1\",\"rec\":[[\"1\",[0,0,1,0,\"\",\"Отмычка\"],1,"
                + "[[[0,0,1,0,\"\",\"Проволока\"],2]]]],\"parts\":[[[0,0,1,0,\"\",\"Проволока\"],2,1]]}");
        assertNotNull(find("Нужно: Проволока 2"));
        ((ViewGroup) find("1 / 2").getParent()).getChildAt(0).performClick();
        ((ViewGroup) find("Отмычка").getParent()).getChildAt(0).performClick();
        // The two clicks above and Создать send cr part 0, cr make and cr go, in that order.
        tap("Создать");
        // List dialog, s 2: the first tap on Второй answers dlg 1 1 Второй, and the repeated tap
        // adds no second answer.
        event("inv:dlg", "{\"s\":2,\"c\":\"Выбор\",\"t\":\"Первый\\nВторой\\n\",\"b1\":\"Ок\",\"b2\":\"Отмена\"}");
        tap("Второй");
        tap("Второй");
        // Table dialog, s 5: Back answers dlg 0 0 Меч 10, so the header row is not counted and the
        // colour code is stripped from the row text.
        event("inv:dlg", "{\"s\":5,\"t\":\"Имя\\tЦена\\nМеч\\t{FF0000}10\"}");
        back();
        // Input dialog, s 1: Ок sends dlg 1 -1 followed by the text in the view tagged dlginput.
        event("inv:dlg", "{\"s\":1,\"t\":\"Сумма?\",\"b1\":\"Ок\"}");
        ((EditText) samp.getWindow().getDecorView().findViewWithTag("dlginput")).setText("500");
        tap("Ок");
        assertEquals(Arrays.asList("cr part 0", "cr make", "cr go", "dlg 1 1 Второй", "dlg 0 0 Меч 10", "dlg 1 -1 500"), inv());
    }

    @Test
    public void aNoteOutlivesARedrawUntilItsTime() {
        event("inv:open", "{}");
        // The note survives the inv:data redraw below and is gone by 3.8 s.
        event("inv:note", "{\"t\":\"Нет места\",\"k\":0}");
        event("inv:data", "{\"bc\":20}");
        assertNotNull(find("Нет места"));
        idle(3800);
        assertNull(find("Нет места"));
        event("inv:close", "");
        // Once the screen is closed, a note shows nothing.
        event("inv:note", "{\"t\":\"Нет места\"}");
        assertNull(find("Нет места"));
        // Only the screen's own show and hide go out; notes and data send nothing.
        assertEquals(Arrays.asList("setUiScreenVisible true", "setUiScreenVisible false"), sent());
    }
}
