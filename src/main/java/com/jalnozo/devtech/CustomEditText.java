package com.jalnozo.devtech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import ru.alrivio.mobile.core.SAMP;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {

    private Context mContext;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext=context;

    }

    /**
     * Replaces the context that receives back-key events. It must be a SAMP, for the same cast in
     * onKeyPreIme.
     */
    public void SetBackListener(Context context)
    {
        mContext = context;
    }
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // The back key is taken here, before the soft keyboard acts on it, and sent to the
        // activity once, on its release. This needs mContext to be a SAMP; any other context
        // throws ClassCastException.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP) ((SAMP)mContext).onEventBackPressed();
            return true;
        }
        return false;
    }
}
