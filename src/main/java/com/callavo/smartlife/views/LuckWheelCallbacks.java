package com.callavo.smartlife.views;

/**
 * Callbacks of LuckWheel.
 */
public class LuckWheelCallbacks {
    public interface LuckWheelListener {
        /**
         * The item the user scrolled to; setting the centre item from code does not call this.
         */
        void onItemSelected(String item);
    }
}
