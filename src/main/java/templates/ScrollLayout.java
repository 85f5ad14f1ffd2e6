/*
 * Hosts child elements in a vertically scrolling container and styles and places it from
 * configuration bindings. The constructor inflates the scroll layout and keeps its inner
 * LinearLayout, and addChild puts each child's view there. Bindings set padding, margins,
 * alignment rules inside a RelativeLayout parent, a background drawable and a scroll target;
 * alignment and position changes are applied at once through buildLayoutParams and invaildate. The
 * root view of R.layout.scroll must be a NestedScrollView, because invaildate casts mView to it.
 */
package templates;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class ScrollLayout extends ExtElement {

    private static final String TAG = "ScrollLayout";

    /**
     * Inner container that receives the views of all children added through addChild.
     */
    private final LinearLayout linear;

    /**
     * Scroll target in pixels for binding 24; null turns scrolling to a target off.
     */
    private Integer mXPosition;
    private Integer mYPosition;

    /**
     * The three drawable settings are kept so each rebuild of the background uses the latest of
     * all three, not only the one just bound.
     */
    private int border_top_width;
    private int border_top_color;
    private int background_color;

    public ScrollLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // Inflated with no parent, so the view has no layout params until buildLayoutParams or
        // setLayotParams gives it some.
        mView = LayoutInflater.from(context).inflate(R.layout.scroll, null);
        linear = mView.findViewById(R.id.linear);
    }

    @Override
    public int getAlign(){
        return mAlign;
    }

    /**
     * Left empty: the constructor already inflates the view and finds the container.
     */
    @Override
    void init() {
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        super.setBindingValue(index, binding, dataset);
        String text = getData(binding, dataset);
        // Binding index selects the property: 0 padding, 1 margins, 2 and 3 alignment, 4 to 6
        // border and background, 24 and 25 scroll target.
        switch (index) {
            case 0: {
                setPadding(text);
                break;
            }
            case 1: {
                setMargins(text);
                buildLayoutParams();
                break;
            }
            case 2: {
                // vertical alignment: "0" and unknown values leave the current rule
                switch (text) {
                    case "1": {
                        setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        break;
                    }
                    case "2": {
                        setParentAlign(RelativeLayout.CENTER_VERTICAL);
                        break;
                    }
                    case "3": {
                        setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                buildLayoutParams();
                break;
            }
            case 3: {
                // horizontal alignment: "0" and unknown values leave the current rule
                switch (text) {
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_HORIZONTAL);
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    default:
                        break;
                }
                buildLayoutParams();
                break;
            }
            case 4: {
                // A value that does not parse leaves the previous width and background as they
                // were.
                try {
                    border_top_width = Integer.parseInt(text);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            }
            case 5: {
                try {
                    // The value comes without a leading hash, so "FF0000" becomes "#FF0000" before
                    // parsing.
                    border_top_color = Color.parseColor("#" + text);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            }
            case 6: {
                try {
                    background_color = Color.parseColor("#" + text);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            }
            // A missing or non-numeric value clears the target, and invaildate then blocks focus
            // on the children.
            case 25: {
                try {
                    setYPosition(Integer.parseInt(text));
                } catch (Exception e) {
                    setYPosition(null);
                }
                break;
            }
            case 24: {
                try {
                    setXPosition(Integer.parseInt(text));
                } catch (Exception e) {
                    setXPosition(null);
                }
                break;
            }
        }

    }

    @Override
    public void failBinding(Binding binding) {
    }
    /**
     * Reads the current params as RelativeLayout params, so the view must sit in a RelativeLayout
     * or have no params yet; otherwise the cast throws.
     */
    private void buildLayoutParams() {
       RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        // Existing params are reused; a new alignment replaces only the earlier rules on its own
        // axis.
        clearAxisRules(lp, mAlign);
        lp.addRule(mAlign);
        mView.setLayoutParams(lp);
    }

    /**
     * Removes every rule on the axis that holds align. For CENTER_VERTICAL, TOP, CENTER_VERTICAL
     * and BOTTOM are all cleared, and the caller then adds CENTER_VERTICAL back. An align found on
     * neither axis clears nothing.
     */
    private void clearAxisRules(RelativeLayout.LayoutParams lp, int align) {
        int[][] axes = {
                {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_BOTTOM},
                {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_RIGHT}};
        for (int[] axis : axes) {
            for (int rule : axis) {
                if (rule == align) {
                    for (int other : axis) {
                        // In RelativeLayout, giving a rule the value 0 removes that rule.
                        lp.addRule(other, 0);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Builds a new drawable each time from all three fields. Fields not bound yet are still 0, so
     * the stroke has no width and the fill is transparent.
     */
    private void buildBorder() {
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(border_top_width, border_top_color);
        gd.setColor(background_color);
        mView.setBackground(gd);
    }

    @Override
    public void addChild(ExtElement element) {
        super.addChild(element);
        if (element.getView() != null) {
            linear.addView(element.getView());
        }
    }

    /**
     * Keeps the superclass handling and, inside a RelativeLayout, also centers the view in its
     * parent before the margins from the bindings are applied.
     */
    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams lp) {
        super.setLayotParams(lp);
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) lp;
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(lp);
    }

    private void setXPosition(Integer x) {
        mXPosition = x;
        invaildate();
    }

    private void setYPosition(Integer y) {
        mYPosition = y;
        invaildate();

    }

    /**
     * Runs whenever either coordinate changes, so nothing moves until both are set. The Y target
     * is converted from screen coordinates to a scroll offset: with mYPosition 800, current
     * scrollY 200 and the view's top at 100 on screen, targetY is 800 + 200 - 100 = 900. X is used
     * as the scrollX value directly. Both axes animate together over 500 ms. Focus before
     * descendants stays on while a target is set, and with no target children are blocked from
     * taking focus.
     */
    private void invaildate() {
        ((NestedScrollView) mView).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        if (mYPosition != null && mXPosition != null) {
            int coordinates[] = new int[2];
            mView.getLocationOnScreen(coordinates);
            int l = coordinates[1];
            int scrollY = ((NestedScrollView) mView).getScrollY();
            int targetY = mYPosition;
            if (scrollY > 0) {
                targetY += scrollY;
            }
            targetY -= l;
            ObjectAnimator animationV = ObjectAnimator.ofInt(mView, "scrollX", mXPosition);
            ObjectAnimator animationH = ObjectAnimator.ofInt(mView, "scrollY", targetY);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(500);
            animatorSet.playTogether(animationV, animationH);
            animatorSet.start();
        } else {
            ((NestedScrollView) mView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }
}
