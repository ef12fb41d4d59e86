/*
 * Tests the garden tree. The oranges are the children of treeFrame after child 0, taps on them
 * send gardenTap subject to a cooldown, and picking the last orange shown closes the screen by
 * itself. It also checks the box counter line, which garden:data refreshes, and that the tree
 * shows at most 12 oranges.
 */
package app.garden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class GardenScreenTest extends ScreenEvents {
    @Test
    public void orangesFallOnTapsAndTheLastOneClosesTheTree() {
        event("garden:open", "{\"apples\":2,\"have\":1,\"max\":10}");
        GardenScreen garden = screen(GardenScreen.class);
        // Child 0 is not an orange, hence the - 1 here and the indexes from 1 in the taps.
        assertEquals(2, garden.treeFrame.getChildCount() - 1);
        assertNotNull(find("Ящик: 1 / 10"));
        event("garden:data", "{\"have\":2,\"max\":10}");
        assertNotNull(find("Ящик: 2 / 10"));
        idle(200); // the host's clock starts near 0, inside the taps' cooldown
        garden.treeFrame.getChildAt(1).performClick();
        garden.treeFrame.getChildAt(2).performClick(); // within the cooldown
        idle(200);
        garden.treeFrame.getChildAt(1).performClick(); // already falling
        garden.treeFrame.getChildAt(2).performClick();
        // The last orange's fall ends with the screen hidden and gardenClose ok sent.
        idle(400);
        event("garden:open", "{}");
        // Back closes an open tree and answers gardenClose ok, while garden:close from the engine
        // hides it without an answer.
        assertTrue(back());
        event("garden:open", "{}");
        event("garden:close", "");
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent gardenOpen ok", "sendUiEvent gardenTap ok",
                "sendUiEvent gardenTap ok", "setUiScreenVisible false", "sendUiEvent gardenClose ok",
                "setUiScreenVisible true", "sendUiEvent gardenOpen ok", "setUiScreenVisible false", "sendUiEvent gardenClose ok",
                "setUiScreenVisible true", "sendUiEvent gardenOpen ok", "setUiScreenVisible false"), sent());
    }

    @Test
    public void moreOrangesThanTheTreeShowsStillCloseAfterTheLastShown() {
        event("garden:open", "{\"apples\":15}");
        GardenScreen garden = screen(GardenScreen.class);
        // 15 are asked for but 12 are shown; picking all 12 still closes the tree.
        assertEquals(12, garden.treeFrame.getChildCount() - 1);
        idle(200);
        for (int i = 1; i <= 12; i++) {
            garden.treeFrame.getChildAt(i).performClick();
            idle(200);
        }
        idle(200);
        // Index 15 is the sixteenth call: the show, gardenOpen, twelve taps, the hide, and then
        // gardenClose.
        assertEquals("sendUiEvent gardenClose ok", sent().get(15));
    }
}
