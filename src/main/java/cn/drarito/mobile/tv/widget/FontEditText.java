package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.Nullable;

import app.dialog.AppPreferences;

public class FontEditText extends EditText {
    public FontEditText(Context context) {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
    /**
     * When the stored language is "my", the bundled asset font replaces any requested typeface. In
     * both branches the style argument is passed on. The font file is loaded from assets on
     * every call.
     */
    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        // Falls back to "en" when no language has been stored.
        String locale =AppPreferences.getInstance(getContext()).getStringSP("language","en");
        if ("my".equalsIgnoreCase(locale)) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "pyidaungsu_2_5_regular.ttf");
            super.setTypeface(typeface, style);
        } else {
            super.setTypeface(tf, style);
        }
    }
}
