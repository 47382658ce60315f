/*
 * Gives each RecyclerView item equal left and right insets of spacing pixels and a bottom inset of
 * 1.8 times that, leaving the top inset untouched.
 */
package com.callavo.smartlife.objs;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// 自定義的ItemDecoration，用來設置item的邊距
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing; // 邊框寬度
    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 設置item的左右及底部邊距
        outRect.left = spacing;
        outRect.right = spacing;

        // Example: spacing 10 gives a bottom of 18; the cast drops the fraction, so spacing 5
        // gives 9.
        outRect.bottom = (int) (spacing *1.8);
    }
}
