/*
 * Adapts a list of Group objects with their Child rows to an ExpandableListView, and listens to
 * that view's expand and collapse events. Each child row is inflated from its own layout resource
 * and filled by its Child's IChildAdapter, and the distinct resource ids become the view types
 * used for recycling. When the view is an MtsExpandableListView, the adapter also sizes the list
 * to its content. Each drawn header and row is measured once in a posted task and cached in
 * heights, and refreshHeight sums the cached heights of headers and of rows in expanded groups
 * into the list's layout height. lastExpandedGroupId decides which drawn row triggers that sum.
 */
package ru.selnetec.ui.view.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.selnetec.lk.R;

@SuppressWarnings("unused")
public class MtsExpandableListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener
{
    private static final String TAG = MtsExpandableListAdapter.class.getSimpleName();
    private List<Group> mListGroup;
    /**
     * Distinct child layout resource ids in first-seen order; a row's view type is its index here.
     * Built only in the constructor.
     */
    private ArrayList<Integer> mListChildType;
    private boolean expandSingleMode = false;
    private boolean showArrows = true;
    /**
     * Measured pixel heights keyed by getKeyHeight strings such as "group_2" or "child_2_0"; each
     * includes the dimen_d padding.
     */
    protected HashMap<String, Integer> heights = new HashMap<>();
    /**
     * Expanded flags indexed by group position, sized to the group count at construction and
     * updated by the expand and collapse callbacks.
     */
    private ArrayList<Boolean> mListExpandStatus;
    protected Context mContext;
    private String mListTag;
    protected ExpandableListView mListView;
    
    /**
     * Set once the last group header is drawn and a full sum is scheduled; cleared by refreshList.
     */
    protected boolean heightsInited = false;
    /**
     * Furthest-down expanded group, or -1 when none is expanded.
     */
    protected int lastExpandedGroupId = -1;
    /**
     * Key of the last row that triggered a sum, so redrawing the same row schedules no repeat.
     */
    protected String lastAutoHeightKey = "";
    /**
     * True while onGroupExpand collapses other groups, which suppresses the per-collapse refresh.
     */
    protected boolean collapseAllProcessing = false;
    protected boolean expandAllProcessing = false;

    public boolean isExpandSingleMode()
    {
        return expandSingleMode;
    }

    public void setExpandSingleMode(boolean expandSingleMode)
    {
        this.expandSingleMode = expandSingleMode;
    }
    
    public boolean isShowArrows()
    {
        return showArrows;
    }

    public void setShowArrows(boolean showArrows)
    {
        this.showArrows = showArrows;
    }

    public MtsExpandableListAdapter(Context context, List<Group> listGroup,
                                    ExpandableListView listView, String listTag)
    {
        mContext = context;
        mListView = listView;
        mListGroup = listGroup;
        mListTag = listTag;
        // Expand flags and view types are built before the listeners are attached, because the
        // callbacks index mListExpandStatus.
        initExpandedStatusList();
        countChildrenTypeNumber(listGroup);
        mListView.setOnGroupExpandListener(this);
        mListView.setOnGroupCollapseListener(this);
        
        if (listView instanceof MtsExpandableListView) { resetListHeight(); }
    }
    
    @SuppressLint("LongLogTag") public void refreshList(List<Group> listGroup)
    {
        if (mListView != null) {
            if (mListView instanceof MtsExpandableListView) {
                // Drops cached heights and refresh state, so rows are measured again and the next
                // draw of the last header re-sums.
                heights.clear();
                heightsInited = false;
                lastAutoHeightKey = "";
                resetListHeight();
            }
            Logger.t(TAG).i("NotifyDataSetChanged!");
            // Only the group list is swapped; expand flags and view types stay as the constructor
            // built them.
            mListGroup = listGroup;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A recycled "empty" view lacks the arrow and title views, so a real header is inflated
        // instead.
        if (convertView == null || (convertView.getTag()!=null && convertView.getTag().toString().equals("empty"))) {
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.expandable_group_item, null);
        }

        final View imageView_right = convertView.findViewById(R.id.expandable_group_arrow);
        final View imageView_up = convertView.findViewById(R.id.expandable_group_arrow_up);
        final View imageView_separator = convertView.findViewById(R.id.expandable_separator_grey);
        TextView textView = (TextView) convertView.findViewById(R.id.expandable_group_title);
        
        textView.setText(getGroup(groupPosition).getGroupTitle());
        if(isExpanded) {
        	imageView_right.setVisibility(View.INVISIBLE);
            imageView_up.setVisibility(View.VISIBLE);
            imageView_separator.setVisibility(View.VISIBLE);
            textView.setTextColor(mContext.getResources().getColor(R.color.list_group_expand));
            // The first group, when expanded, shows no separator above it.
            if (groupPosition == 0)
            {
                imageView_separator.setVisibility(View.INVISIBLE);
            }
        } else {
        	imageView_right.setVisibility(View.VISIBLE);
            imageView_up.setVisibility(View.INVISIBLE);
            textView.setTextColor(mContext.getResources().getColor(R.color.list_group_collaps));
            imageView_separator.setVisibility(View.INVISIBLE);
            // A collapsed header shows a separator only when the group above it is expanded.
            if (groupPosition != 0)
            {
                if (mListView.isGroupExpanded(groupPosition - 1))
                {
                	imageView_separator.setVisibility(View.VISIBLE);
                }
            }            
        }
                
        // Arrows are hidden when they are turned off or when the group has no children, in either
        // expand state.
        if (!isShowArrows() || getChildrenCount(groupPosition)<1){
            imageView_right.setVisibility(View.INVISIBLE);
            imageView_up.setVisibility(View.INVISIBLE);
        }
        
        // The header is still built first, then swapped for a bare tagged View, so this position
        // gets a view with no content.
        if(mListGroup.get(groupPosition).getHideGroupHeader())
        {
        	convertView = new View(mContext);
        	convertView.setTag("empty");
        }   

        if (mListView instanceof MtsExpandableListView) {
            // The returned view is what gets measured, so a hidden header caches the empty View's
            // height.
            checkHeight(groupPosition, null, convertView);
            if (!heightsInited && groupPosition == getGroupCount() - 1) {
                refreshHeight();
                heightsInited = true;
            }
        }
        return convertView;
    }
    

    @SuppressWarnings("unchecked")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
    	ArrayList<Child> childs = new ArrayList<Child>();
    	childs.addAll(mListGroup.get(groupPosition).getChilds());

        // The tag holds the view type index; a recycled view of another type is discarded, and
        // this row's layout is inflated and tagged.
        if (convertView == null || ((Integer) convertView.getTag()) 
        		!= getChildType(groupPosition, childPosition)) {
        	convertView = childs.get(childPosition).getChildInflatedView(mContext, parent);
        	convertView.setTag(getChildType(groupPosition, childPosition));
        }
        
    	// The Child's adapter may return a different view; the returned one is used and measured.
    	convertView = childs.get(childPosition).getAdapter().fillConvertView(
    			childs.get(childPosition).getChildData(), convertView);

        if (mListView instanceof MtsExpandableListView) {
            checkHeight(groupPosition, childPosition, convertView);
            // The total is re-summed when the last row of the furthest-down expanded group is
            // drawn. For example, expanding group 3 with 4 rows triggers on "child_3_3".
            if (groupPosition == lastExpandedGroupId
                    && childPosition == getChildrenCount(groupPosition) - 1)
            {
                String curAutoHeightKey = getKeyHeight(groupPosition, childPosition);
                if (!curAutoHeightKey.equals(lastAutoHeightKey)) {
                    refreshHeight();
                    lastAutoHeightKey = curAutoHeightKey;
                }
            }
        }
        
        return convertView;
    }

	@Override
	public void onGroupExpand(int groupPosition)
	{
        if (expandSingleMode)
		{
		    // Each collapse fired inside this loop sees this flag and skips scheduling its own
		    // refresh.
		    collapseAllProcessing = true;
			for(int i=0; i<getGroupCount(); i++)
			{
				if(i!= groupPosition && mListView.isGroupExpanded(i))
				{
					mListView.collapseGroup(i);
				}
			}
	        collapseAllProcessing = false;
		}
        mListExpandStatus.set(groupPosition, true);
        if (mListView instanceof MtsExpandableListView) {
            // Expanding a group above the tracked one leaves the value unchanged; with groups 1
            // and 4 expanded it stays 4.
            if (groupPosition > lastExpandedGroupId) { lastExpandedGroupId = groupPosition; }
            // Switches to the large fixed height while the new rows are drawn; the last-row draw
            // then writes the sum.
            resetListHeight();
            // Cleared so that the coming last-row draw is not treated as a repeat.
            lastAutoHeightKey = "";
        }

        if (expandAllProcessing && groupPosition == getGroupCount() - 1) {
            expandAllProcessing = false;
        }
	}
	
	@Override
	public void onGroupCollapse(int groupPosition)
	{
        mListExpandStatus.set(groupPosition, false);
        if (mListView instanceof MtsExpandableListView) {
            // When the furthest-down expanded group collapses, the loop scans upward for the next
            // expanded one. For example, with groups 1 and 4 expanded, collapsing 4 makes the
            // value 1.
            if (groupPosition == lastExpandedGroupId) {
                if (groupPosition != 0) {
                    for (int i = groupPosition - 1; i >= 0; i--) {
                        if (mListExpandStatus.get(i))
                        { lastExpandedGroupId = i; break; }
                    }
                } else { lastExpandedGroupId = -1; }
                // If the scan found nothing, the value still equals the collapsed position and is
                // cleared.
                if (groupPosition == lastExpandedGroupId) { lastExpandedGroupId = -1; }
            }
            // With no group expanded, no last-row draw will trigger a sum, so it is scheduled here
            // except during the single-mode loop.
            if (lastExpandedGroupId<0 && !collapseAllProcessing) { refreshHeight(); }
            lastAutoHeightKey = "";
        }
	}
	
    public void expandAllGroups()
    {
        // Each expandGroup call fires onGroupExpand, and the last group's event clears the flag.
        if (mListGroup.size()>0) { expandAllProcessing = true; }
        for (int i = 0; i < mListGroup.size(); i++) { mListView.expandGroup(i);}
    }

	private void initExpandedStatusList()
    {
        // Every group starts collapsed here, whatever each Group's isExpanded flag holds.
        mListExpandStatus = new ArrayList<>();
        for (int i = 0; i < mListGroup.size(); i++)
        {
            mListExpandStatus.add(false);
        }
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    @Override
    public Group getGroup(int groupPosition)
    {
        return mListGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return mListGroup.size();
    }

    @Override
    public Child getChild(int groupPosition, int childPosition)
    {
        return mListGroup.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return mListGroup.get(groupPosition).getChilds().size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public int getChildTypeCount()
    {
        return mListChildType.size();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition)
    {
    	Child child = getChild(groupPosition, childPosition);
        for (int i=0; i < mListChildType.size(); i++)
        {
            // This is a linear search; a resource id not seen at construction falls back to type
            // 0.
            if (mListChildType.get(i) == child.getResourceId())
            {
                return i;
            }
        }
        return 0;
    }

    private void countChildrenTypeNumber(List<Group> listGroup)
    {
        mListChildType = new ArrayList<Integer>();
        for (Group group : listGroup)
        {
            for (Child child : group.getChilds())
            {
                // contains compares boxed ids by equals, so layouts A, B, A give types A=0 and
                // B=1.
                if (!mListChildType.contains(child.getResourceId()))
                {
                    mListChildType.add(child.getResourceId());
                }
            }
        }
    }

    /* все поствьюшное */
    protected String getKeyHeight(int groupPosition) { return "group_" + groupPosition; }
    /**
     * The two key forms use distinct prefixes, so "group_1" and "child_1_0" never collide.
     */
    protected String getKeyHeight(int groupPosition, int childPosition) {
        return "child_" + groupPosition + "_" + childPosition;
    }

    @SuppressWarnings("deprecation")
    protected void checkHeight(int groupPosition, Integer childPosition, final View view) {
        final String key;
        if (childPosition!=null) { key = getKeyHeight(groupPosition,childPosition); }
        else { key = getKeyHeight(groupPosition); }
        // The view is measured at the list's last width spec with unspecified height, which gives
        // its natural height.
        final int widthSpec = ((MtsExpandableListView) mListView).getWidthMeasureSpec();
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int dimen_d = (int) view.getContext().getResources().getDimension(R.dimen.dimen_d);

        // если высота неизвестна, то измеряем view
        if (!heights.containsKey(key)) {
            // Measurement runs later on the list's queue and only for keys not yet cached, so a
            // row keeps its first height until refreshList clears the cache.
            mListView.post(new Runnable() {
                @Override public void run() {
                    view.measure(widthSpec, heightSpec);
                    int h = view.getMeasuredHeight()+dimen_d;
                    heights.put(key,h);
                }
            });
        }
    }

    protected void refreshHeight() {
        // Posted behind any measuring tasks already queued on the same queue, so it sees their
        // results.
        mListView.post(new Runnable() {
            @Override public void run() {
                // With nothing measured yet, the current height is kept.
                if (heights.size()<1) { return; }
                int h = 0;

                for (int i=0; i<getGroupCount(); i++) {
                    String key = getKeyHeight(i);
                    if (heights.containsKey(key)) { h+=heights.get(key); }
                    // Rows of collapsed groups and keys not yet measured add nothing. For example,
                    // headers of 50 and 60 plus expanded group 0 with rows of 40 and 40 give 190.
                    if (mListView.isGroupExpanded(i)) {
                        for (int j=0; j<getChildrenCount(i); j++) {
                            key = getKeyHeight(i,j);
                            if (heights.containsKey(key)) { h+=heights.get(key); }
                        }
                    }
                }
                setListHeight(h);
            }
        });
    }

    protected void setListHeight(Integer h) {
        // Writes into the existing layout params, so the list must already have them.
        ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
        layoutParams.height = h;
        mListView.setLayoutParams(layoutParams);
        mListView.requestLayout();
    }

    protected void resetListHeight() {
        // Sets a large fixed height, which stays until refreshHeight writes the summed one.
        setListHeight(1000000);
    }

}
