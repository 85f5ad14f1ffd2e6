/*
 * Wraps a TabHost inflated from the segment control layout as a configuration element. The
 * constructor inflates it and looks up the TabHost, and no binding changes it after that, since
 * setBindingValue and failBinding do nothing.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TabHost;

import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class SegmentControlLayout extends ExtElement {

    private TabHost tabHost;

    private List<TabHost.TabSpec> tabSpecList;


    public SegmentControlLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public int getAlign(){
        return 0;
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.segment_control, null);
        initViews();
    }

    /**
     * Looks up the TabHost by id in the inflated view; it stays null if the layout has no such
     * view.
     */
    private void initViews() {
        tabHost = mView.findViewById(R.id.segment_control);
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {

    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public Element getElement() {
        return mElement;
    }

}
