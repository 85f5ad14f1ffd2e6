/*
 * Shows a scrolling list whose rows are child elements built lazily from the main dataset's rows,
 * using the configuration's first child as the row template. The adapter keeps built rows in
 * poolChild, keyed by adapter position. getView reuses or builds them, and the list's scroll
 * callback drops rows outside the visible range. setDataset and updateMainDataset clear the pool
 * so rows are rebuilt from new data; updateMainDataset loads the dataset asynchronously and
 * applies it on the UI thread. A row click finds the pooled element and sends it a TOUCH event.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.Visual;

public class Listview extends ExtElement {
    private NestedListView listView;
    private int height;
    private ListviewCustomAdapter adapter;

    public Listview(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        listView = new NestedListView(context) {
            //<editor-fold desc="adapter.update">
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                super.onScroll(absListView, i, i1, i2);

                // adapter is assigned only in init; i is the first visible position and i1 the
                // visible count, which showRange turns into the rows to keep.
                if (adapter != null)
                    adapter.showRange(i, i1);
            }
            //</editor-fold>
        };
        mView = listView;
        init();
    }

    @Override
    public void init() {
        // The blank header and footer are added before setAdapter, which older Android versions
        // require; the header takes list position 0, so adapter positions are list positions minus
        // one.
        listView.addFooterView(new View(mContext), null, true);
        listView.addHeaderView(new View(mContext), null, true);
        adapter = new ListviewCustomAdapter();
        listView.setAdapter(adapter);

        // Starts at 400dp converted to pixels; a height binding at index 4 replaces it.
        height = Math.round(Visual.dptopx(mContext.getResources(), 400));
        buildLayoutParams(height);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapter != null) {
                    // the header view shifts positions by one
                    ExtElement element = (ExtElement) adapter.getItem(i - 1);
                    if (element != null)
                        element.event(EventType.TOUCH);
                }
            }
        });
    }

    @Override
    public void setBindingValue(int bindIdx, Binding binding, Dataset dataset) {
        switch (bindIdx) {

            case 0:
                //padding
                setPadding(binding.getValue());
                break;

            case 1:
                //margin
                setMargins(binding.getValue());
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                //height
                try {
                    // The value is in dp, so "250" becomes 250dp in pixels, and the params are
                    // rebuilt with the current margin fields; an unparsable value keeps the
                    // previous height.
                    height = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(binding.getValue())));
                    buildLayoutParams(height);
                } catch (Exception e) {

                }
                break;
        }
    }

    @Override
    public void setDataset(Dataset dataset) {
        super.setDataset(dataset);
        // Pooled rows were built from the previous dataset, so they are dropped and getView builds
        // them again.
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Инициализация лэйаута ListView
     */
    private void buildLayoutParams(int height) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(layoutParams);
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void updateMainDataset() {
        // A main dataset id of 0 means none is configured, so the list keeps its current rows.
        if (mConfiguration.getMainDatasetId() == 0) return;
        adapter.clear();
        if (listView != null)
            adapter.notifyDataSetChanged();
        // Any result that is not a Dataset, and any failure, leave the list empty after the clear
        // above.
        Logix.getInstance().getCacheManager().getDataset(mConfiguration.getMainDatasetId(), getDatasetHashKey(), new ICallback() {
            @Override
            public void success(final Object object) {
                if (object instanceof Dataset) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDataset((Dataset) object);
                        }
                    });
                }
            }

            @Override
            public void failure() {

            }
        });
    }

    @Override
    public List<ExtElement> getChildren() {
        // Without a dataset the superclass's children are returned; with one, only the rows now in
        // the pool, which after scroll trimming is about the visible window.
        if (mDataset == null) return super.getChildren();

        return adapter.getChildren();
    }

    private class ListviewCustomAdapter extends BaseAdapter {

        //<editor-fold desc="poolChild">
        private ConcurrentHashMap<Integer, ExtElement> poolChild;
        //</editor-fold>

        public ListviewCustomAdapter() {
            poolChild = new ConcurrentHashMap<>();
        }

        @Override
        public int getCount() {
            // Here getChildren() resolves to the adapter's own method, so without a dataset the
            // count is the number of pooled elements.
            if (mDataset == null)
                return getChildren().size();

            return mDataset.getRowsCount();
        }

        @Override
        public Object getItem(int i) {
            if (poolChild.containsKey(i)) {
                return poolChild.get(i);
            } else
                return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        //<editor-fold desc="getView">
        @Override
        public View getView(int position, View contentView, ViewGroup viewGroup) {
            if (poolChild.containsKey(position)) //если пул содержит элемент - то берем его и не строим заново
                return poolChild.get(position).getView();
            else if (mDataset == null && getChildren().size() > position) { //если нет datasetа и количество детей больше чем position
                return getChildren().get(position).getView();
            } else if (mDataset.getRowsCount() <= position)
                return null;

            // Each row gets its own one-row dataset, registered under the main dataset id, so the
            // row template binds to that row alone; position 3 builds from row 3.
            DatasetRow row = mDataset.getRows(position);
            Dataset.Builder dataset = Dataset.newBuilder();
            dataset.addRows(row);
            ElementBuilder elementBuilder = new ElementBuilder(mConfiguration.getChildren(0), mContext);
            elementBuilder.addDataset(mConfiguration.getMainDatasetId(), dataset.build());
            ExtElement extElement = elementBuilder.build();
            poolChild.put(position, extElement);
            // List children need AbsListView layout params: full width, height from content.
            extElement.buildLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View view = null;
            if (extElement != null)
                view = extElement.getView();
            // A clickable row view would consume the touch and the list's onItemClick would not
            // fire, so the row is made non-clickable.
            view.setClickable(false);
            return view;
        }
        //</editor-fold>

        public void clear() {
            poolChild.clear();
        }

        //<editor-fold desc="updateData">
        public void showRange(int page, int pageSize) {
            if (mDataset != null) {
                for (int i = 0; i < mDataset.getRowsCount(); i++) {
                    // Scroll positions count the header, so subtracting one gives row indexes, and
                    // rows offset to offset+pageSize inclusive stay pooled. First visible 5 with 4
                    // visible gives offset 4, keeping rows 4 to 8; the rest are removed and
                    // rebuilt by getView when they scroll back in.
                    int offset = page - 1;
                    if (i < offset || i > offset + pageSize) {
                        if (poolChild.containsKey(i))
                            poolChild.remove(i);
                    }
                }
            }
        }
        //</editor-fold>

        public int getHeightCount() {
            int height = 0;
            for (int i = 0; i < mDataset.getRowsCount(); i++) {
                if (poolChild.containsKey(i)) {
                    View view = poolChild.get(i).getView();
                    view.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
                    height += view.getMeasuredHeight();
                }
            }
            return height;
        }

        public List<ExtElement> getChildren() {
            List<ExtElement> children = new ArrayList<>();
            // Order follows the map's iteration, not necessarily row position.
            for (Map.Entry<Integer, ExtElement> entry : poolChild.entrySet())
                if (entry.getValue() != null)
                    children.add(entry.getValue());

            return children;
        }
    }
}
