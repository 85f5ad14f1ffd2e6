/*
 * Shows a list view beside a column of letters used to jump through it. getIndexList scans a list
 * of item layouts and records, for each first letter of a title, the position of the first item
 * that has it. displayIndex then turns each recorded letter into a tappable text view in the side
 * column, and tapping a letter scrolls the list to that position. The map has to be built before
 * displayIndex runs, because displayIndex reads it directly.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;

public class TariffListViewLayout extends ExtElement {

    private ListView tariffListView;
    private List<TariffListItemLayout> listTariffItems;
    /**
     * Maps a first letter to the list position of its first item; LinkedHashMap keeps letters in
     * the order they were first met, which is also their order in the side column.
     */
    public LinkedHashMap<String, Integer> mapIndex;
    private android.widget.LinearLayout indexLayout;
    private TextView textView;

    public TariffListViewLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tariff_list_view, null);
        initViews();
    }

    private void initViews() {
        tariffListView = mView.findViewById(R.id.tariff_list_view);
        indexLayout = mView.findViewById(R.id.side_index);
    }

    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
    }

    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Inflates one text view per key in map order, styles it with a fixed font loaded through
     * FontBuilder, and appends it to the side column; a second call appends a second set rather
     * than replacing the first.
     */
    private void displayIndex() {

        ArrayList<String> indexList = new ArrayList<>(mapIndex.keySet());
        for (String index : indexList) {
            textView = (TextView) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tariff_alphabetic_filter, null);

            textView.setTypeface(FontBuilder.load("Lato-Regular", mContext));
            textView.setText(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the tapped view's text in mapIndex and scrolls the list to the
                    // stored position.
                    tariffListView.setSelection(mapIndex.get(((TextView) view).getText()));
                }
            });
            indexLayout.addView(textView);
        }
    }

    private void getIndexList(List<TariffListItemLayout> listTariffItems) {
        mapIndex = new LinkedHashMap<>();
        for (int i = 0; i < listTariffItems.size(); i++) {
            // substring(0, 1) needs a title at least one character long; an empty title throws
            // StringIndexOutOfBoundsException and a null one throws NullPointerException.
            String index = listTariffItems.get(i).getTitle().substring(0, 1);

            // Only the first occurrence is kept, so titles "Apple", "Avocado", "Banana" give {A=0,
            // B=2}; matching is case-sensitive, so "a" and "A" get separate entries.
            if (mapIndex.get(index) == null)
                mapIndex.put(index, i);
        }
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
