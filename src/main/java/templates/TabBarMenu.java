/*
 * Shows a BottomNavigationView pinned to the bottom of its parent, with one menu entry per
 * TabBarMenuItem child. Bound fields and item changes only update stored values; invalidate then
 * reapplies visibility, alpha, background, selection, icons, enabled state and click listeners on
 * the UI thread. Children register this bar as their IInvalidate target in addChild, so an icon
 * that finishes loading later triggers another full pass. Child i is matched to menu item i, so
 * menu order follows the order of addChild calls.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.BottomNavigationViewHelper;

public class TabBarMenu extends ExtElement implements TabBarMenuItem.IInvalidate {
    /**
     * Binding field numbers handled by setBindingValue.
     */
    private static final int VISIBILITY = 0;
    private static final int TRANSLUCENT = 1;
    private static final int BACKGROUND_COLOR = 2;
    private static final int SELECTED_ITEM_COLOR = 3;
    private static final int SELECTED_ITEM_INDEX = 4;

    private static final String TAG = "TabBarMenu";
    private BottomNavigationView navigationView;

    /**
     * Null means the field was never bound, and invalidate then leaves that property at the view's
     * default.
     */
    private Integer visibility;
    private Integer translucent;
    private Integer backgroundColor;
    private Integer selectedItemColor;
    private Integer selectedItemIndex;

    public TabBarMenu(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        navigationView = new BottomNavigationView(context);
        init();
    }

    @Override
    void init() {
        // Anchored to the parent's bottom edge at full width and wrapped height; the rule only
        // works in a RelativeLayout parent.
        mView = navigationView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navigationView.setLayoutParams(params);
        navigationView.requestLayout();
    }

    @Override
    public void setBindingValue(int field, Binding binding, Dataset dataset) {
        super.setBindingValue(field, binding, dataset);
        // getData resolves the binding against the dataset before any parsing.
        String value = getData(binding, dataset);
        switch (field) {
            case VISIBILITY :
                try {
                    Log.d(TAG, "setBindingValue: visible " + value);
                    setVisibility(Integer.parseInt(value));
                } catch (Exception e) {
                    // A malformed value in this field or any of the next three calls
                    // setVisibility(0), which hides the bar.
                    setVisibility(0);
                }
                break;
            case TRANSLUCENT :
                try {
                    setTranslucent(Integer.parseInt(value));
                } catch (Exception e) {
                    setVisibility(0);
                }
                break;
            case BACKGROUND_COLOR :
                try {
                    setBackgroundColor(Color.parseColor("#" + value));
                } catch (Exception e) {
                    setVisibility(0);
                }
                break;
            case SELECTED_ITEM_COLOR :
                try {
                    setSelectedItemColor(Color.parseColor("#" + value));
                } catch (Exception e) {
                    setVisibility(0);
                }
                break;
            case SELECTED_ITEM_INDEX :
                try {
                    setSelectedItemIndex(Integer.parseInt(value));
                } catch (Exception e) {
                    // An unparsable index selects item 0.
                    setSelectedItemIndex(0);
                }
                break;
        }
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        invalidate();
    }

    public void setTranslucent(int translucent) {
        this.translucent = translucent;
        invalidate();
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        invalidate();
    }

    public void setSelectedItemColor(int color) {
        this.selectedItemColor = color;
        invalidate();
    }

    public void setSelectedItemIndex(int selectedItemIndex) {
        this.selectedItemIndex = selectedItemIndex;
        invalidate();
    }

    @Override
    public void invalidate() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visibility != null) {
                    // Only 1 shows the bar; 0 and every other value hide it with GONE, which also
                    // gives up its layout space.
                    navigationView.setVisibility(visibility == 1 ? View.VISIBLE : View.GONE);
                }
                if(translucent != null) {
                    // The int is widened to a float alpha, so 1 is opaque and 0 fully transparent.
                    navigationView.setAlpha(translucent);
                }
                if(backgroundColor != null) {
                    navigationView.setBackgroundColor(backgroundColor);
                }
                for(int i=0;i<getChildren().size();i++){
                    // Every child is cast to TabBarMenuItem and child i is paired with menu item
                    // i; items are only checked here, never unchecked.
                    TabBarMenuItem item = (TabBarMenuItem) getChildren().get(i);
                    MenuItem menuItem = navigationView.getMenu().getItem(i);
                    if(selectedItemIndex != null && i == selectedItemIndex) {
                        menuItem.setChecked(true);
                    }
                    // Enabled only when the item's flag is exactly 1.
                    menuItem.setEnabled(item.getItemEnabled() == 1);
                    // Icons are reapplied on every pass, picking up ones loaded since the last
                    // pass.
                    menuItem.setIcon(item.getItemIcon());
                    menuItem.setOnMenuItemClickListener(item.getMenuItemClickListener());
                }
                BottomNavigationViewHelper.disableShiftMode(navigationView);
                navigationView.invalidate();
            }
        });
    }


    @Override
    public void addChild(ExtElement ch) {
        super.addChild(ch);
        if (ch instanceof TabBarMenuItem) {
            TabBarMenuItem menuItem = (TabBarMenuItem) ch;
            // Lets the item call invalidate when its icon or enabled flag changes.
            menuItem.setInvalidate(this);
            // The color list is built once, from the first item: checked and focused-pressed
            // states use the selected color, every other state the item's text color. Both must be
            // bound beforehand, since unboxing a null Integer throws NullPointerException.
            if(getChildren().size() == 1) {
                int primaryColor = selectedItemColor;
                int initialColor = menuItem.getItemTextColor();

                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_checked },
                        new int[] { android.R.attr.state_focused, android.R.attr.state_pressed },
                        new int[] {} // default
                };

                int[] colors = new int[] {
                        primaryColor,
                        primaryColor,
                        initialColor
                };

                ColorStateList csl = new ColorStateList(states, colors);
                navigationView.setItemTextColor(csl);
                navigationView.setItemIconTintList(csl);
            }
            // Item id and order both equal the new child count, e.g. the first item gets id 1 and
            // order 1.
            navigationView.getMenu().add(Menu.NONE, getChildren().size(), getChildren().size(), menuItem.getItemText()
            );
            boolean enabled = menuItem.getItemEnabled() == 1;
            navigationView.getMenu().getItem(navigationView.getMenu().size() - 1).setEnabled(enabled);
            // Applies the selection, icons and click listeners to the items added so far.
            invalidate();
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }
}
