/*
 * Shows a configured element's child elements in a scrolling GridView. Column count, cell height,
 * border spacing, margins and background come from numbered binding values. The adapter is built
 * from getChildren() once in the constructor and hands out each child's own view. It reads the
 * height field set by binding 3 whenever it builds a cell, so a new height shows only on the next
 * layout. Border width drives padding and both spacings together through setBorder, which init
 * first runs with the default width of zero.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.Visual;

public class Grid extends ExtElement {
    /**
     * Same object as mView, kept with its GridView type so grid-specific setters can be called on
     * it.
     */
    private GridView grid;

    private int borderWidth;
    /**
     * Cell height in dp. Any value not above zero, including this -1 default, leaves each child's
     * height untouched in getView.
     */
    private int height=-1;
    private int columns_in_row;


    public Grid(Context context, Element el, Configuration configuration) {
        super(context, el, configuration);
        this.grid = new GridView(context);
        mView = grid;

        grid.setAdapter(new GridAdapter(getChildren()));
        init();
    }

    @Override
    public void setBindingValue(int number, Binding binding, Dataset dataset) {
        // Binding numbers map to fixed properties. 0 is accepted and ignored, and any number above
        // 5 shows a toast instead of throwing.
        switch(number){
            case 0:
                break;


            case 1:
                setMargins(binding.getValue());
                // setMargins only stores the four margin fields; nothing reaches the view until
                // buildLayoutParams copies them into its layout params.
                buildLayoutParams();
                break;
            case 2:
                try
                {
                    columns_in_row = Integer.parseInt(binding.getValue());

                    // Zero or negative counts are parsed but not applied, so the grid keeps its
                    // previous column setting.
                    if (columns_in_row>0) {
                        grid.setNumColumns(columns_in_row);
                    }
                }
                catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                break;
            case 3:
                try
                {
                    // Only stored here; it takes effect when the adapter next builds a cell.
                    height = Integer.parseInt(binding.getValue());
                }
                catch(NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }
                break;
            case 4:
                try
                {
                    borderWidth = Integer.parseInt(binding.getValue());

                    // For example, a value of 4 gives 4 dp converted to pixels, used on every side
                    // of the grid and between cells.
                    setBorder();
                }
                catch(NumberFormatException e)
                {
                    e.printStackTrace();
                }
                break;
            case 5:
                try
                {
                    // The binding holds a hex colour without the leading '#'. An unparseable
                    // string throws IllegalArgumentException, which is caught, and the background
                    // stays as it was.
                    grid.setBackgroundColor(Color.parseColor("#" + binding.getValue()));
                }
                catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                Toast.makeText(mContext, "Not enougth bindings in grid!", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    void init(){
        setBorder();
    }

    @Override
    public void addChild(ExtElement child){
        super.addChild(child);
    }

    public void setBorder(){
        // One pixel amount serves as outer padding and as both row and column gaps, so the spacing
        // between cells matches the spacing at the edges.
        int px = Visual.dptopx(mContext.getResources(), borderWidth);

        grid.setPadding(px, px, px, px);

        grid.setVerticalSpacing(px);
        grid.setHorizontalSpacing(px);
    }

    private void buildLayoutParams(){
        // Existing params are reused so only the margins change. Without any, new params fill the
        // parent in both directions.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mView.getLayoutParams();
        if(params==null)
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

        mView.setLayoutParams(params);
    }

    @Override
    public void failBinding(Binding binding) {
    }




    /**
     * Backs the grid with the element list it is given: one cell per child, in list order.
     */
    public class GridAdapter extends BaseAdapter {
        private List<ExtElement> children;

        public GridAdapter(List<ExtElement> children){
            this.children = children;
        }

        public List<ExtElement> getChildren(){
            return children;
        }

        @Override
        public int getCount() {
            return children.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the child's prebuilt view and ignores convertView, so a cell view is never
            // reused for a different child.
            View child = children.get(position).getView();

            if(height>0){
                // A view without params first gets full width and wrap-content height. Its height
                // is then replaced by the configured dp converted to pixels.
                if (child.getLayoutParams() == null) child.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                child.getLayoutParams().height = Visual.dptopx(mContext.getResources(), height);
            }

            return child;
        }
    }
}
