/*
 * Builds endlessly repeating horizontal slide animations measured in multiples of the view's own
 * width, each lasting 1.5 s per cycle. Each call returns a new instance, so several views can
 * share one factory while each gets its own start offset.
 */
package com.callavo.smartlife.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Produce pre-defined animations
 * <li>Slide-in animation</li>
 * <li>Slide-out animation</li>
 */
public class AnimationFactory {
    /**
     * Moves from 0.8 to 3 widths to the right of the view's position and jumps back to 0.8 on
     * every repeat. A null offset throws NullPointerException when unboxed for setStartOffset.
     */
    public android.view.animation.Animation createSlideIn(Long offset) {
        android.view.animation.Animation result =
                new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.8f,
                        TranslateAnimation.RELATIVE_TO_SELF, 3f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
        result.setDuration(1500);
        result.setRepeatCount(Animation.INFINITE);
        result.setStartOffset(offset);
        return result;
    }

    /**
     * Starts with no delay.
     */
    public android.view.animation.Animation createSlideIn() {
        return this.createSlideIn(0L);
    }

    /**
     * Moves from 2 widths to the right back to the view's own position on each repeat; a null
     * offset fails in the same way as in createSlideIn.
     */
    public android.view.animation.Animation createSlideOut(Long offset) {
        android.view.animation.Animation result =
                new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 2f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
        result.setDuration(1500);
        result.setRepeatCount(Animation.INFINITE);
        result.setStartOffset(offset);
        return result;
    }
    /**
     * Starts with no delay.
     */
    public android.view.animation.Animation createSlideOut() {
        return this.createSlideOut(0L);
    }
}
