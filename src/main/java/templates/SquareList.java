/*
 * Stacks child element views in a LinearLayout inflated from the list layout; the constructor does
 * all the setup and init is empty. Direct TextView children of the layout get the Lato-Light font
 * at construction, and addChild appends each child's view to that same layout. Bindings handle
 * padding and margins, and setLayotParams centres the list when its parent params are
 * RelativeLayout params.
 */
package templates;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;

public class SquareList extends ExtElement {
    private GradientDrawable border;
    private int border_top_color;
    private int border_top_width;
    private int background_color;
    private android.widget.LinearLayout linear;

    public SquareList(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = layoutInflater.inflate(R.layout.suqare_list,null);
        // The layout's root must be a LinearLayout for this cast; linear and mView are the same
        // view.
        android.widget.LinearLayout view = ((android.widget.LinearLayout)mView);
        linear = view;
        // Only direct children are checked, so TextViews nested inside other groups keep their
        // font.
        for(int i=0;i<view.getChildCount();i++){
            if(view.getChildAt(i) instanceof  TextView){
                ((TextView) view.getChildAt(i)).setTypeface(FontBuilder.load("Lato-Light",context));
            }
        }
    }

    @Override
    void init() {
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int bindingField, Binding binding, Dataset dataset) {
        switch (bindingField) {
            case 0:
                String padding = binding.getValue();
                setPadding(padding);
                break;
            case 1:
                String margins = binding.getValue();
                setMargins(margins);
                buildLayoutParams();
                break;
        }
    }

    private void buildLayoutParams() {
        // Existing params must be LinearLayout params; otherwise it starts from MATCH_PARENT width
        // and WRAP_CONTENT height.
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(layoutParams);
    }

    private void buildBorder(){
        border = new GradientDrawable();
        border.setStroke(border_top_width,border_top_color);
        border.setColor(background_color);
        // Before API 16 only the fill colour is applied, without the stroke.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN)
            linear.setBackground(border);
        else
            linear.setBackgroundColor(background_color);
    }

    @Override
    public void addChild(ExtElement element) {
        super.addChild(element);
        // Child views join the layout in the order the children are added.
        linear.addView(element.getView());
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams params) {
        super.setLayotParams(params);
        // The rule is added to the caller's params object itself before that object is applied to
        // the list view.
        if (params instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) params).addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        }
        linear.setLayoutParams(params);
    }



}
