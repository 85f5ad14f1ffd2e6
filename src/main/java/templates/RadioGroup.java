/*
 * Groups child elements in a vertical LinearLayout and exposes one bound string as its value.
 * addChild adds each child's view to the layout, and field 0 stores the string.
 * getElementValueList and getField(0) both return that string.
 */
package templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class RadioGroup extends ExtElement {
    private LinearLayout linear;
    private String data;
    private List<ExtElement> childListenen;
    public View.OnClickListener listener;

    public RadioGroup(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // The layout is built in the constructor; init is empty and is not called here.
        linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        mView = linear;
        childListenen = new ArrayList<>();
    }

    @Override
    void init() {
    }

    /**
     * в зависимости от индекса данного происходит привзяка
     * значения к тому или иному параметру шаблона
     *
     * @param binding            binding
     * @param dataset            dataset
     * @param templateFieldIndex - индекс параметра к которому осуществляется привязка
     */
    @Override
    public void setBindingValue(int templateFieldIndex, Binding binding, Dataset dataset) {
        switch (templateFieldIndex) {
            case 0:
                try {
                    // Only stored, never displayed; data stays null until this field is bound.
                    data = getData(binding, dataset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {
    }


    @Override
    public void addChild(ExtElement childElement) {
        super.addChild(childElement);

        View child = childElement.getView();
        // A child without a view is still registered through super.addChild, but nothing is added
        // to the layout.
        if (child != null)
            linear.addView(child);
    }

    @Override
    public List<String> getElementValueList() {
        // The inherited list is cleared, refilled and returned as the same instance on every call.
        // After the call it holds exactly one entry, possibly null, and references from earlier
        // calls see the new contents.
        mElementValueList.clear();
        mElementValueList.add(data);
        return mElementValueList;
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams layoutParams) {
        super.setLayotParams(layoutParams);
        // Inside a RelativeLayout the group is also centred in its parent; other params are
        // applied unchanged.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        linear.setLayoutParams(layoutParams);


    }

    @Override
    public String getField(int templateFieldIndex) {
        String retData = super.getField(templateFieldIndex);
        // Field 0 returns the stored string; other indexes use the base lookup.
        if (templateFieldIndex == 0) {
            retData = data;
        }
        return retData;
    }



}
