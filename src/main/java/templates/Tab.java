/*
 * Builds a tab container from a TabHost assembled in code: a TabWidget strip above a FrameLayout
 * content area, with TabView children adding their TabSpecs through addChild. Bound configuration
 * fields set fonts, colors, border stroke and the active index, and most of them end by calling
 * buildTabWidgetOptions, which restyles every tab indicator from the stored fields. The active
 * index lives in activeTabIndex, is synced from the host's current tab and is reported back
 * through field 7; setActiveTabIndex and invalidate move the host to a stored index. Tab changes
 * restyle the strip and, when a type-1 event is configured, also pass its actions to the action
 * manager.
 */
package templates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

/**
 * Компонент Вкладка
 *
 */
public class Tab extends ExtElement {

    private TabHost tabHost;
    private TabWidget tabWidget;
    private Typeface fontFamily;
    /**
     * Text size in sp, applied to every tab title; stays 0 until field 3 is bound.
     */
    private int fontSize;
    private int fontColor;
    private int activeTabTextColor;
    private int tabHeight;
    private int background_color;
    private int activeTabBackgroundColor;
    private int tabBackgroundColor;
    /**
     * Stroke width in pixels drawn for the active tab only, converted from dp in case 11.
     */
    private int border_width;
    private int[] borderBottomGradientColors;
    private int borderBottomGradientWidth;
    private int border_color;
    private float border_radius;
    /**
     * Index of the tab styled as active; setActiveTabIndex turns -1 into 0, and
     * buildTabWidgetOptions resyncs it to the host's current tab.
     */
    private Integer activeTabIndex = 0;
    private String tabViewPadding;
    private GradientDrawable border;

    public Tab(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        // TabHost.setup() finds its strip and content area by these fixed framework ids, so both
        // views need them before setup runs.
        tabWidget = new TabWidget(context);
        tabWidget.setId(android.R.id.tabs);

        FrameLayout frameTabContent = new FrameLayout(context);
        frameTabContent.setId(android.R.id.tabcontent);
        // Weight 1.0 lets the content area take the height left under the tab strip.
        LinearLayout.LayoutParams paramsTabContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsTabContent.setMargins(0,0,0,0);
        frameTabContent.setLayoutParams(paramsTabContent);

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(tabWidget);
        linearLayout.addView(frameTabContent);

        tabHost = new TabHost(context, null);
        tabHost.addView(linearLayout);
        // setup() must come after addView so the host can find the id-tagged views among its
        // descendants.
        tabHost.setup();

        // Default listener: restyles the indicators so the new current tab gets the active colors
        // and stroke.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                buildTabWidgetOptions();
            }
        });

        mView = tabHost;
        // Each type-1 event installs a listener that replaces the default one; with several such
        // events only the last one's actions run.
        for (final Event ev : configuration.getEventsList()) {
            if (ev.getType() == 1) {
                // The actions are copied once here and reused on every tab change.
                final List actions = new ArrayList<>(ev.getActionsList());
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                    @Override
                    public void onTabChanged(String s) {
                        // The new index goes to field 7 first, then the strip is restyled and the
                        // actions are handed to the action manager with this element as their
                        // source.
                        setField(7, Integer.toString(tabHost.getCurrentTab()));
                        buildTabWidgetOptions();
                        Logix.getInstance().getActionManager().putActions(actions, Tab.this);
                    }
                });
            }
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int field, Binding binding, Dataset dataset) {
        switch (field) {
            case 0:
                setPadding(binding.getValue());
                break;
            case 1:
                setMargins(binding.getValue());
                buildLayoutParams();
                break;

            case 2:
                // Unlike the guarded cases below, a non-numeric value in fields 2 and 3 is not
                // caught and propagates to the caller.
                tabHeight = Integer.parseInt(binding.getValue());
                break;
            case 3:
                fontSize = Integer.parseInt(binding.getValue());
                break;
            case 4:
                try {
                    // The bound value is hex without the '#', e.g. "FF0000" becomes opaque red; a
                    // value parseColor rejects throws, is ignored, and the old color stays.
                    fontColor = Color.parseColor("#" + binding.getValue());
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 5:
                try {
                    fontFamily = FontBuilder.load(binding.getValue(), mContext);
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 6:
                try {
                    tabBackgroundColor = Color.parseColor("#" + binding.getValue());
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 7:
                try {
                    // Reads through getData, so the index can come from the dataset rather than
                    // the literal value; anything unparsable selects tab 0.
                    setActiveTabIndex(Integer.parseInt(getData(binding, dataset)));
                } catch (Exception e) {
                    setActiveTabIndex(0);
                }
                break;
            case 8:
                try {
                    activeTabBackgroundColor = Color.parseColor("#" + binding.getValue());
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 9:
                try {
                    // Only this color value is trimmed, so " FF0000" still parses here.
                    activeTabTextColor = Color.parseColor("#" + binding.getValue().trim());
                    buildLayoutParams();
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 10:
                try {
                    tabHost.setBackgroundColor(Color.parseColor("#" + binding.getValue()));
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 11:
                try {
                    float dp = Float.parseFloat(binding.getValue());
                    Resources resources = mContext.getResources();
                    // Converted from dp by Visual.dptopx and rounded to whole pixels, e.g. 4.5
                    // becomes 5.
                    border_width = Math.round(Visual.dptopx(resources, dp));
                    // Reapplies a nonzero stored index before restyling; index 0 is not reapplied
                    // here.
                    if (activeTabIndex > 0)
                        tabHost.setCurrentTab(activeTabIndex);
                    buildTabWidgetOptions();

                } catch (Exception e) {

                }
                break;
            case 12:
                try {
                    border_color = Color.parseColor("#" + binding.getValue());
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 14:
                try {
                    float dp = Float.parseFloat(binding.getValue());
                    Resources resources = mContext.getResources();
                    // Kept as a float, without rounding.
                    border_radius = Visual.dptopx(resources, dp);
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 15:
                try {
                    tabViewPadding = binding.getValue();
                    buildTabWidgetOptions();
                } catch (Exception e) {

                }
                break;
            case 16:
                try {
                    String[] values = binding.getValue().split(" ");

                    // A list needs at least two space-separated colors, e.g. "FF0000 0000FF" gives
                    // a two-element array; a single color leaves any earlier array in place.
                    if(values.length > 1) {
                        borderBottomGradientColors = new int[values.length];
                        for (int i = 0; i < values.length; i++) {
                            borderBottomGradientColors[i] = Color.parseColor("#" + values[i]);
                        }
                    }
                    buildTabWidgetOptions();
                } catch (Exception e) {
                }
                break;
            case 17:
                try {
                    // A fractional value is rounded, e.g. "2.6" gives 3.
                    borderBottomGradientWidth = Math.round(Float.parseFloat(binding.getValue()));
                    buildTabWidgetOptions();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Reuses the host background as a LayerDrawable, or loads the gradient resource when there is
     * none, and sets it back on the host; an existing background of another drawable type makes
     * the cast throw.
     */
    private void buildBottomGradient() {
        LayerDrawable layers;
        if(tabHost.getBackground() != null) {
            layers = (LayerDrawable) tabHost.getBackground();
        }else {
            layers = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.border_boottom_gradient);
        }
        GradientDrawable border = (GradientDrawable) layers.findDrawableByLayerId(R.id.border);
        tabHost.setBackgroundDrawable(layers);
    }

    private void buildLayoutParams() {
        // Expects RelativeLayout parameters on the host; when none are set yet it fills the
        // parent. The margins are the ones stored by the last setMargins call.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabHost.getLayoutParams();
        if (layoutParams == null) layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        tabHost.setLayoutParams(layoutParams);
    }

    @Override
    public void addChild(ExtElement ch) {
        super.addChild(ch);

        // Only TabView children whose spec is already prepared become tabs; any other child is
        // just recorded by the base class.
        if (ch instanceof TabView) {
            TabView tv = (TabView) ch;
            if (tv.getTabSpec() != null) {
                tabHost.addTab(tv.getTabSpec());
                // The page content fills the FrameLayout content area.
                ch.setLayotParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Restyles at once so the new indicator gets the fonts, colors and stroke.
                buildTabWidgetOptions();
            }
        }
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams lps) {
        super.setLayotParams(lps);
        // Centers the host when it is placed in a RelativeLayout; other parameter types are
        // applied unchanged.
        if (lps instanceof RelativeLayout.LayoutParams)
            ((RelativeLayout.LayoutParams) lps).addRule(RelativeLayout.CENTER_IN_PARENT);
        tabHost.setLayoutParams(lps);
    }

    /**
     * Creates a spec with the given tag for a TabView to fill; returns null when there is no host.
     */
    public TabHost.TabSpec newTabHost(String tag) {
        return tabHost != null ? tabHost.newTabSpec(tag) : null;
    }

    public void buildTabWidgetOptions() {
        LayerDrawable layers;
        GradientDrawable border;
        // Dividers are removed on every pass, even when styling is skipped below.
        tabHost.getTabWidget().setDividerDrawable(null);

        // Skips styling while the stored index is -1 and neither active color has been bound (both
        // still 0).
        if (activeTabIndex == -1 && activeTabTextColor == 0 && activeTabBackgroundColor == 0) return;

        // Syncs to the host's current tab, which reflects a user tap as well as setCurrentTab
        // calls.
        if (activeTabIndex != tabHost.getCurrentTab())
            activeTabIndex = tabHost.getCurrentTab();

        // Reports the synced index through field 7, the same field case 7 reads.
        setField(7, Integer.toString(activeTabIndex));
        // Any exception, such as a title view that is not a TextView, ends the pass and leaves the
        // remaining tabs unstyled.
        try {
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                View v = tabHost.getTabWidget().getChildAt(i);
                v.setPadding(0,0,0,0);
                View child = v.findViewById(android.R.id.title);
                TextView text = (TextView) child;
                // mutate() gives each indicator its own drawable state, so setting one tab's
                // stroke does not change the shared resource seen by the other tabs.
                layers = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.border_bottom).mutate();
                border = (GradientDrawable) layers.findDrawableByLayerId(R.id.border);
                text.setAllCaps(false);
                if (i == activeTabIndex) {
                    text.setTextColor(activeTabTextColor);
                    // Active tab gets a stroke of border_width in the active background color;
                    // every other tab gets a zero-width stroke, so only the active one shows it.
                    border.setStroke(border_width, activeTabBackgroundColor);
                }
                else {
                    text.setTextColor(fontColor);
                    border.setStroke(0, activeTabBackgroundColor);
                }

                // setBackground exists from API 16 (Jelly Bean); older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.setBackground(layers);

                }
                else {
                    v.setBackgroundDrawable(layers);
                }

                text.setTypeface(fontFamily);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                text.setPadding(0,text.getPaddingTop(),0,text.getPaddingBottom());
                // Clears the padding of the title's parent, which is cast to LinearLayout.
                LinearLayout layout = (LinearLayout) text.getParent();
                layout.setPadding(0,0,0,0);
            }
        } catch (Exception e) {
        }
    }

    public void setActiveTabIndex(int index) {
        // -1 is mapped to 0; every other value, out-of-range ones included, is stored as it is.
        activeTabIndex = index != -1 ? index : 0;
        invalidate();
    }

    private void invalidate() {
        if (activeTabIndex != null) {
            // Moving the host fires the change listener when the tab actually changes, so styling
            // can run twice.
            tabHost.setCurrentTab(activeTabIndex);
            buildTabWidgetOptions();
        }
    }

    @Override
    void init() {

    }
}
