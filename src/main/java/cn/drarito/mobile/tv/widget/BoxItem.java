/*
 * Builds a settings-style row by inflating layout_box_item into itself and configuring it from XML
 * attributes: left label, right text, an arrow and a divider line. Attributes are read from the
 * BoxItem styleable by position, so the numeric indexes must follow the order of that styleable's
 * entries. Only the left text and the right TextView are kept, for getLeftText and setRightText.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class BoxItem extends RelativeLayout{

	/**
	 * Kept so callers can identify the row by its label.
	 */
	private final String leftText;
	private final TextView rightTextView;

	public BoxItem(Context context) {
		this(context, null);
	}

	public BoxItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BoxItem(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public BoxItem(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.BoxItem, defStyleAttr, defStyleRes);
		final boolean noDivider = typedArray.getBoolean(0, false);
		final boolean noArrows = typedArray.getBoolean(1, false);
		leftText = typedArray.getString(3);
		final String rightText = typedArray.getString(6);
		final int leftTextColor = typedArray.getColor(4, Color.WHITE);
		final int rightTextColor = typedArray.getColor(7, Color.WHITE);
		// The default of 15 is in pixels, and the value is later set straight on the paint as a
		// raw pixel size.
		final int leftTextSize = typedArray.getDimensionPixelSize(5, 15);
		final int rightTextSize = typedArray.getDimensionPixelSize(8, 15);

		final View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_box_item, this);
		final ImageView arrows = layout.findViewById(R.id.box_item_goto_btn);
		rightTextView = layout.findViewById(R.id.box_item_right_text);
		// When the arrow is hidden, the right text is realigned to the parent's right edge; the -1
		// passed to addRule is RelativeLayout.TRUE.
		if (noArrows) {
			arrows.setVisibility(GONE);
			RelativeLayout.LayoutParams layoutParams = (LayoutParams) rightTextView
					.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			rightTextView.setLayoutParams(layoutParams);
		}
		TextView textView = (TextView) layout
				.findViewById(R.id.box_item_left_text);
		textView.setText(this.leftText);
		textView.setTextColor(leftTextColor);
		textView.getPaint().setTextSize(leftTextSize);
		rightTextView.setText(rightText);
		rightTextView.setTextColor(rightTextColor);
		rightTextView.getPaint().setTextSize(rightTextSize);
		final View divider = layout.findViewById(R.id.box_item_divider);
		if (noDivider) {
			// INVISIBLE rather than GONE, so the divider still takes its space and the row height
			// stays the same.
			divider.setVisibility(View.INVISIBLE);
		} else {
			// The divider color is read here, after the other attributes, so recycle must stay
			// after this branch.
			divider.setBackgroundColor(typedArray.getColor(2, Color.GRAY));
		}
		typedArray.recycle();

	}

	public String getLeftText() {
		return leftText;
	}

	public void setRightText(String rightText) {
		rightTextView.setText(rightText);
	}

}
