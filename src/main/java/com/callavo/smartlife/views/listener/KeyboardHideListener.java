package com.callavo.smartlife.views.listener;

/**
 * Told by KeyBoardLinearLayout when Back, Enter or the D-pad centre closes the soft keyboard.
 */
public interface KeyboardHideListener {
    void onKeyboardHide();
}
