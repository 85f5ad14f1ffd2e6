/*
 * Turns a text field into a masked phone-number input of the form +375(XX)XXXXXXX. An input filter
 * rejects any edit that cannot still grow into a full match, a focus listener seeds the "+375("
 * prefix, and a text watcher inserts or removes the closing parenthesis and restores the prefix if
 * it is erased. After every change the validity result is written to field 26. setBindingValue
 * maps configuration bindings onto layout, styling, validation and input-type settings, and
 * getField(17) returns the typed number without mask punctuation.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class InputMask extends TextField {

    /**
     * Kept so the bottom-border drawable can be built over it; set by binding 6.
     */
    private int background_color;

    /**
     * Bottom border width in pixels from binding 14; no bottom border is drawn while it is zero or
     * less.
     */
    private int borderBottomWidth;
    private int borderBottomColor;
    private int borderBottomColorFocused;

    private String decimalSeparator;

    /**
     * Count of characters replaced by the latest edit, recorded in onTextChanged so
     * afterTextChanged can tell typing from backspacing.
     */
    int beforetext;
    /**
     * Becomes true once the prefix has been seeded on focus; from then on the watcher keeps the
     * text from shrinking below the prefix.
     */
    boolean isEditNow;
    final String regex;

    public InputMask(Context context, Element element, Configuration config) {
        super(context, element, config);
        regex = "\\+375\\(\\d{2}\\)\\d{7}";
    }

    @Override
    public void init() {
        super.init();
        isEditNow = false;
        // Phone keyboard, plus a filter that only admits text that is, or could still become, a
        // full match of the mask.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setFilters(new InputFilter[]{new PartialRegexInputFilter("\\+375\\(\\d{2}\\)\\d{7}")});

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only an empty field is seeded, so a focused field that already holds a number
                // keeps it; the cursor goes after "+375(" so typing continues the mask.
                if (hasFocus && editText.getText().length() == 0) {
                    editText.setText("+375(");
                    isEditNow = editText.length() > 0;
                    int length = editText.length();
                    editText.setSelection(length);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 0 means the edit only inserted text; 1 typically means a single backspace.
                beforetext = before;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing the second operator digit makes the text 7 characters long, e.g.
                // "+375(29", and the closing parenthesis is appended to give "+375(29)"; that
                // append re-enters this watcher at length 8, where no rule applies.
                if (s.length() == 7)
                    if (beforetext == 0) {
                        editText.append(")");
                    }
                // Deleting one character from "+375(29)" leaves 7 characters; the text is cut to
                // 6, "+375(2", so backspace removes the parenthesis and the digit before it
                // together, and the cursor returns to the end.
                if (s.length() == 7)
                    if (beforetext == 1) {
                        editText.setText(s.subSequence(0, 6));
                        int length = editText.length();
                        editText.setSelection(length);
                        editText.requestFocus();
                    }
                // Text shorter than the five-character prefix is replaced by the prefix again, so
                // the prefix cannot be erased once seeded.
                if (s.length() < 5)
                    if (isEditNow) {
                        editText.setText("+375(");
                        editText.setSelection(5);
                    }
                // Runs after every edit, including the programmatic ones made just above.
                setField(26, getIsValid());
            }
        });
    }

    @Override
    public void setBindingValue(int bind, Binding binding, Dataset dataset) {
        String data = getData(binding, dataset);
        // The value is stored as the base class does; TextField's own binding numbers do not apply.
        if (data != null) setField(bind, data);
        // Bind numbers not listed here, such as 21, 22 or 27, only reach the setField call above.
        switch (bind) {
            case 0:
                setPadding(binding.getValue());
                break;
            case 1:
                setMargins(binding.getValue());
                break;
            case 2:
                // Vertical placement in a RelativeLayout parent: "1" top, "2" centered, "3"
                // bottom; "0" or any other value leaves placement untouched.
                switch (binding.getValue()) {
                    case "0":
                        break;
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                }
                break;
            case 3:
                // Horizontal placement resets mAlign first, then "1" left, "2" centered, "3"
                // right; the text is always centered vertically within the field.
                mAlign = 0;

                switch (binding.getValue()) {
                    case "0":

                        break;
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;

                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        break;

                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                }

                editText.setGravity(Gravity.CENTER_VERTICAL);
                break;
            case 4:
                try {
                    setHeight(Integer.parseInt(binding.getValue()));
                } catch (Exception e) {
                } finally {
                    // Layout params are rebuilt even when the value fails to parse, so earlier
                    // size changes still take effect.
                    buildLayoutParams();
                }
                break;
            case 5:
                try {
                    setWidth(Integer.parseInt(binding.getValue()));
                } catch (Exception e) {
                } finally {
                    buildLayoutParams();
                }
                break;
            case 6:
                try {
                    // Only stored here; it reaches the screen when binding 16 builds the bottom
                    // border.
                    background_color = Color.parseColor("#" + getData(binding, dataset).trim());

                } catch (Exception e) {
                }
                break;
            case 7:
                try {
                    editText.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                } catch (Exception e) {
                }
                break;
            case 9:
                // Numeric codes are mapped to names first; any other value, including a name such
                // as "left", falls back to center. E.g. "3" becomes "right" and then
                // TEXT_ALIGNMENT_TEXT_END.
                String val = binding.getValue().toLowerCase();
                switch (val) {
                    case "1":
                        val = "left";
                        break;
                    case "2":
                        val = "center";
                        break;
                    case "3":
                        val = "right";
                        break;
                    default:
                        val = "center";
                        break;
                }

                int alignment = View.TEXT_ALIGNMENT_CENTER;
                switch (val) {
                    case "left":
                        alignment = View.TEXT_ALIGNMENT_TEXT_START;
                        break;
                    case "center":
                        alignment = View.TEXT_ALIGNMENT_CENTER;
                        break;
                    case "right":
                        alignment = View.TEXT_ALIGNMENT_TEXT_END;
                        break;
                }
                try {
                    // Text alignment needs API 17; on older devices this binding has no effect.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        editText.setTextAlignment(alignment);
                    }
                } catch (Exception e) {
                }
                break;
            case 10:
                try {
                    Typeface typeface = FontBuilder.load(binding.getValue(), mContext);
                    editText.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
            case 11:
                try {
                    int value = Integer.parseInt(binding.getValue());
                    // The radius arrives in dp and is converted to pixels before the border is
                    // rebuilt.
                    setBorderRadius(Visual.dptopx(mContext.getResources(), value));
                    buildBorder();
                } catch (Exception e) {
                }
                break;

            case 12:
                try {
                    setHint(binding.getValue());
                } catch (Exception e) {
                }
                break;

            case 13:
                try {
                    setHint(binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 14:
                try {
                    // Accepts a decimal and rounds to the nearest whole pixel, e.g. "1.6" gives 2.
                    borderBottomWidth = Math.round(Float.parseFloat(binding.getValue()));
                } catch (Exception e) {
                }
                break;
            case 15:
                try {
                    borderBottomColor = Color.parseColor("#" + binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 16:
                try {
                    borderBottomColorFocused = Color.parseColor("#" + binding.getValue());
                    // The bottom border is built only when this binding arrives, so width (14),
                    // line color (15) and background (6) must be bound before it to take part.
                    buildBottomBorder();
                } catch (Exception e) {

                }
                break;
            case 17:
                editText.setText(getData(binding, dataset));
                break;
            case 18:
                try {
                    setErrorText(data);
                } catch (Exception e) {
                }
                break;
            case 19:
                try {
                    // "0" switches the internal validator off and any other integer switches it
                    // on; a non-integer leaves it as it was.
                    boolean t = (Integer.parseInt(data) == 0);
                    setInernalValidator(!t);
                } catch (Exception e) {
                }
                break;
            case 20:
                try {
                    setInternalErrorText(data);
                } catch (Exception e) {
                }
                break;
            case 23:
                try {
                    int inputType = Integer.parseInt(binding.getValue());
                    // Replaces the phone input type chosen in init; only code 5 also replaces the
                    // mask filter, so codes 1 to 4 keep the phone mask on the text.
                    switch (inputType) {
                        case 1:
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            break;
                        case 2:
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 3:
                            editText.setInputType(InputType.TYPE_CLASS_PHONE);
                            break;
                        case 4:
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            break;
                        case 5:
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            // Allows digits, then optionally a point, or a comma followed by up to
                            // two digits, e.g. "12,34".
                            editText.setFilters(new InputFilter[]{new PartialRegexInputFilter("\\d+(\\.|\\,(\\d{1,2})?)?")});
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                break;
            case 24:
                try {
                    setInernalValidatorEqual(binding);
                } catch (Exception e) {
                }
                break;
            case 25:
                try {
                    setInernalValidatorEqualToText(getData(binding, dataset));
                } catch (Exception e) {
                }
                break;
            case 26:
                try {
                    setIsValid(data);
                } catch (Exception e) {
                }
                break;
            case 28:
                try {
                    String separator = getData(binding, dataset);
                    // A null separator clears the stored one instead of passing null on to
                    // setDecimalSeparator.
                    if (separator != null)
                        setDecimalSeparator(separator);
                    else
                        decimalSeparator = null;
                } catch (Exception e) {
                }
                break;
            case 33:
                try {
                    setRegexp(data);
                } catch (Exception e) {
                }
                break;
            case 34:
                try {
                    setErrorRegexp(data);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Does nothing when the input method service is unavailable; hideInputMethod below behaves the
     * same way.
     */
    protected void showInputMethod() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    protected void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void buildBottomBorder() {
        // Builds the background from the stored background and bottom-line colors, with the bottom
        // width as the last argument and zeros for the three before it; the result replaces the
        // field's existing background.
        if (borderBottomWidth > 0) {
            try {
                Drawable dr = buildBorderDrawable(background_color, borderBottomColor, 0, 0, 0, borderBottomWidth);
                editText.setBackgroundDrawable(dr);
                buildLayoutParams();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getField(int i) {
        String val = super.getField(i);
        // Field 17 is read live from the field with '+', '/', '(' and ')' removed, e.g.
        // "+375(29)1234567" becomes "375291234567".
        if (i == 17) {
            val = editText.getEditableText().toString().replaceAll("[+\\/\\(\\)]", "");
        }
        return val;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Accepts an edit only if the resulting full text matches the pattern or is cut short before
     * the pattern could finish.
     */
    public static class PartialRegexInputFilter implements InputFilter {

        private Pattern mPattern;

        /**
         * Constructs a new instance of the filter from the given regex.
         */
        public PartialRegexInputFilter(String regex) {
            mPattern = Pattern.compile(regex);
        }

        /**
         * Returning null keeps the edit and returning "" discards it. E.g. with the phone mask,
         * typing "2" into "+375(" gives "+375(2", which runs out of input mid-pattern and is kept;
         * typing "x" fails before the end and is dropped.
         */
        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
            // Construct the result string
            String result =
                    dest.subSequence(0, destStart)
                            + source.subSequence(sourceStart, sourceEnd).toString()
                            + dest.subSequence(destEnd, dest.length())
                            .toString();

            // Attempt to match it against the regex
            Matcher matcher = mPattern.matcher(result);

            // Matcher.hitEnd() tells if the regex matcher has attempted to read past the end of input;
            // such an incomplete input is accepted as well.
            return (matcher.matches() || matcher.hitEnd()) ? null : "";
        }
    }
}
