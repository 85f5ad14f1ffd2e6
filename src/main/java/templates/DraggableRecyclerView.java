package templates;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;

/**
 * Template 138: the Recycledview list whose rows are reordered by a long press and drag. The
 * main dataset takes the new row order, and CHANGE fires when a dragged row is dropped.
 */
public class DraggableRecyclerView extends Recycledview {

    private boolean mMoved;

    public DraggableRecyclerView(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return moveRow(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (mMoved) {
                    mMoved = false;
                    event(EventType.CHANGE);
                }
            }
        }).attachToRecyclerView((RecyclerView) mView);
    }

    /** Moves a row of the main dataset from one position to another. */
    boolean moveRow(int from, int to) {
        if (mDataset == null || from < 0 || to < 0
                || from >= mDataset.getRowsCount() || to >= mDataset.getRowsCount()) return false;
        List<DatasetRow> rows = new ArrayList<>(mDataset.getRowsList());
        rows.add(to, rows.remove(from));
        mDataset = Dataset.newBuilder(mDataset).clearRows().addAllRows(rows).build();
        getAdapter().setDataset(mDataset);
        getAdapter().notifyItemMoved(from, to);
        mMoved = true;
        return true;
    }
}
