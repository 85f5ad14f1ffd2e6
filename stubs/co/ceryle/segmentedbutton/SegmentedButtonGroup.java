// Stand-in for co.ceryle's SegmentedButtonGroup (library co.ceryle:SegmentedButton): a row of equal segments, one selected.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }

    private OnClickedButtonPosition onClickedButtonPosition;
    private int position;
    private int selectorColor = Color.GRAY;
    private int borderColor = Color.TRANSPARENT;
    private int radius;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        updateBorder();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int clicked = indexOfChild(v);
                setPosition(clicked, true);
                if (onClickedButtonPosition != null) onClickedButtonPosition.onClickedButtonPosition(clicked);
            }
        });
        updateSelector();
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition onClickedButtonPosition) {
        this.onClickedButtonPosition = onClickedButtonPosition;
    }

    /** The stand-in moves the selector at once, animated or not. */
    public void setPosition(int position, boolean withAnimation) {
        this.position = position;
        updateSelector();
    }

    public void setSelectorColor(int color) {
        this.selectorColor = color;
        updateSelector();
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        updateBorder();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        updateBorder();
    }

    private void updateSelector() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackground(new ColorDrawable(i == position ? selectorColor : Color.TRANSPARENT));
        }
    }

    private void updateBorder() {
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(radius);
        border.setStroke(Math.round(getResources().getDisplayMetrics().density), borderColor);
        setBackground(border);
    }
}
