/*
 * Inflates the salon_description layout and looks up its title, address, work-time and distance
 * text views when constructed. setBindingValue and failBinding are empty, so no configuration
 * property changes these views after inflation.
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

public class SalonDescription extends ExtElement {

    private TextView salonTitleView;
    private TextView salonAddrView;
    private TextView salonWorkTime;
    private TextView salonDistance;
    private Bitmap icon;
    private String title;
    private String address;
    private String workTime;
    private String distance;

    public SalonDescription(Context context, Element element,Configuration configuration){
        super(context,element,configuration);
        // init reads the inherited mContext, so it can only run after the superclass constructor.
        init();
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.salon_description, null);
        initViews();
    }

    private void initViews(){
        salonTitleView = (TextView)mView.findViewById(R.id.salon_title);
        salonAddrView = (TextView)mView.findViewById(R.id.salon_address);
        salonWorkTime = (TextView)mView.findViewById(R.id.salon_worktime);
        salonDistance = (TextView)mView.findViewById(R.id.salon_distance);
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
        // Returns a fixed alignment of 0 for every instance.
        return 0;
    }

    /**
     * Ignores every property id, binding and dataset, leaving the views as inflated.
     */
    @Override
    public void setBindingValue(int id, Binding binding, Dataset dataset) {}

}
