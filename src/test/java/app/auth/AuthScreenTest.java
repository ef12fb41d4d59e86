/*
 * Robolectric tests of the login screen, driven through ScreenEvents. Engine events open and close
 * the screen. The test fills the fields it finds by their text, taps Войти and checks two things:
 * the commands that sent() returns and the entries in SecureCredentialStore's preferences. Each
 * check on sent() lists only the calls made since the previous check.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

import java.util.Arrays;

import ru.alrivio.mobile.core.ScreenEvents;

/**
 * The host has no Android Keystore under Robolectric ("AndroidKeyStore not found"), so a password is
 * never stored or read back here: what is tested is the form, the login sent, the remember flag and
 * the removal of a stored entry.
 */
public class AuthScreenTest extends ScreenEvents {
    @Test
    public void loginFormSendsTheLoginAndForgetsItUnlessRemembered() {
        event("auth:open", "");
        assertEquals(Arrays.asList("setAuthScreenVisible true"), sent());
        CheckBox remember = (CheckBox) find("Запомнить");
        assertTrue(remember.isChecked());
        find("Логин").setText("Player");
        find("Пароль").setText("secret");
        // An entry is seeded under p:player while the login typed is Player, so the screen finds
        // entries by the lower-cased login.
        SecureCredentialStore.getPrefs(samp).edit().putString("p:player", "aXY=:ZW5j").commit();
        tap("Войти");
        // With Запомнить checked, logging in leaves the existing entry in place.
        assertTrue(SecureCredentialStore.getPrefs(samp).contains("p:player"));
        remember.setChecked(false);
        tap("Войти");
        assertEquals(Arrays.asList("sendUiEvent authLogin Player secret", "sendUiEvent authLogin Player secret"), sent());
        // Both taps send the same authLogin command, but the one made with the box unchecked
        // removes the stored entry.
        assertFalse(SecureCredentialStore.getPrefs(samp).contains("p:player"));

        // The first Back is taken by the open screen, which hides it and answers authClose ok. The
        // second, with nothing open, goes on to onEventBackPressed.
        assertTrue(back());
        assertEquals(Arrays.asList("setAuthScreenVisible false", "sendUiEvent authClose ok"), sent());
        back();
        assertEquals(Arrays.asList("onEventBackPressed"), sent());
        event("auth:open", "");
        // Reopened after the entry was removed and the box turned off, the form starts with
        // Запомнить unchecked.
        assertFalse(((CheckBox) find("Запомнить")).isChecked());
        // auth:close from the engine only hides the screen and sends no authClose answer.
        event("auth:close", "");
        assertEquals(Arrays.asList("setAuthScreenVisible true", "setAuthScreenVisible false"), sent());
    }

    @Test
    public void aBlobThatNoLongerDecryptsIsDroppedAndTheTypedPasswordStays() {
        // Without a keystore this blob cannot be decrypted. Typing the matching login drops the
        // entry while the password typed first stays in its field.
        SecureCredentialStore.getPrefs(samp).edit().putString("p:player", "aXY=:ZW5j").commit();
        event("auth:open", "");
        find("Пароль").setText("typed");
        find("Логин").setText("player");
        assertEquals("typed", find("typed").getText().toString());
        assertFalse(SecureCredentialStore.getPrefs(samp).contains("p:player"));
    }
}
