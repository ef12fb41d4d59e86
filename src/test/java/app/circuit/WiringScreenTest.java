/*
 * Tests the wiring game through reflection, reading the view's pin arrays by colour as the player
 * sees them. drag() lays the view out, presses on one left pin box and lifts on one right pin box.
 * The tests cover misses, matches, a taken pin, the time limit, the close on the last try and Back
 * during the fade-out.
 */
package app.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class WiringScreenTest extends ScreenEvents {
    View view;

    // The wiring view is private to the screen: its pins are read as the player sees them.
    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns the first row holding that colour. A colour not in the array runs past its end and
     * throws ArrayIndexOutOfBoundsException.
     */
    int row(String side, int pin) throws Exception {
        int[] pins = (int[]) get(view, side);
        int row = 0;
        while (pins[row] != pin) row++;
        return row;
    }

    /** Drags from the left pin of one colour to the right pin of another. */
    void drag(int from, int to) throws Exception {
        Method layout = view.getClass().getDeclaredMethod("updateLayout");
        Method box = view.getClass().getDeclaredMethod("pinBoxRect", boolean.class, int.class);
        layout.setAccessible(true);
        box.setAccessible(true);
        // The layout is computed first so that pinBoxRect gives rects for the current size. Its
        // true or false argument selects the left or right column, matching leftPins and rightPins
        // below.
        layout.invoke(view);
        RectF a = (RectF) box.invoke(view, true, row("leftPins", from));
        RectF b = (RectF) box.invoke(view, false, row("rightPins", to));
        long t = SystemClock.uptimeMillis();
        // Down and up go out together at two different points, which the view takes as one drag
        // from pin to pin.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, b.centerX(), b.centerY(), 0));
    }

    @Test
    public void matchingWiresWinAndWrongOnesCostATry() throws Exception {
        // Three wires and two tries: the single miss leaves one try, so the game can still be won.
        event("wiring:open", "{\"wires\":3,\"tries\":2}");
        view = (View) get(screen(WiringScreen.class), "view");
        assertTrue(view.getHeight() > 0);
        drag(0, 1); // a miss
        drag(1, 1);
        drag(0, 1); // the right pin is taken: no miss
        drag(0, 0);
        // The third match completes the board, and after the win delay wiringDone is sent and the
        // screen hides.
        drag(2, 2);
        idle(1500 + 600);
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent wiringOpen ok", "sendUiEvent wiringMiss ok",
                "sendUiEvent wiringDone ok", "setUiScreenVisible false"), sent());
    }

    @Test
    public void timeOutAndTheLastTryCloseTheGame() throws Exception {
        // With a one-second limit, 1.2 s in the view shows ВРЕМЯ ВЫШЛО and wiringClose time is
        // sent.
        event("wiring:open", "{\"time\":1}");
        view = (View) get(screen(WiringScreen.class), "view");
        idle(1200);
        assertEquals("ВРЕМЯ ВЫШЛО!", get(view, "message"));
        idle(1000 + 600);
        // With one try, a single miss ends the game: wiringMiss is sent and then the screen hides
        // without a close answer.
        event("wiring:open", "{\"tries\":1}");
        drag(0, 1);
        idle(900 + 600);
        event("wiring:open", "{}");
        // The first Back closes the running game and answers wiringClose ok.
        assertTrue(back());
        assertTrue(back()); // fading out: Back is kept, nothing sent
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent wiringOpen ok", "sendUiEvent wiringClose time",
                "setUiScreenVisible false", "setUiScreenVisible true", "sendUiEvent wiringOpen ok", "sendUiEvent wiringMiss ok",
                "setUiScreenVisible false", "setUiScreenVisible true", "sendUiEvent wiringOpen ok", "sendUiEvent wiringClose ok"), sent());
    }
}
