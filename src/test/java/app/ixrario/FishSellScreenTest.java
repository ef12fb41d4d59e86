/*
 * Tests the fish selling screen. fishsell:open carries cash, a bonus percent and items with price,
 * amount and limit fields. The test picks items, moves the amount slider, sells, and reads the
 * notes and payouts shown. The second test calls setQuantity and computePayout directly to check
 * rounding and the bonus.
 */
package app.ixrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class FishSellScreenTest extends ScreenEvents {
    static final String DATA = "{\"cash\":1500,\"bonus\":10,\"items\":[{\"i\":0,\"p\":40,\"q\":2370,\"m\":2370},"
            + "{\"i\":1,\"p\":5,\"q\":0,\"m\":0},{\"i\":2,\"p\":3,\"q\":4,\"m\":4,\"b\":1},{\"i\":3,\"p\":900,\"q\":4,\"m\":3}]}";

    @Test
    public void fishIsPickedWeighedAndSold() {
        event("fishsell:open", DATA);
        assertNotNull(find("Повышенная оплата +10%"));
        assertNotNull(find("2.37 кг"));
        assertNotNull(find("$103")); // 2370 g at $40 a kg is $94, plus 10 %
        tap("Продать рыбу");
        FishSellScreen fish = screen(FishSellScreen.class);
        fish.quantitySeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertNotNull(find("2.30 кг")); // the slider snaps to 100 g
        tap("Ракушки");
        assertNotNull(find("Рыба испорчена - её уже не примут"));
        tap("Морские звёзды");
        assertNotNull(find("Этого у вас нет"));
        tap("Сундук с сокровищами");
        // The list below shows this sale as fsellSell 3 3: the amount is the item's m of 3, not
        // its q of 4.
        tap("Продать");
        event("fishsell:note", "{\"c\":6}");
        // Three seconds after fishsell:note, the Продано note has faded to alpha 0.
        idle(3000);
        assertEquals(0f, find("Продано").getAlpha(), 0f);
        // With q 1 and m 0 for that item, the refreshed screen shows a dash.
        event("fishsell:data", DATA.replace("\"q\":4,\"m\":3", "\"q\":1,\"m\":0"));
        assertNotNull(find("—"));
        tap("Как заработать?");
        // Back closes the help page first and is consumed. The next Back closes the screen and
        // answers fsellClose ok.
        assertTrue(back());
        assertNull(find("Как заработать в Рыбацкой Бухте"));
        back();
        event("fishsell:open", DATA);
        tap("Выход");
        event("fishsell:open", DATA);
        event("fishsell:close", "");
        // A note that arrives after the engine closed the screen sends nothing.
        event("fishsell:note", "{\"c\":6}");
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent fsellSell 0 2370", "sendUiEvent fsellSell 3 3",
                "setUiScreenVisible false", "sendUiEvent fsellClose ok", "setUiScreenVisible true", "setUiScreenVisible false",
                "sendUiEvent fsellClose ok", "setUiScreenVisible true", "setUiScreenVisible false"), sent());
    }

    @Test
    public void amountsStepByHundredGramsAndPayoutsTakeTheHeadersBonus() {
        event("fishsell:open", DATA);
        FishSellScreen fish = screen(FishSellScreen.class);
        // Each pair is the amount asked for item 0 (max 2370) and the amount kept. 2310 goes to
        // 2300 and 1260 to 1300, 40 is lifted to 100, and 2330 goes up to the 2370 maximum.
        int[][] steps = {{2330, 2370}, {2310, 2300}, {1260, 1300}, {40, 100}};
        for (int[] step : steps) {
            fish.setQuantity(step[0]);
            assertEquals(step[1], fish.quantity);
        }
        assertEquals(69 + 6, fish.computePayout(0, 1730)); // $69.2 for 1730 g, plus 10 %, both truncated
        fish.selectItem(3);
        // Item 3 is counted in pieces, so 2 stays 2. At $900 each that makes $1800, plus 10 %,
        // which is 180.
        fish.setQuantity(2);
        assertEquals(2, fish.quantity);
        assertEquals(1800 + 180, fish.computePayout(3, 2));
        // The payout uses the bonus from the latest fishsell:data, so with bonus 0 the same sale
        // is paid $1800.
        event("fishsell:data", DATA.replace("\"bonus\":10", "\"bonus\":0"));
        assertEquals(1800, fish.computePayout(3, 2));
    }
}
