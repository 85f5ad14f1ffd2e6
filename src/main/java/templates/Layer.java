/*
 * Vertical LinearLayout container element that stacks its children's views top to bottom and can
 * be shown or hidden as one page. The constructor creates the view, lets it take focus ahead of
 * its children, and builds layout params from the margin and alignment fields inherited from
 * ExtElement. Layers uses these objects as switchable pages through showLayer and hideLayer.
 */
package templates;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

/**
 * Элемент, реализующий слой отображения.
 */
public class Layer extends ExtElement {

    private LinearLayout linear;

    private int border_top_width;
    private int border_top_color;
    private int background_color;

    private GradientDrawable border;

    public Layer(Context context, Element element, Configuration confId) {
        super(context, element, confId);
        linear = new LinearLayout(context);
        mView = linear;
        linear.setOrientation(LinearLayout.VERTICAL);
        // Together with focusable-in-touch-mode, this lets the container itself take focus before
        // any child does.
        linear.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        linear.setFocusableInTouchMode(true);
        buildLayoutParams();
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    void init() {

    }

    /**
     * Index 1 rebuilds the layout params so the current margin fields take effect; other indexes
     * cause no layout change.
     */
    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataSet) {
        switch (index) {
            case 0:
                binding.getValue();
                break;

            case 1:
                binding.getValue();
                buildLayoutParams();
                break;
        }
    }

    /**
     * Создаёт параметры расположения контейнера.
     */
    private void buildLayoutParams() {
        RelativeLayout.LayoutParams params;
        ViewGroup.LayoutParams current = linear.getLayoutParams();
        // When a parent has already set params of another type, only the margins are updated and
        // those params are kept. Swapping in RelativeLayout params would not match that parent.
        if (current != null && !(current instanceof RelativeLayout.LayoutParams)) {
            if (current instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams) current).setMargins(mMarginLeft, mMarginTop,
                        mMarginRight, mMarginBottom);
            linear.setLayoutParams(current);
            return;
        }
        // Reuses existing RelativeLayout params or creates MATCH_PARENT ones, then applies the
        // margins and adds mAlign as a rule.
        params = (RelativeLayout.LayoutParams) current;
        if (params == null)
            params = new RelativeLayout.LayoutParams(RelativeLayout
                    .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                    .MATCH_PARENT);
        params.setMargins(mMarginLeft, mMarginTop, mMarginRight,
                mMarginBottom);
        params.addRule(mAlign);
        linear.setLayoutParams(params);
    }

    /**
     * Registers the child with the base class, then appends its view at the bottom of the stack; a
     * child with no view is registered but not displayed.
     */
    @Override
    public void addChild(ExtElement eElement) {
        super.addChild(eElement);
        View view = eElement.getView();
        if (view != null) {
            linear.addView(view);
        }
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    /**
     * Inside a RelativeLayout the container is centered in its parent; any other params are
     * applied unchanged.
     */
    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams params) {
        super.setLayotParams(params);
        if (params instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
        linear.setLayoutParams(params);
    }

    /**
     * GONE removes the layer from layout entirely, so it takes no space while a sibling layer is
     * shown.
     */
    public void hideLayer() {
        linear.setVisibility(View.GONE);
    }

    public void showLayer() {
        linear.setVisibility(View.VISIBLE);
    }
}
