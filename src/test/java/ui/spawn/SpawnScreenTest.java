/*
 * Tests the spawn picker through ScreenEvents. spawn:open carries a mode m and items, each with a
 * kind k, an id, and optional ok, sub, num and why fields. The test checks card order and labels,
 * which taps reach the engine and when, the timed note, and the close button shown only in mode 2.
 */
package ui.spawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class SpawnScreenTest extends ScreenEvents {
    float cardX(String name) {
        // Two parents up from the label is the card, whose X gives its place in the row.
        return ((View) find(name).getParent().getParent()).getX();
    }

    @Test
    public void cardsComeInPlaceOrderAndThePickGoesToTheEngine() {
        event("spawn:open", "{\"m\":1,\"items\":[{\"k\":\"hotel\",\"id\":5,\"ok\":1,\"sub\":12},{\"k\":\"boat\",\"id\":9,\"ok\":1},"
                + "{\"k\":\"home\",\"id\":3,\"ok\":1,\"num\":42},{\"k\":\"flat\",\"id\":4,\"why\":8},{\"k\":\"org\",\"ok\":1}]}");
        // The org item has no id and gets no card, and mode 1 shows no close button.
        assertNull(find("Организация"));
        assertNull(find("Закрыть"));
        // Cards are laid out home, flat, hotel, then an unknown kind under its raw key.
        assertTrue(cardX("Дом") < cardX("Квартира") && cardX("Квартира") < cardX("Отель") && cardX("Отель") < cardX("boat"));
        assertNotNull(find("№ 42"));
        assertNotNull(find("комната № 12"));
        tap("Квартира"); // unavailable: only tells why
        tap("Дом");
        // While "spawnPick 3 0" waits for the engine, a second pick sends nothing.
        tap("Отель"); // the first pick still waits for the engine
        event("spawn:note", "{\"c\":10}");
        assertNotNull(find("Рядом идёт захват"));
        // After spawn:note the hotel can be picked, with its room, as "spawnPick 5 12".
        tap("Отель");
        // The note disappears within 3.5 seconds.
        idle(3500);
        assertNull(find("Рядом идёт захват"));
        event("spawn:close", "");
        // Each open sends spawnReady with an empty value. Mode 2 shows "Закрыть", which sends
        // spawnClose.
        event("spawn:open", "{\"m\":2,\"items\":[]}");
        tap("Закрыть");
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent spawnReady ", "sendUiEvent spawnPick 3 0",
                "sendUiEvent spawnPick 5 12", "setUiScreenVisible false", "setUiScreenVisible true", "sendUiEvent spawnReady ",
                "sendUiEvent spawnClose ", "setUiScreenVisible false"), sent());
    }
}
