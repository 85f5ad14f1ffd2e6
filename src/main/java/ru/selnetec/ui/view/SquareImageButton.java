/*
 * Makes an AppCompat image button square by measuring it with the width spec for both dimensions
 * and then setting both sides to the width spec's size.
 */
package ru.selnetec.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class SquareImageButton extends AppCompatImageButton {

    public SquareImageButton(final Context context) {
        super(context);
    }

    public SquareImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Keep the button square: height follows the width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // The side is the size carried by the width spec even under AT_MOST or UNSPECIFIED, not
        // the content width the superclass measured.
        final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(viewWidth, viewWidth);
    }
}
