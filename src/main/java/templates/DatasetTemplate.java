/*
 * Exposes one cell of a dataset as a bindable field and can look up a row by value.
 * updateMainDataset loads the configured main dataset asynchronously and hands it to setDataset.
 * Bindings 0 to 3 set the action type, row index, column index and search value. When the action
 * type is find, invalidate scans the rows for the value and stores the matching row index.
 * getField(VALUE) then reads the cell at that row and column.
 */
package templates;

import android.app.Activity;
import android.content.Context;

import com.orhanobut.logger.Logger;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;

public class DatasetTemplate extends ExtElement {

    private static final String TAG = "DatasetTemplate";
    /**
     * Binding and field indices. 0 carries the action type, 1 the row index, 2 the column within a
     * row, and 3 the value to search for; reading field 3 returns the selected cell.
     */
    public static final int ACTION_TYPE = 0;
    public static final int ROW_INDEX = 1;
    public static final int BINDING_INDEX = 2;
    private static final int VALUE = 3;
    /**
     * Action type codes compared in invalidate; a search runs only for ACTION_TYPE_FIND.
     */
    public static final int ACTION_TYPE_COUNT = 0;
    public static final int ACTION_TYPE_FIND = 1;
    private int rowIndex;
    private int bindingIndex;
    private String rowValue;
    /**
     * Null until an action type binding parses, so no search can run before that.
     */
    private Integer actionType;

    public DatasetTemplate(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        // Loading of the main dataset starts when the element is built, and the result arrives
        // later through the callback.
        updateMainDataset();
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setDataset(Dataset dataset) {
        super.setDataset(dataset);
        // Re-runs the search against the new rows, so a value bound before the dataset arrived
        // still finds its row once the data loads.
        invalidate();
    }

    @Override
    public void setBindingValue(int bindingIndex, Binding binding, Dataset dataset) {
        super.setBindingValue(bindingIndex, binding, dataset);
        // Each binding is parsed by its index. A value that fails to parse, including null, is
        // only printed and leaves the previous setting unchanged.
        String data = getData(binding, dataset);
        switch (bindingIndex) {
            case ACTION_TYPE:
                try {
                    // Setting the action type does not itself run a search; it takes effect on the
                    // next dataset or value.
                    setActionType(Integer.parseInt(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ROW_INDEX:
                try {
                    setRowIndex(Integer.parseInt(data));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case BINDING_INDEX:
                try {
                    // Changing the column does not re-run the search either, so rowIndex keeps its
                    // earlier result until the value or the dataset changes.
                    setBindingIndex(Integer.parseInt(data));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case VALUE:
                try {
                    setRowValue(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getBindingIndex() {
        return bindingIndex;
    }

    public void setBindingIndex(int bindingIndex) {
        this.bindingIndex = bindingIndex;
    }

    @Override
    public void updateMainDataset() {
        // An id of 0 means no main dataset is configured, and nothing is loaded.
        if (mConfiguration.getMainDatasetId() != 0) {
            Logix.getInstance().getCacheManager().getDataset(mConfiguration.getMainDatasetId(), getDatasetHashKey(), new ICallback() {
                @Override
                public void success(final Object object) {
                    // Results that are not a Dataset are ignored. A Dataset is applied through
                    // runOnUiThread, so mContext must be an Activity.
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
                    // Failure is only logged, and any earlier dataset stays in place.
                    Logger.d(TAG, "failure: ");
                }
            });
        }
    }

    @Override
    public String getField(int fieldIndex) {
        String result = super.getField(fieldIndex);
        // For VALUE the cell at rowIndex and the bound column is read. For example, rows
        // [[a,x],[b,y]] with rowIndex 1 and column 0 give b.
        if (fieldIndex == VALUE) {
            // The row and column bounds are checked here. When no such cell exists, the base class
            // value is returned.
            if (this.mDataset != null && rowIndex >= 0 && this.mDataset.getRowsCount() > rowIndex
                    && getBindingIndex() >= 0
                    && this.mDataset.getRows(rowIndex).getFieldsCount() > getBindingIndex()) {
                result = this.mDataset.getRows(getRowIndex()).getFields(getBindingIndex());
            }
        }
        return result;
    }

    public void setRowValue(String rowValue) {
        this.rowValue = rowValue;
        invalidate();
    }

    private void invalidate() {
        // A search runs only when the action type is find and both a value and a dataset are
        // present.
        if (actionType != null && actionType == ACTION_TYPE_FIND) {
            if (rowValue != null && mDataset != null) {
                // Rows are scanned in order, and the first row whose bound column equals rowValue
                // wins; rows too short for the column are skipped. With rows [[a,x],[b,y]], column
                // 1 and value y, row 1 matches, so rowIndex becomes 1. With no match, rowIndex
                // keeps its previous value.
                for (int i = 0; i < mDataset.getRowsCount(); i++) {
                    if (getBindingIndex() >= 0 && mDataset.getRows(i).getFieldsCount() > getBindingIndex()
                            && mDataset.getRows(i).getFields(getBindingIndex()).equals(rowValue)) {
                        setRowIndex(i);
                        // The found index is also passed to setField under ROW_INDEX, so it can be
                        // read as that field.
                        setField(ROW_INDEX, Integer.toString(i));
                        return;
                    }
                }
            }
        }
    }

    private void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
