package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.annotation.Nullable;

import app.dialog.AppPreferences;

public class FontRadioButton extends RadioButton {
    public FontRadioButton(Context context) {
        super(context);
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FontRadioButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * When the stored language is "my", the bundled asset font overrides whatever typeface is
     * requested. The style argument is applied in both branches, and the asset is reloaded on each
     * call.
     */
    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        // Falls back to "en" when no language has been stored.
        String cur_lang = AppPreferences.getInstance(getContext()).getStringSP("language","en");
        if ("my".equalsIgnoreCase(cur_lang)){
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"pyidaungsu_2_5_regular.ttf");
            super.setTypeface(typeface, style);
        } else {
            super.setTypeface(tf, style);
        }

    }
}
