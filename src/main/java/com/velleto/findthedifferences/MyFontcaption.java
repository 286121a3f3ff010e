/*
 * TextView that applies the LobsterTwo bold-italic asset font in all three constructors, so it
 * works from XML, with or without a style, and from code.
 */
package com.velleto.findthedifferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyFontcaption extends TextView {

    public MyFontcaption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    public MyFontcaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public MyFontcaption(Context context) {
        super(context);
        setType(context);
    }

    private void setType(Context context){
        // A new Typeface is loaded from assets each time one of these views is built.
        Typeface type = Typeface.createFromAsset(context.getAssets(), "LobsterTwo-BoldItalic.otf");
        setTypeface(type, Typeface.NORMAL);
    }
}
