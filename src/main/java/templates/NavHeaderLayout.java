/*
 * Builds a navigation header from the navigation_header layout: a toolbar with a title, an image,
 * a container and a relative layout that receives child elements. The flag chosen at construction
 * picks either a menu icon that opens the drawer or a back arrow that calls Logix back; type-0
 * events then replace that click handler with configured actions. setBindingValue switches on the
 * binding type to style the title, size the header, load the navigation and overflow icons
 * asynchronously, and set colors and border values. Each color or border setter stores its field
 * and calls buildBorder, which redraws the toolbar and shadow backgrounds from all stored values,
 * so those setters can arrive in any order.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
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

public class NavHeaderLayout extends ExtElement {
    private Toolbar toolbar;
    /**
     * Bottom-edge color passed to buildBorderDrawable; the width below is rounded to a whole
     * number there.
     */
    private int borderBottomColor;
    private float borderBottomWidth;
    private RelativeLayout rl;
    /**
     * Header height from binding type 8, converted by Visual.dptopx; 0 means wrap content.
     */
    private int height;
    private int bottomWidth;
    private android.widget.LinearLayout navLatoutContainer;
    private ImageView imageView;
    private TextView title;
    /**
     * Colors are nullable so an unset value can be told apart; buildBorder treats a null
     * background as 0 and uses the gradient only when both ends are set.
     */
    private Integer backgroundColor;
    private Integer gradientColorBottom;
    private Integer gradientColorTop;
    private Integer shadowColor;
    private int bottomColor;
    private Bitmap icon;
    private View border;
    private View shadowView;

    private List<String> menu;
    /**
     * 1 selects the menu icon and the drawer opener; any other value selects the back arrow.
     */
    private final int flag;

    public NavHeaderLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // init runs before flag is assigned here, so initViews reads the default 0 and sets up the
        // back arrow.
        init();
        flag = 0;
    }

    public NavHeaderLayout(Context context, Element element, Configuration configuration, int flag) {
        super(context, element, configuration);
        // flag is assigned before init so that initViews sees the given value.
        this.flag = flag;
        init();
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.navigation_header, null);

        initViews();

        // These listeners are set after initViews, so a type-0 event replaces the drawer or back
        // handler; with several such events the last one wins.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0:
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), NavHeaderLayout.this);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private void initViews() {
        toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        title = (TextView) mView.findViewById(R.id.toolbar_title);
        imageView = (ImageView) mView.findViewById(R.id.image);
        navLatoutContainer = (android.widget.LinearLayout) mView.findViewById(R.id.container);
        rl = (RelativeLayout) mView.findViewById(R.id.navigation_header_rl);

        // Context.getDrawable needs API 21; on those devices the icon is tinted red before use,
        // while older devices get the untinted resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable upArrow;
            if (flag == 1) {
                upArrow = mContext.getDrawable(R.drawable.ic_navigation_menu);
            } else {
                upArrow = mContext.getDrawable(R.drawable.ic_arrow_back_black_24dp);
            }
            upArrow.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(upArrow);
        } else {
            if (flag == 1) {
                toolbar.setNavigationIcon(R.drawable.ic_navigation_menu);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            }
        }

        // Without an AppCompatActivity context, no default navigation handler is installed.
        if (mContext instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) mContext;
            if (flag == 1) {
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The drawer is looked up in the activity at tap time, and a missing
                        // drawer makes the tap do nothing.
                        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                        if (drawer != null) {
                            drawer.openDrawer(Gravity.LEFT);
                        }
                    }
                });
            } else {
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logix.getInstance().back();
                    }
                });
            }
        }
    }

    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
        super.setBindingValue(type, binding, dataset);
        int value;
        String data = getData(binding, dataset);

        switch (type) {
            case 0:
                // Cases 0 and 1 pass the raw binding value rather than the dataset-resolved data;
                // after a margin change, buildLayoutParams reapplies the stored height to the
                // current params.
                setPadding(binding.getValue());
                break;
            case 1:
                setMargins(binding.getValue());
                buildLayoutParams();
                break;
            case 2:
                try {
                    title.setText(getData(binding, dataset));
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // Hex text color without the hash; surrounding spaces are trimmed before
                    // parsing.
                    title.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    // Whole sp units; a value that is not a number leaves the size unchanged.
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(binding.getValue()));
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    title.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    // Alignment edits the title's existing params: 1 means left with left gravity,
                    // 2 centered, 3 right. addRule with 0 clears a rule, so only one placement
                    // remains, and other values add only vertical centering. If the title's params
                    // are not RelativeLayout params, the cast throws and nothing changes.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    switch (binding.getValue()) {
                        case "1":
                            title.setGravity(Gravity.LEFT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                            break;
                        case "2":
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                            break;
                        case "3":
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            break;
                    }
                } catch (Exception e) {
                }
                break;
            case 7:
                try {
                    setBackgroundColor(Color.parseColor("#" + data));
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    // A bad number keeps the previous height, but the params are rebuilt either
                    // way.
                    height = Integer.parseInt(binding.getValue());
                } catch (Exception e) {
                }
                buildLayoutParams();
                break;
            case 9:
                try {
                    // Tints the current navigation icon; with no icon set, the call throws and the
                    // exception is ignored.
                    Drawable icon = toolbar.getNavigationIcon();
                    icon.setColorFilter(Color.parseColor("#" + binding.getValue()), PorterDuff.Mode.SRC_ATOP);
                    toolbar.setNavigationIcon(icon);
                } catch (Exception e) {
                }
                break;
            case 11:
                try {
                    // The toolbar is held weakly and checked on the UI thread before the loaded
                    // bitmap is applied.
                    final WeakReference toolBarWeakReference = new WeakReference<>(toolbar);
                    // Case 11 loads an image by numeric id and sets it as the navigation icon; a
                    // value that is not a number skips the request.
                    value = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(value, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            // The bitmap is wrapped in the callback and applied inside
                            // runOnUiThread, which requires mContext to be an Activity.
                            final Drawable buffer = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            Activity activity = (Activity) mContext;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toolbar toolbarBuffer = (Toolbar) toolBarWeakReference.get();
                                    // Nothing is set below API 16, or once the toolbar has been
                                    // collected.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && toolbarBuffer != null){
                                        toolbarBuffer.setNavigationIcon(buffer);
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                }
                break;
            case 12:
                try {
                    final WeakReference toolBarWeakRef = new WeakReference<>(toolbar);
                    // Case 12 works like case 11 but sets the overflow menu icon instead.
                    value = Integer.parseInt(binding.getValue());

                    Logix.getInstance().getImage(value, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            final Drawable buffer = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            Activity activity = (Activity) mContext;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toolbar toolbarBuffer = (Toolbar) toolBarWeakRef.get();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && toolbarBuffer != null){
                                        toolbarBuffer.setOverflowIcon(buffer);
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                }
                break;
            case 13:
                try {
                    // An unparsable width falls back to 0.
                    setBorderBottomWidth(Float.parseFloat(data));
                } catch (Exception e) {
                    setBorderBottomWidth(0);
                }
                break;
            case 14:
                try {
                    setBorderBottomColor(Color.parseColor("#" + binding.getValue()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 19:
                try {
                    // A bad color clears the stored end, and buildBorder then drops the gradient
                    // because both ends are needed.
                    setGradientColorTop(Color.parseColor("#" + data));
                } catch (Exception e) {
                    setGradientColorTop(null);
                    e.printStackTrace();
                }
                break;
            case 20:
                try {
                    setGradientColorBottom(Color.parseColor("#" + data));
                } catch (Exception e) {
                    setGradientColorBottom(null);
                    e.printStackTrace();
                }
                break;
            case 21:
                try {
                    setShadowColor(Color.parseColor("#" + data));
                } catch (Exception e) {
                    // A bad shadow color clears it; buildBorder then leaves the container's
                    // previous background as it is.
                    setShadowColor(null);
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {
    }

    /**
     * heightParam creates the layout params when mView has none yet, and otherwise replaces the
     * height of the params already attached. RelativeLayout params also get the top-alignment rule.
     */
    private void buildLayoutParams() {
        // A height of 0 gives WRAP_CONTENT; any other value is converted by Visual.dptopx.
        int heightParam = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : Visual.dptopx(mContext.getResources(), (height));
        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
        if (layoutParams == null)
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightParam);
        else
            layoutParams.height = heightParam;

        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            // Rule changes are wrapped so that a failure there still leaves the new height applied
            // below.
            try {
                ((RelativeLayout.LayoutParams) layoutParams).alignWithParent = true;
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } catch (Exception e) {
            }
        }

        mView.setLayoutParams(layoutParams);
    }

    @Override
    public void addChild(ExtElement element) {
        super.addChild(element);
        // After the base addChild, the child's view is added to the inner relative layout, not to
        // the toolbar.
        rl.addView(element.getView());
    }

    private void buildBorder() {
        // The gradient array is built only when both ends are set, e.g. a top color with a null
        // bottom gives no gradient.
        int[] colors = null;
        if (gradientColorBottom != null && gradientColorTop != null)
            colors = new int[]{gradientColorTop, gradientColorBottom};

        if (shadowColor != null) {
            // The shadow drawable runs bottom to top on the container; below API 16 the container
            // gets the flat shadow color instead.
            Drawable drawable = buildShadowDrawable(shadowColor, GradientDrawable.Orientation.BOTTOM_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                navLatoutContainer.setBackground(drawable);
            else
                navLatoutContainer.setBackgroundColor(shadowColor);
        }

        // An unset background becomes 0, a fully transparent color, and the border width is
        // rounded, e.g. 1.5 becomes 2.
        Drawable drawable = buildBorderDrawable(backgroundColor != null ? backgroundColor : 0, borderBottomColor, 0, 0, 0, Math.round(borderBottomWidth), GradientDrawable.Orientation.TOP_BOTTOM, colors);

        // Below API 16 the toolbar background is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            toolbar.setBackground(drawable);
    }

    public void setGradientColorTop(Integer gradientColorTop) {
        this.gradientColorTop = gradientColorTop;
        buildBorder();
    }

    public void setGradientColorBottom(Integer gradientColorBottom) {
        this.gradientColorBottom = gradientColorBottom;
        buildBorder();
    }

    public void setShadowColor(Integer shadowColor) {
        this.shadowColor = shadowColor;
        buildBorder();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        buildBorder();
    }

    public void setBorderBottomWidth(float width) {
        this.borderBottomWidth = width;
        buildBorder();
    }

    public void setBorderBottomColor(int color) {
        this.borderBottomColor = color;
        buildBorder();
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public int getAlign() {
        return 0;
    }
}
