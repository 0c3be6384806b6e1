package com.norsalia.norsalia_android.Models.SupportModels;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;

public class NorsaliaFontTextView extends TextView{

    /**
     * Every constructor applies the app font, so layouts and code get the same typeface.
     */
    public NorsaliaFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NorsaliaFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NorsaliaFontTextView(Context context) {
        super(context);
        init();
    }

    public void init(){
        // Needs the Norsalia singleton's font loaded before this view is inflated; a null font leaves
        // the default typeface.
        Typeface norsaliaFont = Norsalia.getInstance().norsaliaFont;
        setTypeface(norsaliaFont);
    }
}
