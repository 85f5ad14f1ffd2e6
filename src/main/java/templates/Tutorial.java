/*
 * Turns a configured element with child elements into a paged tutorial: both ViewPagers get an
 * adapter that hands out the children's own views, and tutorialStyle picks which layout is
 * visible. The default layout has a title text, a skip text and a finish button, and the
 * full-screen layout has prev/next texts and dots. Bound attributes arrive in setBindingValue as
 * strings keyed by number and are parsed into fields, and most setters then call invalidate, which
 * reapplies every field set so far to the views. In the full-screen layout, applyPrevData and
 * applyNextData rewrite the prev/next texts, icons and listeners for the page reached. The page
 * field holds the last selected page, so the full-screen listener can tell a backward move from a
 * forward one.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import ru.selnetec.configuration.proto.Action;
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
 * Shows the child elements as pages in one of two layouts inflated together: a default layout and
 * a full-screen layout. Each has its own ViewPager, and both pagers page over the same children,
 * whose views the shown pager holds. tutorialStyle decides which layout is visible.
 */
public class Tutorial extends ExtElement{

    /**
     * Values of the transition style attribute (binding 16); invalidate's switch has no default,
     * so any other value changes no transition.
     */
    private static final int SCROLL = 0;
    private static final int DISSOLVE = 1;

    private final android.widget.LinearLayout defaultLayout;
    /**
     * Values of the tutorial style attribute (binding 17); DEFAULT shows defaultLayout and
     * FULL_SCREEN shows fullScreenLayout, while any other value leaves both visibilities as they
     * are.
     */
    private static final int DEFAULT = 0;
    private static final int FULL_SCREEN = 1;

    private View border;
    /**
     * Duration in milliseconds that FixedSpeedScroller uses for every full-screen page change
     * under DISSOLVE, so each change takes two and a half seconds.
     */
    public static final int SCROLL_DURATION = 2500;

    /**
     * Actions of the configuration's type-0 event, sent to the action manager on skip and finish
     * taps; stays null if init finds no such event.
     */
    private List<Action> touchActionsList;

    private TabLayout dots;

    /**
     * Last selected page index, written by both pagers' page-change listeners; the full-screen
     * listener compares it with the new page before overwriting it.
     */
    int page = 0;
    private android.widget.Button btnNext;

    /**
     * Boxed so that null means not bound yet; invalidate skips every setting whose field is still
     * null.
     */
    private Integer activePagerColor, defaultPagerColor, navTextColor, tutorialStyle, transitionStyle;
    private Float navTextSize;
    /**
     * Icons are loaded asynchronously from image ids and stay null until loaded, in which case
     * showPrevIcon and showNextIcon clear the drawable instead.
     */
    private BitmapDrawable prevIcon, nextIcon;
    private String skipText, nextText, prevText, title;
    private Typeface navFontFamily;

    Drawable image;
    private TextView textComent,tvSkip;
    private ViewPager pager;
    private FrameLayout frame;
    private android.widget.LinearLayout layout1, layout2, layout3;

    /**
     * Step the full-screen pager one page back or forward; built in init and attached by
     * applyPrevData and applyNextData for pages that are not at an edge.
     */
    private View.OnClickListener nextClickListener;
    private View.OnClickListener prevClickListener;


    private final ViewPager pagerViewFullScreen;
    private final android.widget.LinearLayout pagerLayoutFullScreen;
    private final TextView textPrev;
    private final TextView textNext;
    private final TabLayout dotsFullScreen;
    private final android.widget.RelativeLayout fullScreenLayout;
    /**
     * Inner layers of the two dot drawables, recolored in place by invalidate and
     * changePagerColor.
     */
    private final GradientDrawable shapeDotSelected;
    private final GradientDrawable shapeDotDefault;

    /**
     * Inflates the host layout without a parent, finds both layouts' views, gives each pager its
     * own adapter instance over the same children and links each dot strip to its pager. init runs
     * last because it reads the pagers and the views found here.
     */
    public Tutorial(final Context context, final Element element, final Configuration configuration) {
        super(context, element, configuration);

        mView = LayoutInflater.from(context).inflate(R.layout.tutorial_host, null);

        defaultLayout = (android.widget.LinearLayout) mView.findViewById(R.id.default_tutorial_layout);

        border = mView.findViewById(R.id.borderTop);
        layout1 = (android.widget.LinearLayout) mView.findViewById(R.id.main_content);
        layout2 = (android.widget.LinearLayout) mView.findViewById(R.id.linear_tutorial_1);
        layout3 = (android.widget.LinearLayout) mView.findViewById(R.id.linear_tutorial_2);
        frame =  (FrameLayout) mView.findViewById(R.id.frame_tutoriual);

        dots = (TabLayout) mView.findViewById(R.id.pager_tutorial);
        pager = (ViewPager) mView.findViewById(R.id.container);
        pager.setAdapter(new ThisPagerAdapter());
        dots.setupWithViewPager(pager);

        fullScreenLayout = (android.widget.RelativeLayout) mView.findViewById(R.id.main_container_dissolve);
        pagerViewFullScreen = (ViewPager) mView.findViewById(R.id.container_dissolve);
        pagerLayoutFullScreen = (android.widget.LinearLayout) mView.findViewById(R.id.pager_layout_dissolve);
        textPrev = (TextView) mView.findViewById(R.id.textPrev);
        textNext = (TextView) mView.findViewById(R.id.textNext);
        dotsFullScreen = (TabLayout) mView.findViewById(R.id.pager_dissolve);


        pagerViewFullScreen.setAdapter(new ThisPagerAdapter());
        dotsFullScreen.setupWithViewPager(pagerViewFullScreen);

        // The casts need both dot drawables to be layer lists whose named layer is a
        // GradientDrawable; otherwise construction throws ClassCastException.
        LayerDrawable selectedDrawable = (LayerDrawable) ContextCompat.getDrawable(context,R.drawable.pager_tutorial_selected_dot);
        LayerDrawable defaultDrawable = (LayerDrawable) ContextCompat.getDrawable(context,R.drawable.pager_tutorial_default_dot);

        shapeDotSelected = (GradientDrawable) selectedDrawable.findDrawableByLayerId(R.id.pager_selected_dot_item);
        shapeDotDefault = (GradientDrawable) defaultDrawable.findDrawableByLayerId(R.id.pager_default_dot_item);
        init();

    }

    /**
     * Applies one bound attribute after resolving its value from the binding and dataset, with
     * attr choosing the target. Colors arrive as hex without the leading '#', so "FF0000" becomes
     * "#FF0000", while ids and sizes are decimal strings. Most cases catch parse errors and keep
     * the earlier setting; cases 0, 1, 3, 4, 6 and 7 sit outside any try here.
     */
    @Override
    public void setBindingValue(int attr, Binding binding, Dataset dataset) {
        super.setBindingValue(attr, binding, dataset);

        String value = getData(binding, dataset);

        switch (attr) {
            case 0:
                setMargins(value);
                buildLayoutParams();
                break;
            case 1:
                setPadding(value);
                break;
            case 2:
                try {
                    // The same hex string is parsed for each view, so either all of the default
                    // layout's containers and texts take the color or, on a bad value, the first
                    // parse throws and none do.
                    pager.setBackgroundColor(Color.parseColor("#"+value));
                    layout1.setBackgroundColor(Color.parseColor("#"+value));
                    layout2.setBackgroundColor(Color.parseColor("#"+value));
                    layout3.setBackgroundColor(Color.parseColor("#"+value));
                    frame.setBackgroundColor(Color.parseColor("#"+value));
                    tvSkip.setBackgroundColor(Color.parseColor("#"+value));
                    textComent.setBackgroundColor(Color.parseColor("#"+value));
                } catch(Exception e) {

                }
                break;
            case 3:
                setSkipText(value);
                break;
            case 4:
                setNextText(value);
                break;
            case 5:
                try {
                    // The value is an image id; the loaded bitmap is applied inside runOnUiThread,
                    // which needs mContext to be an Activity, and only while the weak reference
                    // still resolves.
                    int nextId = Integer.parseInt(value);
                    final WeakReference<Tutorial> imageNextReference = new WeakReference<Tutorial>(this);
                    Logix.getInstance().getImage(nextId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageNextReference.get() != null) {
                                            (imageNextReference.get()).nextIcon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                                            // The loaded icon goes on tvSkip's right edge at once;
                                            // textNext shows it only through showNextIcon when the
                                            // full-screen branches run.
                                            tvSkip.setCompoundDrawablesWithIntrinsicBounds(null,null,imageNextReference.get().nextIcon,null);
                                            invalidate();
                                        }
                                    }
                                });
                            }
                        }
                        @Override
                        public void failure(){

                        }
                    });
                } catch(Exception e) {

                }
                break;
            case 6:
                // The value is a height in dp, converted to pixels by Visual.dptopx and rounded;
                // the width stays wrap_content.
                final android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.height = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                border.setLayoutParams(layoutParams);
                break;
            case 7:
                // Color of the top border line; a bad hex value throws from here.
                border.setBackgroundColor(Color.parseColor("#"+value));
                break;
            case 8:
                try {
                    int color = Color.parseColor("#"+value);
                    textComent.setTextColor(color);
                } catch(Exception e) {

                }
                break;
            case 9:
                try {
                    float f = Float.parseFloat(value);
                    // The one-argument setTextSize uses scaled-pixel units.
                    textComent.setTextSize(f);
                } catch(Exception e) {

                }
                break;
            case 10:
                try {
                    Typeface typeface = FontBuilder.load(value,mContext);
                    textComent.setTypeface(typeface);
                } catch(Exception e) {

                }
                break;
            case 11:
                try {
                    setPrevText(value);
                } catch(Exception e) {

                }
                break;
            case 12:
                try {
                    // Works like case 5 for the previous icon, but no view takes it directly;
                    // invalidate shows it through showPrevIcon when the full-screen branch runs on
                    // a page after the first.
                    int prevId = Integer.parseInt(value);
                    final WeakReference<Tutorial> imagePrevReference = new WeakReference<Tutorial>(this);

                    Logix.getInstance().getImage(prevId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imagePrevReference.get() != null) {
                                            (imagePrevReference.get()).prevIcon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                                            invalidate();
                                        }
                                    }
                                });

                            }
                        }
                        @Override
                        public void failure(){

                        }
                    });
                } catch(Exception e) {

                }
                break;
            case 13:
                try {
                    setNavFontFamily(FontBuilder.load(value,mContext));
                } catch(Exception e) {

                }
                break;
            case 14:
                try {
                    setNavTextSize(Float.parseFloat(value));
                } catch(Exception e) {

                }
                break;
            case 15:
                try {
                    setNavTextColor(Color.parseColor("#"+value));
                } catch(Exception e) {

                }
                break;
            case 16:
                try {
                    // Expects SCROLL (0) or DISSOLVE (1).
                    setTransitionStyle(Integer.parseInt(value));
                } catch(Exception e) {

                }
                break;
            case 17:
                try {
                    // Expects DEFAULT (0) or FULL_SCREEN (1).
                    setTutorialStyle(Integer.parseInt(value));
                } catch(Exception e) {

                }
                break;
            case 18:
                try {
                    setActivePagerColor(Color.parseColor("#"+value));
                } catch(Exception e) {

                }
                break;
            case 19:
                try {
                    setDefaultPagerColor(Color.parseColor("#"+value));
                } catch(Exception e) {

                }
                break;
            default:
                break;
        }
    }

    /**
     * Reapplies every stored setting to the views, so setters can run in any order. Each call
     * repeats all earlier work, including installing a new transformer and scroller and replacing
     * listeners. Under FULL_SCREEN it rebuilds the prev/next texts for the current page from
     * scratch.
     */
    private void invalidate() {
        if(prevText != null && !prevText.equals(""))
            textPrev.setText(prevText);

        if(nextText != null && !nextText.equals(""))
            textNext.setText(nextText);

        if(navFontFamily != null) {
            textPrev.setTypeface(navFontFamily);
            textNext.setTypeface(navFontFamily);
        }

        if(navTextColor != null) {
            textPrev.setTextColor(navTextColor);
            textNext.setTextColor(navTextColor);
        }

        if(navTextSize != null) {
            textPrev.setTextSize(TypedValue.COMPLEX_UNIT_SP,navTextSize);
            textNext.setTextSize(TypedValue.COMPLEX_UNIT_SP,navTextSize);
        }

        // Dots are recolored only once both colors are known; changePagerColor then reruns the
        // full-screen dot setup.
        if (defaultPagerColor != null && activePagerColor != null) {
            shapeDotDefault.setColor(defaultPagerColor);
            shapeDotSelected.setColor(activePagerColor);
            changePagerColor();
        }

        if(transitionStyle!=null){
            switch(transitionStyle){
                case SCROLL:
                    // SCROLL installs a transformer on the default pager that changes nothing,
                    // which leaves the plain slide.
                    pager.setPageTransformer(false, new ViewPager.PageTransformer() {

                        @Override
                        public void transformPage(View page, float position) { }
                    });
                    break;
                case DISSOLVE:
                    // DISSOLVE acts only on the full-screen pager.
                    pagerViewFullScreen.setPageTransformer(false, new FadePagerTransformer());
                    // Swap the pager's private scroller to slow the page change down
                    try {
                        Field mScroller;
                        // Reads the support ViewPager's private mScroller field by reflection; any
                        // failure is swallowed and the pager keeps its own scroll speed.
                        mScroller = ViewPager.class.getDeclaredField("mScroller");
                        mScroller.setAccessible(true);
                        FixedSpeedScroller scroller = new FixedSpeedScroller(mContext);
                        scroller.setmDuration(SCROLL_DURATION);
                        mScroller.set(pagerViewFullScreen, scroller);

                    } catch (Exception ex) { }
                    break;
            }
        }

        // Every call syncs page with the shown pager and rewires the button listeners for the chosen style.
        if(tutorialStyle != null) {
            page = tutorialStyle == FULL_SCREEN ? pagerViewFullScreen.getCurrentItem() : pager.getCurrentItem();
            switch(tutorialStyle) {
                case DEFAULT:
                    fullScreenLayout.setVisibility(View.GONE);
                    defaultLayout.setVisibility(View.VISIBLE);
                    // Under DEFAULT both the finish button and tvSkip send the touch-event
                    // actions, with this element as the source.
                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(touchActionsList,Tutorial.this);
                        }
                    });
                    tvSkip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(touchActionsList,Tutorial.this);
                        }
                    });
                    break;

                case FULL_SCREEN:
                    fullScreenLayout.setVisibility(View.VISIBLE);
                    defaultLayout.setVisibility(View.GONE);

                    // The full-screen texts start in their first-page form and are then corrected
                    // for the current page by the two apply methods.
                    textPrev.setText(skipText);
                    textPrev.setCompoundDrawablePadding(5);
                    showPrevIcon(false);
                    textNext.setText(nextText);
                    textNext.setCompoundDrawablePadding(5);
                    showNextIcon(true);

                    // Trace with 3 pages on page 2: applyPrevData gives prev its prevText, icon
                    // and back listener, then applyNextData turns next into skipText that sends
                    // the actions. With one page both texts read skipText.
                    int currentItem = pagerViewFullScreen.getCurrentItem();
                    int size = pagerViewFullScreen.getAdapter().getCount();
                    if(currentItem == 0) {
                        applyPrevData(currentItem,0);
                    } else {
                        applyPrevData(currentItem,size);
                    }
                    applyNextData(currentItem,size);
                    break;
            }
        }
    }

    /**
     * On page 0, prev reads skipText without an icon and sends the touch actions. On later pages
     * prev takes prevText with its icon and steps back, and next is reset to its stepping form
     * too, because the backward listener calls only this method and must undo the last page's skip
     * form.
     */
    private void applyPrevData(int currentItem, int size) {
        if(currentItem == 0) {
            textPrev.setText(skipText);
            showPrevIcon(false);
            textPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logix.getInstance().getActionManager().putActions(touchActionsList, Tutorial.this);
                }
            });
        } else {
            if(currentItem > 0) {
                textNext.setText(nextText);
                textNext.setOnClickListener(nextClickListener);
                showNextIcon(true);
            }
            textPrev.setText(prevText);
            showPrevIcon(true);
            textPrev.setOnClickListener(prevClickListener);
        }
    }

    /**
     * On the last page, next becomes skipText, drops its icon and sends the touch actions. On a
     * middle page both texts take their stepping form, and otherwise only next is reset. The
     * last-page test comes first, so a single page at index 0 shows skip. With 4 pages, page 3
     * gives skip, pages 1 and 2 give prev and next, and page 0 gives next alone.
     */
    private void applyNextData(int currentItem, int size) {
        if(currentItem == size - 1) {
            textNext.setText(skipText);
            showNextIcon(false);
            textNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logix.getInstance().getActionManager().putActions(touchActionsList, Tutorial.this);
                }
            });
        } else if(currentItem > 0 && currentItem < size - 1) {
            // A middle page also restores prev, since a forward move from page 0 left prev in its
            // skip form.
            textPrev.setText(prevText);
            textPrev.setOnClickListener(prevClickListener);
            showPrevIcon(true);
            textNext.setText(nextText);
            textNext.setOnClickListener(nextClickListener);
            showNextIcon(true);
        } else {
            textNext.setText(nextText);
            textNext.setOnClickListener(nextClickListener);
            showNextIcon(true);
        }
    }

    @Override
    public int getAlign() {
        return mAlign;
    }
    /**
     * Each page is the child element's own view, added to and removed from the container directly.
     * The page key is that view. A view sits in one pager at a time, so it is taken from the other
     * pager first, and every data change re-instantiates all pages.
     */
    private class ThisPagerAdapter extends PagerAdapter {
        /**
         * The scale type follows tutorialStyle when the page is built: CENTER_CROP for full
         * screen, CENTER_INSIDE otherwise, including before any style is bound.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getChildren().get(position).getView();
            if(tutorialStyle != null && tutorialStyle == 1) {
                if(view instanceof ImageView) {
                    ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                if(view instanceof ImageView) {
                    ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
            // Detaching first is required because addView throws IllegalStateException for a view
            // that still has a parent, such as the other pager.
            if(view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            container.addView(view);
            return view;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return getChildren().size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    /**
     * Finishes setup after the constructor: finds the default-layout controls, moves both pagers
     * to page, attaches the page listeners, reads the touch event's actions and builds the step
     * listeners. It must run before any binding, since setBindingValue uses tvSkip, btnNext and
     * textComent found here.
     */
    @Override
    void init() {
        tvSkip = (TextView) mView.findViewById(R.id.tvSkip);
        btnNext = (android.widget.Button) mView.findViewById(R.id.btnNext);
        // The finish button stays hidden until the default pager reaches its last page.
        btnNext.setVisibility(View.INVISIBLE);

        tvSkip.setTypeface(FontBuilder.load("Lato-Regular",mContext));
        pager.setCurrentItem(page);
        pagerViewFullScreen.setCurrentItem(page);
        textComent = (TextView) mView.findViewById(R.id.textComent);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { }
            @Override
            public void onPageSelected(int page) {

                // If the new page's child gives no title, title keeps the previous page's value,
                // and that title is shown again.
                Tutorial.this.page = page;
                if(getChildren().get(page) instanceof ITitle) {
                    Tutorial.this.title = ((ITitle)getChildren().get(Tutorial.this.page)).getTitle();
                }

                if (Tutorial.this.title == null) {
                    // Nothing has provided a title yet, so the current text stays.
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textComent.setText(android.text.Html.fromHtml(Tutorial.this.title, android.text.Html.FROM_HTML_MODE_COMPACT));
                } else {
                    textComent.setText(android.text.Html.fromHtml(Tutorial.this.title));
                }
                // On the last page the skip text hides and the finish button shows; with 3 pages,
                // page 2 shows the button and pages 0 and 1 show skip.
                tvSkip.setVisibility(page == pager.getAdapter().getCount() - 1 ? View.INVISIBLE:View.VISIBLE);
                btnNext.setVisibility(page == pager.getAdapter().getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int page) {
            }
        });
        pagerViewFullScreen.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) { }

            @Override
            public void onPageSelected(int page) {
                int size = pagerViewFullScreen.getAdapter().getCount();

                // The stored page still holds the previous selection here, so a lower new page
                // means a backward move; page is updated only after the texts are set. Going from
                // page 2 to 1 of 4 runs applyPrevData(1, 4), which gives both texts their stepping
                // form.
                if(Tutorial.this.page > page) {
                    applyPrevData(page,size);
                } else {
                    applyNextData(page,size);
                }

                Tutorial.this.page = page;
            }

            @Override
            public void onPageScrollStateChanged(int page) {
            }

        });

        // Only type-0 events are read; if several exist, the actions of the last one are kept.
        for(Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0:
                    setTouchActionsList(event.getActionsList());
                    break;
            }
        }

        prevClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the pager's current item instead of page and animates the move; ViewPager
                // clamps a target past either end to the valid range.
                int currentItem = pagerViewFullScreen.getCurrentItem();
                pagerViewFullScreen.setCurrentItem(currentItem - 1, true);
            }
        };

        nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = pagerViewFullScreen.getCurrentItem();
                pagerViewFullScreen.setCurrentItem(currentItem + 1, true);
            }
        };
    }

    @Override
    public void failBinding(Binding binding) {

    }

    private void buildLayoutParams() {

    }

    /**
     * After the base adds the child, both adapters are notified so each pager recounts and
     * rebuilds its pages, and postInit shows the first child's title.
     */
    @Override
    public void addChild(ExtElement extElement) {
        super.addChild(extElement);
        pager.getAdapter().notifyDataSetChanged();
        pagerViewFullScreen.getAdapter().notifyDataSetChanged();
        buildLayoutParams();
        postInit();
    }

    /**
     * RelativeLayout params also get CENTER_IN_PARENT; only the default pager receives these
     * params, and the full-screen pager keeps its own layout.
     */
    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams layoutParams) {
        super.setLayotParams(layoutParams);
        if (layoutParams instanceof android.widget.RelativeLayout.LayoutParams) {
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) layoutParams;
            params.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        }
        pager.setLayoutParams(layoutParams);
    }
    /**
     * Shows the first child's title, parsed as HTML, before any page-change event has fired.
     * Requires at least one child; a child without a title leaves the text as it is.
     */
    private void postInit(){
        if(getChildren().get(0) instanceof ITitle && ((ITitle) getChildren().get(0)).getTitle() != null) {
            textComent.setText(((ITitle) getChildren().get(0)).getTitle());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textComent.setText(android.text.Html.fromHtml(((ITitle) getChildren().get(0)).getTitle(), android.text.Html.FROM_HTML_MODE_COMPACT));
            } else {
                textComent.setText(android.text.Html.fromHtml(((ITitle) getChildren().get(0)).getTitle()));
            }
        }
    }
    public void setPrevText(String prevText) {
        this.prevText = prevText;
        invalidate();
    }

    public void setNavFontFamily(Typeface navFontFamily) {
        this.navFontFamily = navFontFamily;
        invalidate();
    }

    /**
     * invalidate applies this size in scaled pixels to both navigation texts.
     */
    public void setNavTextSize(float navTextSize) {
        this.navTextSize = navTextSize;
        invalidate();
    }

    public void setNavTextColor(int navTextColor) {
        this.navTextColor = navTextColor;
        invalidate();
    }

    public void setTransitionStyle(int transitionStyle) {
        this.transitionStyle = transitionStyle;
        invalidate();
    }
    /**
     * Setting the style also reruns invalidate, which switches the visible layout and rewires the
     * listeners for that style.
     */
    public void setTutorialStyle(int tutorialStyle) {
        this.tutorialStyle = tutorialStyle;
        invalidate();
        // The shown pager takes the child views back, as the other pager may hold them.
        (tutorialStyle == FULL_SCREEN ? pagerViewFullScreen : pager).getAdapter().notifyDataSetChanged();
    }

    /**
     * Calls no invalidate; every listener reads this field when clicked, so a list set later still
     * takes effect.
     */
    public void setTouchActionsList(List<Action> actionsList){
        this.touchActionsList = actionsList;
    }

    /**
     * Calls no invalidate, so the full-screen texts show the new skip text only after the next
     * invalidate or page change.
     */
    public void setSkipText(String skipText){
        this.skipText = skipText;
        tvSkip.setText(this.skipText);
    }

    /**
     * btnNext shows the same text as the full-screen next step.
     */
    public void setNextText(String nextText){
        this.nextText = nextText;
        btnNext.setText(nextText);
        invalidate();

    }

    public void setActivePagerColor(int color) {
        this.activePagerColor = color;
        invalidate();
    }
    public void setDefaultPagerColor(int color) {
        this.defaultPagerColor = color;
        invalidate();
    }

    /**
     * The prev icon sits on the left edge and the next icon on the right; each is cleared when
     * hidden or not loaded yet.
     */
    private void showPrevIcon(boolean show) {
        if(!show || prevIcon == null) {
            textPrev.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            textPrev.setCompoundDrawablesWithIntrinsicBounds(prevIcon, null, null, null);
        }
    }

    private void showNextIcon(boolean show) {
        if(!show || nextIcon == null) {
            textNext.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            textNext.setCompoundDrawablesWithIntrinsicBounds(null, null, nextIcon, null);
        }
    }
    /**
     * Cancels the slide by shifting each page back by its own offset, so pages stay in place and
     * only their alpha changes. A page at position 0.25 is drawn in place at 75% opacity, and one
     * at 1 or beyond is invisible.
     */
    public class FadePagerTransformer implements ViewPager.PageTransformer{
        @Override
        public void transformPage(View view, float position) {
            view.setTranslationX(view.getWidth() * -position);

            if(position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                view.setAlpha(1.0F);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }
    /**
     * Scroller that swaps every requested duration for mDuration, which is 5000 ms until
     * setmDuration changes it; invalidate sets SCROLL_DURATION.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 5000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        public int getmDuration() {
            return mDuration;
        }

        public void setmDuration(int mDuration) {
            this.mDuration = mDuration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Recolors each dot shape that has a color and reruns the full-screen dot setup with
     * autoRefresh on; the default dot strip is not set up again.
     */
    public void changePagerColor() {

        if(defaultPagerColor!=null) {
            shapeDotDefault.setColor(defaultPagerColor);
        }
        if(activePagerColor!=null) {
            shapeDotSelected.setColor(activePagerColor);
        }
        dotsFullScreen.setupWithViewPager(pagerViewFullScreen,true);
    }
}
