/*
 * Extends Recycledview with a set of checked item ids and keeps its ListviewLaungageItem children
 * checked or unchecked to match. Each binding goes to the superclass first and is then handled
 * here: 0 padding, 1 margins, 2 the multi-check flag, 3 the checked ids. Setting ids rebuilds
 * checkedIdsArray and posts a refresh of the children to the main thread, and getField for index 3
 * reports the ids joined with commas.
 */
package templates;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class ListviewLaungage extends Recycledview {
    private static final int PADDING = 0;
    private static final int MARGIN = 1;
    private static final int IS_MULTICHECK = 2;
    private static final int CHECKED_IDS = 3;

    /**
     * 0 means single selection, where each ids binding clears the earlier ids; any other value
     * keeps them.
     */
    private int isMulticheck;
    private String checkedIds;
    private List<String> checkedIdsArray = new ArrayList<>();

    public ListviewLaungage(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
    }

    @Override
    public void setBindingValue(int bindIdx, Binding binding, Dataset dataset) {
        super.setBindingValue(bindIdx, binding, dataset);
        String data = getData(binding, dataset);
        switch (bindIdx) {
            case PADDING:
                try {
                    setPadding(data);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
            case MARGIN:
                try {
                    setMargins(data);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
            case IS_MULTICHECK:
                try {
                    setIsMulticheck(Integer.parseInt(data));
                } catch (Exception err) {
                    // An unparsable flag falls back to 0, single selection.
                    setIsMulticheck(0);
                    err.printStackTrace();
                }
                break;
            case CHECKED_IDS:
                try {
                    // invalidate reads isMulticheck as it stands, so the flag at index 2 must be
                    // bound before the ids for multi-check to apply.
                    setCheckedIds(data);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }


    @Override
    public String getField(int valueField) {
        String default_str = super.getField(valueField);
        // Index 3 reports the current ids instead of the superclass value: ids "1" and "2" give
        // "1,2", and no ids give an empty string.
        if (valueField == CHECKED_IDS)
            default_str = TextUtils.join(",", checkedIdsArray);
        return default_str;
    }

    private void setIsMulticheck(int isMulticheck) {
        this.isMulticheck = isMulticheck;
    }

    private void setCheckedIds(String checkedIds) {
        this.checkedIds = checkedIds;
        invalidate();
    }

    private void invalidate() {
        //multi check
        if (isMulticheck == 0)
            checkedIdsArray.clear();

        // A null or empty value changes no ids, but item views are still updated.
        if (checkedIds != null && !checkedIds.equals("")) {
            // a list of ids is added, a single id is toggled
            if (checkedIds.contains(",")) {
                // Ids are appended once each, e.g. "1,2" adds both ids.
                List<String> ids = Arrays.asList(checkedIds.split(","));
                // Parts are not trimmed, so "1, 2" stores "1" and " 2".
                for (String id : ids)
                    if (!checkedIdsArray.contains(id))
                        checkedIdsArray.add(id);
            } else {
                // With multi-check off the list was just cleared, so a single id is always added
                // and binding "5" twice leaves "5" checked; with it on, the second "5" removes it.
                if (checkedIdsArray.contains(checkedIds))
                    checkedIdsArray.remove(checkedIds);
                else
                    checkedIdsArray.add(checkedIds);
            }
        }

        // Posting to the main looper runs the child refresh on the UI thread, whatever thread
        // delivered the binding.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateChildData();
            }
        });
    }

    private void updateChildData() {
        RecyclerViewAdapter adapter = getAdapter();
        if (adapter == null) return;

        ConcurrentHashMap<Integer, ExtElement> listviewChild = adapter.getChildren();

        for (Integer key : listviewChild.keySet()) {

            ExtElement child = listviewChild.get(key);

            // The loop ends at the first child that is not a ListviewLaungageItem, so children
            // after it in the map's order are not updated.
            if (!(child instanceof ListviewLaungageItem)) break;

            // The child's field 18 is compared with the checked ids as a string.
            String itemId = child.getField(18);

            if (checkedIdsArray.contains(itemId))
                ((ListviewLaungageItem) child).setIsChecked(1);
            else
                ((ListviewLaungageItem) child).setIsChecked(0);
        }
    }
}
