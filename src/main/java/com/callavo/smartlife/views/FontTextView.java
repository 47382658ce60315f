/*
 * Shows text in a typeface loaded from the app's fonts asset folder. Each constructor reads the
 * locale through LocaleHelper, and both branches of its check pick fallbackFontName, so every
 * instance gets the same font. Typefaces are held in a static map keyed by file name and shared by
 * all instances, so a given file is loaded from assets once per process and reused after that.
 */
package com.callavo.smartlife.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callavo.smartlife.util.LocaleHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FontTextView extends TextView {

    private final String fontAssetName="SansSerifFLF.otf";
    private static Map<String, Typeface> fontCache = new HashMap<>();

    /**
     * On a cache miss this loads assets/fonts/<name> with Typeface.createFromAsset, which throws
     * when the asset is missing, so a failed load is never put in the cache.
     */
    public static Typeface loadTypeface(Context context, String fontFileName){
        Typeface retFont=fontCache.get(fontFileName);
        if(retFont==null){
            String fontFilePath="fonts/"+fontFileName;
            retFont=Typeface.createFromAsset(context.getAssets(),fontFilePath);
            fontCache.put(fontFileName,retFont);
        }
        return retFont;
    }

    private final String fallbackFontName="SansSerifFLF.otf";
    /**
     * Every constructor overwrites this before passing it to loadTypeface.
     */
    private String fontName="";
    public FontTextView(Context context) {
        super(context);

        Locale locale = LocaleHelper.getLocale(FontTextView.super.getContext());

        if(locale.toString().contains("TW"))
            fontName = fallbackFontName;
        else
            fontName = fallbackFontName;

        setTypeface(loadTypeface(context,fontName));
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context,attrs);

        Locale locale = LocaleHelper.getLocale(FontTextView.super.getContext());

        if(locale.toString().contains("TW"))
            fontName = fallbackFontName;
        else
            fontName = fallbackFontName;

        setTypeface(loadTypeface(context,fontName));
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Locale locale = LocaleHelper.getLocale(FontTextView.super.getContext());

        if(locale.toString().contains("TW"))
            fontName = fallbackFontName;
        else
            fontName = fallbackFontName;

        setTypeface(loadTypeface(context,fontName));
    }

}
