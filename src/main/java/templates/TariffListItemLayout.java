/*
 * Wraps an inflated single-row view as an ExtElement whose binding callbacks do nothing, and
 * exposes through getTitle the title string that a list layout reads to build its letter index.
 */
package templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class TariffListItemLayout extends ExtElement {

    private String title;
    private TextView item;
    private Bitmap iconTitle;
    private Integer groupId;

    public TariffListItemLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        // Inflating with a null root leaves the view without layout params, so whichever parent
        // adds it decides its size.
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tariff_list_item, null);
        initViews();
    }

    private void initViews() {
        item = mView.findViewById(R.id.tariff_list_group);
    }

    /**
     * Every binding type is ignored, so configuration data cannot change this row after inflation.
     */
    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public int getAlign() {
        return 0;
    }


}
