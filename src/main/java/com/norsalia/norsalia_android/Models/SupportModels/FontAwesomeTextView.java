/*
 * Gives a TextView the icon typeface held by the Norsalia singleton, whichever of the three
 * constructors builds or inflates it.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;

public class FontAwesomeTextView extends TextView{

    /**
     * Every constructor applies the icon font, so the fa_* strings show as icons.
     */
    public FontAwesomeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FontAwesomeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontAwesomeTextView(Context context) {
        super(context);
        init();
    }

    /**
     * init reads Norsalia.getInstance().fontAwesome, so that typeface must be loaded before any of
     * these views is created, including during layout inflation.
     */
    public void init(){
        Typeface fontAwesome = Norsalia.getInstance().fontAwesome;
        setTypeface(fontAwesome);
    }
}
