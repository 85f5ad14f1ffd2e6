/*
 * Shows a row with a title, a value text joined to a unit text, and an optional image, and
 * configures it from numbered bindings. The constructor inflates the layout and caches its child
 * views. setBindingValue then handles each binding by its counter. Some settings go straight onto
 * a view: padding, margins, title, border and right-block width. Value, unit and image settings
 * are stored in fields through setters that each call invalidate, which rebuilds the combined text
 * from whatever has arrived so far. Most parse failures are swallowed, so the previous setting
 * stays in place.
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
import android.text.Html;
import android.text.Spannable;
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
import android.widget.LinearLayout;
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
import ru.selnetec.utils.UtilDisplay;
import ru.selnetec.utils.Visual;

public class OptionSingle extends ExtElement {
    /**
     * Weight given back to the right block when counter 22's data is not an integer, so the block
     * shares free space instead of keeping a fixed width.
     */
    private static final float WEIGHT_RIGHT_BLOCK = 1;

    private LinearLayout layoutBg;
    private LinearLayout rightBlock;
    private TextView titleText;
    private TextView valueText;
    private ImageView imageView;
    /**
     * Parsed value text; invalidate changes the value view only when this is non-null and
     * valueFontSize is positive.
     */
    private Spanned valueTextHtml;
    /**
     * Boxed so that null means not set yet; the styled value part is skipped until it arrives.
     */
    private Integer valueFontColor;
    private Typeface valueFontFamily;
    /**
     * Stays 0 until counter 9 arrives. It is also the divisor when the unit size is scaled against
     * the value size.
     */
    private float valueFontSize;
    private Spanned unitTextHtml;
    private Integer unitTextColor;
    private Typeface unitFontFamily;
    private float unitFontSize;
    /**
     * These fields keep their default of 0 until their counters arrive, and only setBorder reads
     * them.
     */
    private int backgroundColor;
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;
    /**
     * The raw padding string is kept so setBorder can apply it again after it replaces the
     * background.
     */
    private String padding;
    private String margin;
    private Drawable imageViewDrawable;

    public OptionSingle(Context context, Element element, Configuration page) {
        super(context, element, page);
        init();
    }

    @Override
    void init() {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so mView has no layout params until buildLayoutParams or a
        // parent sets them.
        mView = inflater.inflate(R.layout.option_single, null, false);

        titleText = (TextView) mView.findViewById(R.id.title_text);
        valueText = (TextView) mView.findViewById(R.id.value_text);
        layoutBg = (LinearLayout) mView.findViewById(R.id.layoutBg);
        rightBlock = (LinearLayout) mView.findViewById(R.id.right_block);
        imageView = (ImageView) mView.findViewById(R.id.image);
    }

    @Override
    public void failBinding(Binding binding) {
    }

    @Override
    public void setBindingValue(int counter, Binding binding, Dataset dataset) {
        // Resolved once for every counter, but several cases read binding.getValue() directly
        // instead.
        final String data = getData(binding, dataset);

        // Counters with no case, such as 17 and 20, are ignored.
        switch (counter) {
            case 0:
                try {
                    // Padding uses the raw binding value, not the resolved data. If getValue
                    // throws, setPadding still runs with the previous padding.
                    padding = binding.getValue();
                } catch (Exception ignored) {
                    //nothing todo
                }
                setPadding(padding);
                break;
            case 1:
                try {
                    margin = data;
                    setMargins(margin);
                } catch (Exception ignored) {
                    //nothing todo
                }
                // Runs even when setMargins threw, so it applies whatever margin fields are
                // already held.
                buildLayoutParams();
                break;
            case 2:
                try {
                    // API 24 and later use the fromHtml overload that takes flags; older versions
                    // use the single-argument form.
                    if (Build.VERSION.SDK_INT >= 24) {
                        titleText.setText(Html
                                .fromHtml(data, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        titleText.setText(Html.fromHtml(data));
                    }
                } catch (Exception e) {
                    // Any failure clears the title rather than leaving older text in place.
                    titleText.setText(null);
                }
                break;
            case 3:
                try {
                    // Colours arrive as hex without the '#', e.g. "FF0000" becomes "#FF0000".
                    // Trimming stops stray whitespace from making parseColor throw.
                    titleText.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 4:
                try {
                    titleText.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 5:
                try {
                    // The size is read in sp, e.g. "14" gives 14sp.
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 6:
                try {
                    // Null data stores a null value text. invalidate then leaves the view's
                    // previous text, because it only writes text when valueTextHtml is non-null.
                    if (data != null) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            setValueText(Html
                                    .fromHtml(data, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            setValueText(Html.fromHtml(data));
                        }
                    } else {
                        setValueText(null);
                    }
                } catch (Exception e) {
                    setValueText(null);
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    // Unlike case 3, this value is not trimmed before parsing.
                    setValueFontColor(Color.parseColor("#" + binding.getValue()));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 8:
                try {
                    setValueFontFamily(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 9:
                try {
                    // Only stored here; the size is applied to the view in invalidate.
                    setValueFontSize(Float.parseFloat(binding.getValue()));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 10:
                try {
                    if (data != null) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            setUnitText(
                                    Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            setUnitText(Html.fromHtml(data));
                        }
                    } else {
                        setUnitText(null);
                    }
                } catch (Exception e) {
                    setUnitText(null);
                }
                break;
            case 11:
                try {
                    // Cases 11 to 13 read the resolved data, while cases 7 to 9 read the raw
                    // binding value.
                    setUnitTextColor(Color.parseColor("#" + data));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 12:
                try {
                    setUnitFontFamily(FontBuilder.load(data, mContext));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 13:
                try {
                    setUnitFontSize(Float.parseFloat(data));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 14:
                try {
                    // Only stored; the colour shows once setBorder runs at counter 19.
                    backgroundColor = Color.parseColor("#" + data.trim());
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 15:
                try {
                    // The width is in dp and rounded to a whole dp before conversion to pixels,
                    // e.g. "1.6" gives 2dp.
                    borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(data)));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 16:
                try {
                    borderTopColor = Color.parseColor("#" + data);
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 18:
                try {
                    borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(data)));
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 19:
                try {
                    borderBottomColor = Color.parseColor("#" + data);
                    // setBorder is called only here, so background and border changes from
                    // counters 14 to 18 appear only after a parsable bottom colour arrives. If
                    // parsing throws, no border is drawn.
                    setBorder();
                } catch (Exception ignored) {
                    //nothing todo
                }
                break;
            case 21:
                try {
                    int imageId = Integer.parseInt(data);
                    // The image is fetched asynchronously by id. On success the drawable is posted
                    // through runOnUiThread, which needs mContext to be an Activity. On failure
                    // the current image stays.
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object value) {
                            final Drawable drableImage = new BitmapDrawable(mContext.getResources(), (Bitmap) value);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The image is set only on API 16 and later.
                                    if (android.os.Build.VERSION.SDK_INT >=
                                            android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        setImageView(drableImage);
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    }
                    );
                } catch (Exception e) {
                    // This catch covers a non-integer id: the drawable is cleared and invalidate
                    // hides the image view.
                    setImageView(null);
                }
                break;

            case 22:
                // The cast assumes the right block sits in a LinearLayout.
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) rightBlock.getLayoutParams();
                try {
                    // Numeric data gives a fixed width with weight 0, e.g. "80" gives 80dp in
                    // pixels. Non-numeric or null data throws NumberFormatException and restores
                    // weight 1, and the width keeps its previous value.
                    layoutParams.width = UtilDisplay.dpToPx(Integer.parseInt(data));
                    layoutParams.weight = 0;
                    titleText.requestLayout();
                } catch (NumberFormatException e) {
                    layoutParams.weight = WEIGHT_RIGHT_BLOCK;
                }
                rightBlock.requestLayout();
                break;
        }
    }

    /**
     * Builds the background from the stored background colour, top border colour and both widths.
     * It then applies the stored padding and margins again, after the background has been
     * replaced.
     */
    private void setBorder() {
        Drawable drawable =
                buildBorderDrawable(backgroundColor, borderTopColor, 0, borderTopWidth, 0,
                        borderBottomWidth);
        // Below API 16 setBackground does not exist, so the deprecated setBackgroundDrawable is
        // used instead.
        if (Build.VERSION.SDK_INT < 16) {
            mView.setBackgroundDrawable(drawable);
            setPadding(padding);
            buildLayoutParams();
        } else {
            mView.setBackground(drawable);
            setPadding(padding);
            buildLayoutParams();
        }
    }

    /**
     * The first call creates MATCH_PARENT by WRAP_CONTENT LinearLayout params with the margin
     * fields. Later calls only update the margins on existing params that support them. Params of
     * any other type are left untouched.
     */
    private void buildLayoutParams() {
        if (mView.getLayoutParams() == null) {
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(layoutParams);
            mView.invalidate();
        } else if (mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
            layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(layoutParams);
            mView.requestLayout();
        }
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        mView.setLayoutParams(layoutParams);
        mView.invalidate();
    }

    public void setValueText(Spanned valueText) {
        this.valueTextHtml = (valueText == null) ? null : valueText;
        invalidate();
    }

    /**
     * Called after every setter, so bindings can arrive in any order. Value text is refreshed once
     * text and a positive size are both present. The image view is shown when a drawable is set
     * and made GONE otherwise.
     */
    private void invalidate() {
        if (valueTextHtml != null && valueFontSize > 0) {
            this.valueText.setVisibility(View.VISIBLE);
            this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFontSize);
            CharSequence valueText = getValueUnitString();
            this.valueText.setText(valueText);
            this.valueText.invalidate();
        }

        if (imageViewDrawable == null) {
            imageView.setVisibility(View.GONE);
            imageView.invalidate();
        } else {
            imageView.setImageDrawable(imageViewDrawable);
            imageView.setVisibility(View.VISIBLE);
            imageView.invalidate();
        }
    }

    /**
     * Each part is styled only when all four of its fields are set. The value and unit are joined
     * with a non-breaking space so the unit does not wrap away from the value. If only one part is
     * ready it is used alone, and if neither is ready the result is "". An exception is logged and
     * the result built so far is returned.
     */
    private CharSequence getValueUnitString() {
        CharSequence result = "";

        try {
            Spannable value = null;
            if (valueTextHtml != null && valueFontFamily != null && valueFontSize > 0 &&
                    valueFontColor != null) {
                value = new SpannableString(valueTextHtml);
                value.setSpan(new CustomTypefaceSpan("", valueFontFamily),
                        0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                value.setSpan(new ForegroundColorSpan(valueFontColor),
                        0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // A factor of 1 keeps the value at the view's own text size, which is
                // valueFontSize.
                value.setSpan(new RelativeSizeSpan(1), 0, value.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            Spannable unit = null;
            if (unitTextHtml != null && unitFontFamily != null && unitFontSize > 0
                    && unitTextColor != null) {
                unit = new SpannableString(unitTextHtml);
                unit.setSpan(new CustomTypefaceSpan("", unitFontFamily),
                        0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                unit.setSpan(new ForegroundColorSpan(unitTextColor),
                        0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The unit is scaled against the view's size, e.g. value 24 and unit 12 give 0.5.
                // invalidate calls this only after checking valueFontSize > 0, so the divisor is
                // never 0 here.
                final float unitProportion = unitFontSize / valueFontSize;

                unit.setSpan(new RelativeSizeSpan(unitProportion), 0, unit.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (value != null && unit != null) {
                result = TextUtils.concat(value, "\u00A0", unit);
            } else if (value != null) {
                result = value;
                // The line limit is set only when one part is shown alone; the combined case keeps
                // whatever limit the view already has.
                valueText.setMaxLines(3);
            } else if (unit != null) {
                result = unit;
                valueText.setMaxLines(3);
            }

        } catch (Exception e) {
            Logger.d("GENERATE_TEXT_ERR", e.getMessage());
        }

        return result;
    }

    public void setUnitText(Spanned unitText) {
        this.unitTextHtml = (unitText == null) ? null : unitText;
        invalidate();
    }

    public void setImageView(Drawable imageViewDrawable) {
        this.imageViewDrawable = (imageViewDrawable == null) ? null : imageViewDrawable;
        invalidate();
    }

    public void setValueFontColor(int valueFontColor) {
        this.valueFontColor = valueFontColor;
        invalidate();
    }

    public void setValueFontFamily(Typeface valueFontFamily) {
        this.valueFontFamily = valueFontFamily;
        invalidate();
    }

    public void setValueFontSize(float valueFontSize) {
        this.valueFontSize = valueFontSize;
        invalidate();
    }

    public void setUnitTextColor(int unitTextColor) {
        this.unitTextColor = unitTextColor;
        invalidate();
    }

    public void setUnitFontFamily(Typeface unitFontFamily) {
        this.unitFontFamily = unitFontFamily;
        invalidate();
    }

    public void setUnitFontSize(float unitFontSize) {
        this.unitFontSize = unitFontSize;
        invalidate();
    }
}
