/*
 * Inflates the list_view_item layout as the element's view and keeps its item_title and item_price
 * text views, the latter held as textViewDesc. Bindings and binding failures are accepted but
 * change nothing, and the alignment reported to the layout is 0.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class ListViewItemTwoTextviews extends ExtElement {
    private TextView textViewTitle, textViewDesc;

    public ListViewItemTwoTextviews(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, layout_ attributes on the layout's root are not applied until a parent
        // assigns layout params.
        mView = mInflater.inflate(R.layout.list_view_item, null);
        initViews();
    }

    private void initViews() {
        textViewTitle = (TextView) mView.findViewById(R.id.item_title);
        textViewDesc = (TextView) mView.findViewById(R.id.item_price);
    }

    @Override
    public void setBindingValue(int bindIdx, Binding binding, Dataset dataset) {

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
