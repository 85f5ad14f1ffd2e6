/*
 * Inflates the list_view layout as the element's view and looks up its outer LinearLayout and its
 * ListView. No adapter is created or attached here, bindings and binding failures are ignored, and
 * the reported alignment is 0.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.ui.view.ListViewThreeInItemAdapter;

public class ListViewThreeIn extends ExtElement {
    private LinearLayout listViewLayout;
    private ListView listView;
    private ListViewThreeInItemAdapter adapter;

    public ListViewThreeIn(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = mInflater.inflate(R.layout.list_view, null);
        initViews();
    }

    private void initViews() {
        // ListViewTwoTextviewsInItem uses the same layout and view ids; these casts throw
        // ClassCastException if the layout gives the ids other view types.
        listViewLayout = (LinearLayout) mView.findViewById(R.id.parent_list_view_two_in_item);
        listView = (ListView) mView.findViewById(R.id.list_view_two_in_item);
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
