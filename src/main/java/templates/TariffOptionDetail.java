/*
 * Renders a row built from configuration bindings: a main value with a unit, a secondary divided
 * value with its own unit and description, a right-hand description, left and right images, and
 * top and bottom borders. The constructor inflates the layout and caches the child views.
 * setBindingValue then receives numbered binding types 0 to 29; each one parses a string and
 * either styles a view directly or stores state. Text, unit and style values are kept in fields,
 * and invalidate rebuilds both value lines from them. Image bindings fetch bitmaps asynchronously
 * and post them to the UI thread, while border, margin and padding bindings rebuild the background
 * and layout params from the fields collected so far.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.FontBuilder;

public class TariffOptionDetail extends ExtElement {
    private TextView valueView;
    private TextView descriptionRight;
    private TextView divValueView;
    private TextView valueDescView;
    private TextView divDescView;
    /**
     * Main-line state: the value and unit texts and their styles are only stored here, and become
     * spans when invalidate runs.
     */
    private String value;
    private Integer valueFontColor;
    private float valueFontSize;
    private String valueUnit;
    private Integer valueUnitFontColor;
    private Typeface valueUnitFontFamily;
    private float valueUnitFontSize;
    private Typeface valueFontFamily;
    private android.widget.LinearLayout divLayout;
    private android.widget.ImageView rightLayout;
    private ImageView leftImageView;
    private Typeface divValueFontFamily;
    private Drawable leftImage;
    private Integer divValueFontColor;
    private float divValueFontSize;
    /**
     * Divider-line state mirroring the main line; binding types 4, 5, 6, 8, 9 and 10 write the
     * main and divider fields together from one parsed value.
     */
    private String divValueUnit;
    private Integer divValueUnitFontColor;
    private Typeface divValueUnitFontFamily;
    private float divValueUnitFontSize;
    private String divValue;
    /**
     * Raw padding string from binding type 0, kept so buildLayoutParams can apply it again after
     * margins or the background change.
     */
    private String padding;
    /**
     * Border widths and colors collected from types 23 to 26; setBorder rebuilds the background
     * from all of them each time, so these bindings can arrive in any order.
     */
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;

    public TariffOptionDetail(Context context, Element element, Configuration config) {
        super(context, element, config);
        // init runs from the constructor, so every view field is set before the first
        // setBindingValue call.
        init();
    }

    @Override
    void init() {
        // Inflated with no parent, so the view starts with null layout params, which is the case
        // in which buildLayoutParams creates fresh LinearLayout params.
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tariff_option_detail, null);
        valueView = mView.findViewById(R.id.value);
        divValueView = mView.findViewById(R.id.div_value);
        valueDescView = mView.findViewById(R.id.desc);
        divDescView = mView.findViewById(R.id.desc_div);
        rightLayout = mView.findViewById(R.id.right_layout);
        leftImageView = mView.findViewById(R.id.left_image);
        descriptionRight = mView.findViewById(R.id.description_right);
        divLayout = mView.findViewById(R.id.divlayout);
    }

    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
        // The resolved string is computed for every type, but case 0 ignores it and reads the
        // binding's raw value instead.
        String bindingValue = getData(binding, dataset);
        switch (type) {
            case 0:
                // Padding is stored before it is applied so that later margin and border updates
                // reapply the same string.
                padding = binding.getValue();
                setPadding(padding);
                break;

            case 1:
                setMargins(bindingValue);
                // Writes the inherited mMargin* fields onto the view's layout params and reapplies
                // the stored padding.
                buildLayoutParams();
                break;

            case 2:
                try {
                    // setValue redraws both value lines; any exception it throws hides the main
                    // value view.
                    setValue(bindingValue);
                } catch (Exception e) {
                    valueView.setVisibility(View.GONE);
                }
                break;

            case 3:
                try {
                    // A non-numeric id throws NumberFormatException and hides the view; otherwise
                    // the view is shown at once and its background arrives later if the fetch
                    // succeeds, while a failed fetch leaves it visible with no image.
                    final int imageId = Integer.parseInt(bindingValue);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            // The cast expects the fetch to deliver a Bitmap, and runOnUiThread
                            // needs mContext to be an Activity; the drawable is applied on the UI
                            // thread whatever thread delivers the result.
                            final Drawable drawValue = new BitmapDrawable(mContext.getResources(), (Bitmap)result);
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    valueView.setBackgroundDrawable(drawValue);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    valueView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    valueView.setVisibility(View.GONE);
                }
                break;

            case 4:
                try {
                    // The binding holds a hex color without '#', so "FF8800" becomes "#FF8800"; a
                    // malformed string makes parseColor throw and the stored color stays as it
                    // was. The color only shows after the next invalidate.
                    Integer fontColor = Color.parseColor("#".concat(bindingValue));
                    setValueFontColor(fontColor);
                    setDivValueFontColor(fontColor);
                } catch (Exception e) {}
                break;

            case 5:
                try {
                    // Only stored; the family reaches the spans the next time invalidate runs.
                    Typeface fontFamily = FontBuilder.load(bindingValue, mContext);
                    setValueFontFamily(fontFamily);
                    setDivValueFontFamily(fontFamily);
                } catch (Exception e) {}
                break;

            case 6:
                try {
                    // Only stored; invalidate applies it in sp, and while it is 0 or less a line
                    // that has a unit but no value stays hidden.
                    float fontSize = Float.parseFloat(bindingValue);
                    setValueFontSize(fontSize);
                    setDivValueFontSize(fontSize);
                } catch (Exception e) {}
                break;

            case 7:
                try {
                    // Stored and redrawn at once; types 8 to 10, which style the unit, do not
                    // redraw, so they only show if they arrive before this or before a later text
                    // binding.
                    setValueUnit(bindingValue);
                } catch (Exception e) {}
                break;

            case 8:
                try {
                    Integer fontColor = Color.parseColor("#".concat(bindingValue));
                    setValueUnitFontColor(fontColor);
                    setDivValueUnitFontColor(fontColor);
                } catch (Exception e) {}
                break;

            case 9:
                try {
                    Typeface fontFamily = FontBuilder.load(bindingValue, mContext);
                    setValueUnitFontFamily(fontFamily);
                    setDivValueUnitFontFamily(fontFamily);
                } catch (Exception e) {}
                break;

            case 10:
                try {
                    float fontSize = Float.parseFloat(bindingValue);
                    setValueUnitFontSize(fontSize);
                    setDivValueUnitFontSize(fontSize);
                } catch (Exception e) {}
                break;

            case 11:
                try {
                    valueDescView.setText(bindingValue);
                    // A null value makes length() throw, which the catch turns into GONE; an empty
                    // string hides the view as well.
                    valueDescView.setVisibility(bindingValue.length() == 0 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    valueDescView.setVisibility(View.GONE);
                }
                break;

            case 12:
                try {
                    // Colors all three description views; type 28 later recolors only the right
                    // description, so for that view whichever of the two arrives last wins.
                    Integer color = Color.parseColor("#" + bindingValue);
                    valueDescView.setTextColor(color);
                    divDescView.setTextColor(color);
                    descriptionRight.setTextColor(color);
                } catch (Exception e) {}
                break;

            case 13:
                try {
                    Typeface fontFamily = FontBuilder.load(bindingValue, mContext);
                    valueDescView.setTypeface(fontFamily);
                    divDescView.setTypeface(fontFamily);
                    descriptionRight.setTypeface(fontFamily);
                } catch (Exception e) {}
                break;

            case 14:
                try {
                    // The one-argument setTextSize uses sp, the same unit that type 29 sets
                    // explicitly for the right description.
                    float fontSize = Float.parseFloat(bindingValue);
                    valueDescView.setTextSize(fontSize);
                    divDescView.setTextSize(fontSize);
                    descriptionRight.setTextSize(fontSize);
                } catch (Exception e) {}
                break;

            case 15:
                try {
                    // Same fetch pattern as type 3, but the bitmap becomes the right image view's
                    // drawable.
                    final int imageId = Integer.parseInt(bindingValue);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            final Drawable drawDivIcon = new BitmapDrawable(mContext.getResources(), (Bitmap)result);
                            ((Activity)mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    rightLayout.setImageDrawable(drawDivIcon);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    rightLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    rightLayout.setVisibility(View.GONE);
                }
                break;

            case 16:
                try {
                    // setDivValue redraws both lines; an exception from it hides the divider value
                    // view.
                    setDivValue(bindingValue);
                } catch (Exception e) {
                    divValueView.setVisibility(View.GONE);
                }
                break;

            case 17:
                try {
                    // The icon becomes the left compound drawable of the divider value text, sized
                    // to its intrinsic bounds.
                    final int imageId = Integer.parseInt(bindingValue);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            final Drawable divValueIcon = new BitmapDrawable(mContext.getResources(), (Bitmap)result);
                            ((Activity)mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    divValueView.setCompoundDrawablesWithIntrinsicBounds(divValueIcon, null, null, null);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    // The view is shown before the icon arrives, but the next invalidate
                    // recomputes its visibility from the divider text, unit and size alone.
                    divValueView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    divValueView.setVisibility(View.GONE);
                }
                break;

            case 18:
                try {
                    // Same as type 7, for the divider line's unit text.
                    setDivValueUnit(bindingValue);
                } catch (Exception e) {
                    divValueView.setVisibility(View.GONE);
                }
                break;

            case 19:
                try {
                    divDescView.setText(bindingValue);
                    divDescView.setVisibility(bindingValue.length() == 0 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    divDescView.setVisibility(View.GONE);
                }
                break;

            case 20:
                try {
                    // The fetched drawable goes through setLeftImage, which stores it and runs
                    // invalidate, so both value lines are redrawn with the current styles.
                    final int imageId = Integer.parseInt(bindingValue);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            final Drawable divValueIcon = new BitmapDrawable(mContext.getResources(), (Bitmap)result);
                            ((Activity)mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    setLeftImage(divValueIcon);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                    leftImageView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    leftImageView.setVisibility(View.GONE);
                }
                break;

            case 21: {
                try {
                    descriptionRight.setText(bindingValue);
                    descriptionRight.setVisibility(bindingValue.length() == 0 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    descriptionRight.setVisibility(View.GONE);
                }

                break;
            }

            case 22: {
                try {
                    // 0 hides the divider block and 1 shows it, other numbers leave it unchanged,
                    // and a non-number hides it; any later invalidate recomputes the block's
                    // visibility and overrides this.
                    int num = Integer.parseInt(bindingValue);
                    switch (num) {
                        case 0:
                            divLayout.setVisibility(View.GONE);
                            break;
                        case 1:
                            divLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (Exception e) {
                    divLayout.setVisibility(View.GONE);
                }
                break;
            }

            case 23:
                try {
                    // Widths are parsed as floats and rounded, so "1.6" gives 2 and "1.4" gives 1.
                    int size = Math.round(Float.parseFloat(bindingValue));
                    borderTopWidth = size;
                    setBorder();
                } catch (Exception e) {
                }
                break;

            case 24:
                try {
                    int color = Color.parseColor("#" + bindingValue);
                    borderTopColor = color;
                    setBorder();
                } catch (Exception e) {
                }
                break;

            case 25:
                try {
                    int size = Math.round(Float.parseFloat(bindingValue));
                    borderBottomWidth = size;
                    setBorder();
                } catch (Exception e) {
                }
                break;

            case 26:
                try {
                    int color = Color.parseColor("#" + bindingValue);
                    borderBottomColor = color;
                    setBorder();
                } catch (Exception e) {
                }
                break;

            case 27: {
                try {
                    // Applies the family to the right description only, then rebuilds the border
                    // background and layout params.
                    Typeface typeface = FontBuilder.load(bindingValue, mContext);
                    descriptionRight.setTypeface(typeface);
                    setBorder();
                } catch (Exception e) {
                }
                break;}

            case 28: {
                try {
                    int color = Color.parseColor("#"+bindingValue);
                    descriptionRight.setTextColor(color);
                } catch (Exception e) {
                }
                break;
            }

            case 29: {
                try {
                    // Unlike type 14, this sizes only the right description.
                    descriptionRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(bindingValue));

                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Applies the inherited margins and the stored padding. With no layout params yet, it creates
     * LinearLayout params that fill the parent's width and wrap the content height. With existing
     * margin-capable params it updates their margins in place, and with any other params type it
     * changes nothing.
     */
    private void buildLayoutParams() {
        if (mView.getLayoutParams() == null) {
            android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(layoutParams);

            // setBorder calls this right after replacing the background, and setting a background
            // can change a view's padding, so the stored padding is applied again here.
            setPadding(padding);
            mView.invalidate();

        } else if (mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
            layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(layoutParams);

            setPadding(padding);
            mView.invalidate();
        }
    }

    private void setBorder() {
        // Builds one drawable from the stored top color and the top and bottom widths, installs it
        // as the background, then reapplies margins and padding.
        Drawable border = buildBorderDrawable(0, borderTopColor, 0, borderTopWidth, 0, borderBottomWidth);
        // setBackground only exists from API 16, so older devices use setBackgroundDrawable; both
        // branches then do the same work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackgroundDrawable(border);
            buildLayoutParams();
        } else {
            mView.setBackground(border);
            buildLayoutParams();
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        mView.setLayoutParams(layoutParams);
        mView.invalidate();
    }

    public void setValue(String value) {
        this.value = value;
        invalidate();
    }

    /**
     * The style setters below only store values; nothing is redrawn until setValue, setValueUnit,
     * setDivValue, setDivValueUnit or setLeftImage calls invalidate.
     */
    public void setValueFontColor(int valueFontColor) {
        this.valueFontColor = valueFontColor;
    }

    public void setDivValueFontColor(int divValueFontColor) {
        this.divValueFontColor = divValueFontColor;
    }

    public void setValueFontSize(float valueFontSize) {
        this.valueFontSize = valueFontSize;
    }

    public void setDivValueFontSize(float divValueFontSize) {
        this.divValueFontSize = divValueFontSize;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
        invalidate();
    }

    public void setValueUnitFontColor(int valueUnitFontColor) {
        this.valueUnitFontColor = valueUnitFontColor;
    }

    public void setDivValueUnitFontColor(int divValueUnitFontColor) {
        this.divValueUnitFontColor = divValueUnitFontColor;
    }

    public void setValueUnitFontFamily(Typeface valueUnitFontFamily) {
        this.valueUnitFontFamily = valueUnitFontFamily;
    }

    public void setDivValueUnitFontFamily(Typeface divValueUnitFontFamily) {
        this.divValueUnitFontFamily = divValueUnitFontFamily;
    }

    public void setValueUnitFontSize(float valueUnitFontSize) {
        this.valueUnitFontSize = valueUnitFontSize;
    }

    public void setDivValueUnitFontSize(float divValueUnitFontSize) {
        this.divValueUnitFontSize = divValueUnitFontSize;
    }

    public void setDivValueUnit(String divValueUnit) {
        this.divValueUnit = divValueUnit;
        invalidate();
    }

    public void setDivValue(String divValue) {
        this.divValue = divValue;
        invalidate();
    }

    /**
     * Recomputes both value lines, the divider block and the left image from stored state; calling
     * it again with unchanged state gives the same result.
     */
    private void invalidate() {
        // A line shows when it has text, or when it has only a unit together with a positive font
        // size. With value null, unit "GB" and size 0 the view is hidden, and with size 14 it
        // shows a non-breaking space followed by "GB". The !(x > 0) form also treats NaN as unset.
        if (this.value == null
                || this.value.isEmpty()) { // value not set
            if (this.valueUnit == null
                    || this.valueUnit.isEmpty()
                    || !(this.valueFontSize > 0)) {//value unit not set
                valueView.setVisibility(View.GONE);
            } else {//value unit set
                valueView.setVisibility(View.VISIBLE);
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFontSize);
                CharSequence spanned = getValueWithUnit(this.value, this.valueUnit);
                valueView.setText(spanned);
            }
        } else {// value set
            valueView.setVisibility(View.VISIBLE);
            // The size applied is whatever the field holds now, so a size bound after this call
            // only shows on the next redraw.
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFontSize);
            CharSequence spanned = getValueWithUnit(this.value, this.valueUnit);
            valueView.setText(spanned);
        }

        if (this.divValue == null
                || this.divValue.isEmpty()) { // div value not set
            if (this.divValueUnit == null
                    || this.divValueUnit.isEmpty()
                    || !(this.divValueFontSize > 0)) {//div value unit not set
                divValueView.setVisibility(View.GONE);
            } else {//div value unit set
                divValueView.setVisibility(View.VISIBLE);
                divValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, divValueFontSize);
                // Both lines are spanned by the same helper, which reads the main line's value*
                // style fields for each of them.
                CharSequence spanned = getValueWithUnit(this.divValue, this.divValueUnit);
                divValueView.setText(spanned);
            }
        } else {// div value set
            divValueView.setVisibility(View.VISIBLE);
            divValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, divValueFontSize);
            CharSequence spanned = getValueWithUnit(this.divValue, this.divValueUnit);
            divValueView.setText(spanned);
        }

        // The divider block is hidden only when both its value view and its description view are
        // hidden, overriding any visibility set earlier by binding type 22.
        if (divValueView.getVisibility() == View.GONE && divDescView.getVisibility() == View.GONE) {
            divLayout.setVisibility(View.GONE);
        } else {
            divLayout.setVisibility(View.VISIBLE);
        }

        // A null left image leaves the image view as it was, so this path never clears the image.
        if(leftImage != null) {
            leftImageView.setImageDrawable(leftImage);
            leftImageView.invalidate();
        }
    }

    /**
     * Joins the value, a non-breaking space and the unit into one CharSequence so the unit stays
     * on the value's line. Null strings count as empty and get no spans, and any exception is
     * logged and gives an empty string.
     */
    private CharSequence getValueWithUnit(String value, String valueUnit) {
        try {
            SpannableString text = new SpannableString(value == null ? "" : value);
            if (text.length() > 0) {
                text.setSpan(new CustomTypefaceSpan("", valueFontFamily), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (valueFontColor != null) {
                    text.setSpan(new ForegroundColorSpan(valueFontColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A scale of 1 keeps the value at the view's own text size, which invalidate set
                // in sp.
                text.setSpan(new RelativeSizeSpan(1f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            SpannableString textUnit = new SpannableString(valueUnit == null ? "" : valueUnit);
            if (textUnit.length() > 0) {
                textUnit.setSpan(new CustomTypefaceSpan("", valueUnitFontFamily), 0, textUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (valueUnitFontColor != null) {
                    textUnit.setSpan(new ForegroundColorSpan(valueUnitFontColor), 0, textUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // RelativeSizeSpan scales against the view's text size, which invalidate set to
                // valueFontSize, so with a value size of 24 and a unit size of 12 the ratio is 0.5
                // and the unit renders at 12.
                textUnit.setSpan(new RelativeSizeSpan(valueUnitFontSize/valueFontSize), 0, textUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            CharSequence[] sequences = {text, "\u00A0", textUnit};
            return TextUtils.concat(sequences);
        } catch (Exception e) {
            Logger.d("GENERATE_TEXT_ERR", e.getMessage());
        }
        return "";
    }

    public void setValueFontFamily(Typeface valueFontFamily) {
        this.valueFontFamily = valueFontFamily;
    }

    public void setDivValueFontFamily(Typeface divValueFontFamily) {
        this.divValueFontFamily = divValueFontFamily;
    }

    /**
     * Type 20 calls this from runOnUiThread; it stores the drawable and redraws everything, so the
     * image appears together with the current text state.
     */
    public void setLeftImage(Drawable leftImage) {
        this.leftImage = leftImage;
        invalidate();
    }
}
