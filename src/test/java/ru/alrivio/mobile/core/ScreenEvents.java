package ru.alrivio.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.alrivio.launcher.AppRunner;

/**
 * Base of the screens' tests: the game activity over the stand-in engine, events fed as the engine
 * feeds them, and what goes back to the engine as ShadowSAMP records it.
 */
@RunWith(AppRunner.class)
@Config(instrumentedPackages = "ru.alrivio.mobile.core", shadows = {ShadowSAMP.class, ShadowSAMP.ShadowAttachEdit.class})
public abstract class ScreenEvents {
    protected SAMP samp;

    @Before
    public void openGame() {
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
        ShadowSAMP.CALLS.clear();
    }

    protected void event(String name, String value) {
        samp.onUiEvent(name.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
        ShadowLooper.idleMainLooper();
    }

    /** The game activity's screen of this class (SAMP keeps them in private fields). */
    protected <T> T screen(Class<T> type) {
        try {
            for (Field field : SAMP.class.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return type.cast(field.get(samp));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + type);
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The engine calls since the last look, then forgotten. */
    protected static List<String> sent() {
        List<String> calls = new ArrayList<>(ShadowSAMP.CALLS);
        ShadowSAMP.CALLS.clear();
        return calls;
    }

    protected boolean back() {
        return samp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The shown text view whose text (or hint) is exactly this, or null. */
    protected TextView find(String text) {
        return find(samp.getWindow().getDecorView(), text);
    }

    static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        if (view instanceof ViewGroup) {
            // the last child is drawn on top, so it is searched first
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text, or the nearest clickable view around it. */
    protected void tap(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("not shown: " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The plainest screens (market, graffiti, IxraRio, each through its own names): "<prefix>:open" shows what it carries, Back
     * and "Закрыть" hide it and answer "<prefix>Close ok", "<prefix>:close" hides it without a word.
     */
    protected void opensShowsAndCloses(String prefix) {
        event(prefix + ":open", "Первое");
        event(prefix + ":open", "Второе");
        assertNull(find("Первое"));
        assertNotNull(find("Второе"));
        assertEquals(Arrays.asList("setUiScreenVisible true"), sent());
        assertTrue(back());
        assertNull(find("Второе"));
        assertEquals(Arrays.asList("setUiScreenVisible false", "sendUiEvent " + prefix + "Close ok"), sent());
        back();
        assertEquals(Arrays.asList("onEventBackPressed"), sent());
        event(prefix + ":open", "");
        tap("Закрыть");
        event(prefix + ":open", "");
        event(prefix + ":close", "");
        assertEquals(Arrays.asList("setUiScreenVisible true", "setUiScreenVisible false", "sendUiEvent " + prefix + "Close ok",
                "setUiScreenVisible true", "setUiScreenVisible false"), sent());
    }
}
