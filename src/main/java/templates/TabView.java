/*
 * Describes one page of a Tab: it wraps its first child's view in a TabHost.TabSpec whose
 * indicator shows the bound title, and Tab.addChild adds that spec to its host once setTabSpec has
 * prepared it.
 */
package templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

public class TabView extends ExtElement {

	private TabHost.TabSpec tabSpec;
	private String title;
	
	public TabView(Context context, Element elementP,
			Configuration configuration) {
		super(context, elementP, configuration);
		// Has no view of its own until init runs; the page content is the first child's view.
		mView = null;
	}

	
	public void setTabSpec(TabHost.TabSpec v) {

		// Leaves the spec unset while there is no first child, so Tab.addChild skips this page.
		if (getChildren().size() > 0 && getChildren().get(0) != null){
	        final View viewTemp = getChildren().get(0).getView();
	        // Uses the title bound so far, which is null if field 2 has not arrived yet.
	        v.setIndicator(title);
	        v.setContent(new TabHost.TabContentFactory() {

	            // Returns the same child view for every request.
	            public View createTabContent(String tag) {
	            	
	                return viewTemp;
	            }
	        });
	        tabSpec = v;
		}
	}
	
	public TabHost.TabSpec getTabSpec() {
		return tabSpec;
	}

	@Override
	public void init() {
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = mInflater.inflate(R.layout.image_with_text, null);
	}

	@Override
	public void setBindingValue(int field, Binding binding, Dataset dataset) {
		switch (field) {
		case 2:
			try {
				title = binding.getValue();
				// Before setTabSpec has run the spec is null and the exception is swallowed, but
				// the title is already stored for setTabSpec to use.
				tabSpec.setIndicator(title);
			} catch (Exception e) {
			}
			break;
		}

	}

	@Override
	public void addChild(ExtElement ch) {
		super.addChild(ch);
	}

	@Override
	public int getAlign() {
		return 0;
	}


	@Override
	public void failBinding(Binding binding) {

	}

}
