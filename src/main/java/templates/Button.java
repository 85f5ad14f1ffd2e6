/*
 * Wraps a platform button as a configurable element. The constructor creates a single-line button
 * without forced capitals, and init connects click events to the action manager. Settings arrive
 * one at a time through setBindingValue, keyed by the index constants. Each one updates a field
 * and rebuilds only what it affects: size, alignment and margins go through buildLayoutParams,
 * background and border through buildBorder, and icon settings through invalidate. An icon needs
 * both a position and a bitmap that loads in the background, and whichever arrives second applies
 * it. The padding shown is the base element's padding plus a fixed extra on the icon's side.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class Button extends ExtElement {
    /*
        BUTTON CONSTANTS
     */
    private static final int PADDING_INDEX = 0;
    /**
     * These values are the binding indices that setBindingValue matches, one per configurable
     * property. The text-alignment case matches the same value 9, written there as a literal.
     */
    private static final int MARGIN_INDEX = 1;
    private static final int VERTICAL_ALIGN_INDEX = 2;
    private static final int HORIZONTAL_ALIGN_INDEX = 3;
    private static final int HEIGHT_INDEX  = 4;
    private static final int WIDTH_INDEX = 5;
    private static final int BACKGROUND_COLOR_INDEX = 6;
    private static final int TEXT_COLOR_INDEX = 7;
    private static final int FONT_SIZE_INDEX = 8;
    private static final int TEXT_ALIGN_INDEX = 9;
    private static final int TEXT_INDEX = 10;
    private static final int FONT_FAMILY_INDEX = 11;
    private static final int BORDER_RADIUS_INDEX = 12;
    private static final int BORDER_WIDTH_INDEX = 13;
    private static final int BORDER_COLOR_INDEX = 14;
    private static final int ICON_INDEX = 15;
    private static final int ICON_POSITION_INDEX = 16;
    private static final int VISIBILITY_INDEX = 17;

    /*
        END OF BUTTON CONSTANTS
     */

    //Button for draw
    private android.widget.Button mButton;
    //Border for Button
    private GradientDrawable mBorder;
    //Drawable of the icon
    private Drawable mBtnDrawable;
    //Position of the icon
    private Integer mIconPosition;
    //index of  icon
    private Integer mBtnIcon;
    //Width of component
    private int mWidth;
    //Height of component
    private int mHeight;
    //Whether the width wraps the content
    private boolean mIsWrapContent = false;
    //Backcolor of  component
    private int mBackgroundColor;
    //Border radius of component
    private float mBorderRadius;
    //Border width of component
    private int mBorderWidth;
    //Border color of component
    private int mBorderColor;
    //Padding size of  icon
    private static final int PADDING_IMAGE_DEFAILT = 20;
    //Sizes of padding
    private  int mPaddingRightDraw = 0;
    /**
     * Extra padding added to the base padding on the icon's side. invalidate sets all four back to
     * 0 before setting one of them.
     */
    private  int mPaddingLeftDraw = 0;
    private  int mPaddingTopDraw = 0;
    private  int mPaddingBottomDraw = 0;

    /**
     * Gravity flags that are OR-ed into LinearLayout params. A value of 0 means no gravity on that
     * axis.
     */
    private int mVerticalGravity = 0;
    private int mHorizontalGravity = 0;


    /**
     * Create component for layout
     *
     * @param context       Context screen
     * @param element       Element is models component
     * @param configuration Configuration of component
     */
    public Button(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        this.mButton = new android.widget.Button(context);
        mButton.setAllCaps(false);
        // setLines(1) keeps the label to a single line.
        this.mButton.setLines(1);
        // mView must refer to the button before init and before any later build call, because
        // buildBorder, buildLayoutParams and setPadding all work through mView.
        this.mView = mButton;
        init();
    }

    /**
     * Init component
     */
    @Override
    public void init() {
        // Only events of type 0 become click handlers. Each such event sets a new listener, so
        // when there are several, the last one wins.
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {
                // The actions are copied into a list once, here, so every click passes the same
                // list captured at init.
                final java.util.List lActionList = new ArrayList(event.getActionsList());
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logix.getInstance().getActionManager().putActions(lActionList,Button.this);
                    }
                });
            }

        }


    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset ds) {
        // The base class sees every index first. The value is then resolved with getData from the
        // binding and the dataset.
        super.setBindingValue(index, binding, ds);
        final String data = getData(binding, ds);
        switch (index){

            case PADDING_INDEX:
                setPadding(data);
                break;
            case MARGIN_INDEX:
                setMargins(data);
                break;
            case VERTICAL_ALIGN_INDEX:
                // This parse is not guarded, so a non-numeric value throws NumberFormatException
                // out of the method. The value 0 clears the gravity but does not call
                // setVerticalRelativeAlign, so a relative rule set earlier stays in place.
                switch (Integer.parseInt(data)) {
                    case 0:
                        mVerticalGravity = 0;
                        break;
                    case 1:
                        setVerticalRelativeAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        mVerticalGravity = Gravity.TOP;
                        break;
                    case 2:
                        setVerticalRelativeAlign(RelativeLayout.CENTER_VERTICAL);
                        mVerticalGravity = Gravity.CENTER_VERTICAL;
                        break;
                    case 3:
                        setVerticalRelativeAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mVerticalGravity = Gravity.BOTTOM;
                        break;
                }
                // Both alignment axes end in buildLayoutParams, so horizontal 2 with vertical 3
                // gives the gravity CENTER_HORIZONTAL | BOTTOM.
                buildLayoutParams();
                break;
            case HORIZONTAL_ALIGN_INDEX:
                switch (Integer.parseInt(data)) {
                    case 0:
                        mHorizontalGravity = 0;
                        break;
                    case 1:
                        setHorizontalRelativeAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        mHorizontalGravity = Gravity.START;
                        break;
                    case 2:
                        setHorizontalRelativeAlign(RelativeLayout.CENTER_HORIZONTAL);
                        mHorizontalGravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    case 3:
                        setHorizontalRelativeAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        mHorizontalGravity = Gravity.END;
                        break;
                }
                buildLayoutParams();
                break;
            case HEIGHT_INDEX:
                try {
                    mHeight = Integer.parseInt(data);
                } catch (Exception e) {
                    // An unparsable height stores WRAP_CONTENT, which is negative. It fails the >
                    // 0 test, so buildLayoutParams keeps its WRAP_CONTENT default. Values above 0
                    // are treated as dp.
                    mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                buildLayoutParams();
                break;
            case WIDTH_INDEX:
                try {
                    mWidth = Integer.parseInt(data);
                    // 999 is a flag for a wrap-content width. The flag is set and mWidth goes back
                    // to 0, so new params get MATCH_PARENT, while the existing-params branches use
                    // WRAP_CONTENT.
                    mIsWrapContent = mWidth == 999;
                    if (mIsWrapContent) {
                        mWidth = 0;
                    }
                } catch (Exception e) {
                    // An unparsable width stores MATCH_PARENT (-1). It fails the > 0 test, so the
                    // MATCH_PARENT default stays.
                    mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                buildLayoutParams();
                break;
            case BACKGROUND_COLOR_INDEX:
                try {
                    // Colors arrive without the leading '#'. An invalid string leaves the previous
                    // color and border unchanged.
                    mBackgroundColor = Color.parseColor("#" + data);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            case TEXT_COLOR_INDEX:
                try {
                    mButton.setTextColor(Color.parseColor("#" + data));
                } catch (Exception e) {
                }
                break;
            case FONT_SIZE_INDEX:
                // A non-numeric size is ignored, and the current text size stays.
                try {
                    //scale-independent sizes
                    mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(data));
                } catch (Exception e) {
                }
                break;
            case 9:
                // 1 aligns the text to its start and 3 to its end; every other number, including
                // 2, centers it. Like the alignment cases, this parse is not guarded.
                switch (Integer.parseInt(data)){
                    case 1:
                        mButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        break;
                    case 3:
                        mButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        break;
                    default:
                        mButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }

                break;
            case TEXT_INDEX:
                try {
                    // FROM_HTML_MODE_COMPACT exists only from API 24, so older versions use the
                    // one-argument fromHtml. The text is parsed as HTML, so markup is rendered
                    // rather than shown as characters.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        mButton.setText(Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        mButton.setText(Html.fromHtml(data));
                    }
                } catch (Exception e) {
                }
                break;
            case FONT_FAMILY_INDEX:
                try {
                    mButton.setTypeface(FontBuilder.load(data, mContext));
                } catch (Exception e) {
                }
                break;
            case BORDER_RADIUS_INDEX:
                try {
                    int RADIUS = Integer.parseInt(data);
                    // The radius is treated as dp and converted to pixels through Visual.dptopx.
                    // The border width in the next case is used as given.
                    mBorderRadius = Visual.dptopx(mContext.getResources(), RADIUS);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            case BORDER_WIDTH_INDEX:
                try {
                    mBorderWidth = Integer.parseInt(data);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            case BORDER_COLOR_INDEX:
                try {
                    mBorderColor = Color.parseColor("#" + data);
                    buildBorder();
                } catch (Exception e) {
                }
                break;
            case ICON_INDEX:
                try {
                    // The bitmap is fetched in the background by image index. On success the
                    // drawable is stored and invalidate is posted to the UI thread, because it
                    // changes the button's drawables and padding.
                    int image = Integer.parseInt(data);
                    Logix.getInstance().getImage(image, new ICallback() {

                        @Override
                        public void success(Object object) {
                            final Bitmap bitmap = (Bitmap) object;
                            mBtnDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Button.this.invalidate();
                                }
                            });

                        }

                        @Override
                        public void failure() {
                            // On failure only the stored drawable is cleared. The button is not
                            // refreshed, so an icon already on it remains.
                            mBtnDrawable = null;
                        }
                    });
                } catch (Exception e) {
                }
                break;
            case ICON_POSITION_INDEX:
                try {
                    setIconPosition(Integer.parseInt(data));
                } catch (Exception e) {
                }
                break;
            case VISIBILITY_INDEX:
                try {
                    int visibility = Integer.parseInt(data);
                    // 0 hides the button and frees its space (GONE), and 1 shows it. Other numbers
                    // leave the visibility as it is.
                    switch (visibility) {
                        case 0:
                            mButton.setVisibility(View.GONE);
                            break;
                        case 1:
                            mButton.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                 break;
            default:
                break;
        }
    }

    /**
     * invalidate state Button
     */
    private void invalidate() {
        // Runs only once both the position and the drawable are known, so whichever of
        // setIconPosition and the image callback comes second applies the icon.
        if (mIconPosition != null && mBtnDrawable != null) {
            // All icon extras are zeroed and the padding is reapplied first, so moving the icon to
            // another side drops the old side's extra. For example, a base left padding of 10 with
            // position 1 ends as 10 + 20 = 30 on the left.
            mPaddingLeftDraw = mPaddingRightDraw = mPaddingTopDraw = mPaddingBottomDraw = 0;
            setPadding(null);
            // Positions 1 to 4 mean left, right, top and bottom. Any other number still zeroes the
            // extras but leaves the compound drawables as they were.
            switch (mIconPosition) {
                case 1:
                    mButton.setCompoundDrawablesWithIntrinsicBounds(mBtnDrawable, null, null, null);
                    setPaddingLeftDraw(PADDING_IMAGE_DEFAILT);
                    break;
                case 2:
                    mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, mBtnDrawable, null);
                    setPaddingRightDraw(PADDING_IMAGE_DEFAILT);
                    break;
                case 3:
                    mButton.setCompoundDrawablesWithIntrinsicBounds(null, mBtnDrawable, null, null);
                    setPaddingTopDraw(PADDING_IMAGE_DEFAILT);
                    break;
                case 4:
                    mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, mBtnDrawable);
                    setPaddingBottomDraw(PADDING_IMAGE_DEFAILT);
                    break;
            }
        }
    }

    /**
     * Build background
     */
    private void buildBorder() {
        // A new drawable is built from all four border fields every time, so changing one keeps
        // the latest values of the others. Fields not yet bound are 0, which gives no stroke,
        // square corners and a fully transparent color.
        mBorder = new GradientDrawable();
        mBorder.setShape(GradientDrawable.RECTANGLE);
        mBorder.setStroke(mBorderWidth, mBorderColor);
        mBorder.setCornerRadius(mBorderRadius);
        mBorder.setColor(mBackgroundColor);
        // setBackground needs API 16. Older versions get only the flat background color, without
        // border or corners.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackground(mBorder);
        } else {
            mView.setBackgroundColor(mBackgroundColor);
        }
    }

    /**
     * Build Layout
     */
    private void buildLayoutParams() {
        // The defaults are full parent width and content height. mWidth and mHeight replace them
        // only when positive, converted from dp to pixels.
        int width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
        int height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;

        if (mWidth > 0) {
            width = Visual.dptopx(mContext.getResources(), mWidth);
        }
        if (mHeight > 0) {
            height = Visual.dptopx(mContext.getResources(), mHeight);
        }
        // Params of any type other than LinearLayout or RelativeLayout params are left unchanged.
        if (mView.getLayoutParams() != null) {
            // A LinearLayout parent gets its gravity from the two gravity fields. The width is
            // WRAP_CONTENT when the 999 flag is set.
            if (mView.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) {
                android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
                params.height = height;
                params.width = mIsWrapContent ? android.widget.LinearLayout.LayoutParams.WRAP_CONTENT : width;
                params.gravity = mHorizontalGravity | mVerticalGravity;
                params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(params);
                mView.requestLayout();
            } else if (mView.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams) {
                android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mView.getLayoutParams();
                params.height = height;
                params.width = mIsWrapContent ? android.widget.LinearLayout.LayoutParams.WRAP_CONTENT : width;
                // All three vertical rules are cleared before the chosen one is added, so a new
                // alignment never combines with an old one. The horizontal block below does the
                // same.
                if (getVerticalRelativeAlign() != null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    params.addRule(getVerticalRelativeAlign());
                }
                if (getHorizontalRelativeAlign() != null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(getHorizontalRelativeAlign());
                }
                params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(params);
                mView.requestLayout();
            }
        } else {
            // When the view has no params yet, LinearLayout params are created from the computed
            // size, gravity and margins.
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(width, height);
            params.gravity = mHorizontalGravity | mVerticalGravity;
            params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(params);
            mView.requestLayout();
        }
    }

    /**
     * Build PaddingRight
     *
     * @param padding Size padding
     */
    private  void setPaddingRightDraw(int padding) {
        // Each of these four setters stores one side's icon extra and reapplies the total padding
        // at once.
        mPaddingRightDraw = padding;
        setPadding(null);
    }

    /**
     * Build PaddingLeft
     *
     * @param padding Size padding
     */
    private void setPaddingLeftDraw(int padding) {
        mPaddingLeftDraw = padding;
        setPadding(null);
    }

    /**
     * Build PaddingTop
     *
     * @param padding Size padding
     */
    private void setPaddingTopDraw(int padding) {
        mPaddingTopDraw = padding;
        setPadding(null);
    }

    /**
     * Build PaddingBottom
     *
     * @param padding Size padding
     */
    private void setPaddingBottomDraw(int padding) {
        mPaddingBottomDraw = padding;
        setPadding(null);
    }

    /**
     * Build Padding
     *
     */
    @Override
    public void setPadding(String data) {
        // A null argument skips the base class and only reapplies the sums. This is how the icon
        // setters refresh the padding without touching the base values.
        if (data != null) {
            super.setPadding(data);
        }
        mView.setPadding(this.mPaddingLeft + this.mPaddingLeftDraw, this.mPaddingTop + this.mPaddingTopDraw,
                this.mPaddingRight + this.mPaddingRightDraw, this.mPaddingBottom + this.mPaddingBottomDraw);
    }

    /**
     * Build Layout with param layoutParams
     *
     * @param layoutParams Parameters of layout
     */
    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // The given params are installed first, so the instanceof checks in buildLayoutParams see
        // the parent's type. This element's size, gravity and margins are then laid over them.
        mView.setLayoutParams(layoutParams);
        buildLayoutParams();
    }

    /**
     * Build Position icon
     *@param position position icon
     */
    private void setIconPosition(int position) {
        // If the bitmap has already arrived, invalidate applies the icon now; otherwise the image
        // callback applies it later.
        mIconPosition = position;
        invalidate();
    }

    @Override
    public void failBinding(Binding binding) {

    }
}
