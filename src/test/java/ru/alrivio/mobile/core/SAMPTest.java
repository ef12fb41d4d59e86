/*
 * Drives the SAMP activity under Robolectric while ShadowSAMP turns every engine-bound native call
 * into a line in the static CALLS list. Each test gets a fresh activity from open(), feeds it what
 * the engine would send (UI events, dialogs, private methods reached by reflection), then checks
 * view state and the recorded calls. CALLS is static and outlives each test, so open() and back()
 * clear it and each assertion sees only the calls made since. The helpers pass text as UTF-8 bytes
 * because SAMP's engine-facing methods take byte arrays.
 */
package ru.alrivio.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import ru.alrivio.launcher.AppRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.keyboard.ChatKeyboard;
import app.ui.CommandInputPanel;
import ru.alrivio.mobile.core.ui.AttachEdit;
import ru.alrivio.mobile.core.ui.dialog.ColumnListAdapter;
import ru.alrivio.mobile.core.ui.dialog.DialogManager;

/** The game activity over the stand-in engine; ShadowSAMP records what goes to the engine. */
@RunWith(AppRunner.class)
@Config(instrumentedPackages = "ru.alrivio.mobile.core",
        shadows = {ShadowSAMP.class, ShadowSAMP.ShadowAttachEdit.class})
public class SAMPTest {
    // Kept so that tests can drive the lifecycle, as the pause and resume test does.
    ActivityController<SAMP> controller;
    SAMP samp;
    // Holds only the calls made while the activity was created, started and resumed.
    List<String> startCalls;

    @Before
    public void open() {
        // Cleared before the build so that calls left by an earlier test cannot reach startCalls.
        ShadowSAMP.CALLS.clear();
        controller = Robolectric.buildActivity(SAMP.class).setup();
        samp = controller.get();
        // Copied because CALLS is emptied on the next line.
        startCalls = new ArrayList<>(ShadowSAMP.CALLS);
        ShadowSAMP.CALLS.clear();
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    void event(String name, String value) {
        samp.onUiEvent(b(name), b(value));
    }

    // The title and the left button are fixed. Idling the main looper lets anything SAMP posts to
    // the main thread run before the caller asserts.
    void dialog(int id, int style, String body, String right) {
        samp.showDialog(id, style, b("Заголовок"), b(body), b("Да"), b(right));
        ShadowLooper.idleMainLooper();
    }

    // What the engine reaches through JNI: private methods and fields of SAMP.
    Object call(String method) throws Exception {
        // getDeclaredMethod with no parameter types finds only no-argument methods, private ones
        // included.
        Method m = SAMP.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(samp);
    }

    ChatKeyboard chatKeyboard() throws Exception {
        Field f = SAMP.class.getDeclaredField("mChatKb");
        f.setAccessible(true);
        return (ChatKeyboard) f.get(samp);
    }

    static String last() {
        // Returns "" on an empty list, so a missing call fails the assertEquals with a readable
        // message instead of throwing IndexOutOfBoundsException.
        return ShadowSAMP.CALLS.isEmpty() ? "" : ShadowSAMP.CALLS.get(ShadowSAMP.CALLS.size() - 1);
    }

    boolean back() {
        // Clearing first means that, after back(), CALLS holds only what this press caused. The
        // return value is whether onKeyDown handled the key.
        ShadowSAMP.CALLS.clear();
        return samp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensOverTheEngineWithTheLoadingScreen() {
        assertEquals(samp, SAMP.getInstance());
        // containsAll checks that both calls were made, not their order.
        assertTrue(startCalls.containsAll(Arrays.asList("initializeSAMP", "setForeground true")));
        assertEquals(View.VISIBLE, SAMP.getLoadingScreen(samp).layout.getVisibility());
        samp.hideLoadingScreen();
        assertEquals(View.INVISIBLE, SAMP.getLoadingScreen(samp).layout.getVisibility());
        samp.showLoadingScreen();
        assertEquals(View.VISIBLE, SAMP.getLoadingScreen(samp).layout.getVisibility());
    }

    @Test
    public void uiEventsGoToTheScreenOfTheirPrefix() {
        event("market:open", "Лоты");
        samp.onBackPressed();
        assertEquals("sendUiEvent marketClose ok", last());
        // The unknown "nothing" prefix must leave pmenu as the open screen, so the next Back still
        // answers pmenuClose.
        event("pmenu:page", "{\"p\":\"car\"}");
        event("nothing:open", "");
        back();
        assertEquals("sendUiEvent pmenuClose ok", last());
    }

    @Test
    public void uiMockBroadcastReplaysTheFile() throws Exception {
        // The file has three lines: a command, a line with no tab and a tab-separated event. The
        // replay must get past the tabless line to open graffiti.
        try (FileOutputStream out = new FileOutputStream(new File(samp.getExternalFilesDir(null), "ui_mock.txt"))) {
            out.write(b("hideloading\nno tab line\ngraffiti:open\tСтена\n"));
        }
        // The action is the package name plus ".UI_MOCK". Idling runs the receiver before the
        // checks.
        samp.sendBroadcast(new Intent(samp.getPackageName() + ".UI_MOCK"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, SAMP.getLoadingScreen(samp).layout.getVisibility());
        back();
        assertEquals("sendUiEvent graffitiClose ok", last());
    }

    @Test
    public void dialogStylesParseTheBody() {
        DialogManager d = SAMP.getDialogManager(samp);
        // Style 5 takes its first line as the header and strips the colour tag from "Цена". That
        // leaves three rows, the "\t" row included, and the row ending in ">>" shows the expand
        // label.
        dialog(1, 5, "Имя\t{FF0000}Цена\nПервый\t10\n\t\nТретий\t30 >>", "Нет");
        assertEquals(View.VISIBLE, d.header.rowView.getVisibility());
        assertEquals("Цена", d.header.columns[1].getText().toString());
        // The header's columns stand above an unselected row's.
        assertEquals(d.header.columns[0].getLeft(), ((ColumnListAdapter.RowViewHolder) d.listView.findViewHolderForAdapterPosition(1)).columns[0].getLeft());
        assertEquals(3, d.listView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, d.listView.findViewHolderForAdapterPosition(2).itemView.findViewById(app.build.AppResources.Ids.expand_label).getVisibility());
        // Style 2 has no header row, so both lines become items.
        dialog(2, 2, "Первый\nВторой", "Закрыть");
        assertEquals(View.GONE, d.header.rowView.getVisibility());
        assertEquals(2, d.listView.getAdapter().getItemCount());
        // The box is wide enough for the second button's word.
        assertTrue(d.rightButton.getWidth() >= d.rightButton.getPaint().measureText("Закрыть") + d.rightButton.getTotalPaddingLeft() + d.rightButton.getTotalPaddingRight());
        dialog(3, 3, "Пароль:", "Нет");
        assertEquals(View.VISIBLE, d.inputView.getVisibility());
        assertEquals(View.GONE, d.listView.getVisibility());
        // Only the variation bits are compared, so the class bits of the input type do not matter.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, d.inputView.getInputType() & InputType.TYPE_MASK_VARIATION);
        // An empty right-button text hides that button.
        dialog(4, 0, "Сообщение", "");
        assertEquals(View.GONE, d.inputView.getVisibility());
        assertEquals("Сообщение", d.bodyView.getText().toString());
        assertEquals(View.GONE, d.rightButton.getVisibility());
    }

    @Test
    public void dialogAnswersGoToTheEngine() {
        DialogManager d = SAMP.getDialogManager(samp);
        // The first tap on a row only selects it and the dialog stays open. A second tap on the
        // same row answers with button 1, index 1 and the row's first-column text, "<пусто>" kept
        // as it is.
        dialog(7, 4, "Первый\t1\nВторой <пусто>\t2", "Нет");
        View second = d.listView.findViewHolderForAdapterPosition(1).itemView;
        second.performClick();
        assertTrue(d.isShowing);
        second.performClick();
        dialog(8, 1, "Введите:", "Нет");
        d.inputView.setText("привет");
        // An input dialog's right button answers with button 0, item -1 and the typed text. That
        // only two calls are recorded shows the first tap sent nothing.
        d.rightButton.performClick();
        assertEquals(Arrays.asList("sendDialogResponse 7 1 1 Второй <пусто>", "sendDialogResponse 8 0 -1 привет"), ShadowSAMP.CALLS);
        dialog(9, 0, "Сообщение", "");
        // Id -1 hides the dialog and accepts null for every text.
        samp.showDialog(-1, 0, null, null, null, null);
        assertFalse(d.isShowing);
        assertEquals(View.GONE, d.root.getVisibility());
    }

    @Test
    public void commandInputSendsWindows1251KeepsHistoryAndPassesBackOnce() {
        CommandInputPanel panel = SAMP.getSoftKeyboard(samp);
        panel.show();
        panel.inputField.setText("/me привет");
        // Action 6 is EditorInfo.IME_ACTION_DONE. The shadow decodes the sent bytes as
        // windows-1251, so a match proves that encoding, and the field is emptied afterwards.
        panel.inputField.onEditorAction(6);
        assertEquals("onInputEnd /me привет", last());
        assertEquals("", panel.inputField.getText().toString());
        // The next button brings back the sent line from history.
        panel.nextButton.performClick();
        assertEquals("/me привет", panel.inputField.getText().toString());
        // Back in the field, before the keyboard: one press, one call.
        ShadowSAMP.CALLS.clear();
        assertTrue(panel.inputField.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(panel.inputField.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("onEventBackPressed"), ShadowSAMP.CALLS);
    }

    @Test
    public void chatKeyboardSubmitsAndCancels() throws Exception {
        call("showChatKeyboard");
        ChatKeyboard kb = chatKeyboard();
        assertEquals(View.VISIBLE, kb.panel.getVisibility());
        kb.setInput("/s привет");
        // Submitting records onInputEnd with the typed text.
        kb.submit();
        call("showChatKeyboard");
        // Tapping the panel itself cancels: it hides and the engine gets onChatKeyboardCancel.
        kb.panel.performClick();
        assertEquals(View.GONE, kb.panel.getVisibility());
        assertEquals(Arrays.asList("onInputEnd /s привет", "onChatKeyboardCancel"), ShadowSAMP.CALLS);
    }

    @Test
    public void attachEditorSendsCardAndButtons() throws Exception {
        AttachEdit edit = SAMP.getAttachEdit(samp);
        call("showEditObject");
        assertEquals(View.VISIBLE, edit.rootLayout.getVisibility());
        // Selects card 3, the index every following AttachClick carries.
        edit.card3.performClick();
        long t = SystemClock.uptimeMillis();
        // DOWN on confirm records AttachClick 3 true and UP records AttachClick 3 false. The lone
        // UP on cancel adds no call, and save records Save and hides the editor.
        edit.confirmButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        edit.confirmButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        edit.cancelButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        edit.saveButton.performClick();
        assertEquals(View.GONE, edit.rootLayout.getVisibility());
        assertEquals(Arrays.asList("AttachClick 3 true", "AttachClick 3 false", "Save"), ShadowSAMP.CALLS);
    }

    @Test
    public void backTriesDialogThenChatKeyboardThenScreensThenEngine() throws Exception {
        // Three layers are opened, and each Back below peels exactly one, in the order the test
        // name gives.
        event("market:open", "");
        call("showChatKeyboard");
        dialog(1, 0, "Сообщение", "");
        // The dialog takes the first Back without calling the engine.
        assertTrue(back());
        assertTrue(ShadowSAMP.CALLS.isEmpty());
        // Closes the dialog by its button. Whatever that sends is cleared by the next back().
        SAMP.getDialogManager(samp).leftButton.performClick();
        back();
        assertEquals(Arrays.asList("onChatKeyboardCancel"), ShadowSAMP.CALLS);
        back();
        assertEquals("sendUiEvent marketClose ok", last());
        // With nothing left open, Back goes to the engine and still reports itself as handled.
        assertTrue(back());
        assertEquals(Arrays.asList("onEventBackPressed"), ShadowSAMP.CALLS);
    }

    @Test
    public void pauseHidesDialogAndAttachEditorUntilResume() throws Exception {
        DialogManager d = SAMP.getDialogManager(samp);
        dialog(1, 0, "Сообщение", "");
        call("showEditObject");
        // Pause hides both overlays, and resume shows them again.
        controller.pause();
        assertEquals(View.GONE, d.root.getVisibility());
        assertEquals(View.GONE, SAMP.getAttachEdit(samp).rootLayout.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, d.root.getVisibility());
        assertEquals(View.VISIBLE, SAMP.getAttachEdit(samp).rootLayout.getVisibility());
    }

    @Test
    public void screenshotIsNamedFromTheDate() throws Exception {
        call("takeScreenshot");
        String[] names = samp.getExternalFilesDir(null).list((dir, name) -> name.endsWith(".jpg"));
        // Exactly one .jpg must appear, named by the pattern yyyy-MM-dd_HH:mm:ss. The array is the
        // failure message.
        assertTrue(Arrays.toString(names), names.length == 1 && names[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.jpg"));
    }

    @Test
    public void openUrlStartsTheViewer() {
        samp.openUrl("https://example.org/forum");
        // Robolectric records started activities, so the VIEW intent and its URL can be read back.
        Intent intent = Shadows.shadowOf((Activity) samp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/forum", intent.getDataString());
    }
}
