/*
 * Inflates the salon_map layout and keeps a reference to its WebView. No property is applied and
 * no page is loaded here, since setBindingValue and failBinding are empty.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class SalonMapLayout extends ExtElement {

    private WebView mapView;
    private String mapUrl;

    public SalonMapLayout(Context context, Element element,Configuration configuration){
        super(context,element,configuration);
        // init needs the inherited mContext, so it follows the superclass constructor.
        init();
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.salon_map, null);
        initViews();
    }

    private void initViews(){
        mapView = (WebView)mView.findViewById(R.id.salon_map);
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public void failBinding(Binding bind) {

    }

    @Override
    public int getAlign() {
        // Fixed alignment of 0 for every instance.
        return 0;
    }

    @Override
    public void setBindingValue(int id, Binding binding, Dataset dataset) {}
}
