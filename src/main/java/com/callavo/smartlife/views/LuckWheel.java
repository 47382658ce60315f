package com.callavo.smartlife.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * A scroll wheel over a list of strings. The listener hears about the item the user scrolls to;
 * setting the centre item from code does not call it.
 */
public class LuckWheel extends NumberPicker {
    private String[] items = new String[0];
    private LuckWheelCallbacks.LuckWheelListener luckWheelListener;

    public LuckWheel(Context context) {
        super(context);
        init();
    }

    public LuckWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A wheel to scroll, not a number to type: the centre text never takes focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (luckWheelListener != null && newVal >= 0 && newVal < items.length) {
                    luckWheelListener.onItemSelected(items[newVal]);
                }
            }
        });
    }

    /**
     * Colours the items. NumberPicker has this itself from Android 10; before that the centre
     * text view and the paint of the wheel are coloured here.
     */
    public void setTextColor(int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            super.setTextColor(color);
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(color);
            }
        }
        try {
            Field wheelPaint = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
            wheelPaint.setAccessible(true);
            ((Paint) wheelPaint.get(this)).setColor(color);
        } catch (Exception e) {
            // The wheel's own paint is out of reach: only the centre item takes the colour.
            e.printStackTrace();
        }
        invalidate();
    }

    public void setItems(String[] items) {
        this.items = items == null ? new String[0] : items.clone();
        // The old labels go first: NumberPicker refuses a range longer than its labels.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, this.items.length - 1));
        setDisplayedValues(this.items.length > 0 ? this.items : null);
        setWrapSelectorWheel(false);
    }

    /**
     * Centres the given item; an item not in the list leaves the wheel where it is.
     */
    public void setCenterItem(String item) {
        int index = Arrays.asList(items).indexOf(item);
        if (index >= 0) {
            setValue(index);
        }
    }

    /**
     * Centres the item at index; an index out of range leaves the wheel where it is.
     */
    public void setCenterItem(int index) {
        if (index >= 0 && index < items.length) {
            setValue(index);
        }
    }

    public void setLuckWheelListener(LuckWheelCallbacks.LuckWheelListener listener) {
        this.luckWheelListener = listener;
    }
}
