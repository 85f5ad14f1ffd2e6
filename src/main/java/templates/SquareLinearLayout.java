/*
 * Lays out as a LinearLayout whose height follows its width, giving a square box; the constructors
 * only pass through to LinearLayout.
 */
package templates;

import android.content.Context;
import android.util.AttributeSet;

public class SquareLinearLayout extends android.widget.LinearLayout {
    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context,
                              AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // The width spec is used for both dimensions to keep the layout square
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, an exact 300 px width spec yields a 300 by 300 layout.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
