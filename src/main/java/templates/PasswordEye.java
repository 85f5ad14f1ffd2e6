/*
 * Builds a password input element from an inflated layout: an EditText plus an eye icon that
 * switches the text between masked and visible. Numbered bindings passed to setBindingValue set
 * layout, colors, fonts, icons and validation settings. When the internal validator is on, a
 * TextWatcher checks each edit against an optional pattern and length limits, shows a message and
 * writes "1" or "0" into field 27. Configuration events of type 0 and 1 hook clicks and text
 * changes to the Logix action manager. The constructor runs init first, because setBindingValue
 * and the watchers use the views it looks up.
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
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Элемент "Поле ввода с паролем"
 */
public class PasswordEye extends ExtElement {

    /**
     * The text of this field is what getElementValueList and getField(18) return.
     */
    private EditText editText;
    /**
     * Height and width are in dp. Zero means WRAP_CONTENT for height and MATCH_PARENT for width in
     * buildLayoutParams.
     */
    private int height;
    private int width;
    private int background_color;
    private int border_color;
    private int border_width;
    private float border_radius;
    private GradientDrawable border;
    private ImageView imageView;
    /**
     * True means the text is shown. It starts false, so the field opens masked with the closed
     * icon.
     */
    private boolean pass_open;
    /**
     * The icons start as the bundled drawables. Bindings 13 and 12 replace them when a loaded
     * bitmap arrives.
     */
    private Drawable icon_close;
    private Drawable icon_open;
    private String errorText;
    /**
     * This flag gates every check in Validator. It stays false until binding 20 gets a nonzero
     * integer, so nothing is validated by default.
     */
    private boolean inernalValidator;
    private String regexp;
    /**
     * The pattern stays null until setRegexp gets a non-empty string. While it is null, the
     * pattern check is skipped.
     */
    private Pattern r;
    private String internalErrorText;
    private TextView error;
    private String errorRegexp;
    private int isValid;
    private String errorMinLength;
    /**
     * A limit of zero turns the matching length check off. The same holds for maxLength.
     */
    private int minLength;
    private String errorMaxLength;
    private int maxLength;
    /**
     * Bindings 15 and 16 only store the bottom border width and color. The drawable is built when
     * binding 17 arrives.
     */
    private int borderBottomWidth;
    private int borderBottomColor;
    private int borderBottomColorFocused;

    public PasswordEye(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        pass_open = false;
        // The layout is inflated with no parent, so mView has no layout params until
        // buildLayoutParams creates them.
        mView = LayoutInflater.from(mContext).inflate(R.layout.password_eye, null);
        editText = (EditText) mView.findViewById(R.id.text_edit);
        // This watcher is added before any event watcher below.
        editText.addTextChangedListener(new Validator());
        error = (TextView) mView.findViewById(R.id.error);
        imageView = (ImageView) mView.findViewById(R.id.image);
        // API 21 and later use the theme-aware getDrawable overload. Older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon_close = mContext.getResources().getDrawable(R.drawable.password_close, null);
            icon_open = mContext.getResources().getDrawable(R.drawable.password_open, null);
        } else {
            icon_close = mContext.getResources().getDrawable(R.drawable.password_close);
            icon_open = mContext.getResources().getDrawable(R.drawable.password_open);
        }
        // Applies the initial icon and masked input type to match pass_open being false.
        drawImage();
        changePassType();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the state, then reapplies the input type and the icon for the new
                // state.
                pass_open = !pass_open;
                changePassType();
                drawImage();

            }
        });

        // Only event types 0 and 1 are handled, and other types are ignored. Type 0 sets the
        // single click listener, so if several type 0 events exist, the last one wins. Type 1 adds
        // a watcher for each event, so every one of them fires on each change.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0:
                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This element is passed as the source of the queued actions.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), PasswordEye.this);
                        }
                    });
                    break;
                case 1:
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), PasswordEye.this);
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    break;
            }
        }
    }

    private void changePassType() {
        if (!pass_open) {
            // Both states use a password input type. Masking comes only from the transformation
            // method.
            Typeface tf = editText.getTypeface();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTypeface(tf);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            Typeface tf = editText.getTypeface();
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setTypeface(tf);
            editText.setTransformationMethod(null);
        }
        // Puts the cursor back at the end of the text after the input type and transformation
        // change.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void setBindingValue(int i, Binding binding, Dataset dataset) {
        // A non-empty resolved value is first stored with setField under index i. The switch then
        // applies the binding. Some cases read the raw binding.getValue(), others resolve through
        // getData again.
        String val = getData(binding, dataset);
        if (!val.equals("")) {
            setField(i, val);
        }

        switch (i) {
            case 0:
                setPadding(binding.getValue());
                break;
            case 1:
                setMargins(binding.getValue());
                break;
            case 2:
                // Vertical position: "1" top, "2" center, "3" bottom. "0" or any other value
                // leaves the alignment unchanged.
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
                break;
            case 4:
                // If parsing fails, the previous height is kept, but finally still rebuilds the
                // params. That also reapplies the current margins.
                try {
                    height = Integer.parseInt(binding.getValue());
                } catch (Exception ignored) {
                } finally {
                    buildLayoutParams();
                }
                break;
            case 5:
                try {
                    width = Integer.parseInt(binding.getValue());
                } catch (Exception ignored) {
                } finally {
                    buildLayoutParams();
                }
                break;
            case 6:
                try {
                    // Colors arrive as hex without '#'. For example, "FF0000" becomes "#FF0000".
                    // An invalid string leaves the previous color in place.
                    background_color = Color.parseColor("#" + binding.getValue().trim());
                    buildBorder();
                } catch (Exception ignored) {
                }
                break;
            case 7:
                try {
                    editText.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception ignored) {
                }
                break;
            case 8:
                try {
                    // The size is in sp. For example, "14.5" sets 14.5sp. A non-numeric value is
                    // ignored.
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                } catch (Exception ignored) {
                }
                break;
            case 9:
                // Center is the default. "1" maps to start and "3" to end, while "2" or any other
                // value stays centered. It is applied only on API 17 and later.
                int textAlign = View.TEXT_ALIGNMENT_CENTER;
                switch (binding.getValue().toLowerCase()) {
                    case "3":
                        textAlign = View.TEXT_ALIGNMENT_TEXT_END;
                        break;
                    case "1":
                        textAlign = View.TEXT_ALIGNMENT_TEXT_START;
                        break;
                    case "2":
                        break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    editText.setTextAlignment(textAlign);
                }

                break;
            case 10:
                try {
                    editText.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception ignored) {
                }
                break;
            case 11:
                try {
                    // The parsed integer is stored as a float radius. Nothing in this method
                    // redraws the border with it.
                    border_radius = Integer.parseInt(binding.getValue());
                } catch (Exception ignored) {
                }
                break;
            case 12:
                try {
                    int id = Integer.parseInt(binding.getValue());
                    // The image id comes from the binding value. On success, drawImage is posted
                    // with runOnUiThread so the ImageView is updated on the UI thread. The cast
                    // needs mContext to be an Activity. A failure leaves the current icon.
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {
                            // Binding 12 sets the open-state icon and binding 13 the closed one.
                            // The redraw shows whichever matches pass_open.
                            icon_open = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawImage();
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
            case 13:
                try {
                    int id = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {
                            icon_close = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawImage();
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

            case 14:
                try {
                    editText.setHint(binding.getValue());
                } catch (Exception ignored) {
                }
                break;
            case 15:
                try {
                    // Fractional widths are rounded, so "2.6" becomes 3.
                    borderBottomWidth = Math.round(Float.parseFloat(binding.getValue()));
                } catch (Exception ignored) {
                }
                break;
            case 16:
                try {
                    borderBottomColor = Color.parseColor("#" + binding.getValue());
                } catch (Exception ignored) {
                }
                break;
            case 17:
                try {
                    borderBottomColorFocused = Color.parseColor("#" + binding.getValue());
                    // The bottom border is built only here. Values from bindings 15 and 16, and
                    // the background color from 6, are used only if they arrived before binding
                    // 17.
                    buildBottomBorder();
                } catch (Exception ignored) {
                }
                break;
            case 18:
                // Setting the text triggers the watchers, including Validator and any type 1 event
                // actions.
                editText.setText(getData(binding, dataset));
                break;
            case 19:
                setErrorText(getData(binding, dataset));
                break;
            case 20:
                try {
                    // Any nonzero integer turns validation on. Zero or a value that is not a
                    // number turns it off.
                    setInernalValidator(Integer.parseInt(getData(binding, dataset)) == 0 ? false : true);
                } catch (Exception ignored) {
                    inernalValidator = false;
                }
                break;
            case 21:
                setInternalErrorText(getData(binding, dataset));
                break;
            case 22:
                int minLenght = 0;
                try {
                    // A value that does not parse falls back to 0, which disables the
                    // minimum-length check. Binding 24 does the same for the maximum.
                    minLenght = Integer.parseInt(getData(binding, dataset));
                } catch (Exception ignored) {}
                setMinLength(minLenght);
                break;
            case 23:
                setErrorMinLength(getData(binding, dataset));
                break;
            case 24:
                int maxLenght = 0;
                try {
                    maxLenght = Integer.parseInt(getData(binding, dataset));
                } catch (Exception ignored) {}
                setMaxLength(maxLenght);
                break;
            case 25:
                setErrorMaxLength(getData(binding, dataset));
                break;
            case 26:
                try {
                    // Input types 1 to 4 replace the type set by changePassType. The eye toggle
                    // sets the password variant again on its next tap. Other numbers change
                    // nothing.
                    int inputType = Integer.parseInt(binding.getValue());
                    switch (inputType){
                    case 1:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case 2:
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 3:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                    case 4:
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                     default:
                         break;
                }
                } catch (Exception ignored) {}
                break;
            case 27:
                    try {
                        // This uses val, the value already resolved above. A value that does not
                        // parse leaves isValid unchanged.
                        setIsValid(Integer.parseInt(val));
                    } catch (Exception ignored) {}
             break;
            case 29:
                try {
                    setRegexp(getData(binding, dataset));
                } catch (Exception ignored) {
                }
                break;
            case 30:
                setErrorRegexp(getData(binding,dataset));
        }
    }

    private void buildBottomBorder() {
        // A zero or negative width skips the border entirely. Otherwise the background color and
        // bottom border settings are passed to buildBorderDrawable, and the params are rebuilt
        // afterwards.
        if (borderBottomWidth > 0) {
            try {
                Drawable border = buildBorderDrawable(background_color, borderBottomColor, 0, 0, 0, borderBottomWidth);
                editText.setBackgroundDrawable(border);
                buildLayoutParams();
            } catch (Exception ignored) {
            }
        }
    }

    private void buildLayoutParams() {
        // For example, height 48 becomes Visual.dptopx(48) pixels, while 0 becomes WRAP_CONTENT.
        int real_h = height == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : Visual.dptopx(mContext.getResources(), height);
        int real_w = width == 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : Visual.dptopx(mContext.getResources(), width);

        // Existing params are reused with the sizes computed above, and the margins are always
        // reapplied.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mView.getLayoutParams();


        if (lp == null) {
            lp = new LinearLayout.LayoutParams(real_w, real_h);
        } else {
            lp.width = real_w;
            lp.height = real_h;
        }

        // The margin fields are reapplied on every rebuild, so a size change keeps the margins set
        // by setMargins.
        lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

        mView.setLayoutParams(lp);

    }

    public void setInernalValidator(boolean valid) {
        inernalValidator = valid;
    }

    private class Validator implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The checks run in order: pattern, then minimum length, then maximum length. Each
            // failure overwrites the message, so the last failing check's text is shown. For
            // example, with minLength 6 and text "abc", errorMinLength is shown and field 27
            // becomes "0".
            if (inernalValidator) {
                boolean err = false;

                if (r != null) {
                    Matcher m = r.matcher(s);
                    if (!m.matches()) {
                        error.setText(errorRegexp);
                        err = true;
                    }
                }

                if (minLength != 0) {
                    if (s.length() < minLength) {
                        error.setText(errorMinLength);
                        err = true;
                    }
                }

                if (maxLength != 0) {
                    if (s.length() > maxLength) {
                        error.setText(errorMaxLength);
                        err = true;
                    }
                }

                // When everything passes, the message is cleared and field 27 becomes "1". When
                // validation is off, field 27 is not touched.
                if (!err) {
                    error.setText(null);
                    setField(27, "1");
                } else {
                    setField(27, "0");
                }
            }
        }
    }

    private void drawImage() {
        // Picks the icon that matches the current visibility state. It runs both after a toggle
        // and after a bitmap loads.
        if (pass_open) {
            imageView.setImageDrawable(icon_open);
        } else {
            imageView.setImageDrawable(icon_close);
        }
    }

    @Override
    public List<String> getElementValueList() {
        // The shared list is cleared and refilled on each call, so it always holds exactly the
        // current text.
        mElementValueList.clear();
        mElementValueList.add(editText.getText().toString());
        return mElementValueList;
    }

    @Override
    public String getField(int field) {
        String value = super.getField(field);
        // The superclass is still queried, but field 18 always returns the live EditText text
        // instead of any stored value.
        return field == 18 ? editText.getText().toString() : value;
    }

    @Override
    public void failBinding(Binding binding) {
    }


    public void setErrorText(String er) {
        errorText = er;
        // The message is shown right away, and the next Validator run can overwrite it.
        error.setText(er);
    }

    public void setInternalErrorText(String er) {
        internalErrorText = er;
    }

    public void setMinLength(int len) {
        minLength = len;
    }

    public void setErrorMinLength(String er) {
        errorMinLength = er;
    }

    public void setMaxLength(int len) {
        maxLength = len;
    }

    public void setErrorMaxLength(String er) {
        errorMaxLength = er;
    }

    public void setRegexp(String reg) {
        regexp = reg;
        // A null or empty string leaves r as it was, so an earlier pattern stays in effect. An
        // invalid pattern throws from Pattern.compile, which binding 29 catches.
        if (reg != null && reg.compareTo("") != 0)
            r = Pattern.compile(regexp);
    }

    public void setErrorRegexp(String err){
        errorRegexp = err;
    }

    public void setIsValid(int is){
        isValid = is;
    }

    private void buildBorder() {
    }
}
