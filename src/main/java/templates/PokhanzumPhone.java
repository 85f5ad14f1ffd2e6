/*
 * Builds a phone-number input: a masked text field, a button that opens the system contact picker,
 * an error label and a bordered container. Configuration bindings arrive through setBindingValue,
 * which stores style values in fields and draws them through buildBorder, buildBorders,
 * buildLayoutParams and setPaddingEditText. The order of bindings therefore matters, because
 * colors and widths are stored first and only appear when a later binding triggers a rebuild. A
 * picked contact comes back through an activity-result listener registered with Logix, is reduced
 * to digits and is trimmed to the mask's slot count by setText. getField reports the raw digits
 * and, when the internal validator is on, the result of the regex check.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import java.util.regex.Pattern;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class PokhanzumPhone extends ExtElement {
    /**
     * Request code passed to startActivityForResult; the result listener ignores every result
     * whose request code differs.
     */
    private static final int POKHANZUM_PHONE_CODE = 23;
    private static final String ACT_RESULT_KEY = "PokhanzumPhone";
    private ImageButton imageButton;
    private MaskedEditText editText;
    /**
     * Mask in which each '#' marks one digit slot; setText counts these slots to trim incoming
     * values.
     */
    private String mask;
    /**
     * Fill color stored by binding target 3; it is only drawn when buildBorder, buildBorders or
     * setActiveBorder runs afterwards.
     */
    private int background_color;
    /**
     * Corner radius in pixels, already converted from dp by binding target 8.
     */
    private int border_radius;
    /**
     * Paddings in pixels for the text field; they persist between calls, so a failed parse in
     * setPaddingEditText leaves the last applied values.
     */
    private int padding_top_e;
    private int padding_bottom_e;
    private int padding_left_e;
    private int padding_right_e;
    private GradientDrawable border;
    /**
     * Compiled form of regexp; while it is null, isValidate accepts any text.
     */
    private Pattern pattern;
    private String regexp;
    /**
     * Validation switch: getField computes target 14 only when this equals "1".
     */
    private String inernalValidator;
    private String errorRegexText;
    private TextView error;
    /**
     * Height in dp; zero makes buildLayoutParams use WRAP_CONTENT.
     */
    private int height;
    /**
     * Bottom-border color used while the text field has focus.
     */
    private int activeBorderColor;
    private android.widget.LinearLayout textParent;
    /**
     * Border widths in pixels converted from dp by targets 18 and 20; a width above zero also
     * decides which color buildBorders strokes with.
     */
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;
    /**
     * Validity flag as a string: set directly by binding target 14 and overwritten with "0" or "1"
     * on the UI thread by isValidate.
     */
    private String is_valid;

    /**
     * The layout must be inflated before initViews, which looks up child views in mView; init then
     * sets the input type on the field that was found.
     */
    public PokhanzumPhone(Context ctx, Element base, Configuration config) {
        super(ctx, base, config);

        mView = LayoutInflater.from(ctx).inflate(R.layout.pokhanzum_phone, null);

        initViews();
        init();
    }

    public void init() {
        // The phone input class makes the soft keyboard show a dial-pad layout.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void initViews() {
        error = (TextView) mView.findViewById(R.id.error);
        editText = (MaskedEditText) mView.findViewById(R.id.edit_text);
        imageButton = (ImageButton) mView.findViewById(R.id.button);
        textParent = (android.widget.LinearLayout) mView.findViewById(R.id.text_parent);

        // The picker is started on mContext, so this element must be created with an Activity
        // context; the chosen contact returns through the listener registered below, not through
        // this click handler.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                // With the phone content type the picker returns a URI to a single phone-number
                // row rather than to a whole contact, which is what the query below reads.
                i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                ((Activity) mContext).startActivityForResult(i, POKHANZUM_PHONE_CODE);
            }
        });

        // The listener is registered under ACT_RESULT_KEY. An OK result of the contact pick is
        // read as a contact phone row. It returns false.
        Logix.getInstance().addActivityResultListener(ACT_RESULT_KEY, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
                if (requestCode == POKHANZUM_PHONE_CODE && resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();

                    String[] adressColumns = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};

                    Cursor cursor = mContext.getContentResolver().query(contactData, adressColumns, null, null, null);
                    cursor.moveToFirst();
                    int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // Every non-digit is stripped, so "+7 (916) 123-45-67" becomes "79161234567"
                    // before setText trims it to the mask length.
                    String number = cursor.getString(indexNumber).replaceAll("[^0-9]", "");

                    setText(number);

                    cursor.close();
                }
                return false;
            }
        });

        error.setVisibility(View.GONE);
    }

    /**
     * Applies one configuration binding. The superclass handles its part first, then value is
     * resolved through getData; targets 2, 19 and 21 read b.getValue() directly instead. Most
     * cases swallow parse errors, so a malformed value leaves the previous setting in place.
     */
    public void setBindingValue(int target, Binding b, Dataset dataset) {
        super.setBindingValue(target, b, dataset);
        String value = getData(b, dataset);
        if (target != 1) {
            switch (target) {
                case 0:
                    try {
                        int imageID = Integer.parseInt(value);
                        // The image arrives asynchronously and the callback may run off the main
                        // thread, so the drawable is posted to a Handler on the main looper before
                        // it touches the button.
                        Logix.getInstance().getImage(imageID, new ICallback() {
                            @Override
                            public void success(Object resource) {
                                final Drawable d = new BitmapDrawable(mContext.getResources(), (Bitmap) resource);
                                Handler h = new Handler(mContext.getMainLooper());
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PokhanzumPhone.this.imageButton.setImageDrawable(d);
                                    }
                                });
                            }

                            @Override
                            public void failure() {

                            }
                        });
                    } catch (Exception e) {
                        // Any failure here, such as a non-numeric image id, hides the contact
                        // button.
                        imageButton.setVisibility(View.GONE);
                    }

                    break;
                case 2:
                    try {
                        mView.setBackgroundColor(Color.parseColor("#" + b.getValue()));
                    }catch (Exception e){

                    }
                    break;
                case 3:
                    try {
                        // Only stores the color; it becomes visible when target 8 rebuilds the
                        // rounded background or a later border rebuild runs.
                        setBackgroundColor(Color.parseColor("#" + value));
                    }catch (Exception e){

                    }
                    break;
                case 4:
                    try {
                        editText.setTextColor(Color.parseColor("#" + value));
                    }catch (Exception e){

                    }
                    break;
                case 5:
                    try {
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,Integer.parseInt(value));
                    }catch (Exception e){

                    }
                    break;
                case 7:
                    try {
                        editText.setTypeface(FontBuilder.load(value,mContext));
                    } catch(Exception e) {
                    }
                    break;
                case 8:
                    try {
                        // The radius arrives in dp and is stored in pixels; buildBorder then draws
                        // it with whatever background color is already stored, so target 3 must
                        // come first for its color to show.
                        setBorderRadius(Visual.dptopx(mContext.getResources(), Integer.parseInt(value)));
                        buildBorder();
                    } catch(Exception e) {
                    }
                    break;
                case 9:
                    try{
                        // Mask errors are printed but do not stop later bindings.
                        setMask(value);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                case 10:
                    setPlaceholder(value);
                    break;
                case 11:
                    try {
                        // If setText throws, the field is cleared instead of keeping stale text.
                        setText(value);
                    } catch (Exception e) {
                        setText("");
                    }
                    break;

                case 12:
                    try {
                        // The height is fixed at 60 dp here; value is not used.
                        setHeight(60);
                    }
                    catch (Exception e) {}

                    buildLayoutParams();
                    break;

                case 13:
                    setRegexp(value);
                    break;

                case 14:
                    is_valid = value;
                    break;

                case 15:
                    setInernalValidator(value);
                    break;

                case 16:
                    setErrorRegexText(value);
                    break;

                case 18:
                    try {
                        // The width is only stored; it is drawn when a color binding (19 or 21)
                        // calls buildBorders, so widths must be bound before colors.
                        borderTopWidth = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                    } catch (Exception e) {}
                    break;

                case 19:
                    try {
                        // Colors for targets 19 and 21 come from the raw binding value, not from
                        // getData.
                        borderTopColor = Color.parseColor("#" + b.getValue());
                        buildBorders();
                    } catch (Exception e) {}
                    break;

                case 20:
                    try {
                        borderBottomWidth = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(value)));
                    } catch (Exception e) {}
                    break;

                case 21:
                    try {
                        borderBottomColor = Color.parseColor("#" + b.getValue());
                        buildBorders();
                    } catch (Exception e) {}
                    break;

                case 22:
                    try {
                        setActiveBorderColor(Color.parseColor("#" + value));
                    } catch (Exception e) {}
                    break;
                case 50:
                    setPaddingEditText(value);
                    break;
            }
        } else {
            // For target 1 the value is parsed by setMargins into the inherited margin fields,
            // which buildLayoutParams then applies.
            setMargins(value);
            buildLayoutParams();
        }
    }

    /**
     * Fits value to the mask: count is the number of '#' slots, and a longer value keeps its last
     * count characters. For the mask "+7 (###) ###-##-##" count is 10, so "79161234567" becomes
     * "9161234567"; a shorter value is replaced by an empty string. With no mask count stays 0, so
     * any non-empty value also ends up empty.
     */
    private void setText(String value) {
        int count =0;
        if (mask!=null && !mask.equals("")){
            count = mask.length() - mask.replace("#","").length();
        }

        if (value.length() != count){
            if (value.length() >= count){
                value = value.substring(value.length() - count);
            }else
                value = "";
        }
        this.editText.setText(value);
    }

    /**
     * Converts the dp height to pixels, or uses WRAP_CONTENT when height is 0. It reuses mView's
     * existing LayoutParams when present, so only height, width and margins change; width is
     * MATCH_PARENT in both branches.
     */
    protected void buildLayoutParams() {
        int saveHeight = LayoutParams.WRAP_CONTENT;
        if (this.height != 0) {
            saveHeight = Visual.dptopx(mContext.getResources(), height);
        }

        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mView.getLayoutParams();
        if (params == null) {
            params = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, saveHeight);
        } else {
            params.height = saveHeight;
            params.width = LayoutParams.MATCH_PARENT;
        }

        params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

        mView.setLayoutParams(params);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void failBinding(Binding b) {

    }

    public int getAlign() {
        return 0;
    }

    /**
     * Starts from the superclass value and overrides two targets: 11 returns the field's raw text
     * without the mask's literal characters, and 14 runs isValidate only when inernalValidator is
     * "1"; otherwise the superclass value is kept.
     */
    public String getField(int target) {
        String value = super.getField(target);
        switch (target) {
            case 11:
                value = this.editText.getRawText();
                break;

            case 14:
                if ("1".equals(inernalValidator)) {
                    value = (this.isValidate(this.editText.getText()) ? "1" : "0");
                }
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * Rebuilds the text field's background as a filled rounded rectangle from background_color and
     * border_radius. Before API 16 setBackground does not exist, so only the plain color is set
     * and the radius is not drawn.
     */
    protected void buildBorder() {
        //Настройка фона
        border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(border_radius);
        border.setColor(background_color);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            editText.setBackground(border);
        } else {
            editText.setBackgroundColor(background_color);
        }
    }

    private void setBackgroundColor(int background_color) {
        this.background_color = background_color;
    }

    private void setBorderRadius(int border_radius) {
        this.border_radius = border_radius;
    }

    private void setMask(String mask) {
        this.mask = mask;
        if(this.mask!=null && !this.mask.equals("")){
            this.editText.setCharRepresentation('#');
            this.editText.setMask(this.mask);
        }
    }

    private void setPlaceholder(String value) {
        if (value != null && !value.equals("")) {
            this.editText.setHint(value);
        }
    }

    /**
     * Returns false only when a pattern exists and the whole text fails to match; with no pattern
     * every text passes. The flag and error label change through runOnUiThread, which runs at once
     * on the UI thread and is queued when called from any other thread.
     */
    private boolean isValidate(Editable e) {
        if (pattern != null) {
            if (!pattern.matcher(e).matches()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        is_valid = "0";
                        error.setText(errorRegexText);
                        error.setVisibility(View.VISIBLE);
                    }
                });

                return false;
            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        is_valid = "1";
                        error.setText("");
                        error.setVisibility(View.GONE);
                    }
                });
            }
        }

        return true;
    }

    /**
     * A null or empty expression leaves any earlier pattern in place rather than clearing it.
     */
    public void setRegexp(String regexp) {
        this.regexp = regexp;
        if (regexp != null && regexp.compareTo("") != 0) {
            this.pattern = Pattern.compile(regexp);
        }
    }

    public void setInernalValidator(String inernalValidator) {
        this.inernalValidator = inernalValidator;
    }

    public void setErrorRegexText(String errorRegexText) {
        this.errorRegexText = errorRegexText;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Picks the stroke color: the bottom color if a bottom width is set, otherwise the top color
     * if a top width is set, otherwise the background color. Example: top 1 px and bottom 0 gives
     * borderTopColor. The drawable goes on the textParent container, not on the text field.
     */
    private void buildBorders() {
        int color = background_color;
        if (borderBottomWidth > 0) {
            color = borderBottomColor;
        } else if (borderTopWidth > 0) {
            color = borderTopColor;
        }

        Drawable border = buildBorderDrawable(background_color, color, 0, borderTopWidth, 0, borderBottomWidth);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            this.textParent.setBackgroundDrawable(border);
            buildLayoutParams();
        } else {
            this.textParent.setBackground(border);
            buildLayoutParams();
        }
    }

    /**
     * Installs a focus listener that replaces any earlier one: gaining focus redraws the bottom
     * border in the active color, and losing focus restores borderBottomColor.
     */
    public void setActiveBorderColor(int color) {
        activeBorderColor = color;
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setActiveBorder(activeBorderColor);
                } else {
                    setActiveBorder(borderBottomColor);
                }
            }
        });
    }

    /**
     * Does nothing unless borderBottomWidth is above zero; it draws only a bottom stroke, on the
     * text field itself, and swallows any exception.
     */
    private void setActiveBorder(int color) {
        try {
            if (borderBottomWidth > 0) {
                Drawable border = buildBorderDrawable(background_color, color, 0, 0, 0, borderBottomWidth);

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    editText.setBackgroundDrawable(border);
                } else {
                    editText.setBackground(border);
                }
                buildLayoutParams();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Parses space-separated dp values like CSS padding shorthand. With "8 16", top and bottom get
     * 8 dp and right and left get 16 dp; three values set top, then right and left, then bottom.
     * Values are truncated to whole dp, so "8.7" counts as 8.
     */
    public void setPaddingEditText(String value) {
        String[] array = value.split(" ");
        int[] paddings = new int[4];
        int j = 0;

        for (String string : array) {
            try {
                // Any unparsable token, including the empty token that a double space produces, or
                // a fifth token that overruns the array, returns without applying anything.
                paddings[j] = Visual.dptopx(mContext.getResources(), (int) Float.parseFloat(string));
                j++;
            } catch (Exception e) {
                return;
            }
        }

        switch (array.length) {
            case 1:
                padding_top_e = paddings[0];
                padding_right_e = paddings[0];
                padding_bottom_e = paddings[0];
                padding_left_e = paddings[0];
                break;
            case 2:
                padding_top_e = paddings[0];
                padding_right_e = paddings[1];
                padding_bottom_e = paddings[0];
                padding_left_e = paddings[1];
                break;
            case 3:
                padding_top_e = paddings[0];
                padding_right_e = paddings[1];
                padding_bottom_e = paddings[2];
                padding_left_e = paddings[1];
                break;
            case 4:
                padding_top_e = paddings[0];
                padding_right_e = paddings[1];
                padding_bottom_e = paddings[2];
                padding_left_e = paddings[3];
                break;
        }
        this.editText.setPadding(padding_left_e, padding_top_e, padding_right_e, padding_bottom_e);
    }
}
