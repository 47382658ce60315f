package com.callavo.smartlife.views.listener;

/**
 * Told by SlideView when the user slides it on or off.
 */
public interface SlideSwitchListener {
    void onSwitchOn();

    void onSwitchOff();
}
