/*
 * Acts as a full-size RelativeLayout container that hosts the views of child elements. The base
 * class handles each binding first; counters 0 and 1 then set padding and margins.
 * buildLayoutParams reuses any existing params and applies the margins and the align rule.
 */
package templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class Page extends ExtElement {
    private RelativeLayout page;

    public Page(Context context, Element element, Configuration page) {
        super(context, element, page);
        this.page = new RelativeLayout(context);
        mView = this.page;
        // Runs before any binding, so the page has layout params from the start.
        buildLayoutParams();
        init();
    }

    @Override
    void init() {
        //nothing to do
    }

    @Override
    public void setBindingValue(int counter, final Binding binding, Dataset dataset) {
        super.setBindingValue(counter, binding, dataset);
        final String data = getData(binding, dataset);
        switch (counter) {
            case 0:
                setPadding(data);
                break;
            case 1:
                setMargins(data);
                buildLayoutParams();
                break;
        }

    }

    private void buildLayoutParams() {
        ViewGroup.LayoutParams current = page.getLayoutParams();
        // If params of another type are already set, only their margins are updated, where they
        // support margins, and no align rule is added.
        if (current != null && !(current instanceof RelativeLayout.LayoutParams)) {
            if (current instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams) current)
                        .setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            page.setLayoutParams(current);
            return;
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) current;
        if (layoutParams == null) {
            layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
        }

        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        // mAlign is added as a rule on every call, so repeated calls set the same rule again.
        layoutParams.addRule(mAlign);

        page.setLayoutParams(layoutParams);
    }

    @Override
    public void failBinding(Binding binding) {
    }

    @Override
    public void addChild(ExtElement child) {
        super.addChild(child);
        View childView = child.getView();
        if (childView != null) {
            // Child views are added in the order addChild is called. Children without a view are
            // passed only to the base class.
            page.addView(childView);
        }
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams params) {
        super.setLayotParams(params);
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
            // RelativeLayout params get CENTER_IN_PARENT before they are applied; params of other
            // types are applied unchanged.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        page.setLayoutParams(params);
    }
}
