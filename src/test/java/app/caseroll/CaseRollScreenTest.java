/*
 * Checks the case roll screen. A second caseroll:open replaces the text already shown, and Back is
 * passed on to the activity while the roll stays up. Закрыть hides the screen and answers
 * caserollClose ok, while caseroll:close from the engine hides it with no answer.
 */
package app.caseroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class CaseRollScreenTest extends ScreenEvents {
    @Test
    public void rollShowsTheEngineEventsAndLeavesBackToOthers() {
        event("caseroll:open", "Прокрутка");
        event("caseroll:open", "Выпало: AK-47");
        assertNull(find("Прокрутка"));
        assertNotNull(find("Выпало: AK-47"));
        back();
        assertNotNull(find("Выпало: AK-47"));
        tap("Закрыть");
        assertNull(find("Выпало: AK-47"));
        event("caseroll:open", "");
        event("caseroll:close", "");
        assertEquals(Arrays.asList("setUiScreenVisible true", "onEventBackPressed", "setUiScreenVisible false",
                "sendUiEvent caserollClose ok", "setUiScreenVisible true", "setUiScreenVisible false"), sent());
    }
}
