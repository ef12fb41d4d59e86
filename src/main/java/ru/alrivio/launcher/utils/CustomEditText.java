package ru.alrivio.launcher.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import ru.alrivio.mobile.core.SAMP;

/**
 * Back is consumed here, before the input method sees it, so the keyboard does not handle it. The
 * context must be a SAMP or the cast throws.
 */
@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {

    // Кнопка "Назад" перехватывается до IME и передаётся в SAMP

    public Context context;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Replaces the context given to the constructor; it is the target of the back-press cast.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both the press and the release are taken; the back action runs once, on the release.
            if (event.getAction() == KeyEvent.ACTION_UP) ((SAMP)context).onEventBackPressed();
            return true;
        }

        // All other keys go on to the input method unchanged.
        return false;
    }
}
