/*
 * Variant of the expandable adapter that draws each header from a non-expandable layout with no
 * arrows or separator. It hides the title when it is null or empty. Child rows, the listeners and
 * the height tracking come from the base class.
 */
package ru.selnetec.ui.view.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import ru.selnetec.lk.R;

public class NonExpandableListAdapter extends MtsExpandableListAdapter {

    public NonExpandableListAdapter(Context context, List<Group> listGroup, ExpandableListView listView, String listTag) {
        super(context, listGroup, listView, listTag);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A view tagged "empty" has no title view, so it is replaced by a freshly inflated header.
        if (convertView == null || (convertView.getTag()!=null && convertView.getTag().toString().equals("empty"))) {
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.unexpandable_group_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.expandable_group_title);

        // Either a null or a zero-length title collapses the text view entirely, with GONE.
        if (getGroup(groupPosition).getGroupTitle() == null || getGroup(groupPosition).getGroupTitle().length()<=0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getGroup(groupPosition).getGroupTitle());
            textView.setTextColor(mContext.getResources().getColor(R.color.list_group_collaps));
        }

        if (mListView instanceof MtsExpandableListView) {
            checkHeight(groupPosition, null, convertView);
            // Once the last header is drawn, one summed refresh is scheduled; heightsInited stops
            // repeats until refreshList clears it.
            if (!heightsInited && groupPosition==getGroupCount()-1) {

                refreshHeight();
                heightsInited = true;
            }
        }

        return convertView;
    }

}
