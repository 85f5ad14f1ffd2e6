/*
 * Shows a RatingBar inflated from a layout resource and binds its rating to template field 2.
 * getField returns the current rating whatever index is asked for.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class RatingBar extends ExtElement {

    private android.widget.RatingBar ratingBar;

    public RatingBar(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        init();
    }

    @Override
    public void init() {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. The layout is
        // inflated without a parent, and the rating bar is then found inside it by id.
        mView = ((LayoutInflater) mContext.getSystemService("layout_inflater")).inflate(R.layout.rating_bar_layout, null);
        ratingBar = (android.widget.RatingBar) mView.findViewById(R.id.ratingBar);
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
            // Fields 0 and 1 are accepted but ignored.
            case 0:
            case 1:
                break;
            case 2:

                try {
                    // Only whole numbers parse, so "4" gives 4.0, while "3.5" throws, is printed,
                    // and leaves the rating as it was.
                    float iValue = Integer.parseInt(getData(binding, dataset));
                    ratingBar.setRating(iValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }


    private void buildBorder() {

    }

    private void buildLayoutParams() {

    }

    @Override
    public String getField(int templateFieldIndex) {
        // Ignores the index, so every field reads back as the rating, e.g. "4.0".
        return String.valueOf(ratingBar.getRating());
    }

}
