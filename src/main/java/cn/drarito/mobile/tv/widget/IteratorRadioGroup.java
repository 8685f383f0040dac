/*
 * Shows a row of indicator dots as radio buttons: addChildViewCount rebuilds the row with the
 * requested number of point_button views, and setCheckedItem checks one by index. Dot size and
 * right margin come from XML attributes, or default to 20 and 10 pixels. The inflater is created
 * in both constructors, so addChildViewCount can run at any time after construction.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.drarito.mobile.tv.R;

public class IteratorRadioGroup extends RadioGroup {

    /**
     * Created once by initInflater and reused for every dot in addChildViewCount.
     */
    private LayoutInflater inflater;

    private final int itemSize;

    private final int itemMargin;

    private static final int DEFAULT_ITEM_MARGIN = 10;

    private static final int DEFAULT_ITEM_SIZE = 20;


    /**
     * Without attributes, the default size and margin are used.
     */
    public IteratorRadioGroup(Context context) {
        super(context);
        itemSize = DEFAULT_ITEM_SIZE;
        itemMargin = DEFAULT_ITEM_MARGIN;
        initInflater();
    }

    public IteratorRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IteratorRadioGroup, 0, 0);

        // The defaults are raw pixel values, not dp.
        itemSize = typedArray.getDimensionPixelSize(R.styleable.IteratorRadioGroup_item_size, DEFAULT_ITEM_SIZE);

        itemMargin = typedArray.getDimensionPixelSize(R.styleable.IteratorRadioGroup_item_margin, DEFAULT_ITEM_MARGIN);

        typedArray.recycle();
        initInflater();
    }

    /**
     * Returns null for an out-of-range index. The cast requires that point_button's root view is a
     * RadioButton.
     */
    private RadioButton getRadioButton(int index) {
        if (index >= 0 && index < getChildCount()) {
            return (RadioButton) getChildAt(index);
        }
        return null;
    }

    private void initInflater() {
        inflater = LayoutInflater.from(getContext());
    }

    public void addChildViewCount(int count) {
        // Old dots are removed first, so each call replaces the row, and a count of zero leaves it
        // empty.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            // Inflated with no parent, so the layout file's root sizes are dropped and replaced by
            // the square itemSize params below.
            final View button = inflater.inflate(R.layout.point_button, null);
            final LayoutParams layoutParams = new LayoutParams(itemSize, itemSize);
            layoutParams.rightMargin = itemMargin;
            addView(button, layoutParams);
        }
    }

    public void setCheckedItem(int index) {
        // Indexes outside the current child count are ignored, and the checked state stays as it
        // was.
        if (index < 0 || index >= getChildCount()) {
            return;
        }

        RadioButton radioButton = getRadioButton(index);

        if (radioButton != null) {
            // RadioGroup's own checked-state tracking unchecks the previously checked child, so
            // only one dot shows as selected.
            radioButton.setChecked(true);
        }

    }


}
