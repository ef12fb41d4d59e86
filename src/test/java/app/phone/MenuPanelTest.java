package app.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class MenuPanelTest extends ScreenEvents {
    @Test
    public void pageEventShowsThatPageUnlessItIsTheDonateOne() {
        event("pmenu:page", "{\"p\":\"car\"}");
        assertNotNull(find("Транспорт"));
        event("pmenu:page", "{\"p\":\"fam\"}");
        event("pmenu:page", "{\"p\":\"donate\"}");
        assertNotNull(find("Семья"));
        event("pmenu:close", "");
        event("pmenu:page", "{\"p\":\"quest2\"}");
        assertNotNull(find("quest2"));
        sent();
        assertTrue(back());
        assertEquals(Arrays.asList("setUiScreenVisible false", "sendUiEvent pmenuClose ok"), sent());
        back();
        event("pmenu:page", "{\"p\":\"gps\"}");
        tap("Закрыть");
        assertEquals(Arrays.asList("onEventBackPressed", "setUiScreenVisible true", "setUiScreenVisible false",
                "sendUiEvent pmenuClose ok"), sent());
    }
}
