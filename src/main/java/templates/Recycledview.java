/*
 * Renders the main dataset's rows as a vertical RecyclerView list, building one child element per
 * row from the configuration's first child template. Binding lines set the list's padding, margins
 * and height. setDataset either applies a DiffUtil update against the adapter's current rows or,
 * when there are no old rows, resets the list and sizes it by row count. When no dataset exists
 * after building, updateMainDataset fetches it from the cache manager and sets it on the UI
 * thread. The adapter uses each row's hash as the view type, so onCreateViewHolder can find its
 * row, and it carries field values across rebinds through a position-keyed pool of bound elements.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.Visual;

/**
 * Шаблон для рисования главной таблицы, только список и ничего кроме рисования списка
 */
public class Recycledview extends ExtElement {

    private static final String TAG = "Recycledview";

    /**
     * Row-count thresholds used by setDataset's reset path. Fewer than 7 rows makes the list wrap
     * its content, more than 20 gives it the screen height, and counts in between leave the height
     * as it was.
     */
    private static final int MIN_ROWS_COUNT = 7;
    private static final int MAX_ROWS_COUNT = 20;

    private static final int PADDING_INDEX = 0;
    private static final int MARGIN_INDEX = 1;
    private static final int BORDER_TOP_WIDTH_INDEX = 2;
    private static final int BACKGROUN_COLOR_INDEX = 3;
    private static final int HEIGHT_INDEX = 4;

    /**
     * The same object as mView, kept under its concrete type.
     */
    private final RecyclerView mListView;

    //адаптер для списка
    private RecyclerViewAdapter mAdapter;

    /**
     * Height from the HEIGHT_INDEX binding: a pixel value or a LayoutParams constant.
     */
    private int mHeight;


    /**
     * Main constructor
     *
     * @param context       context
     * @param pElement      description
     * @param pConfig       config
     */
    public Recycledview(Context context, Element pElement, Configuration pConfig) {
        super(context, pElement, pConfig);

        mListView = new RecyclerView(context);
        mListView.setNestedScrollingEnabled(true);
        // Keeps up to three off-screen item views ready for reuse before they go back to the
        // recycled pool.
        mListView.setItemViewCacheSize(3);
        mView = mListView;
        // The adapter is created here, so it exists before any dataset or binding arrives.
        init();
    }

    /**
     * Init recyclerview
     */
    @Override
    public void init() {
        mAdapter = new RecyclerViewAdapter();
        mListView.setAdapter(mAdapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(mLayoutManager);

        mListView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that adapter changes do not change its own size, so item updates need
        // no relayout of the list itself.
        mListView.setHasFixedSize(true);
    }

    /**
     * Binds a data source to a view.
     *
     * @param lineIndex     Binding line index
     * @param pBinding      Binding object
     * @param pDatasetRow   Dataset for searching data
     */
    @Override
    public void setBindingValue(int lineIndex, Binding pBinding, Dataset pDatasetRow) {
        super.setBindingValue(lineIndex, pBinding, pDatasetRow);
        String data = getData(pBinding, pDatasetRow);
        switch (lineIndex) {
            case PADDING_INDEX:
                setPadding(data);
                break;
            case MARGIN_INDEX:
                setMargins(data);
                break;
            case BORDER_TOP_WIDTH_INDEX:
                break;
            case BACKGROUN_COLOR_INDEX:
                break;
            case HEIGHT_INDEX:
                // parseFloat only checks that the value is numeric; the cases then compare the raw
                // string. "-1" gives FILL_PARENT, "-2" gives WRAP_CONTENT, and "-1.0" parses but
                // matches neither, so it is converted as a dp value.
                try {
                    float height = Float.parseFloat(data);
                    switch (data) {
                        case "-1":
                            mHeight = ViewGroup.LayoutParams.FILL_PARENT;
                            break;
                        case "-2":
                            mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                            break;
                        default:
                            mHeight = Math.round(Visual.dptopx(mContext.getResources(), height));
                            break;
                    }
                    buildLayoutParams(mHeight);
                } catch (Exception ignored) {
                    // Null or non-numeric data lands here, and buildLayoutParams falls back to the
                    // screen height.
                    buildLayoutParams((Integer) null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set dataset to adapter
     *
     * @param pDataset          dataset (array of rows)
     */
    @Override
    public void setDataset(Dataset pDataset) {
        // The diff path runs only when both old and new rows exist; the first dataset, or a null
        // one, takes the reset path below.
        if (pDataset != null && mAdapter.mDataset != null) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return mAdapter.mDataset.getRowsCount();
                }

                @Override
                public int getNewListSize() {
                    return pDataset.getRowsCount();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows count as the same item when their hash codes match and as unchanged
                    // when they are equal. Detecting moves is off, so a moved row shows up as a
                    // removal plus an insertion.
                    return mAdapter.mDataset.getRows(oldItemPosition).hashCode() == pDataset.getRows(newItemPosition).hashCode();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return mAdapter.mDataset.getRows(oldItemPosition).equals(pDataset.getRows(newItemPosition));
                }

            }, false);
            // The diff was calculated while mAdapter still held the old rows, which the callback
            // reads as the old list. The new rows are swapped in before dispatch, so the adapter
            // reports the new counts when the notifications arrive.
            mAdapter.setDataset(pDataset);
            result.dispatchUpdatesTo(mAdapter);
            // The diff path leaves the list height unchanged.
            super.setDataset(pDataset);
        } else {
            super.setDataset(pDataset);

            // Example: 5 rows gives WRAP_CONTENT, 25 rows gives heightPixels, and 12 rows keeps
            // the current height.
            if (pDataset != null && pDataset.getRowsCount() < MIN_ROWS_COUNT) {
                buildLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (pDataset != null && pDataset.getRowsCount() > MAX_ROWS_COUNT) {
                buildLayoutParams((Integer) null);
            }

            mAdapter.setDataset(pDataset);
            // A full refresh; a null dataset leaves getItemCount at 0.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams pLayoutParams) {
        super.setLayotParams(pLayoutParams);

        // Inside a RelativeLayout the list is centered in its parent, and the element's margins
        // are reapplied over the incoming params.
        if (pLayoutParams instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) pLayoutParams).addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        }

        pLayoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(pLayoutParams);
    }

    /**
     * Build layout params for the list view
     *
     * @param height height of view, screen height when null
     */
    private void buildLayoutParams(Integer height) {
        // A null height means the screen height in pixels.
        int h = mContext.getResources().getDisplayMetrics().heightPixels;
        if (height != null) {
            h = height;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        // Existing params are reused with only the height changed. Without params, new
        // LinearLayout params are created with full width.
        if (mView.getLayoutParams() == null) {
            params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        } else {
            params.height = h;
        }
        params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(params);
    }


    /**
     * update main dataset
     */
    @Override
    public void updateMainDataset() {
        // A main dataset id of 0 means there is nothing to load.
        if (mConfiguration.getMainDatasetId() != 0) {
            // Clearing the element pool and the base dataset makes getChildren and postBuild treat
            // the list as having no dataset while loading. The adapter keeps its rows, so the
            // loaded dataset is later diffed against them.
            mAdapter.clear();
            super.setDataset(null);
            Logix.getInstance().getCacheManager().getDataset(mConfiguration.getMainDatasetId(), getDatasetHashKey(), new ICallback() {
                @Override
                public void success(final Object object) {
                    // The callback may arrive off the UI thread, so the dataset is set through
                    // runOnUiThread; this needs mContext to be an Activity. Results that are not a
                    // Dataset, and failures, are ignored.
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
    }

    /**
     * On the first build the rows come from the pool; when the pool lacks the main dataset it is
     * loaded here, once the builder has set the dataset hash key.
     */
    @Override
    public void postBuild() {
        super.postBuild();
        // super.postBuild runs first.
        if (mDataset == null) updateMainDataset();
    }

    /**
     * Get children elements, null when a dataset is set
     *
     * @return list of elements
     */
    @Override
    public List<ExtElement> getChildren() {
        if (mDataset == null) {
            return super.getChildren();
        } else {
            return null;
        }
    }

    /**
     * Set binding fail
     *
     * @param pBinding  binding object
     */
    @Override
    public void failBinding(Binding pBinding) {
    }

    /**
     * Touch listener for recyclerview items
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Decides which touch sequences count as a tap or a long press.
         */
        private final GestureDetector mGestureDetector;

        private final ClickListener mClickListener;

        public RecyclerTouchListener(Context context, final RecyclerView pRecyclerView, final ClickListener pClickListener) {

            mClickListener = pClickListener;
            // onSingleTapUp returns true, so onTouchEvent reports true only on the up event of a
            // single tap. A long press reports the child under the finger directly.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = pRecyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && pClickListener != null) {
                        pClickListener.onLongClick(child, pRecyclerView.getChildLayoutPosition(child));
                    }
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every intercepted event is fed to the detector, and a click fires only when it
            // reports a tap on a child. Returning false leaves scrolling and child touch handling
            // to the RecyclerView.
            if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
                mClickListener.onClick(child, rv.getChildLayoutPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }
    }

    /**
     * Positions passed to these methods come from getChildLayoutPosition.
     */
    interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    /**
     * Recycler view adapter
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        /**
         * Current rows; Recycledview.setDataset reads them as the old list when diffing.
         */
        private Dataset mDataset = null;
        /**
         * Last element bound at each adapter position, used to carry field values over to the next
         * element bound there; cleared by clear.
         */
        private final ConcurrentHashMap<Integer, ExtElement> mPoolChild = new ConcurrentHashMap<>();

        RecyclerViewAdapter() {
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Element whose view is this holder's itemView.
             */
            private final ExtElement element;

            private ViewHolder(ExtElement extElement) {
                super(extElement.getView());
                element = extElement;
            }
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.t(TAG).d("createViewHolder");
            ExtElement child = null;
            // The viewType is the hash of a row (see getItemViewType), so the child is built for a
            // row with that hash. A hash no row has leaves child null, and requireNonNull below
            // throws.
            DatasetRow row = null;
            // The loop keeps the last row with a matching hash; rows with equal content share a
            // hash, so any of them yields the same child.
            for (DatasetRow item : mDataset.getRowsList()) {
                if (item.hashCode() == viewType) row = item;
            }
            if (row != null) {
                // The child is built against a copy of mPoolDataset in which the main dataset
                // holds only this row. Other datasets stay visible to the builder, and the
                // element's own pool is left unchanged.
                Dataset.Builder builder = Dataset.newBuilder();
                builder.setDatasetId(mConfiguration.getMainDatasetId());
                builder.addRows(row);
                Dataset dataset = builder.build();
                ConcurrentHashMap<Integer, Dataset> temp = new ConcurrentHashMap<>(mPoolDataset);
                temp.put((int) mConfiguration.getMainDatasetId(), dataset);
                child = new ElementBuilder(mConfiguration.getChildren(0), mContext, temp).build();
                if (child != null) {
                    // Items fill the list's width and wrap their content's height.
                    child.buildLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    // When the builder returns null, a bare LinearLayout from the same template is
                    // used instead, with an empty dataset pool.
                    child = new LinearLayout(mContext, mConfiguration.getChildren(0), mConfiguration);
                    child.setPoolDataset(new ConcurrentHashMap<Integer, Dataset>());
                }
                Logger.t(TAG).d("createViewHolder success");
            }
            return new ViewHolder(Objects.requireNonNull(child));
        }

        public void onBindViewHolder(final ViewHolder holder, int position) {
            Logger.t(TAG).d("onBindViewHolder " + position);
            // Returns early only when the position is greater than the row count.
            if (position > mDataset.getRowsCount()) {
                return;
            }
            DatasetRow row = mDataset.getRows(position);
            Dataset.Builder builder = Dataset.newBuilder();
            builder.setDatasetId(mConfiguration.getMainDatasetId());
            builder.addRows(row);
            Dataset dataset = builder.build();
            // The holder element's main dataset is replaced with this one-row dataset and then
            // rebound, so a reused view shows the new row.
            if (dataset != null && dataset.getRowsCount() > 0) {
                holder.element.mPoolDataset.put((int) mConfiguration.getMainDatasetId(), dataset);
                holder.element.rebindingElements();
            }

            // Field values from the element last bound at this position are copied onto the
            // holder's element when it still holds this row, so they carry over to a new holder.
            ExtElement oldChild = mPoolChild.get(position);
            // Example: if the element last bound at position 5 held row R, and row R is now bound
            // at position 5 in a different holder, R's field values are copied over; a different
            // row there copies nothing.
            Dataset oldDataset = oldChild != null ? oldChild.mPoolDataset.get((int) mConfiguration.getMainDatasetId()) : null;
            if (oldDataset != null && oldDataset.getRowsCount() > 0 && row.equals(oldDataset.getRows(0))) {
                HashMap<Integer, String> fieldMap = oldChild.getFields();
                for (int fildId : fieldMap.keySet()) {
                    holder.element.setField(fildId, fieldMap.get(fildId));
                }

            }
            // Records this holder's element as the latest one bound at this position, replacing
            // the previous entry.
            mPoolChild.put(position, holder.element);
            Logger.t(TAG).d("onBindViewHolder " + position + " success");
        }

        public int getItemCount() {
            // Zero items until a dataset is set.
            if (mDataset != null) {
                return mDataset.getRowsCount();
            } else {
                return 0;
            }
        }

        void setDataset(Dataset pDataset) {
            mDataset = pDataset;
        }

        public ConcurrentHashMap<Integer, ExtElement> getChildren() {
            // Returns the live map, not a copy.
            return mPoolChild;
        }

        void clear() {
            mPoolChild.clear();
        }

        /**
         * The view type is the row's hash, so each row gets its own holder type and
         * onCreateViewHolder can find its row by viewType. A holder stays with its row when the
         * row moves, and rows of equal content share a type.
         */
        public int getItemViewType(int position) {
            return mDataset.getRows(position).hashCode();
        }

    }

    /**
     * Get adapter
     *
     * @return recyclerview apapter
     */
    public RecyclerViewAdapter getAdapter() {
        // Exposes the adapter so other code can reach its dataset and bound elements.
        return mAdapter;
    }
}
