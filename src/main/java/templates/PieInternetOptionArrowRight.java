/*
 * Reuses the pie row with a layout that has an arrow on the right, plus its own border drawing.
 * The constructor re-inflates mView with the arrow layout after the base constructor has built the
 * default one, then runs init again so every view reference points into the new layout. Background
 * and border bindings are kept in this class's own fields, and all other props go to the base
 * class.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class PieInternetOptionArrowRight extends PieInternetOption {

    /**
     * These fields hide the base class's fields of the same names. Only the overriding setBorder
     * reads them, and the base cases 40 to 46 are never reached from here.
     */
    private int backgroundColor;
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;

    public PieInternetOptionArrowRight(Context context, Element config, Configuration conf) {
        super(context, config, conf);
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pie_internet_option_arrow_right, null);
        init();
    }

    @Override
    public void setBindingValue(int prop, Binding binding, Dataset data) {
        String val = getData(binding, data);
        switch (prop){
            // Unlike the base, these cases read the resolved val instead of the raw binding value.
            case 40:
                try {
                    backgroundColor = Color.parseColor("#"+val);
                    setBorder();
                } catch (Exception ignored) {}
                break;

            case 42:
                try {
                    borderTopWidth = Math.round(Float.parseFloat(val));
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 43:
                try {
                    borderTopColor =  Color.parseColor("#"+val);
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 45:
                try {
                    borderBottomWidth = Math.round(Float.parseFloat(val));
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 46:
                try {
                    borderBottomColor =  Color.parseColor("#"+val);
                    setBorder();
                } catch (Exception ignored) {}
                break;

            default:
                super.setBindingValue(prop, binding, data);
        }
    }

    @Override
    protected void setBorder(){
        // The top width is used in the three slots where the base passes 0, top and 0, and the top
        // color is always used as the border color.
        Drawable drawable = buildBorderDrawable(backgroundColor, borderTopColor, borderTopWidth, borderTopWidth, borderTopWidth, borderBottomWidth);
        if (Build.VERSION.SDK_INT < 16) {
            mView.setBackgroundDrawable(drawable);
            buildLayoutParams();
        }else{
            mView.setBackgroundDrawable(drawable);
            buildLayoutParams();
        }
    }

}
