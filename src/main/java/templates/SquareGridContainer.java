/*
 * Shows the child elements as tiles in a GridView inflated from the square combo box layout. The
 * adapter reads getChildren() on every call rather than holding a copy, and addChild sets the
 * column count to the number of children, so all tiles sit in a single row. Bindings set padding,
 * margins and the grid spacings.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.Visual;

public class SquareGridContainer extends ExtElement  {
    private GridView sBox;

    public SquareGridContainer(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        init();
    }

    @Override
    public void init() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.square_combo_box, null);
        sBox = (GridView) mView.findViewById(R.id.gvBox);

        List<ExtElement> boxElements = new ArrayList<>();
        // The arguments given to the adapter are not kept; it always queries this container's
        // current children.
        SquareBoxAdapter squareBoxAdapter = new SquareBoxAdapter(mContext, getChildren());
        sBox.setAdapter(squareBoxAdapter);
    }

    @Override
    public void addChild(ExtElement element) {
        super.addChild(element);

        // One column per child, e.g. three children give three columns in one row.
        sBox.setNumColumns(getChildren().size());
    }

    @Override
    public void setBindingValue(int bindingField, Binding binding, Dataset dataset) {
        switch (bindingField) {
            case 0:
                String padding = binding.getValue();
                setPadding(padding);
                break;
            case 1:
                String margins = binding.getValue();
                setMargins(margins);
                buildLayoutParams();
                break;
            case 2:
                String plainSpacings = binding.getValue();
                // Expects two space-separated dp values, vertical first, e.g. "8 4" gives 8 dp
                // vertical and 4 dp horizontal in pixels; a third token overflows the array and a
                // bad token throws, and both end the binding with no spacing applied, while with
                // one token the horizontal spacing stays 0.
                String[] spacings = plainSpacings.split(" ");
                int[] spacing = new int[2];
                int i = 0;
                for(String tmp : spacings){
                    try {
                        spacing[i++] = Visual.dptopx(mContext.getResources(), Float.parseFloat(tmp));
                    } catch (Exception e) {
                        return;
                    }
                }
                sBox.setVerticalSpacing(spacing[0]);
                sBox.setHorizontalSpacing(spacing[1]);
                break;
        }
    }

    private void buildLayoutParams() {
        // Starts from the root view's params, which must be LinearLayout params if present, or
        // else from MATCH_PARENT by WRAP_CONTENT; the margins are then set on the inner grid.
        android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        sBox.setLayoutParams(layoutParams);
    }

    @Override
    public void failBinding(Binding binding) {

    }

    public class SquareBoxAdapter extends BaseAdapter {

        public SquareBoxAdapter(Context context, List<ExtElement> boxElements) {

        }

        @Override
        public int getCount() {
            return getChildren().size();
        }

        @Override
        public Object getItem(int position) {
            return getChildren().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the child's own view and ignores convertView, so each position always maps
            // to the same view instance.
            return getChildren().get(position).getView();
        }
    }
}
