/*
 * Builds a view with a main value block and a secondary div block. Each block shows a value and a
 * unit, with an optional icon and a superscript footnote; the div block also has a description and
 * a right-side image. setBindingValue routes each numbered binding either to a field or straight
 * to a view's styling. getValueWithUnit turns the stored value, unit, icon and footnote into one
 * styled text, and the div text reuses the value block's typeface, size and colors. Images arrive
 * through Logix callbacks and are applied on the UI thread. The main container's layout params are
 * rebuilt from weight, margins and vertical gravity only when the weight is set.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Renders a main value block and an optional div block from bindings numbered 0 to 30. Most
 * bindings only store a style or a text, and the value text is built when binding 30 calls
 * valueApply or an icon finishes loading, so earlier bindings only take effect if they arrive before it.
 */
public class IternetOptionInfo extends ExtElement {
    /**
     * Used by both the value and the div text; the div block has no typeface of its own.
     */
    private Typeface valueFontFamily;
    private Typeface unitFontFamily;
    private String valueText;
    private String valueUnit;
    private Drawable valueIcon;
    /**
     * Boxed so that null means "not set yet"; valueApply and divApply draw nothing while it is
     * null.
     */
    private Integer valueTextColor;
    private Integer unitTextColor;
    /**
     * Stays 0 until binding 6 sets it. The apply methods need it above 0, and getValueWithUnit
     * divides by it to scale the unit and footnote sizes.
     */
    private float valueFontSize;
    private float unitFontSize;
    private TextView valueView;
    private TextView valueUnitView;
    private TextView divValueView;
    private TextView valueDescView;
    private TextView divDescView;
    /**
     * Gets its image straight from binding 15; nothing else reads or writes it.
     */
    private ImageView rightLayout;
    private android.widget.LinearLayout valueLayout;
    private android.widget.LinearLayout divLayout;
    private android.widget.LinearLayout mainLayout;
    private String divValue;
    private String divValueUnit;
    private Drawable divValueIcon;
    private String valueFootNote;
    private String divFootNote;
    private Typeface footNoteFontFamily;
    private float footNoteFontSize;
    private Integer footNoteColor;
    /**
     * 0 means the main container wraps its content; any other value makes it share width by
     * weight.
     */
    private int mainLayoutWeight;
    /**
     * Stays 0 until binding 22 sets it. It reaches the layout only when buildLayoutParams runs, so
     * binding 22 must come before binding 23 to have any effect.
     */
    private int verticalGravity= 0;

    /**
     * init runs right after the superclass constructor, so the view fields are set before any
     * binding is applied.
     */
    public IternetOptionInfo(Context context, Element source, Configuration configuration) {
        super(context, source, configuration);
        init();
    }

    @Override
    void init() {
        // Inflated without a parent, so the root gets no LayoutParams from a container; the view
        // is attached elsewhere through mView.
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = vi.inflate(R.layout.internet_option_info, null);
        valueView = mView.findViewById(R.id.value);
        divValueView = mView.findViewById(R.id.div_value);
        valueDescView = mView.findViewById(R.id.desc);
        divDescView = mView.findViewById(R.id.desc_div);
        rightLayout = mView.findViewById(R.id.right_layout);
        valueLayout = mView.findViewById(R.id.value_layout);
        divLayout = mView.findViewById(R.id.div_layout);
        mainLayout = mView.findViewById(R.id.main_options_container);
    }

    @Override
    public void setBindingValue(int bindingID, Binding binding, Dataset dataset) {
        super.setBindingValue(bindingID, binding, dataset);
        // Text bindings use this resolved data, while style bindings read binding.getValue()
        // directly.
        final String bindValue = getData(binding,dataset);

        switch (bindingID) {
            case 0: {
                setPadding(binding.getValue());
                break;
            }
            case 1: {
                setMargins(binding.getValue());
                break;
            }
            case 2: {
                try {
                   // Only stores the text and toggles visibility; the text is drawn later by
                   // valueApply.
                   setValue(bindValue);
                } catch (Exception ex) {
                    valueView.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                int id = 0;
                try {
                    // The id comes from the resolved data here, while bindings 15 and 17 parse
                    // binding.getValue(). A non-numeric value is skipped silently and no icon is
                    // requested.
                    id = Integer.parseInt(bindValue);
                    // The image loads through a callback. The drawable is applied on the UI thread
                    // because the view belongs to it, and mContext must be an Activity for this
                    // cast to work. setValueIcon stores the icon and renders the value text
                    // again.
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object value) {
                            final Drawable drawValue = new BitmapDrawable(mContext.getResources(), (Bitmap) value);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   setValueIcon(drawValue);
                                }
                            });
                        }

                        // An empty failure leaves the previous icon, or none, in place.
                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ignore) {
                }
                break;
            }
            case 4: {
                int color = 0;
                try {
                    // The value is hex without a leading '#', e.g. "FF0000" becomes "#FF0000". An
                    // unparsable color leaves valueTextColor null, which stops valueApply from
                    // drawing.
                    color = Color.parseColor("#"+binding.getValue());
                    setValueTextColor(color);
                } catch (Exception ignore) {
                }
                break;
            }
            case 5: {
                try {
                    Typeface font = FontBuilder.load(binding.getValue(),mContext);
                    setValueTypeFace(font);
                } catch (Exception ignore) {
                }
                break;
            }
            case 6: {
                try {
                    // The size is in sp, because valueApply calls setTextSize with
                    // COMPLEX_UNIT_SP.
                    float fontSize = Float.parseFloat(binding.getValue());
                    setValueFontSize(fontSize);
                } catch (Exception ignore) {
                }
                break;
            }
            case 7: {
                try {
                    // Stored only; an empty or null unit still lets the value render, with an
                    // empty unit part.
                    setValueUnit(bindValue);
                } catch (Exception ignore) {
                }
                break;
            }
            case 8: {
                int color = 0;
                try {
                    color = Color.parseColor("#"+binding.getValue());
                    setUnitTextColor(color);
                } catch (Exception ignore) {
                }
                break;
            }
            case 9: {
                try {
                    Typeface font = FontBuilder.load(binding.getValue(),mContext);
                    setUnitFontFamily(font);
                } catch (Exception ignore) {
                }
                break;
            }
            case 10: {
                try {
                    float fontSize = Float.parseFloat(binding.getValue());
                    setUnitFontSize(fontSize);
                } catch (Exception ignore) {
                }
                break;
            }
            case 11: {
                try {
                    // Empty text hides the view, but non-empty text does not show it again if it
                    // was hidden before. With null data, setText shows nothing, and length() then
                    // throws, so the catch hides the view.
                    valueDescView.setText(bindValue);
                    if (bindValue.length() == 0) {
                        valueDescView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    valueDescView.setVisibility(View.GONE);
                }
                break;
            }
            case 12: {
                int color = 0;
                try {
                    color = Color.parseColor("#"+binding.getValue());
                    // Bindings 12 to 14 style both description views at once and take effect right
                    // away, with no apply step.
                    valueDescView.setTextColor(color);
                    divDescView.setTextColor(color);
                } catch (Exception ignore) {
                }
                break;
            }
            case 13: {
                Typeface font;
                try {
                    font = FontBuilder.load(binding.getValue(),mContext);
                    valueDescView.setTypeface(font);
                    divDescView.setTypeface(font);
                } catch (Exception ignore) {
                }
                break;
            }
            case 14: {
                try {
                    float fontSize = Float.parseFloat(binding.getValue());
                    // setTextSize(float) reads the number as sp.
                    valueDescView.setTextSize(fontSize);
                    divDescView.setTextSize(fontSize);
                } catch (Exception ignore) {
                }
                break;
            }
            case 15: {
                int id = 0;
                try {
                    id = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object value) {
                            final Drawable drawDivIcon = new BitmapDrawable(mContext.getResources(), (Bitmap) value);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike bindings 3 and 17, the image goes onto the ImageView
                                    // itself and is not embedded in any text.
                                    rightLayout.setImageDrawable(drawDivIcon);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ignore) {
                }
                break;
            }
            case 16: {
                try {
                    // Stores the div text and toggles divValueView; divApply draws it later.
                    setDivValue(bindValue);
                } catch (Exception e) {
                    divValueView.setVisibility(View.GONE);
                }
                break;
            }
            case 17: {
                int id = 0;
                try {
                    id = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object value) {
                            final Drawable divValueIcon = new BitmapDrawable(mContext.getResources(), (Bitmap) value);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // setDivValueIcon stores the icon and calls divApply, so a
                                    // late icon redraws the div text once all styles are set.
                                    setDivValueIcon(divValueIcon);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception ignore) {
                }
                break;
            }
            case 18: {
                try {
                    // Required: divApply draws nothing while this unit is null or empty.
                    setDivValueUnit(bindValue);
                } catch (Exception ignore) {
                }
                break;
            }
            case 19: {
                try {
                    divDescView.setText(bindValue);
                    // This checks the view's text instead of bindValue, so null data, shown as
                    // empty text, also hides the view.
                    if (divDescView.getText().length() == 0) {
                        divDescView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    divDescView.setVisibility(View.GONE);
                }
                break;
            }
            case 20: {
                //меняем видимость layout_div
                try {
                    int visibility = Integer.parseInt(bindValue);
                    // Only the number 1 shows the block. Any other number, or an unparsable value,
                    // hides it.
                    divLayout.setVisibility(visibility == 1 ? View.VISIBLE : View.GONE);
                } catch (Exception ignore) {
                    divLayout.setVisibility(View.GONE);
                }
                break;
            }
            case 21: {
                //меняем видимость layout_value
                try {
                    int visibility = Integer.parseInt(bindValue);
                    valueLayout.setVisibility(visibility == 1 ? View.VISIBLE : View.GONE);
                    // This can hide the div block again even after binding 20 showed it, when
                    // bindings 16 and 19 have already hidden both div views. It never shows the
                    // block.
                    setDivLayoutVisibility();
                } catch (Exception ignore) {
                    valueLayout.setVisibility(View.GONE);
                }

                break;
            }
            case 22: {
                //вертикальная ориентация значения
                try {
                    int orientation = -1;
                    // Only the strings "0" to "3" match; anything else leaves orientation at -1
                    // and the gravity unchanged. "0" also keeps the current gravity.
                    switch (binding.getValue()) {
                        case "0":
                            orientation = 0;
                            break;
                        case "1":
                            orientation = 1;
                            break;
                        case "2":
                            orientation = 2;
                            break;
                        case "3":
                            orientation = 3;
                            break;
                    }
                    switch (orientation) {
                        case 0:
                            break;
                        case 1:
                            verticalGravity = Gravity.TOP;
                            break;
                        case 2:
                            verticalGravity = Gravity.CENTER_VERTICAL;
                            break;
                        case 3:
                            verticalGravity = Gravity.BOTTOM;
                            break;
                    }
                } catch (Exception ignore) {
                }
                break;
            }
            case 23: {
                //установка весов верхнего блока
                try {
                   // setMainLayoutWeight is the only caller of buildLayoutParams, so margins and
                   // gravity are also applied here. An unparsable value falls back to weight 0,
                   // which means wrap content.
                   setMainLayoutWeight(Integer.parseInt(binding.getValue()));
                } catch (Exception ignore) {
                    setMainLayoutWeight(0);
                }
                break;
            }
            case 24: {
                // Установка отступов до иконки от значения Value
                try {
                    int padding = Integer.parseInt(binding.getValue());
                    // The padding is in raw pixels. An invalid value keeps the current padding,
                    // while binding 25 resets its padding to 0.
                    valueView.setCompoundDrawablePadding(padding);
                } catch (Exception ignore) {
                }
                break;
            }
            case 25: {
                // Установка отступов до иконки от значения Div
                try {
                    int padding = Integer.parseInt(binding.getValue());
                    divValueView.setCompoundDrawablePadding(padding);
                } catch (Exception ignore) {
                    divValueView.setCompoundDrawablePadding(0);
                }
                break;
            }
            case 26: {
                // Цвет сноски footnote
                int color = 0;
                try {
                    color = Color.parseColor("#"+binding.getValue());
                    // Bindings 26 to 28 only store footnote styles. getValueWithUnit adds a
                    // footnote only when its color, typeface and a size above 0 are all set.
                    setFootNoteColor(color);
                } catch (Exception ignore) {
                }

                break;
            }
            case 27: {
                // Шрифт сноски footnote
                try {
                    Typeface font = FontBuilder.load(binding.getValue(), mContext);
                    setFootNoteFontFamily(font);
                } catch (Exception ignore) {
                }
                break;
            }
            case 28: {
                // Размер сноски
                try {
                    float fontSize = Float.parseFloat(binding.getValue());
                    setFootNoteFontSize(fontSize);
                } catch (Exception ignore) {
                }
                break;
            }
            case 29: {
                // footnote для значения в блоке Value
                try {
                    // Stored only; valueApply reads it when binding 30 runs.
                    setValueFootNote(bindValue);
                } catch (Exception e) {
                }
                break;
            }
            case 30: {
                // footnote для значения в блоке div
                try {
                    setDivFootNote(bindValue);
                    // This is the last binding, so it renders the value and div texts after all the
                    // styles have been stored. It runs even if storing the footnote fails.
                    valueApply();
                    divApply();
                } catch (Exception e) {
                    valueApply();
                    divApply();
                }
                break;
            }

        }
    }

    /**
     * Only ever hides the div block: it does nothing when either div view is visible.
     */
    private void setDivLayoutVisibility() {
        if (divValueView.getVisibility() == View.GONE && divDescView.getVisibility() == View.GONE) {
            divLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Margins come from the inherited mMargin fields as they are right now, so a later margin
     * binding is not reapplied here. A ClassCastException, when the container's params are not
     * LinearLayout params, is logged and the params are left as they were.
     */
    private void buildLayoutParams() {
        try {
            android.widget.LinearLayout.LayoutParams marginParams = (android.widget.LinearLayout.LayoutParams) mainLayout.getLayoutParams();
            // With no params yet and weight 0, the container becomes WRAP_CONTENT by WRAP_CONTENT.
            // With weight 2, the width starts at 0 and the weight below gives it 2 shares of the
            // free space.
            if (marginParams == null) {
                int viewHeight = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
                int viewWidth = 0;
                if (mainLayoutWeight == 0) {
                    viewWidth = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                marginParams = new android.widget.LinearLayout.LayoutParams(viewWidth, viewHeight);
            }

            // When params already exist and the weight is 0, their width is kept as it is, not
            // reset to wrap content.
            if (mainLayoutWeight != 0) {
                marginParams.width = 0;
                marginParams.weight = mainLayoutWeight;
            }
            marginParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            marginParams.gravity = verticalGravity;
            mainLayout.setLayoutParams(marginParams);
            mainLayout.invalidate();
        } catch (Exception e) {
            Logger.d("MAIN_LAYOUT_ERROR",e.getMessage());
        }
    }

    public  void setMainLayoutWeight(int value){
        mainLayoutWeight = value;
        buildLayoutParams();
    }

    /**
     * Null or empty text hides valueView; the stored text is only drawn by valueApply.
     */
    public void setValue(String bindValue) {
        this.valueText = bindValue;
        if (bindValue == null || bindValue.isEmpty()) {
            valueView.setVisibility(View.GONE);
        } else {
            valueView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Nothing is drawn unless the value text and every value and unit style (typeface, size above
     * 0, color) are set. If any is missing, the view keeps its previous text. The icon and
     * footnote are read as they are at this moment; an icon that loads later renders again.
     */
    private void valueApply() {
        if (valueText != null
                && !valueText.isEmpty()
                && valueFontFamily != null
                && valueFontSize > 0
                && valueTextColor != null
                && unitTextColor != null
                && unitFontFamily != null
                && unitFontSize > 0) {

            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFontSize);
            CharSequence resultText = getValueWithUnit(valueText, valueUnit, valueIcon,valueFootNote);
            valueView.setText(resultText);
            valueView.invalidate();
        }
    }

    /**
     * The icon is read by valueApply, so it shows at once only if the value styles are already
     * set; otherwise it appears when binding 30 triggers valueApply.
     */
    public void setValueIcon(Drawable valueIcon) {
        this.valueIcon = valueIcon;
        valueApply();
    }

    /**
     * This setter and the unit and style setters below only store a value and never redraw; the
     * text changes only at the next valueApply or divApply.
     */
    public void setValueTypeFace(Typeface font) {
        this.valueFontFamily = font;
    }

    public void setValueFontSize(float valueFontSize) {
        this.valueFontSize = valueFontSize;
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public void setUnitTextColor(int unitTextColor) {
        this.unitTextColor = unitTextColor;
    }

    public void setUnitFontFamily(Typeface unitFontFamily) {
        this.unitFontFamily = unitFontFamily;
    }

    public void setUnitFontSize(float unitFontSize) {
        this.unitFontSize = unitFontSize;
    }

    /**
     * The same visibility rule as setValue, applied to the div view.
     */
    public void setDivValue(String divValue) {
        this.divValue = divValue;
        if (divValue == null || divValue.isEmpty()) {
            divValueView.setVisibility(View.GONE);
        } else {
            divValueView.setVisibility(View.VISIBLE);
        }
    }

    public void setDivValueIcon(Drawable divValueIcon) {
        this.divValueIcon = divValueIcon;
        divApply();
    }

    public void setDivValueUnit(String divValueUnit) {
        this.divValueUnit = divValueUnit;
    }

    /**
     * Uses the value block's typeface, size and colors. Unlike valueApply, it also needs a
     * non-empty unit: with divValue "5" and divValueUnit "", nothing is drawn and the old text
     * stays.
     */
    private void divApply() {
        if (divValue != null
                && !divValue.isEmpty()
                && valueFontFamily != null
                && valueFontSize > 0
                && divValueUnit != null
                && !divValueUnit.isEmpty()
                && valueTextColor != null
                && unitTextColor != null
                && unitFontFamily != null
                && unitFontSize > 0) {

            divValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueFontSize);
            CharSequence resultText = getValueWithUnit(divValue, divValueUnit, divValueIcon, divFootNote);
            divValueView.setText(resultText);
            divValueView.invalidate();
        }
    }

    /**
     * The result is two no-break spaces, the value, a no-break space and the unit, then an
     * optional footnote. If a step throws, the error is logged and whatever text was built so far
     * is returned, possibly an empty string.
     */
    private CharSequence getValueWithUnit(String value, String unit, Drawable icon, String footNote) {
        CharSequence resultText = "";
        try {
            // The first no-break space holds the icon's ImageSpan, and the value styles start at
            // index 2. With value "10", the text has length 4 and the styles cover indexes 2 to 4.
            Spannable tvText = new SpannableString("\u00A0\u00A0" + value);
            tvText.setSpan(new CustomTypefaceSpan("", valueFontFamily), 2,  tvText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvText.setSpan(new ForegroundColorSpan(valueTextColor), 2,  tvText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A factor of 1 keeps the value at the TextView's own size, which valueApply and
            // divApply set to valueFontSize.
            tvText.setSpan(new RelativeSizeSpan(1), 2,  tvText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (icon != null) {
                // An ImageSpan draws the drawable within its bounds, so they are set to the
                // intrinsic size; a drawable with empty bounds would not show.
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
                tvText.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            Spannable tvUnit = new SpannableString(unit == null ? "" : unit);
            tvUnit.setSpan(new CustomTypefaceSpan("", unitFontFamily), 0,  tvUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvUnit.setSpan(new ForegroundColorSpan(unitTextColor), 0,  tvUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The unit scales against the value size, e.g. unitFontSize 12 and valueFontSize 24
            // give 0.5. The apply methods check that both are above 0 before calling.
            tvUnit.setSpan(new RelativeSizeSpan(unitFontSize/valueFontSize), 0, tvUnit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resultText = TextUtils.concat(tvText,"\u00A0",tvUnit);

            if ( footNote != null
                    && !footNote.isEmpty()
                    && footNoteColor != null
                    && footNoteFontFamily != null
                    && footNoteFontSize > 0) {
                // With value "10" and unit "GB", the text is 7 characters long, so a footnote "1"
                // takes index 7 to 8.
                int startPosition = resultText.length();
                resultText = TextUtils.concat(resultText,footNote);
                // Wrapping the joined text in a new SpannableString keeps the spans it already
                // has, so the footnote spans are added on top of them.
                Spannable tvFootNote = new SpannableString(resultText);
                tvFootNote.setSpan(new CustomTypefaceSpan("", footNoteFontFamily), startPosition,  resultText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvFootNote.setSpan(new ForegroundColorSpan(footNoteColor), startPosition,  resultText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvFootNote.setSpan(new SuperscriptSpan(), startPosition, resultText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The footnote is sized against the value, e.g. footNoteFontSize 10 and
                // valueFontSize 20 give half the value size.
                tvFootNote.setSpan(new RelativeSizeSpan(footNoteFontSize/valueFontSize), startPosition, tvFootNote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultText = tvFootNote;
            }
        } catch (Exception e) {
            Logger.d("GENERATE_TEXT_ERR",e.getMessage());
        }
        return resultText;
    }

    /**
     * Stored only; setDivFootNote and the footnote style setters below also wait for an apply
     * method.
     */
    public void setValueFootNote(String footNote) {
        this.valueFootNote = footNote;
    }

    public void setDivFootNote(String divFootNote) {
        this.divFootNote = divFootNote;
    }

    public void setFootNoteColor(int footNoteColor) {
        this.footNoteColor = footNoteColor;
    }

    public void setFootNoteFontFamily(Typeface font) {
        this.footNoteFontFamily = font;
    }

    public void setFootNoteFontSize(float footNoteFontSize) {
        this.footNoteFontSize = footNoteFontSize;
    }


    /**
     * A failed binding changes nothing in this view.
     */
    @Override
    public void failBinding(Binding e) {

    }
}
