/*
 * Lays out child elements in a row inside a LinearLayout inflated from a layout resource, giving
 * each child a third of the usable screen width and equal side margins. Bindings set padding,
 * outer margins and a margin string (index 4) that addChild applies to each new child, so that
 * binding must arrive before the children are added for it to take effect. Each addChild call
 * recomputes the side margins of all children added so far, which keeps the row evenly spaced as
 * it grows.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class PieProgressList extends ExtElement {
    private LinearLayout linear;
    private String insets;
    private GradientDrawable border;

    /**
     * The layout is inflated without a parent, so the root has no layout params until
     * buildLayoutParams or setLayotParams supplies them; only direct TextView children of the root
     * get the loaded typeface, nested ones keep theirs.
     */
    public PieProgressList(Context context, Element el, Configuration conf) {
        super(context, el, conf);
        mView = LayoutInflater.from(context).inflate(R.layout.pie_progress_v2, null);
        linear = (LinearLayout) mView;
        Typeface bold = FontBuilder.load("Lato-Light", context);
        for (int i = 0; i < linear.getChildCount(); i++) {
            if (linear.getChildAt(i) instanceof TextView)
                ((TextView) linear.getChildAt(i)).setTypeface(bold);
        }
    }

    public void failBinding(Binding b) {

    }

    @Override
    public void setBindingValue(int i, Binding b, Dataset d) {
        int value = i;
        switch (value) {
            case 0:
                setPadding(b.getValue());
                break;
            case 1:
                setMargins(b.getValue());
                buildLayoutParams();
                break;
            case 4:
                insets = b.getValue();
                break;
        }
    }

    //Создание LayoutParams вью
    private void buildLayoutParams() {
        //брём layoutparams вьюшки которые уже есть, если их нет, то создаём
        ViewGroup.MarginLayoutParams side = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        // Existing params are cast to MarginLayoutParams; when none exist, full width and wrapped
        // height are used.
        if (side == null)
            side = (new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        side.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(side);
        mView.invalidate();
    }

    public void addChild(ExtElement extElement) {
        super.addChild(extElement);

        // mContext must be an Activity or this cast throws; the screen width in pixels drives all
        // the sizing below.
        Point size = Visual.getScreenSize((Activity) mContext);

        // The child's margins must be set here, before the width and margin math below reads them.
        extElement.setMargins(insets);

        View v = extElement.getView();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (lp == null) {
            // Fallback only, since width and height are overwritten on the next lines.
            lp = new LinearLayout.LayoutParams(
                    size.x / 3,
                    size.x / 3
            );
        }

        // Example: screen 1080, own margins 30 and 30, child margins 10 and 10 gives (1080 - 60) /
        // 3 - 20 = 320.
        lp.width = (size.x - mMarginLeft - mMarginRight) / 3 - extElement.mMarginLeft - extElement.mMarginRight;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // getChildren already holds the new child because super.addChild ran first. Example:
        // usable 1020, width 320 and three children gives (1020 - 960) / 6 = 10 per side; with one
        // child it is (1020 - 320) / 2 = 350, with integer division truncating.
        int margin = (size.x - mMarginLeft - mMarginRight - lp.width * getChildren().size()) / (getChildren().size() * 2);
        lp.setMargins(margin, extElement.mMarginTop, margin, extElement.mMarginBottom);
        // Earlier children get the new margin but take their top and bottom from the newly added
        // child; a child with no params receives this same lp object.
        for (ExtElement el : getChildren()) {
            LinearLayout.LayoutParams child = ((LinearLayout.LayoutParams) el.getView().getLayoutParams());
            if(child != null)
                child.setMargins(margin, extElement.mMarginTop, margin, extElement.mMarginBottom);
            else
                el.setLayotParams(lp);

        }

        linear.addView(v, lp);
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams layoutParams) {
        super.setLayotParams(layoutParams);

        // Inside a RelativeLayout parent the list is centered.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        linear.setLayoutParams(layoutParams);
    }

    @Override
    void init() {

    }
}
