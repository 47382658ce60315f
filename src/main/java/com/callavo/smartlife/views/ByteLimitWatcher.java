/*
 * Caps an editable text at maxBytes, counting printable ASCII as one unit and every other
 * character as two. onTextChanged records where the latest edit ends, and afterTextChanged then
 * deletes characters backwards from that point until the count fits.
 */
package com.callavo.smartlife.views;

import android.text.Editable;
import android.text.TextWatcher;

public class ByteLimitWatcher implements TextWatcher {
    private int changeEnd = 0;
    private int maxBytes;

    public ByteLimitWatcher(int maxBytes) {
        super();
        setMaxBytes(maxBytes);
    }

    protected int byteLength(CharSequence t) {
        int len = 0;
        int tlen = t.length();
        for (int i = 0; i < tlen; ++i) {
            char c = t.charAt(i);
            // Printable ASCII counts as one byte, anything else as two
            len += (c >= ' ' && c <= '~') ? 1 : 2;
        }
        return len;
    }

    public final void setMaxBytes(int maxBytes) {
        // A negative limit is stored as 0, which makes afterTextChanged trim any new text.
        this.maxBytes = maxBytes >= 0 ? maxBytes : 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        changeEnd = start + count;
    }

    @Override
    public void afterTextChanged(Editable t) {
        // Example: with maxBytes 5, typing "ef" after "abcd" gives changeEnd 6 and a count of 6,
        // so index 5 ('f') is deleted, leaving "abcde" at exactly 5.
        int len = byteLength(t);
        while (len > maxBytes) {
            --changeEnd;
            t.delete(changeEnd, changeEnd + 1);
            len = byteLength(t);
        }
    }
}
