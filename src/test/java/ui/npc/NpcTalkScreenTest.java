/*
 * Tests the NPC talk screen through ScreenEvents' event, tap and sent helpers. npc:say carries a
 * JSON line whose i and c fields give the "Реплика i из c" counter and whose t text may hold
 * colour tags. The first test follows the engine calls through continuing, closing on the last
 * line, a timeout and skipping. The second checks which brace tags parseColorTags turns into
 * colour spans.
 */
package ui.npc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

public class NpcTalkScreenTest extends ScreenEvents {
    @Test
    public void linesShowWithTheirCounterAndTheButtonsAnswerTheEngine() {
        event("npc:say", "{\"n\":\"Иван\",\"q\":\"Торговец\",\"t\":\"Привет, {FF9000}друг\",\"i\":1,\"c\":2,\"s\":7}");
        assertNotNull(find("Реплика 1 из 2"));
        assertNotNull(find("Привет, друг"));
        assertNotNull(find("И"));
        // The first tap sends "next". The second is ignored until the engine answers with another
        // line.
        tap("Продолжить");
        tap("Продолжить"); // waits for the engine's answer
        event("npc:say", "{\"n\":\"Иван\",\"t\":\"Пока\",\"i\":2,\"c\":2}");
        // On the last line (i equal to c), "Закрыть" still sends "next".
        tap("Закрыть"); // the last line has only "next", named Закрыть
        // After five seconds with no reply the screen hides itself, which records
        // setUiScreenVisible false.
        idle(5000); // no answer: the dialog hides itself
        assertNull(find("Пока"));
        event("npc:say", "{\"n\":\"Иван\",\"t\":\"Снова\",\"i\":1,\"c\":3}");
        // "Закрыть" before the last line (1 of 3) sends "skip" instead.
        tap("Закрыть");
        event("npc:close", "");
        assertEquals(Arrays.asList("setUiScreenVisible true", "sendUiEvent npcTalk next", "sendUiEvent npcTalk next",
                "setUiScreenVisible false", "setUiScreenVisible true", "sendUiEvent npcTalk skip", "setUiScreenVisible false"), sent());
    }

    @Test
    public void colourTagsAreSixHexDigitsInBraces() {
        // Only {RRGGBB} with six hex digits, in either case, becomes a tag. A sign, non-hex
        // letters or a missing "}" leave the text as it is.
        Spanned text = (Spanned) NpcTalkScreen.parseColorTags("a{FF0000}b{00ff00}c{-00001}d{GGGGGG}{12345");
        assertEquals("abc{-00001}d{GGGGGG}{12345", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        // Red covers only "b", from 1 to 2, because the green tag ends it.
        assertEquals(Arrays.asList(0xFFFF0000, 1, 2), Arrays.asList(spans[0].getForegroundColor(), text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])));
        // The last colour runs to the end of the text, and both colours get full alpha.
        assertEquals(Arrays.asList(0xFF00FF00, 2, text.length()), Arrays.asList(spans[1].getForegroundColor(), text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])));
    }
}
