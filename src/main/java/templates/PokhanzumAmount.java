/*
 * A numeric entry field paired with a help text view, configured through indexed bindings and
 * checked as the user types. Bindings set text, fonts, colors, alignment, corner radius, an input
 * regex filter and the validation settings: an on/off switch, min and max bounds, a required
 * divisor and an error message for each. A TextWatcher rechecks every edit and replaces the help
 * text with the matching error in red, restoring the help text and color once the value passes.
 * getField returns the typed text for indices 0 and 16, and for 24 runs the same checks plus an
 * empty-input check and reports "1" or "0".
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class PokhanzumAmount extends ExtElement {

    private TextView textView;
    private EditText editText;

    /**
     * Set by binding 17 and turned into an input filter by setFilter.
     */
    private String regex;
    private int width;
    private int height;
    private int border_width;
    private int border_color;
    private float border_radius;
    private int background_color;
    private GradientDrawable border;

    private String errorText;
    /**
     * Defaults to false; while false, only the empty-input check in isValidade applies.
     */
    private boolean inernalValidator;
    /**
     * Written by both the watcher and isValidade; each resets or sets it on its own run.
     */
    private boolean isError;
    private String internalErrorText;
    /**
     * Both bounds default to 0, so with the validator on and no max binding, any positive value
     * fails the max check.
     */
    private int minValue;
    private String errorMinValue;
    private int maxValue;
    private String errorMaxValue;
    /**
     * Null skips the divisibility check.
     */
    private Integer internalPowerValidator;
    private String internalPowerValidatorErrorText;
    private int textHelpColor;
    /**
     * Held so the watcher can put the help text back after an error clears.
     */
    private Spanned textHepl;

    /**
     * Calls init, which inflates the view and wires the watcher.
     */
    public PokhanzumAmount(Context context, Element el, Configuration conf) {
        super(context, el, conf);
        init();
    }

    @Override
    public void init() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.pokhanzum_amount, null);
        initViews();
    }

    private void initViews() {
        textView = (TextView) mView.findViewById(R.id.text_view);
        editText = (EditText) mView.findViewById(R.id.edit_text);
        // Captures the layout's starting color before any binding changes it.
        textHelpColor = textView.getCurrentTextColor();
        editText.addTextChangedListener(new Validator());
    }

    @Override
    public void failBinding(Binding b) {

    }

    @Override
    public void setBindingValue(int i, Binding b, Dataset d) {
        int value = i;
        switch (value) {
            case 0:
                try {
                    editText.setText(b.getValue());
                } catch(Exception e) {}
                break;
            case 1:
                try {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(b.getValue()));
                } catch(Exception e) {}
                break;
            case 2:
                try {
                    editText.setTypeface(FontBuilder.load(b.getValue(), mContext));
                } catch(Exception e) {}
                break;
            case 3:
                try {
                    editText.setTextColor(Color.parseColor(b.getValue()));
                } catch(Exception e) {}
                break;
            case 4:
                try {
                    // Kept in textHepl as well as shown, since the watcher restores it after a
                    // valid edit.
                    textHepl = Html.fromHtml(getData(b, d));
                    textView.setText(textHepl);
                } catch(Exception e) {}
                break;
            case 5:
                try {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(b.getValue()));
                } catch(Exception e) {}
                break;
            case 6:
                try {
                    textView.setTypeface(FontBuilder.load(b.getValue(), mContext));
                } catch(Exception e) {}
                break;
            case 7:
                try {
                    // This color binding gets "#" prepended, while cases 3, 10 and 11 pass the
                    // value to Color.parseColor as given.
                    textHelpColor = Color.parseColor("#" + b.getValue());
                    textView.setTextColor(textHelpColor);
                } catch(Exception e) {}
                break;
            case 9:
                // Margins are parsed first because buildLayoutParams reads them.
                setMargins(b.getValue());
                buildLayoutParams();
                break;
            case 10:
                try {
                    mView.setBackgroundColor(Color.parseColor(b.getValue()));
                } catch(Exception e) {}
                break;
            case 11:
                try {
                    editText.setBackgroundColor(Color.parseColor(b.getValue()));
                } catch(Exception e) {}
                break;
            case 12:
                int text_align;
                // "1" maps to start, "2" to center, "3" to end and anything else to center;
                // setTextAlignment needs API 17, so older devices keep the default alignment.
                switch (b.getValue().toLowerCase()) {
                    case "1":
                        text_align = View.TEXT_ALIGNMENT_TEXT_START;
                        break;
                    case "2":
                        text_align = View.TEXT_ALIGNMENT_CENTER;
                        break;
                    case "3":
                        text_align = View.TEXT_ALIGNMENT_TEXT_END;
                        break;
                    default:
                        text_align = View.TEXT_ALIGNMENT_CENTER;
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    editText.setTextAlignment(text_align);
                break;
            case 13:
                try {
                    // Only the radius comes from the binding; stroke and fill come from the fields
                    // as they stand.
                    border_radius = Float.parseFloat(b.getValue());
                    buildBorder();
                } catch(Exception e) {}
                break;
            case 14:
                try {
                    editText.setHint(b.getValue());
                } catch(Exception e) {}
                break;
            case 15:
                try {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(b.getValue()));
                } catch(Exception e) {}
                break;
            case 17:
                regex = getData(b, d);
                setFilter();
                break;
            case 18:
                setErrorText(getData(b, d));
                break;
            case 19:
                try {
                    // Any nonzero number turns validation on; unparsable text turns it off.
                    setInernalValidator(Integer.parseInt(getData(b, d)) == 0 ? false : true);
                } catch(Exception e) {
                    inernalValidator = false;
                }
                break;
            case 20:
                // Unparsable text falls back to 0, and the same holds for the max in case 22.
                int min = 0;
                try {
                    min = Integer.parseInt(getData(b, d));
                } catch(Exception e) {}
                setMinValue(min);
                break;
            case 21:
                setErrorMinValue(getData(b, d));
                break;
            case 22:
                int max = 0;
                try {
                    max = Integer.parseInt(getData(b, d));
                } catch(Exception e) {}
                setMaxValue(max);
                break;
            case 23:
                setErrorMaxValue(getData(b, d));
                break;
            case 25:
                try {
                    // Unparsable text keeps the previous divisor, which may still be null.
                    setInternalPowerValidator(Integer.parseInt(getData(b, d)));
                } catch(Exception e) {}
                break;
            case 26:
                try {
                    setInternalPowerValidatorErrorText(getData(b, d));
                } catch(Exception e) {}
                break;
        }
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setInernalValidator(boolean inernalValidator) {
        this.inernalValidator = inernalValidator;
    }

    public void setInternalErrorText(String internalErrorText) {
        this.internalErrorText = internalErrorText;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setErrorMinValue(String errorMinValue) {
        this.errorMinValue = errorMinValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setErrorMaxValue(String errorMaxValue) {
        this.errorMaxValue = errorMaxValue;
    }

    public void setInternalPowerValidator(Integer internalPowerValidator) {
        this.internalPowerValidator = internalPowerValidator;
    }

    public void setInternalPowerValidatorErrorText(String internalPowerValidatorErrorText) {
        this.internalPowerValidatorErrorText = internalPowerValidatorErrorText;
    }

    @Override
    public String getField(int i) {
        // Indices other than 0, 16 and 24 return the base class value.
        String value = super.getField(i);
        switch (i) {
            case 0:
            case 16:
                value = editText.getText().toString();
                break;
            case 24:
                try {
                    value = isValidade(editText.getText().toString()) ? "1" : "0";
                } catch (NumberFormatException e) {
                    value = "0";
                }
        }
        return value;
    }

    private void setFilter() {
        // Requires regex to be non-null, as case 17 sets it before calling; an empty regex leaves
        // the current filters, otherwise setFilters replaces them all with the one built from the
        // regex.
        if (regex.length() > 0) {
            editText.setFilters(new InputFilter[]{new InputMask.PartialRegexInputFilter(regex)});
        }
    }

    //построение границ
    private void buildBorder() {
        // A new drawable is built on every call, so each radius change replaces the previous
        // background.
        border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setStroke(border_width, border_color);
        border.setCornerRadius(border_radius);
        border.setColor(background_color);

        // setBackground needs API 16; older devices get a plain color without corners or stroke.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackground(border);
        } else {
            mView.setBackgroundColor(background_color);
        }
    }

    //построение layout параметров
    private void buildLayoutParams() {
        int h;
        int w;

        // A zero height means wrap content and a zero width means match parent; nonzero values are
        // treated as dp.
        if (height == 0) {
            h = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            h = Visual.dptopx(mContext.getResources(), height);
        }

        if (width == 0) {
            w = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            w = Visual.dptopx(mContext.getResources(), width);
        }

        // Reuses the current params when present, which assumes they are LinearLayout params.
        android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();

        if (lp == null) {
            lp = (new android.widget.LinearLayout.LayoutParams(w, h));
        }

        lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

        mView.setLayoutParams(lp);
    }

    private class Validator implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Cleared on every edit so a fixed value drops the old error.
            isError = false;
            // Empty input skips the checks and falls through to restoring the help text.
            if(inernalValidator && !s.toString().equals("")) {
                try {
                // Checks run in order and a later failure overwrites the message: with min 100 and
                // divisor 50, typing 30 fails both, and the divisor message is the one shown.
                if (Integer.parseInt(s.toString()) < minValue) {
                    textView.setTextColor(Color.RED);
                    textView.setText(errorMinValue);
                    isError = true;
                }
                if (Integer.parseInt(s.toString()) > maxValue) {
                    textView.setTextColor(Color.RED);
                    textView.setText(errorMaxValue);
                    isError = true;
                }
                if (internalPowerValidator != null) {
                    if (Integer.parseInt(s.toString()) % internalPowerValidator != 0) {
                        textView.setTextColor(Color.RED);
                        textView.setText(internalPowerValidatorErrorText);
                        isError = true;
                    }
                }
                } catch (NumberFormatException e) {
                }
            }
            if(!isError) {
                // If binding 7 never arrived, this is the help line's original color.
                textView.setTextColor(textHelpColor);
                textView.setText(textHepl);
            }
        }
    }

    /**
     * Returns at the first failure in the order min, max, divisor, then empty, and posts the error
     * text through runOnUiThread, which makes it callable off the main thread; mContext must be an
     * Activity. A NumberFormatException from parsing is not caught here, so it reaches the caller.
     */
    private boolean isValidade(String s) {
        if(inernalValidator && !s.equals("")) {
            if (Integer.parseInt(s) < minValue) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTextColor(Color.RED);
                        textView.setText(errorMinValue);
                    }
                });
                isError = true;
                return false;
            }
            if (Integer.parseInt(s) > maxValue) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setTextColor(Color.RED);
                        textView.setText(errorMaxValue);
                    }
                });
                isError = true;
                return false;
            }
            if (internalPowerValidator != null) {
                if (Integer.parseInt(s) % internalPowerValidator != 0) {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setTextColor(Color.RED);
                            textView.setText(internalPowerValidatorErrorText);
                        }
                    });
                    isError = true;
                    return false;
                }
            }
        }
        // Runs even when validation is off, so empty text always fails here, unlike in the
        // watcher.
        if(s.equals("")) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setTextColor(Color.RED);
                    textView.setText(errorText);
                }
            });
            isError = true;
            return false;
        }
        return true;
    }

    @Override
    public int getAlign() {
        return 0;
    }
}
