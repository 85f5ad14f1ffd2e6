/*
 * Wraps a support-library CardView as this element's view and configures it from numbered
 * bindings. setBindingValue updates stored gravity, size and colour fields, or the card itself,
 * and most branches then call the private buildLayoutParams. That method reapplies content
 * padding, size, margins and alignment to whichever LinearLayout or RelativeLayout params the
 * parent has assigned. Child elements with a non-null view are placed inside the card. The
 * constructor must assign mView before any binding arrives, because buildLayoutParams reads the
 * layout params through mView.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.Visual;

public class CardView extends ExtElement{

    /**
     * The same object is stored in mView, so base-class code and buildLayoutParams act on this
     * card.
     */
    private final android.support.v7.widget.CardView cardView;
    private int backgroundColor;
    /**
     * Gravity.NO_GRAVITY is 0, so an unset half adds nothing when the two halves are ORed in
     * buildLayoutParams.
     */
    private int horizontalGravity = Gravity.NO_GRAVITY;
    private int verticalGravity = Gravity.NO_GRAVITY;
    /**
     * Zero means no explicit size: buildLayoutParams then uses WRAP_CONTENT for height and
     * MATCH_PARENT for width.
     */
    private int height;
    private int width;

    public CardView(Context context, Element template, Configuration configuration) {
        super(context, template, configuration);
        cardView = new android.support.v7.widget.CardView(context);
        // Assigned before init and before any binding, since buildLayoutParams dereferences mView.
        mView = cardView;
        init();
    }

    @Override
    void init() {

    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
        super.setBindingValue(type, binding, dataset);
        String value = getData(binding, dataset);
        // Type codes: 0 padding, 1 margins, 2 vertical alignment, 3 horizontal alignment, 4
        // height, 5 width, 6 background colour, 7 corner radius, 9 elevation; any other code does
        // nothing here.
        switch (type) {
            case 0: {
                setPadding(value);
                buildLayoutParams();
                break;
            }
            case 1: {
                setMargins(value);
                buildLayoutParams();
                break;
            }
            case 2: {
                // "0" resets only the linear gravity and leaves the relative alignment as it was;
                // a string outside "0" to "3" changes nothing but still rebuilds the params.
                switch (value) {
                    case "0": {
                        verticalGravity = Gravity.NO_GRAVITY;
                        break;
                    }
                    case "1": {
                        setVerticalRelativeAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        verticalGravity = Gravity.TOP;
                        break;
                    }
                    case "2": {
                        setVerticalRelativeAlign(RelativeLayout.CENTER_IN_PARENT);
                        verticalGravity = Gravity.CENTER_VERTICAL;
                        break;
                    }
                    case "3": {
                        setVerticalRelativeAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        verticalGravity = Gravity.BOTTOM;
                        break;
                    }
                }
                buildLayoutParams();
                break;
            }
            case 3: {
                switch (value) {
                    case "0": {
                        horizontalGravity = Gravity.NO_GRAVITY;
                        break;
                    }
                    case "1": {
                        setHorizontalRelativeAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        // Linear parents get START/END gravity, while relative parents get the
                        // ALIGN_PARENT_LEFT/RIGHT rules.
                        horizontalGravity = Gravity.START;
                        break;
                    }
                    case "2": {
                        setHorizontalRelativeAlign(RelativeLayout.CENTER_IN_PARENT);
                        horizontalGravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    }
                    case "3": {
                        setHorizontalRelativeAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        horizontalGravity = Gravity.END;
                        break;
                    }
                }
                buildLayoutParams();
                break;
            }
            case 4: {
                try {
                    // A non-numeric value keeps the previous height; setHeight rebuilds the params
                    // itself, so this branch needs no extra call.
                    setHeight(Integer.parseInt(value));
                } catch (Exception e) { }
                break;
            }
            case 5: {
                try {
                    setWidth(Integer.parseInt(value));
                } catch (Exception e) { }
                break;
            }
            case 6: {
                try {
                    // The bound value has no leading '#', so "FF0000" becomes "#FF0000". Text that
                    // cannot be parsed leaves the colour unchanged.
                    setBackgroundColor(Color.parseColor("#" + value));
                } catch (Exception e) { }
                break;
            }
            case 7: {
                try {
                    // The radius may be fractional, for example "4.5", and is passed through
                    // Visual.dptopx before use. Non-numeric text is ignored.
                    cardView.setRadius(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                } catch (NumberFormatException e) {}
                break;
            }
            case 9: {
                try {
                    cardView.setCardElevation(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                } catch (NumberFormatException e) {}
                break;
            }
        }
    }

    private void setBackgroundColor(int color) {
        backgroundColor = color;
        cardView.setCardBackgroundColor(color);
    }

    @Override
    public void addChild(ExtElement view) {
        super.addChild(view);
        // A child without a view is recorded only by the base class.
        if (view.getView() != null) {
            cardView.addView(view.getView());
        }
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams lps) {
        super.setLayotParams(lps);
        if (lps instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)lps;
            // Every relative parent centres the card, whatever alignment bindings later add.
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        cardView.setLayoutParams(lps);
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams params) {
        // The given params are attached first, so the private overload sees their type and fills
        // them in.
        mView.setLayoutParams(params);
        buildLayoutParams();
    }

    /**
     * Width 0 gives MATCH_PARENT, while width 120 gives dptopx(120). RelativeLayout.LayoutParams
     * and LinearLayout.LayoutParams are sibling classes, so at most one branch below runs. Any
     * other params type gets only the content padding.
     */
    private void buildLayoutParams() {
        int newWidth = width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Visual.dptopx(mContext.getResources(), width);
        int newHeight = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Visual.dptopx(mContext.getResources(), height);

        cardView.setContentPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        if (mView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParam = (LinearLayout.LayoutParams) mView.getLayoutParams();
            linearParam.height = newHeight;
            linearParam.width = newWidth;
            // Example: horizontal CENTER_HORIZONTAL with vertical BOTTOM gives the combined
            // gravity CENTER_HORIZONTAL | BOTTOM.
            linearParam.gravity = this.horizontalGravity | this.verticalGravity;
            linearParam.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(linearParam);
        }
        if (mView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)mView.getLayoutParams();
            relativeParams.height = newHeight;
            relativeParams.width = newWidth;
            // addRule adds to the rules already on the params, so earlier rules stay in effect.
            if (getVerticalRelativeAlign() != null) {
                relativeParams.addRule(getVerticalRelativeAlign());
            }
            if (getHorizontalRelativeAlign() != null) {
                relativeParams.addRule(getHorizontalRelativeAlign());
            }
            relativeParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(relativeParams);
        }
    }

    private void setHeight(int value) {
        height = value;
        buildLayoutParams();
    }

    private void setWidth(int value) {
        width = value;
        buildLayoutParams();
    }

}
