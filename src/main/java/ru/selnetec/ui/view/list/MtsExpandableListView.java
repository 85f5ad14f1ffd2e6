/*
 * ExpandableListView that turns focus off in every constructor and records the measure specs from
 * each measure pass. The list adapter reads the width spec so it can measure rows at the list's
 * width.
 */
package ru.selnetec.ui.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class MtsExpandableListView extends ExpandableListView
{
	
    private static final String TAG = MtsExpandableListView.class.getSimpleName();
    private int widthMeasureSpec;
    private int heightMeasureSpec;
	
    public int getWidthMeasureSpec() {
        return widthMeasureSpec;
    }
    
	public MtsExpandableListView(Context context)
	{
		super(context);
	    setFocusable(false);
	}
	
	public MtsExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	    setFocusable(false);
	}
	
	public MtsExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	    setFocusable(false);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // Stored after the superclass measures, so it always holds the latest pass. It is zero
	    // until the first one.
	    this.widthMeasureSpec = widthMeasureSpec;
	    this.heightMeasureSpec = heightMeasureSpec;
	}

	public void refreshHeight() {}

}
