/*
 * Tells a registered KeyboardHideListener when Back, D-pad centre or Enter reaches a focused view
 * inside this layout. It hooks the pre-IME dispatch, so these keys are seen before the soft
 * keyboard handles them, and it passes every event on to the normal dispatch afterwards.
 */
package com.callavo.smartlife.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.callavo.smartlife.views.listener.KeyboardHideListener;

public class KeyBoardLinearLayout extends LinearLayout {
    public KeyBoardLinearLayout(Context context) {
        super(context);
    }

    public KeyBoardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyBoardLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    KeyboardHideListener keyboardHideListener;

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        // Matches on key code only, so the down and the up event of a single press each call the
        // listener.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (keyboardHideListener != null)
                    keyboardHideListener.onKeyboardHide();
                break;

        }

        return super.dispatchKeyEventPreIme(event);
    }

    public void setOnSoftKeyboardHideListener(KeyboardHideListener listener) {
        keyboardHideListener = listener;
    }
}
