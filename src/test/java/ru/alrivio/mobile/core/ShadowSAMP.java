/*
 * Replaces SAMP's and AttachEdit's engine-bound native methods for Robolectric. Each
 * @Implementation method appends one line to the shared static CALLS list: the method name, then
 * its arguments. Byte-array arguments are decoded to text along the way. Only the tests clear the
 * list, so they read and empty it themselves.
 */
package ru.alrivio.mobile.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import ru.alrivio.mobile.core.ui.AttachEdit;

/**
 * Test stand-in for the engine side of SAMP's and AttachEdit's native methods: each call is
 * recorded as its name and decoded arguments. Needs @Config(instrumentedPackages = "ru.alrivio.mobile.core").
 */
@Implements(SAMP.class)
public class ShadowSAMP extends ShadowActivity {
    /**
     * A plain ArrayList, static and shared by every test in the JVM, holding calls in the order
     * they were made.
     */
    public static final List<String> CALLS = new ArrayList<>();

    /**
     * A null array is written as "null", so the call is still recorded.
     */
    static String utf8(byte[] bytes) {
        return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation protected void initializeSAMP() { CALLS.add("initializeSAMP"); }
    /**
     * The key bytes are not recorded, only that the call happened.
     */
    @Implementation protected void prepareSession(byte[] key) { CALLS.add("prepareSession"); }
    @Implementation protected void setForeground(boolean foreground) { CALLS.add("setForeground " + foreground); }
    @Implementation protected void onEventBackPressed() { CALLS.add("onEventBackPressed"); }
    @Implementation protected void onChatKeyboardCancel() { CALLS.add("onChatKeyboardCancel"); }
    /**
     * Decoded as windows-1251 rather than UTF-8, so a test sees the expected text only if SAMP
     * encoded it that way.
     */
    @Implementation protected void onInputEnd(byte[] bytes) { CALLS.add("onInputEnd " + new String(bytes, Charset.forName("windows-1251"))); }
    @Implementation protected void sendUiEvent(byte[] name, byte[] value) { CALLS.add("sendUiEvent " + utf8(name) + " " + utf8(value)); }
    @Implementation protected void sendDialogResponse(int id, int button, int item, byte[] input) { CALLS.add("sendDialogResponse " + id + " " + button + " " + item + " " + utf8(input)); }
    @Implementation protected void setUiScreenVisible(boolean visible) { CALLS.add("setUiScreenVisible " + visible); }
    @Implementation protected void setAuthScreenVisible(boolean visible) { CALLS.add("setAuthScreenVisible " + visible); }

    @Implements(AttachEdit.class)
    public static class ShadowAttachEdit {
        @Implementation protected void AttachClick(int index, boolean confirm) { CALLS.add("AttachClick " + index + " " + confirm); }
        @Implementation protected void Save() { CALLS.add("Save"); }
        @Implementation protected void Exit() { CALLS.add("Exit"); }
    }
}
