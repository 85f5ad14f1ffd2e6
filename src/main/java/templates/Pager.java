/*
 * Shows a swipeable strip of pages with optional dot indicators and automatic sliding. Pages come
 * either from the element's own children or, once a dataset is set, from one element built per
 * dataset row. setBindingValue parses each binding's string value and updates sizes, padding, dot
 * colours, page scaling and slide timing. The inner adapter creates pages lazily and caches
 * row-built elements by position until setDataset clears them. A Timer thread posts the page
 * advance to a Handler so the ViewPager is changed on the Handler's thread, and onDestroy cancels
 * the timer.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.lk.R;
import ru.selnetec.ui.view.ViewPagerScroller;
import ru.selnetec.utils.Visual;

/**
 * Class representing Pager element
 * A view that will cycle between all elements in ViewPager class
 *
 */

public class Pager extends ExtElement {

    private static final String TAG = "Pager";

    /**
     * Multiplier from seconds to the milliseconds java.util.Timer expects; a slide timer value of
     * "3" gives 3000 ms for both delay and period.
     */
    final private static int TIME_VALUE = 1000;

    /**
     * Number of fields in Binding actions
     */
    final private static int PADDING = 0;
    /**
     * These ids are matched against the field argument of setBindingValue; ids 8 and 10 have no
     * case there, so they get only the superclass handling.
     */
    final private static int MARGIN = 1;
    final private static int NAV_DOT_VISIBLE = 2;
    final private static int NAV_DOT_HEIGHT = 3;
    final private static int NAV_DOT_COLOR = 4;
    final private static int NAV_DOT_ACTIVE_COLOR = 5;
    final private static int PAGER_HEIGHT = 6;
    final private static int SLIDE_TIMER = 7;
    final private static int ITEM_SPACE = 9;
    final private static int ACTIVE_PAGE = 11;
    final private static int CONTENT_PADDING = 12;
    final private static int NOT_ACTIVE_SCALE = 13;

    /**
     * Pager height in pixels applied by buildLayoutParams; the default of 200 stays until a
     * PAGER_HEIGHT binding supplies a dp value.
     */
    private int height = 200;
    /**
     * Dot strip height in pixels; it stays 0 until a NAV_DOT_HEIGHT binding parses.
     */
    private int tabHeight;
    /**
     * Delay and period are in milliseconds and stay 0 until SLIDE_TIMER; startSlide schedules
     * nothing while either is 0.
     */
    private int delay;
    private int period;
    /**
     * Last index set by a binding or a page change; setDataset applies it again after the cache is
     * cleared.
     */
    private int activePage = 0;
    /**
     * Pixel values derived in setContentPadding from space-separated dp tokens.
     */
    private int contentPaddingTop;
    private int contentPaddingBottom;
    private int contentPaddingLeft;
    private int contentPaddingRight;

    /**
     * Stays null until an active dot colour parses; the layout listener recolours the selected dot
     * only when this is non-null.
     */
    private Integer activeColor;
    /**
     * Created once by startSlide; while it is non-null, startSlide never schedules again.
     */
    private Timer timer;

    final private ViewPager pager;
    final private ThisPagerAdapter adapter;
    final private GradientDrawable shapeDotSelected;
    final private GradientDrawable shapeDotDefault;
    final private TabLayout dots;

    /**
     * update and timerTask read the Pager through this reference rather than the outer instance;
     * the task cancels the timer when it returns null.
     */
    private final WeakReference<Pager> weakReference = new WeakReference<>(this);
    private final Handler handler = new Handler();
    /**
     * Advances one page with smooth scrolling and wraps after the last page: with 3 pages,
     * position 1 goes to 2 and position 2 goes to 0.
     */
    private final Runnable update = new Runnable() {
        public void run() {
            Pager pager = weakReference.get();
            int currentPosition = pager.pager.getCurrentItem();
            // wrap around to the first page after the last one
            int newPosition = currentPosition == Objects.requireNonNull(pager.pager.getAdapter()).getCount() - 1
                    ? 0 : currentPosition + 1;
            pager.pager.setCurrentItem(newPosition, true);
        }
    };

    /**
     * Runs on the Timer's own thread, so it only posts update to the handler. A TimerTask can be
     * scheduled once, which is why startSlide guards on timer being null.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (weakReference.get() == null) timer.cancel();
            else handler.post(update);
        }
    };

    /**
     * Dots start hidden and show only after a NAV_DOT_VISIBLE binding of 1. The adapter must be
     * attached before any child or dataset arrives, because both paths call notifyDataSetChanged.
     */
    public Pager(final Context context, Element ext, final Configuration spConfiguration) {
        super(context, ext, spConfiguration);
        LayoutInflater inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.pager, null);
        pager = (ViewPager) mView.findViewById(R.id.viewpager);
        dots = (TabLayout) mView.findViewById(R.id.pager_tab_layout);
        adapter = new ThisPagerAdapter();
        pager.setAdapter(adapter);
        dots.setVisibility(View.GONE);

        LayerDrawable selected = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.pager_selected_dot);
        LayerDrawable def = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.pager_default_dot);

        // Takes the inner shape layers so the colour bindings can tint the dots; either field is
        // null if its layer drawable could not be loaded.
        shapeDotSelected = (GradientDrawable) (selected != null ? selected.findDrawableByLayerId(R.id.pager_selected_dot_item) : null);
        shapeDotDefault = (GradientDrawable) (def != null ? def.findDrawableByLayerId(R.id.pager_default_dot_item) : null);

        // On every layout pass with an active colour set, it reapplies the colour and rebuilds the
        // tabs from the adapter, so the dots match the current page count.
        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if (activeColor != null) {
                    Objects.requireNonNull(shapeDotSelected).setColor(activeColor);
                    dots.setupWithViewPager(pager, true);
                }
            }
        });
        // Swipes and timer advances both pass through setActivePage, so either one fires the
        // CHANGE event on a cached page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setActivePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        init();
        changePagerScroller();
    }//Pager

    /**
     * Uses reflection to swap ViewPager's private mScroller for a ViewPagerScroller. Any failure,
     * such as a missing field or denied access, is logged and the default scroller stays.
     */
    private void changePagerScroller() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(pager.getContext());
            mScroller.set(pager, scroller);
        } catch (Exception e) {
            Logger.t(TAG).e(e.fillInStackTrace(), "");
        }
    }

    /**
     * The superclass handles the binding first. Most parse failures here are printed and ignored,
     * leaving the earlier state unchanged.
     */
    @Override
    public void setBindingValue(int field, Binding binding, Dataset dataset) {
        super.setBindingValue(field, binding, dataset);

        String value = getData(binding, dataset);
        switch (field) {
            // Only exactly 1 shows the dots; any other integer hides them, and a non-number leaves
            // visibility as it was.
            case NAV_DOT_VISIBLE:
                try {
                    if (Integer.parseInt(value) == 1) dots.setVisibility(View.VISIBLE);
                    else dots.setVisibility(View.GONE);
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            // The dp value is converted to pixels. If parsing fails, the catch zeroes the
            // tabHeight field without rebuilding the layout params.
            case NAV_DOT_HEIGHT:
                try {
                    int height = Integer.parseInt(getData(binding, dataset));
                    setTabHeight(Visual.dptopx(mContext.getResources(), height));
                } catch (NumberFormatException e) {
                    tabHeight = 0;
                }
                break;
            // The value is colour hex without '#', such as "FF0000", which becomes "#FF0000". The
            // colour is stored for the layout listener, and the tabs are rebuilt even if parsing
            // fails.
            case NAV_DOT_ACTIVE_COLOR:
                try {
                    this.shapeDotSelected.setColor(Color.parseColor("#" + value));
                    setActiveColor(Color.parseColor("#" + value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dots.setupWithViewPager(pager, true);
                break;
            // Same format as the active colour, but it tints only the default dot shape and does
            // not rebuild the tabs.
            case NAV_DOT_COLOR:
                try {
                    this.shapeDotDefault.setColor(Color.parseColor("#" + value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MARGIN:
                setMargins(value);
                break;
            case PADDING:
                setPadding(value);
                break;
            case ITEM_SPACE:
                try {
                    setItemSpace(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case NOT_ACTIVE_SCALE:
                try {
                    setNonActiveScale(Float.parseFloat(value));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            // The local height is out of scope in the catch, so a parse failure sets the field to
            // 0 without calling buildLayoutParams.
            case PAGER_HEIGHT:
                try {
                    int height = Integer.parseInt(getData(binding, dataset));
                    setHeight(Visual.dptopx(mContext.getResources(), height));
                } catch (Exception e) {
                    height = 0;
                }
                break;
            // The value is in seconds, so "5" gives a delay and period of 5000 ms. It only takes
            // effect at a later startSlide call made while no timer exists yet.
            case SLIDE_TIMER:
                try {
                    int timeout = Integer.parseInt(value)*TIME_VALUE;
                    setDelay(timeout);
                    setPeriod(timeout);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            // Records the index and fires the page event without moving the ViewPager; an
            // unparsable value falls back to page 0.
            case ACTIVE_PAGE:
                try {
                    setActivePage(Integer.parseInt(value));
                } catch (Exception e) {
                    setActivePage(0);
                }
                break;
            case CONTENT_PADDING:
                setContentPadding(value);
                break;
            default:
                break;
        }
    }//setBindingValue

    /**
     * Reuses any existing params. The cast requires params already set on mView to be
     * LinearLayout.LayoutParams; only null gets fresh MATCH_PARENT by WRAP_CONTENT params.
     */
    private void buildLayoutParams() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mView.getLayoutParams();
        if (lp == null)
            lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(lp);

        // The pager and the dot strip get their heights from the height and tabHeight fields;
        // their widths are left as they are.
        ViewGroup.LayoutParams pagerLp = pager.getLayoutParams();
        if (pagerLp == null)
            pagerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        else
            pagerLp.height = height;
        pager.setLayoutParams(pagerLp);

        ViewGroup.LayoutParams dotsLp = dots.getLayoutParams();
        if (dotsLp == null)
            dotsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight);
        else
            dotsLp.height = tabHeight;
        dots.setLayoutParams(dotsLp);
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    /**
     * Refreshing the adapter rebuilds every page because getItemPosition returns POSITION_NONE.
     * Sliding can start once a second child exists.
     */
    @Override
    public void addChild(ExtElement extElement) {
        super.addChild(extElement);
        Objects.requireNonNull(pager.getAdapter()).notifyDataSetChanged();
        startSlide();
    }

    /**
     * Runs only when no timer exists and there are at least two pages. The timer is created then
     * even if delay or period is still 0, in which case nothing is scheduled.
     */
    private void startSlide() {
        if (timer == null && adapter.getCount() > 1) {
            timer = new Timer();
            if (delay > 0 && period > 0)
                timer.schedule(timerTask, delay, period);
        }
    }

    private void setHeight(int height) {
        this.height = height;
        buildLayoutParams();
    }

    private void setTabHeight(int tabHeight) {
        this.tabHeight = tabHeight;
        buildLayoutParams();
    }

    /**
     * Accepts one to four dp tokens in the order top, left, bottom, right. For example, "8 16"
     * gives top and bottom 8 dp and left and right 16 dp. Fractions are truncated, so "2.7" counts
     * as 2. An unparsable token, or a fifth token overflowing the array, returns before anything
     * changes.
     */
    private void setContentPadding(String paddingList) {
        if (paddingList == null) return;
        String[] paddingListStringArray = paddingList.split(" "); //padding в массиве строк
        int[] paddingListIntArray = new int[4];
        int i = 0;
        for (String padding : paddingListStringArray) {
            try {
                paddingListIntArray[i] = Visual.dptopx(mContext.getResources(), (int) Float.parseFloat(padding));
                i++;
            } catch (Exception e) {
                return;
            }
        }
        // With clipping off, neighbouring pages are drawn inside the padding area.
        pager.setClipToPadding(false);
        switch (paddingListStringArray.length) {
            case 4:
                contentPaddingTop = paddingListIntArray[0];
                contentPaddingLeft = paddingListIntArray[1];
                contentPaddingBottom = paddingListIntArray[2];
                contentPaddingRight = paddingListIntArray[3];
                break;
            case 3:
                contentPaddingTop = paddingListIntArray[0];
                contentPaddingLeft = paddingListIntArray[1];
                contentPaddingBottom = paddingListIntArray[2];
                contentPaddingRight = paddingListIntArray[1];
                break;
            case 2:
                contentPaddingTop = paddingListIntArray[0];
                contentPaddingLeft = paddingListIntArray[1];
                contentPaddingBottom = paddingListIntArray[0];
                contentPaddingRight = paddingListIntArray[1];
                break;
            case 1:
                contentPaddingTop = paddingListIntArray[0];
                contentPaddingLeft = paddingListIntArray[0];
                contentPaddingBottom = paddingListIntArray[0];
                contentPaddingRight = paddingListIntArray[0];
                break;
            default:
                break;
        }
        pager.setPadding(contentPaddingLeft, contentPaddingTop, contentPaddingRight, contentPaddingBottom);
    }

    /**
     * The gap between pages is given in dp and converted to pixels.
     */
    private void setItemSpace(int itemSpace) {
        pager.setPageMargin(Visual.dptopx(mContext.getResources(), itemSpace));
    }

    /**
     * Scales pages vertically by distance from the centre. With scale 0.8, position 0 gives 1,
     * position ±1 gives 0.8 and position 0.5 gives 0.9. A scale of exactly 1 leaves any earlier
     * transformer in place.
     */
    private void setNonActiveScale(final float scale) {
        if (scale != 1f) pager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                page.setScaleY(scale + (1f - scale) * Math.abs(Math.abs(position) - 1f));
            }
        });
    }

    private void setDelay(int delay) {
        this.delay = delay;
    }

    private void setPeriod(int period) {
        this.period = period;
    }

    /**
     * Clearing the cache forces every row element to be rebuilt from the new dataset before the
     * stored page and sliding are applied again.
     */
    @Override
    public void setDataset(Dataset dataset) {
        super.setDataset(dataset);
        adapter.clear();
        adapter.notifyDataSetChanged();
        setActivePage(activePage);
        startSlide();
    }

    private void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
    }

    /**
     * The event fires only for a cached element that is a Page. In children mode nothing is
     * cached, so get returns null and no event fires.
     */
    private void setActivePage(int page) {
        this.activePage = page;
        if ( adapter.get(page) instanceof Page) adapter.get(page).event(EventType.CHANGE);
    }

    /**
     * ACTIVE_PAGE reports the ViewPager's current item, not the stored activePage field.
     */
    @Override
    public String getField(int field) {
        String ret = super.getField(field);
        switch (field) {
            case ACTIVE_PAGE:
                ret = String.valueOf(pager.getCurrentItem());
                break;
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private void stopTimer() {
        // Cancels the task so no further page changes are posted, and ends the timer's thread.
        timerTask.cancel();
        if (timer != null) timer.cancel();
    }

    @Override
    void init() {
    }

    @Override
    public void failBinding(Binding binding) {
    }

    /**
     * Works in two modes: the children of the Pager when no dataset is set, or one element per
     * dataset row otherwise.
     */
    private class ThisPagerAdapter extends PagerAdapter {

        @NonNull
        private final ConcurrentHashMap<Integer, ExtElement> poolChild = new ConcurrentHashMap<>();

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // In children mode the child's view is used as is, with no caching.
            if ( mDataset == null ) {
                ExtElement child = getChildren().get(position);
                View v = child.getView();
                container.addView(v);
                return v;
            } else {
                if (poolChild.containsKey(position)) {
                    final ExtElement child = poolChild.get(position);
                    container.addView(child.getView());
                    return child.getView();
                } else {
                    // Each row becomes a one-row dataset for an element built from the first child
                    // configuration. The pool map is copied, so the builder's additions do not
                    // reach the Pager's own map.
                    DatasetRow row = mDataset.getRows(position);
                    Dataset.Builder builderDataset = Dataset.newBuilder();
                    builderDataset.addRows(row);
                    ConcurrentHashMap<Integer, Dataset> poolDataset = new ConcurrentHashMap<>(mPoolDataset);
                    final ElementBuilder builderElement = new ElementBuilder(mConfiguration.getChildren(0), mContext, poolDataset);
                    builderElement.addDataset(mConfiguration.getMainDatasetId(), builderDataset.build());
                    ExtElement child = builderElement.build();
                    poolChild.put(position, child);
                    View v = child.getView();
                    container.addView(v);
                    return v;
                }
            }
        }

        /**
         * Only the view is detached; the cached element stays in poolChild, and its view is added
         * again when the page returns.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return (mDataset != null) ? mDataset.getRowsCount() : Pager.this.getChildren().size();
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-create all
         * pages.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return (view == object);
        }

        @Nullable ExtElement get(int position) {
            return poolChild.get(position);
        }

        public void clear() {
            poolChild.clear();
        }

    }

}//Pager
