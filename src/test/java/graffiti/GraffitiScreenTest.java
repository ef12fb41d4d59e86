/*
 * Runs the inherited opensShowsAndCloses check from ScreenEvents with the key "graffiti" as one
 * JUnit test.
 */
package graffiti;

import org.junit.Test;

import ru.alrivio.mobile.core.ScreenEvents;

public class GraffitiScreenTest extends ScreenEvents {
    @Test
    public void opensWithWhatTheEventCarriesAndCloses() {
        opensShowsAndCloses("graffiti");
    }
}
