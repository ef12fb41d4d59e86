/*
 * Tests the menu pages opened by pmenu:page. A known page shows its title, and an unknown page
 * name such as quest2 is shown as it is. Further pages sent while the panel is open do not show it
 * again. Back or Закрыть closes an open panel with pmenuClose ok, and once it is closed Back goes
 * on to the activity.
 */
package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

/** DonateScreenTest covers the "donate" page going to the shop and "pmenu:close". */
public class MenuPanelTest extends ScreenEvents {
    @Test
    public void pagesShowTheirMenuTitleAndCloseWithAnAnswer() {
        event("pmenu:page", "{\"p\":\"car\"}");
        String page = "{\"p\":\"fam\",\"t\":\"Дом №12, налог 500$\"}";
        event("pmenu:page", page);
        assertNotNull(find("Семья"));
        // The body shows what the event carries.
        assertNotNull(find(page));
        event("pmenu:page", "{\"p\":\"quest2\"}");
        assertNotNull(find("quest2"));
        // Back closes the panel that has had three pages and answers once. The next Back finds
        // nothing open and reaches onEventBackPressed.
        assertTrue(back());
        back();
        event("pmenu:page", "{\"p\":\"gps\"}");
        tap("Закрыть");
        assertEquals(Arrays.asList("setUiScreenVisible true", "setUiScreenVisible false", "sendUiEvent pmenuClose ok",
                "onEventBackPressed", "setUiScreenVisible true", "setUiScreenVisible false", "sendUiEvent pmenuClose ok"), sent());
    }
}
