/*
 * Runs the shared open, show and close check of ScreenEvents for the ixrario events.
 */
package app.ixrario;

import org.junit.Test;

import ru.alrivio.mobile.core.ScreenEvents;

public class IxraRioScreenTest extends ScreenEvents {
    @Test
    public void opensWithWhatTheEventCarriesAndCloses() {
        opensShowsAndCloses("ixrario");
    }
}
