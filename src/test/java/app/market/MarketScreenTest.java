/*
 * Runs the shared open, show and close check of ScreenEvents for the market events.
 */
package app.market;

import org.junit.Test;

import ru.alrivio.mobile.core.ScreenEvents;

public class MarketScreenTest extends ScreenEvents {
    @Test
    public void opensWithWhatTheEventCarriesAndCloses() {
        opensShowsAndCloses("market");
    }
}
