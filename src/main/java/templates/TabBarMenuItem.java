/*
 * Holds the settings of one bottom-bar entry: text, icon, text color, enabled flag and a click
 * listener built from the configuration's events. The owning bar reads these through getters and
 * is notified through IInvalidate, set in TabBarMenu.addChild, when the icon or enabled flag
 * changes. The icon arrives asynchronously: binding an icon id starts a Logix image load whose
 * result is stored through setItemIcon.
 */
package templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;

class TabBarMenuItem extends ExtElement {

    /**
     * Binding field numbers handled by setBindingValue.
     */
    private static final int TEXT = 0;
    private static final int ICON = 1;
    private static final int HEIGHT = 2;
    private static final int TEXT_COLOR = 3;
    private static final int ITEM_ENABLED = 4;
    private static final String TAG = "TabBarMenuItem";
    /**
     * The bar treats only ENABLED (1) as enabled; any other value disables the entry.
     */
    public static final int ENABLED = 1;
    public static final int DISABLED = 0;

    private String itemText;
    private Integer itemIconId;
    private Drawable itemIcon;
    private Integer itemTextColor;
    private Float itemHeight;
    private MenuItem.OnMenuItemClickListener menuItemClickListener;
    /**
     * Starts enabled until field 4 is bound.
     */
    private int itemEnabled = ENABLED;

    /**
     * Owner notified on icon and enabled changes; null until the item is added to a bar.
     */
    private IInvalidate invalidate;

    public TabBarMenuItem(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        for (final Event event : mConfiguration.getEventsList()) {
            // Type-0 events become the click handler; with several, the last one wins.
            if (event.getType() == 0) {
                menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), TabBarMenuItem.this);
                        // Returning false leaves the click unconsumed, so the menu's normal item
                        // handling still runs.
                        return false;
                    }
                };
            }
        }
    }

    @Override
    public void setBindingValue(int field, Binding binding, Dataset dataset) {
        super.setBindingValue(field, binding, dataset);
        // Bound values are resolved against the dataset before parsing.
        String value = getData(binding, dataset);
        switch (field) {
            case TEXT:
                try {
                    setItemText(value);
                } catch (Exception e) {
                    setItemText(null);
                    e.printStackTrace();
                }
                break;
            case ICON:
                try {
                    setItemIconId(Integer.parseInt(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case HEIGHT:
                try {
                    setItemHeight(Float.parseFloat(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TEXT_COLOR:
                try {
                    setItemTextColor(Color.parseColor("#" + value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ITEM_ENABLED:
                try {
                    setItemEnabled(Integer.parseInt(value));
                } catch (Exception e) {
                    // A malformed flag disables the entry.
                    setItemEnabled(DISABLED);
                    e.printStackTrace();
                }
                break;
        }
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public void setItemIconId(int iconId) {
        this.itemIconId = iconId;
        loadItemIcon();
    }

    private void loadItemIcon() {
        if (itemIconId != null) {
            // The weak reference lets the item be collected while the load is pending; in that
            // case the loaded image is dropped.
            final WeakReference<TabBarMenuItem> tabBarWeakReference = new WeakReference<>(this);
            Logix.getInstance().getImage(itemIconId, new ICallback() {
                @Override
                public void success(Object image) {
                    // The loaded object is cast to Bitmap, so any other type throws here.
                    BitmapDrawable bm = new BitmapDrawable(mContext.getResources(), (Bitmap) image);
                    TabBarMenuItem tabBarMenuItem = tabBarWeakReference.get();
                    if (tabBarMenuItem != null) {
                        tabBarMenuItem.setItemIcon(bm);
                    }
                }

                // A failed load keeps the previous icon.
                @Override
                public void failure() {

                }
            });
        }
    }

    public Drawable getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(Drawable itemIcon) {
        this.itemIcon = itemIcon;
        Logger.d(TAG, "setItemIcon: " + invalidate);
        // Before the item joins a bar the icon is only stored; the bar picks it up on the
        // invalidate that addChild runs.
        if (invalidate != null) {
            invalidate.invalidate();
        }
    }

    public void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    public Integer getItemTextColor() {
        return itemTextColor;
    }

    public void setItemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    public void setInvalidate(IInvalidate invalidate) {
        this.invalidate = invalidate;
    }

    public MenuItem.OnMenuItemClickListener getMenuItemClickListener() {
        return menuItemClickListener;
    }

    public void setItemEnabled(int itemEnabled) {
        this.itemEnabled = itemEnabled;
        if(invalidate != null) {
            invalidate.invalidate();
        }
    }

    public int getItemEnabled() {
        return itemEnabled;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Implemented by TabBarMenu so an item can request a full re-render of the bar.
     */
    public interface IInvalidate {
        void invalidate();
    }
}
