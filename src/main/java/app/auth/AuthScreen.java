package app.auth;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.build.AppResources;

import ru.alrivio.mobile.core.SAMP;

/**
 * Нативный экран входа: логин, пароль и «Запомнить».
 * <p>
 * "auth:open" открывает экран, "auth:close" закрывает его без ответа серверу; показ и скрытие
 * сообщаются движку через {@link SAMP#setAuthScreenVisibleSafe(boolean)}. Пароль к введённому логину
 * подставляется из {@link SecureCredentialStore}. «Войти» отправляет "authLogin <логин> <пароль>" и
 * сохраняет пару в хранилище или удаляет её, как велит «Запомнить». «Закрыть» и «Назад» закрывают
 * экран и отправляют "authClose ok".
 */
public class AuthScreen {

    public static final String TAG = "AuthScreen";

    public final SAMP samp;
    public final float density;
    public final FrameLayout overlay;
    public final EditText loginInput;
    public final EditText passwordInput;
    public final CheckBox rememberBox;
    /** true, пока оверлей открыт. */
    public boolean isOpen = false;
    /** true, когда пароль в поле взят из хранилища, а не введён игроком. */
    public boolean passwordFromStore = false;

    public AuthScreen(SAMP samp) {
        this.samp = samp;
        density = samp.getResources().getDisplayMetrics().density;

        overlay = new FrameLayout(samp);
        overlay.setVisibility(View.GONE);
        // The clickable overlay keeps touches from reaching the game beneath it while it is shown.
        overlay.setClickable(true);
        overlay.setBackgroundColor(0xE0060A08);

        LinearLayout panel = new LinearLayout(samp);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        panel.setPadding(dp(20), dp(14), dp(20), dp(14));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xF0181E26);
        panelBg.setCornerRadius(dp(14));
        panel.setBackground(panelBg);
        overlay.addView(panel, new FrameLayout.LayoutParams(dp(360), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        panel.addView(text(new TextView(samp), "Авторизация", AppResources.FontFamily.bold, 18f));
        loginInput = text(new EditText(samp), "", AppResources.FontFamily.regular, 15f);
        loginInput.setHint("Логин");
        loginInput.setSingleLine(true);
        panel.addView(loginInput);
        passwordInput = text(new EditText(samp), "", AppResources.FontFamily.regular, 15f);
        passwordInput.setHint("Пароль");
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        panel.addView(passwordInput);
        rememberBox = text(new CheckBox(samp), "Запомнить", AppResources.FontFamily.regular, 14f);
        panel.addView(rememberBox);

        LinearLayout buttons = new LinearLayout(samp);
        buttons.setGravity(Gravity.END);
        TextView closeButton = text(new TextView(samp), "Закрыть", AppResources.FontFamily.bold, 14f);
        closeButton.setPadding(dp(12), dp(8), dp(12), dp(8));
        closeButton.setOnClickListener(v -> close(true));
        buttons.addView(closeButton);
        TextView loginButton = text(new TextView(samp), "Войти", AppResources.FontFamily.bold, 14f);
        loginButton.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(0xFF2F7FC8);
        buttonBg.setCornerRadius(dp(10));
        loginButton.setBackground(buttonBg);
        loginButton.setOnClickListener(v -> submit());
        buttons.addView(loginButton);
        panel.addView(buttons);

        // пароль к введённому логину подставляется из хранилища
        loginInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fillPassword();
            }
        });

        samp.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final int dp(float value) {
        return Math.round(value * density);
    }

    public final <T extends TextView> T text(T view, String value, int fontRes, float sizeSp) {
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(0xFFEAF0F6);
        view.setHintTextColor(0xFF7F8C99);
        try {
            view.setTypeface(ResourcesCompat.getFont(samp, fontRes));
        } catch (Exception e) {
            Log.e(TAG, "font: " + e.getMessage());
        }
        return view;
    }

    /**
     * A stored password replaces the field; with none stored, a password that came from the store for
     * an earlier login is cleared, and one the player typed stays.
     */
    public final void fillPassword() {
        String saved = SecureCredentialStore.loadCredential(samp, loginInput.getText().toString());
        if (saved != null) {
            passwordInput.setText(saved);
            passwordFromStore = true;
        } else if (passwordFromStore) {
            passwordInput.setText("");
            passwordFromStore = false;
        }
    }

    /** «Назад» закрывает открытый экран так же, как кнопка «Закрыть». */
    public boolean handleBack() {
        if (!isOpen) {
            return false;
        }
        close(true);
        return true;
    }

    /** Unknown names are ignored. */
    public void onServerEvent(String name, String value) {
        switch (name) {
            case "auth:open":
                open();
                break;
            case "auth:close":
                close(false);
                break;
            default:
                break;
        }
    }

    public final void open() {
        if (isOpen) {
            return;
        }
        isOpen = true;
        rememberBox.setChecked(SecureCredentialStore.isRemembered(samp));
        fillPassword();
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        samp.setAuthScreenVisibleSafe(true);
    }

    /** Sends the login and password, then keeps or forgets them as "Запомнить" says. */
    public final void submit() {
        String login = loginInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean remember = rememberBox.isChecked();
        samp.sendUiEventSafe("authLogin", login + " " + password);
        SecureCredentialStore.setRemembered(samp, remember);
        if (remember) {
            SecureCredentialStore.saveCredential(samp, login, password);
        } else {
            SecureCredentialStore.removeCredential(samp, login);
        }
    }

    /** notify is false when the close comes from "auth:close", so no "authClose" goes back for it. */
    public final void close(boolean notify) {
        if (!isOpen) {
            return;
        }
        isOpen = false;
        overlay.setVisibility(View.GONE);
        samp.setAuthScreenVisibleSafe(false);
        if (notify) {
            samp.sendUiEventSafe("authClose", "ok");
        }
    }
}
