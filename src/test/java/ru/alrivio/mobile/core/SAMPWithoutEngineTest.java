/*
 * Builds SAMP with no shadows, so every native call reaches the real binding. The test passes only
 * if the dialog, input, UI-event and Back paths all let no exception escape.
 */
package ru.alrivio.mobile.core;

import static org.junit.Assert.assertFalse;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import ru.alrivio.launcher.AppRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** No engine library at all: the native calls throw UnsatisfiedLinkError and SAMP goes on. */
@RunWith(AppRunner.class)
public class SAMPWithoutEngineTest {
    @Test
    public void opensAndAnswersWithoutTheEngine() {
        SAMP samp = Robolectric.setupActivity(SAMP.class);
        byte[] text = "Да".getBytes(StandardCharsets.UTF_8);
        samp.showDialog(1, 0, text, text, text, text);
        // The dialog must close even though its answer cannot reach the engine.
        SAMP.getDialogManager(samp).leftButton.performClick();
        assertFalse(SAMP.getDialogManager(samp).isShowing);
        samp.OnInputEnd("/me");
        samp.onUiEvent("market:open".getBytes(StandardCharsets.UTF_8), text);
        // There are no further asserts: reaching the end without an exception is the check.
        samp.onBackPressed();
    }
}
