/*
 * Builds an expandable block: a header with title text, an optional left icon and an arrow, above
 * a content area that holds child element views and is shown or hidden on tap. Configuration
 * bindings arrive in setBindingValue by index and set padding, margins, titles, colors, borders,
 * icons and the expanded state. Images are fetched asynchronously through Logix and applied on the
 * UI thread. setExpanded moves padding and background between the header layouts and redraws the
 * border. On expand it stores the screen position in fields 28 and 29, which getField returns only
 * while the view is taller than half the screen.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.LineHeightSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.SpannableOppositeText;
import ru.selnetec.utils.Visual;

/**
 * Представление расширяемого текстового элемента
 */
public class ExpandedItem extends ExtElement {
    /**
     * Fraction of the display height the view must exceed before getField reports its position; on
     * a 1920 px tall display the view must be taller than 960 px.
     */
    public static final double CONTENT_MIN_HEIGHT_KOEF = 0.5;

    /**
     * Field index for the on-screen X coordinate; it matches binding index 28 in setBindingValue.
     */
    private static final int X_POSITION = 28;

    /**
     * Field index for the on-screen Y coordinate; it matches binding index 29.
     */
    private static final int Y_POSITION = 29;

    public static final int X_POSITION_INDEX = 0;

    public static final int Y_POSITION_INDEX = 1;

    /**
     * Field and binding index for the expanded state, written as "1" or "0"; getField answers it
     * from the live state.
     */
    public static final int IS_EXPANDED_INDEX = 17;

    private Element element;
    private boolean expanded;
    /**
     * Arrow drawn at the right end of the header: expand_less while open, expand_more while
     * closed; bindings 9 and 8 may replace them with loaded images.
     */
    private Drawable expand_less, expand_more;
    private TextView textView;
    private ImageView imageLeftView;
    private android.widget.LinearLayout linear;
    private android.widget.LinearLayout linearParent;
    private android.widget.LinearLayout textsLayout;
    /**
     * Header fill while collapsed; expandedColor replaces it while open.
     */
    private int backgroundColor;
    private int expandedColor;
    /**
     * Border widths are held in pixels after conversion from the dp values in the bindings.
     */
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;
    private int contentBgColor;
    /**
     * Stays null until binding 6 arrives; invalidate skips alignment while it is null.
     */
    private Integer textAlign;
    private Integer expandedValue;
    /**
     * initViews attaches this listener to the root view once.
     */
    private View.OnClickListener mDefaultOnClickLixtener;
    private String padding;
    private String margin;
    private String title;
    private String addTitleOne;
    private String addTitleTwo;
    private Drawable imageLeft;
    private float imageLeftHeight;
    private float imageLeftWidth;
    private int imageLeftId;

    private boolean mIsScrollAllowed;


    public ExpandedItem(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        // The layout is inflated without a parent, so its layout params stay null until
        // buildLayoutParams or a parent supplies them.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.expander, null);
        // Context.getDrawable exists from API 21; older versions use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expand_less = mContext.getDrawable(R.drawable.ic_expand_less);
            expand_more = mContext.getDrawable(R.drawable.ic_expand_more);
        } else {
            expand_less = mContext.getResources().getDrawable(R.drawable.ic_expand_less);
            expand_more = mContext.getResources().getDrawable(R.drawable.ic_expand_more);
        }
        initViews();
        // Starts collapsed; this must follow initViews, because setExpanded does nothing while
        // linear is null.
        setExpanded(false);
    }

    @Override
    public void addChild(ExtElement view) {
        // A child's view goes into the content area, so it hides and shows with it; children
        // without a view are only registered by the superclass.
        super.addChild(view);
        if (view.getView() != null) {
            linear.addView(view.getView());
        }
    }

    private void initViews() {
        textView = mView.findViewById(R.id.expanded_list_view_item);
        imageLeftView = mView.findViewById(R.id.expanded_left_icon);
        linear = mView.findViewById(R.id.expanded_list_view_content);
        linearParent = mView.findViewById(R.id.expander_parent_layout);
        textsLayout = mView.findViewById(R.id.textsLayout);
        // Each tap event of type 0 replaces the listener, so with several such events only the
        // last one's actions run.
        for (final Event event : mConfiguration.getEventsList()) {
            // событие нажатия
            if (event.getType() == 0) {
                setDefaultOnClickLixtener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The state flips before the field and the actions run, so both see the
                        // new value.
                        setExpanded(!expanded);
                        setField(IS_EXPANDED_INDEX, expanded ? "1" : "0");
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), ExpandedItem.this);

                    }
                });
            }
        }

        // With no tap event configured, a tap still toggles the block but runs no actions.
        if (mDefaultOnClickLixtener == null) {
            setDefaultOnClickLixtener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(!expanded);
                    setField(IS_EXPANDED_INDEX, expanded ? "1" : "0");
                }
            });
        }
        mView.setOnClickListener(mDefaultOnClickLixtener);
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        // The superclass handles the binding first; the value is then applied here by index.
        super.setBindingValue(index, binding, dataset);
        String value = getData(binding, dataset);
        int imageId;
        switch (index) {
            case 0:
                setPadding(value);
                break;
            case 1:
                setMargins(value);
                buildLayoutParams();
                break;
            case 2:
                setTitle(value);
                break;
            case 3:
                try {
                    // Colors arrive as hex digits without '#', e.g. "FF0000" becomes "#FF0000";
                    // text that fails to parse leaves the color unchanged.
                    textView.setTextColor(Color.parseColor("#" + value.trim()));
                } catch (Exception ignored) {
                }
                break;
            case 4:
                try {
                    // Size in sp; a non-integer such as "14.5" fails to parse and is ignored.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(value));
                } catch (Exception ignored) {
                }
                break;
            case 5:
                try {
                    textView.setTypeface(FontBuilder.load(value, mContext));
                } catch (Exception ignored) {
                }
                break;
            case 6:
                // Centering is applied first and stays for values outside 1 to 4, including "0"
                // and text that fails to parse.
                setTextAlign(View.TEXT_ALIGNMENT_CENTER);
                int align;
                try {
                    align = Integer.parseInt(value);
                } catch (Exception e) {
                    align = 0;
                }
                switch (align) {
                    case 1:
                        setTextAlign(View.TEXT_ALIGNMENT_TEXT_START);
                        break;
                    case 2:
                        setTextAlign(View.TEXT_ALIGNMENT_CENTER);
                        break;
                    case 3:
                        setTextAlign(View.TEXT_ALIGNMENT_TEXT_END);
                        break;
                    case 4:
                        // INHERIT is also the only alignment under which invalidate places the
                        // extra titles on the opposite side.
                        setTextAlign(View.TEXT_ALIGNMENT_INHERIT);
                        break;
                }
                break;
            case 7:
                try {
                    // Only stored; it shows when setExpanded or a border binding next calls
                    // setBorder.
                    backgroundColor = Color.parseColor("#" + value);
                } catch (Exception ignored) {
                }
                break;
            case 8:
                try {
                    imageId = Integer.parseInt(value);
                    // The callback may run off the UI thread, so the new collapsed arrow is shown
                    // by re-running setExpanded through the Activity; mContext must be an
                    // Activity. On failure the default arrow stays.
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object object) {
                            Drawable d = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            expand_more = d;
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setExpanded(expanded);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ignored) {
                }
                break;
            case 9:
                try {
                    imageId = Integer.parseInt(value);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object object) {
                            Drawable d = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            // Same flow as binding 8, but it replaces the arrow shown while
                            // expanded.
                            expand_less = d;
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setExpanded(expanded);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ignored) {
                }
                break;
            case 10:
                try {
                    // The width is given in dp; text that fails to parse leaves the border
                    // unchanged.
                    borderTopWidth = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            case 11:
                try {
                    borderTopColor = Color.parseColor("#" + value);
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            case 12:
                try {
                    borderBottomWidth = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            case 13:
                try {
                    borderBottomColor = Color.parseColor("#" + value);
                    setBorder();
                } catch (Exception ignored) {
                }
                break;
            case 14:
                try {
                    // Only stored; setExpanded applies it to the header when the block opens.
                    expandedColor = Color.parseColor("#" + value);
                } catch (Exception ignored) {
                }
                break;
            case 17: {
                try {
                    // Only 1 expands; any other integer collapses, and so does text that fails to
                    // parse.
                    setExpandedValue(Integer.parseInt(value));
                } catch (Exception e) {
                    setExpanded(false);
                }
                break;
            }
            case 18:
                try {
                    setContentBgColor(Color.parseColor("#" + value));
                } catch (Exception ignored) {
                }
                break;
            case 22:
                try {
                    // Starts an asynchronous load; the icon stays hidden until the image arrives.
                    setImageLeftId(Integer.parseInt(value));
                } catch (Exception ignored) {
                }
                break;
            case 23:
                try {
                    // Height is only stored and takes effect when binding 24 calls
                    // setImageLeftSize; text that fails to parse resets it to 0, which means wrap
                    // content.
                    setImageLeftHeight(Float.parseFloat(value));
                } catch (Exception e) {
                    setImageLeftHeight(0);
                }
                break;
            case 24:
                try {
                    setImageLeftWidth(Float.parseFloat(value));
                } catch (Exception e) {
                    setImageLeftWidth(0);
                }
                break;
            case 25:
                try {
                    // Expects "left right" in dp; see setPaddingText.
                    setPaddingText(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 26:
                try {
                    setAddTitleOne(value);
                } catch (Exception ignored) {
                }
                break;
            case 27:
                try {
                    setAddTitleTwo(value);
                } catch (Exception ignored) {
                }
                break;
            case 28:
                try {
                    // Stores the position only; the next expand overwrites it with the measured
                    // location.
                    setXPosition(Integer.parseInt(value));
                } catch (Exception ignored) {
                }
                break;
            case 29:
                try {
                    setYPosition(Integer.parseInt(value));
                } catch (Exception ignored) {
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public Element getElement() {
        return mElement;
    }

    /**
     * Does nothing before initViews has found linear. Collapsed, the padding sits on linearParent;
     * expanded, it moves to textsLayout so the expanded fill reaches the edges.
     */
    public void setExpanded(boolean e) {
        if (linear != null) {
            expanded = e;
            if (expanded) {
                linear.setVisibility(View.VISIBLE);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, expand_less, null);
                linearParent.setPadding(0, 0, 0, 0);
                textsLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                linear.setBackgroundColor(contentBgColor);
                textsLayout.setBackgroundColor(expandedColor);
                textView.setBackgroundColor(expandedColor);
                // Called after expanded is updated, so setBorder picks the fill for the new state.
                setBorder();
                setScreenPosition();
            } else {
                linear.setVisibility(View.GONE);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, expand_more, null);
                textsLayout.setPadding(0, 0, 0, 0);
                linearParent.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                textsLayout.setBackgroundColor(backgroundColor);
                textView.setBackgroundColor(backgroundColor);
                setBorder();
            }
        }
    }

    // Получение текущей позиции фрейма на экране в пикселах
    private void setScreenPosition()
    {
        // getLocationOnScreen fills this array with x then y in pixels.
        int[] location = new int[2];
        mView.getLocationOnScreen(location);
        setXPosition(location[0]);
        setYPosition(location[1]);

        // Written through setField; reads go through getField, which blanks them for short
        // content.
        setField(X_POSITION, Integer.toString(mXPosition));
        setField(Y_POSITION, Integer.toString(mYPosition));
    }


    private int mXPosition;
    private int mYPosition;

    private void setBorder() {
        // The local shadows the field: the collapsed fill, replaced by expandedColor while open.
        int backgroundColor = this.backgroundColor;
        if (expanded) {
            backgroundColor = expandedColor;
        }
        // Both edges share one color: the top color when the top border has width, otherwise the
        // bottom color. A 2 px red top and a 1 px blue bottom are both drawn red.
        Drawable shape = buildBorderDrawable(backgroundColor, borderTopWidth > 0 ? borderTopColor : borderBottomColor, 0, borderTopWidth, 0, borderBottomWidth);
        // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            mView.setBackgroundDrawable(shape);
        } else {
            mView.setBackground(shape);
        }
    }

    public int getImageLeftId() {
        return imageLeftId;
    }

    public void setImageLeftId(int imageLeftId) {
        this.imageLeftId = imageLeftId;
        // The pending request holds only a weak reference, so it does not keep this item alive; if
        // the item is collected, the result is dropped.
        final WeakReference<ExpandedItem> weakReference = new WeakReference<>(this);
        Logix.getInstance().getImage(this.imageLeftId, new ICallback() {
        @Override
        public void success(Object object) {
            if (weakReference.get() != null) {
                weakReference.get().imageLeft = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is checked again on the UI thread because the item may be
                        // collected between the two steps.
                        if (weakReference.get() != null) {
                            weakReference.get().setImageLeft();
                        }
                    }
                });
            }
        }

        @Override
        public void failure() {

        }
    });
    }

    private void setImageLeft() {
        imageLeftView.setImageDrawable(imageLeft);
        // The icon view becomes visible only once an image has loaded.
        imageLeftView.setVisibility(View.VISIBLE);
    }

    private void setImageLeftHeight(float height) {
        this.imageLeftHeight = height;
    }

    private void setImageLeftWidth(float width) {
        this.imageLeftWidth = width;
        setImageLeftSize();
    }

    // Размеры левой иконки в dp; без заданного размера - по содержимому
    private void setImageLeftSize() {
        // Sizes are in dp; zero or negative means wrap content, so a height that failed to parse
        // (0) wraps the image.
        if (imageLeftHeight > 0) {
            imageLeftView.getLayoutParams().height = Math.round(Visual.dptopx(mContext.getResources(), imageLeftHeight));
        } else {
            imageLeftView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (imageLeftWidth > 0) {
            imageLeftView.getLayoutParams().width = Math.round(Visual.dptopx(mContext.getResources(), imageLeftWidth));
        } else {
            imageLeftView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        imageLeftView.requestLayout();
    }

    public void setPaddingText(String pad) {
        // Needs exactly two space-separated integers, e.g. "8 16" for 8 dp left and 16 dp right;
        // any other count is ignored, and text that fails to parse resets the padding to zero. Top
        // and bottom padding are always zero here.
        String[] pads = pad.split(" ");
        if (pads.length != 2) {
            return;
        }
        try {
            int left = Visual.dptopx(mContext.getResources(), Integer.parseInt(pads[0]));
            int right = Visual.dptopx(mContext.getResources(), Integer.parseInt(pads[1]));
            textView.setPadding(left, 0, right, 0);
        } catch (Exception e) {
            textView.setPadding(0, 0, 0, 0);
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * Re-applies alignment and text whenever the title, an extra title or the alignment changes.
     */
    private void invalidate() {
        if (textAlign != null && Build.VERSION.SDK_INT >= 17) {
            textView.setTextAlignment((int) textAlign);
        }
        if (title != null) {
            // The plain title is shown unless both extra titles are non-empty and the alignment is
            // INHERIT, which binding 6 sets with value 4.
            if (addTitleOne == null || addTitleOne.equals("") ||
                    addTitleTwo == null || addTitleTwo.equals("") ||
                    textAlign == null || textAlign != View.TEXT_ALIGNMENT_INHERIT) {
                textView.setText(title);
            } else {
                // The title comes first, then a newline under LineOverlapSpan that pulls the next
                // line up, then both extra titles joined and aligned to the opposite side. The
                // extras end up on the title's line, at the far edge.
                SpannableOppositeText text = new SpannableOppositeText()
                        .append(title)
                        .pushSpan(new LineOverlapSpan())
                        .append("\n")
                        .popSpan()
                        .pushSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE))
                        .append(addTitleOne + addTitleTwo);
                textView.setText(text.build());
            }
            textView.setVisibility(View.VISIBLE);
        } else {
            // A null title hides the header text entirely.
            textView.setVisibility(View.GONE);
        }
    }

    public void buildLayoutParams() {
        android.widget.LinearLayout.LayoutParams lParams = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
        // Before the view is attached its params are null, so new full-width, content-height
        // params are created to carry the margins.
        if (lParams == null) {
            lParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(lParams);
    }

    public void setExpandedValue(int expandedValue) {
        this.expandedValue = expandedValue;
        // Only 1 counts as expanded; any other number collapses the block.
        setExpanded(this.expandedValue == 1);
    }

    public void setAddTitleOne(String addTitleOne) {
        this.addTitleOne = addTitleOne;
        invalidate();
    }

    public void setAddTitleTwo(String addTitleTwo) {
        this.addTitleTwo = addTitleTwo;
        invalidate();
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
        invalidate();
    }

    public void setDefaultOnClickLixtener(View.OnClickListener listener) {
        // Only stored; initViews attaches the listener once, so later calls do not change the root
        // view's listener.
        this.mDefaultOnClickLixtener = listener;
    }

    public void setXPosition(int XPosition) {
        this.mXPosition = XPosition;
    }

    public void setYPosition(int YPosition) {
        this.mYPosition = YPosition;
    }

    private void setContentBgColor(int color) {
        this.contentBgColor = color;
        // Applied at once, since linear is already bound by init.
        linear.setBackgroundColor(contentBgColor);
    }

    @Override
    public String getField(int index) {
        // The superclass value is returned except for the position and expanded-state indexes.
        String value = super.getField(index);
        switch (index) {
            case X_POSITION:
            case Y_POSITION:
                // позиция отдается только если содержимое выше половины экрана
                if (!IsContentHeightOverScreen()) {
                    // Position fields read as an empty string unless the view is taller than half
                    // the display.
                    value = "";
                }
                break;
            case IS_EXPANDED_INDEX:
                // Always the live state, whatever was stored in the field.
                value = expanded ? "1" : "0";
            default:
                break;
        }

        return value;
    }

    private boolean IsContentHeightOverScreen()
    {
        boolean res = false;

        // If the window service is unavailable the result stays false, so the position reads as
        // blank.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        if(windowManager != null)
        {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // On a 1920 px display the threshold is 960 px, so a view 1000 px tall passes. Before
            // layout, getHeight is 0 and the check fails.
            res = (metrics.heightPixels * CONTENT_MIN_HEIGHT_KOEF) < mView.getHeight();
        }

        return res;
    }

    /**
     * Вспомогательный класс, отвечающий за расположение двух строк с разным размером(шириной,высотой) относительно друг друга
     */
    public class LineOverlapSpan implements LineHeightSpan {

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            // fm.top is negative, so adding it to bottom and descent shrinks the newline's line.
            // With top -30 and bottom 8, bottom becomes -22, and the next line is drawn over the
            // title's line.
            int bottom = fm.bottom;
            int top = fm.top;
            fm.bottom = bottom + top;
            fm.descent += top;
        }
    }

    @Override
    public int getAlign() {
        return 0;
    }
}
