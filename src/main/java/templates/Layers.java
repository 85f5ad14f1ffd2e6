/*
 * Container element that holds several Layer children in a vertical LinearLayout and shows only
 * one of them at a time. Binding indexes 0 and 1 set padding and margins. Index 2 reads the
 * visible index from data, stores it, writes it back as field 2, and then calls updateLayers to
 * apply visibility.
 */
package templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class Layers extends ExtElement {

    private LinearLayout linear;
    private List<ExtElement> list;
    /**
     * Position of the child that is visible; every other child is hidden.
     */
    private int layerIndex;

    public Layers(Context context, Element element, Configuration confId) {
        super(context, element, confId);
        linear = new LinearLayout(context);
        mView = linear;
        linear.setOrientation(LinearLayout.VERTICAL);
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

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataSet) {
        switch (index) {
            case 0:
                String value = binding.getValue();
                setPadding(value);
                break;

            case 1:
                value = binding.getValue();
                setMargins(value);
                buildLayoutParams();
                break;

            case 2:
                // parseInt throws NumberFormatException on non-numeric data. The write-back
                // normalizes the text, e.g. "02" is stored as "2". An index below 0 or at least
                // the child count hides every layer.
                layerIndex = Integer.parseInt(getData(binding, dataSet));
                setField(2, Integer.toString(layerIndex));
                updateLayers();
                break;
        }
    }

    /**
     * Shows the child layer at the current index and hides the others.
     */
    public void updateLayers() {
        // Example with three children and layerIndex 1: child 0 is hidden, child 1 is shown, child
        // 2 is hidden. Every child must be a Layer, since each one is cast to Layer.
        for (int i = 0; i < getChildren().size(); i++) {
            if (i == layerIndex) {
                ((Layer)getChildren().get(i)).showLayer();
            } else {
                ((Layer)getChildren().get(i)).hideLayer();
            }
        }
    }

    /**
     * Создаёт параметры расположения контейнера.
     */
    private void buildLayoutParams() {
        RelativeLayout.LayoutParams params;
        // Existing params must be RelativeLayout params or absent for this cast to succeed; null
        // leads to new MATCH_PARENT params.
        params = (RelativeLayout.LayoutParams) linear.getLayoutParams();
        if (params == null)
            params = new RelativeLayout.LayoutParams(RelativeLayout
                    .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                    .MATCH_PARENT);
        params.setMargins(mMarginLeft, mMarginTop, mMarginRight,
                mMarginBottom);
        // Adds mAlign as a rule, so the container's position follows the inherited alignment
        // value.
        params.addRule(mAlign);
        linear.setLayoutParams(params);
    }

    /**
     * Registers the child, then appends its view below earlier children; a child with no view is
     * only registered.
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
     * Inside a RelativeLayout the container is centered in its parent; other params are applied as
     * given.
     */
    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams params) {
        super.setLayotParams(params);
        if (params instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
        linear.setLayoutParams(params);
    }
}
