/*
 * Renders a configurable text input from an inflated layout that holds the edit box, an error line
 * and a label, and keeps it styled and validated. The configuration sends settings through
 * setBindingValue one numbered field at a time. Some fields only work together with ones applied
 * earlier: border widths must come before the bottom border color, and the icon before the search
 * flag. Each text edit passes through the Validator watcher, which checks the value live and
 * records the outcome in isValid. getField returns the value read back and a validity check run on
 * demand. View changes triggered by image callbacks are posted back to the hosting activity's UI
 * thread.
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
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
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
 * Relies on inherited state such as mView, mContext, the margin and padding fields and
 * mElementValueList. init must succeed before any setter runs, because most setters dereference
 * editText, error or lable directly.
 */
public class TextField extends ExtElement {
        
    /**
     * Re-entry guard for Validator.onTextChanged. It is set just before the text is rewritten, so
     * the nested text-change callback caused by setText does not rewrite again. It is cleared in
     * afterTextChanged.
     */
    boolean mEdit;
    protected EditText editText;

    /**
     * Rounded, stroked background built by buildBorder. It is only created when border_width is
     * positive.
     */
    private GradientDrawable border;
    private TextView error;
    private TextView lable;
    /**
     * One instance is added in init. Field 32 removes it and re-adds it, so it must be the same
     * object for removeTextChangedListener to find it.
     */
    private Validator textChangeListener;
    /**
     * When set, getField(20) replaces every comma in the text with this string. When null, the
     * text is returned unchanged.
     */
    private String decimalSeparator;
    
        
    // ------------------------------------------------ ext. parameters        
    // forms validation
    private String errorText;

    /**
     * Gates all live checks in Validator.afterTextChanged and the on-demand check in getField(43).
     * While false, text changes never touch the error line or isValid.
     */
    private boolean inernalValidator;       
    private String internalErrorText;
        
    /**
     * A value of 0 disables the length check in both validators, so only positive values act as a
     * lower bound.
     */
    private int minLength;
    private String errorMinLength;
    
    private int maxLength;
    private String errorMaxLength;
    
    private String regexp;        
    private Pattern pattern;
    private String errorRegexp;
            
    /**
     * Message shown when the text differs from the value resolved through inernalValidatorEqual.
     */
    private String inernalValidatorEqualToText;
    /**
     * Binding whose resolved value the text must equal, for example a repeated password. The check
     * is skipped while that value is empty.
     */
    private Binding inernalValidatorEqual;
        
    //design      
    private int height, padding_left_e, padding_right_e, padding_top_e, padding_bottom_e;
    private int width;
    
    // background
    private int background_color, border_color, border_width;
    
    private float border_radius;
    private int activeBorderColor;
    private int borderBottomColor;
    private int borderBottomWidth;
    private int borderTopColor;
    private int borderTopWidth;

    
    private Typeface fontFamily;
    
    private String errorMaxValue;
    private String errorMinValue;
    private float maxValue;
    private float minValue;
    private int icon;

    /**
     * 1 puts the icon above the text as a placeholder (field 19). Any other value lets field 13
     * attach the icon below the text.
     */
    private int is_search;
    private String padding;
    /**
     * "1" after a passing live validation, "0" after a failing one. It stays null until the
     * validator runs with checks enabled.
     */
    private String isValid;
    
    // size of text
    private Integer textSize;

    // Lable
    private Typeface labelFontFamily;
    private Integer labelTextColor;
    private Integer labelFontSize;

    /**
     * init runs right after the base constructor, so every view reference is resolved before the
     * configuration starts pushing field values.
     */
    public TextField(Context context, Element element, Configuration configuration){
        super(context, element, configuration);
        
        init();
    }

    /**
     * Wires the inflated views, installs the live validator, and subscribes configured events. The
     * validator is added before any event watcher, so it sees each text change first.
     */
    @Override
    public void init(){

        // create view from template
        mView = LayoutInflater
                .from(mContext)
                .inflate(R.layout.textfield, null, true);
        
        // With a null root, the inflated view has no layout params; buildLayoutParams creates them
        // later. If inflation yields nothing, every view field stays null and later setters will
        // fail.
        if (mView==null) return;

        editText = mView.findViewById(R.id.editText);
        error = mView.findViewById(R.id.error);
        // Kept in a field rather than inlined so field 32 can detach and reattach this same
        // watcher.
        textChangeListener = new Validator();
        editText.addTextChangedListener(textChangeListener);
        
        lable = mView.findViewById(R.id.lable);

       	// The error line starts hidden and only becomes visible through setErrorText or a failed
       	// live check.
       	error.setTypeface(FontBuilder.load("Lato-Regular", mContext));
       	error.setVisibility(View.GONE);

        // ------- handle events --------
        // type 0 - click, type 1 - text change
        for (final Event event : mConfiguration.getEventsList()){
            // Event types other than 0 and 1 are ignored. Several type 1 events each add their own
            // watcher, so every one fires on each change.
            switch(event.getType()){
                case 0:
                   // The click handler goes on the whole inflated view, not the edit box, so taps
                   // handled by the edit box itself may not reach it.
                   mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), TextField.this);
                        }
                    });
                    break;
                case 1:
                    // Also fires for programmatic changes such as field 20's setText, not only for
                    // typing.
                    editText.addTextChangedListener(new TextWatcher()  {
                        @Override
                        public void afterTextChanged(Editable s) {}
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), TextField.this);
                        }
                    });
            }
        }

    }
    
    /**
     * Dispatches one configuration setting by its numeric field code. Most branches parse data and
     * silently ignore malformed values, leaving the previous setting in place. Codes with no case
     * do nothing here beyond the base class handling.
     */
    @Override
    public void setBindingValue(int field, Binding binding , Dataset dataset){
        super.setBindingValue(field, binding, dataset);

        // Value resolved by the base class for this binding. Field 33 reads binding.getValue()
        // directly instead.
        String data = getData(binding, dataset);
    
        switch (field){
        
            // margins and padding
            case 0:
                setPadding(data);
            break;
            case 1:
                setMargins(data);
            break;

            // alignment
            case 2:

                switch (data){
                    case "1": setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);   break;
                    case "2": setParentAlign(RelativeLayout.CENTER_IN_PARENT); break;
                    case "3": setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);  break;
                }
            break;
            case 3:
                // mAlign is reset before horizontal alignment is applied. Field 2 (vertical) does
                // not reset it.
                mAlign=0;

                switch (data){
                    case "1": setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);   break;
                    case "2": setParentAlign(RelativeLayout.CENTER_IN_PARENT); break;
                    case "3": setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);  break;
                }
            break;
        
            case 5:
                // ширина +++++++
                    try {
                        // The width is in dp; 0 later means match the parent. A non-numeric value
                        // keeps the previous width, but the layout is still rebuilt below.
                        int width = Integer.parseInt(data);
                        setWidth(width);
                    } catch (Exception e){
                        // ok also - other object width
                    }
                    buildLayoutParams();
                    break;
            // цвет фона +++++++
                case 6:
                // Colors arrive as hex digits without the leading '#', for example "FF0000"
                // becomes "#FF0000". The stored color is reused as the fill of every border
                // drawable built later.
                try {
                    int background = Color.parseColor("#" + data);
                    setBackgroundColor(background);
                } catch (Exception e){
                }
                break;
                case 7:
                    try {
                        int textColor = Color.parseColor("#" + data);
                        editText.setTextColor(textColor);
                    } catch (Exception e){
                    }
                    break;
                case 8:
                    try {
                        int number = Integer.parseInt(data);
                        setTextSize(number);
                    } catch (Exception e){
                    }
                    break;
            case 9:
                // Defaults to centered, so any value other than "1" to "3" centers the text.
                int textAlignConvert = View.TEXT_ALIGNMENT_CENTER;                 
                switch (data.toLowerCase()){
                    case "1": textAlignConvert = View.TEXT_ALIGNMENT_TEXT_START;   break;
                    case "2": textAlignConvert = View.TEXT_ALIGNMENT_CENTER; break;
                    case "3": textAlignConvert = View.TEXT_ALIGNMENT_TEXT_END;  break;
                }

              // setTextAlignment only exists from API 17, so older devices keep the layout's
              // default alignment.
              if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                editText.setTextAlignment(textAlignConvert);                
              }

              break;

            case 10:
               try {
                    Typeface fontFamily = FontBuilder.load(data, mContext);
                    setFontFamily(fontFamily);
                } catch (Exception e){                    
                }

                break;
            // The radius arrives in dp and is converted to pixels. setBorderRadius also forces a
            // one-pixel stroke and rebuilds the rounded border.
            case 11:
                try {
                    int radius = Integer.parseInt(data);
                    setBorderRadius(Visual.dptopx(mContext.getResources(), radius));
                }catch (Exception e){}
                break;
            case 12:
                try {
                    editText.setHint(data);                
                    } catch (Exception e){                      
                }
                break;
            case 13:                
                try {
                     // The icon id is stored even when it is not drawn here, because field 19
                     // loads it later for the search placeholder.
                     icon = Integer.parseInt(data);
                    // With the search flag already 1, the icon is left to field 19. Otherwise it
                    // is drawn below the text.
                    if (is_search != 1){
                    Logix.getInstance().getImage(icon, new ICallback() {
                    @Override
                    public void success(final Object data) {

                            // The loaded bitmap is wrapped here, but views are only changed inside
                            // runOnUiThread, since Android views may only be touched on the UI
                            // thread.
                            final Drawable image = (new BitmapDrawable(mContext.getResources(), (Bitmap) data));
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                public void run() {                            
                                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                     editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
                                    }
                                }
                            });
                        }
                    @Override
                    public void failure() {}});
                    }
                }catch (Exception e){}
            break;
                
            case 14:
                try {
                    // 1 is plain text, 2 numbers, 3 phone and 4 e-mail. 5 allows decimals and adds
                    // a filter that accepts partial input of digits followed by an optional dot or
                    // comma and up to two digits, so "12,5" is accepted.
                    switch (Integer.parseInt(data)) {
                        case 1: editText.setInputType(InputType.TYPE_CLASS_TEXT); break;
                        case 2: editText.setInputType(InputType.TYPE_CLASS_NUMBER); break;
                        case 3: editText.setInputType(InputType.TYPE_CLASS_PHONE); break;
                        case 4: editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); break;
                        case 5: editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);                                 
                                editText.setFilters(new InputFilter[]{new InputMask.PartialRegexInputFilter("\\d+(\\.|\\,(\\d{1,2})?)?")});  
                        break;
                    }

                  }catch(Exception e){}
                break;
            // Fields 15 to 17 only store border widths and colors. Nothing is drawn until field 18
            // arrives.
            case 15:
                try {
                    int width = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(data)));                    
                    borderTopWidth = width;
                } catch (Exception e){
                }
                break;

            case 16:
                try {
                    int topBorderColor = Color.parseColor("#" + data);                    
                    borderTopColor = topBorderColor;
                } catch (Exception e){
                }
                break;
            case 17:
                try {
                    int width = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(data)));                    
                    borderBottomWidth = width;
                } catch (Exception e){
                }
                break;
            // Applying the bottom color is what builds the border, so fields 15 to 17 must be
            // applied first. A top width takes precedence: with top width 2 and bottom width 3,
            // only the top border is drawn. With both widths at 0, the rounded buildBorder path is
            // tried instead.
            case 18:
                try {
                    int bottomBorderColor = Color.parseColor("#" + data);                    
                    borderBottomColor = bottomBorderColor;

                   if (borderTopWidth > 0){
                        buildCustomBorder("top");
                    } else if (borderBottomWidth > 0){
                        buildCustomBorder("bottom");
                    }
                    else {
                        buildBorder();
                    }
                    
                } catch (Exception e){
                }
                break;
            // Turns the icon from field 13 into a centered placeholder above the text. It is
            // removed on focus and restored when focus leaves an empty field.
            case 19:
                try{
                   is_search = Integer.parseInt(data);
                   if(is_search == 1) {
                    Logix.getInstance().getImage(icon, new ICallback() {
                    @Override
                    public void success(final Object data) {                           
                            final Drawable image = (new BitmapDrawable(mContext.getResources(), (Bitmap) data));
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            // The placeholder is only shown while the field is
                                            // empty, so prefilled text keeps its normal layout.
                                            if (editText.getText().length() <= 0) {
                                                editText.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);                                                            
                                                editText.setGravity(Gravity.CENTER);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                    // The top padding is a third of the current height,
                                                    // for example 30 px for a 90 px box. Before the
                                                    // first layout pass the height is 0, so the padding
                                                    // is 0.
                                                    editText.setPaddingRelative(0, editText.getHeight() / 3, 0, 0);
                                                }
                                            }

                                            // A view holds a single focus listener, so whichever
                                            // of field 19 and field 51 is applied last decides the
                                            // focus behavior.
                                            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View view, boolean focus) {
                                                    if (focus) {
                                                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                                        editText.setGravity(Gravity.NO_GRAVITY);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                            // Focus restores the edit-text padding from field
                                                            // 50, then the element padding if one is stored.
                                                            editText.setPadding(padding_left_e, padding_top_e, padding_right_e, padding_bottom_e);
                                                            if (padding != null && !padding.isEmpty()){
                                                            setPadding(padding);
                                                            }
                                                        }
                                                    } else {
                                                        if (editText.getText().length() <= 0) {
                                                            editText.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);                                                        
                                                            editText.setGravity(Gravity.CENTER);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                                editText.setPaddingRelative(0, editText.getHeight() / 3, 0, 0);
                                                            }
                                                        }                       
                                                    }
                                                }
                                            });
                                        }
                                }
                            });
                        }
                    @Override
                    public void failure() {}});
                    }
                }catch (Exception e){
                    // A non-numeric flag falls back to 0, so field 13 alone handles the icon.
                    is_search = 0;
                }
            break;
            // setText notifies every text watcher, so this runs the live validator and any type 1
            // event actions.
            case 20: 
               editText.setText(data);
            break;
            case 21:
                setErrorText(data);
                break;
            case 22:
                // Any nonzero number enables validation. A non-numeric value disables it.
                try {
                    setInernalValidator(Integer.parseInt(data) == 0 ? false : true);
                } catch (Exception e){
                    inernalValidator = false;
                }            
                break;
            case 23:
                setInternalErrorText(data);
                break;
            // A non-numeric limit falls back to 0, which disables that check.
            case 24:
                try {
                    setMinLength( Integer.parseInt(data));
                } catch (Exception e){
                    setMinLength( 0 );
                }
                break;
            case 25:
                setErrorMinLength(data);
                break;
            case 26:
                try {
                    setMaxLength( Integer.parseInt(data));
                } catch (Exception e){
                    setMaxLength( 0 );
                }
                break;
            case 27:
                setErrorMaxLength(data);
                break;
            // The pattern must match the whole text, because both validators use matches().
            case 28:
                setRegexp(data);
                break;
            case 29:
                setErrorRegexp(data);
                break;
            // Stores the binding itself, not its current value. The value is resolved again on
            // every check, so it follows changes in the other element.
            case 30:                
                setInernalValidatorEqual(binding);
                break;
            case 31:
                setInernalValidatorEqualToText(data);
                break;
            case 32:
                    try {
                        // The watcher is detached before the transformation change and re-added
                        // afterwards, so the change does not trigger a validation pass. The re-add
                        // also runs when the input type is 0 and the watcher was never removed.
                        if ( Integer.parseInt(data) > 0 ){
                            textChangeListener = textChangeListener==null ? new Validator() : textChangeListener;
                            // A nonzero input type keeps its class and only masks the characters.
                            // A type of 0 is replaced by the password variation instead.
                            if(editText.getInputType() != 0){
                                editText.removeTextChangedListener(textChangeListener);
                                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            } else {editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD ); }
                            editText.addTextChangedListener(textChangeListener);
                        }
                    } catch (Exception e){                        
                    } 
                        break;
            case 33:
                try{
                    // The label is parsed as HTML and only made visible for a non-empty value. An
                    // empty value leaves the label as inflated.
                    String value = binding.getValue();
                    if (value.length() > 0){
                        lable.setVisibility(View.VISIBLE);

                       if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            lable.setText(Html.fromHtml(binding.getValue(), Html.FROM_HTML_MODE_COMPACT));
                        } else {

                            lable.setText(Html.fromHtml(binding.getValue()));    
                        }

                    }
                  }catch(Exception e){
                    e.printStackTrace();
                  }
                break;
            case 34:
                try {
                    setLabelTextColor(Color.parseColor("#" + data));
                } catch(Exception e){  
                }
                break;
            case 35:
                try {
                    Typeface fontFamily = FontBuilder.load(data, mContext);
                    setLabelFontFamily(fontFamily);
                } catch (Exception e){
                }
                break;
            // The label size is applied in sp units by invalidate.
            case 36:
                setLabelFontSize(Integer.parseInt(data));
                break;
            // Value bounds are compared after commas become dots. A bound of 0, whether set or
            // caused by a parse failure, disables that check.
            case 39:
                try{
                    setMinValue(Float.parseFloat(data));
                } catch(Exception e){
                    setMinValue(0);
                }
                        
                break;
            case 40:
                setErrorMinValue(data);
                break;
            case 41:
                try{
                    setMaxValue(Float.parseFloat(data));
                } catch(Exception e){
                    setMaxValue(0);
                }
                        
                break;
            case 42:
                setErrorMaxValue(data);
                break;
            // An empty separator is stored as null, so getField(20) returns the raw text rather
            // than deleting the commas.
            case 45:
                if ( data == null || data.equals("")){
                    setDecimalSeparator(null);
                } else {
                    setDecimalSeparator(data);
                }
                break;
            // Unlike field 0, this padding goes on the edit box itself, using the shorthand parsed
            // by setPaddingEditText.
            case 50:
                setPaddingEditText(data);
            break;
            // Turns on focus-dependent coloring of the bottom border. It has a visible effect only
            // when a bottom border width is set.
            case 51:
                try {
                    int background = Color.parseColor("#" + data);
                    setActiveBorderColor(background);
                } catch (Exception e){                    
                }
            break;

        }
    }
    
    /**
     * Draws a one-sided border over the current background color. "top" uses the top width and
     * color, "bottom" the bottom ones, and all other width arguments are 0. Other dir values and
     * zero widths do nothing. buildLayoutParams runs afterwards because replacing the background
     * can change the box's padding.
     */
    private void buildCustomBorder(String dir){
        switch (dir){
            case "top":
                if (borderTopWidth > 0){
                    try {
                        Drawable background = buildBorderDrawable(                        
                        getBackgroundColor(),
                            borderTopColor, 0, borderTopWidth, 0, 0);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            editText.setBackgroundDrawable(background);
                            buildLayoutParams();
                          } else {
                              editText.setBackground(background);
                              buildLayoutParams();
                          }

                    } catch(Exception e) {}
                }
                break;
            case "bottom":
                if (borderBottomWidth > 0){
                    try {
                    Drawable background = buildBorderDrawable(                    
                         getBackgroundColor(),
                            borderBottomColor, 0, 0, 0, borderBottomWidth);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            editText.setBackgroundDrawable(background);
                            buildLayoutParams();
                          } else {
                              editText.setBackground(background);
                              buildLayoutParams();
                          }

                    }catch(Exception e){}
                }
                break;
        }
    }
    
    /**
     * Builds a rounded rectangle stroked with border_color and filled with background_color, and
     * only does so when a stroke width is set. setBorderRadius forces the width to 1, so a radius
     * alone is enough to show a border.
     */
    protected void buildBorder(){
            if (border_width>0){        
                border = new GradientDrawable();
                border.setShape(GradientDrawable.RECTANGLE);            
                border.setStroke(border_width, border_color);
                border.setCornerRadius(border_radius);
                border.setColor(background_color);
                // Before API 16 there is no setBackground, so only the plain fill color is applied
                // and the stroke and radius are lost.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                editText.setBackground(border);
                else
                editText.setBackgroundColor(background_color);                

                mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
            }
        }
    
    /**
     * Sizes mView from the stored dp values, where 0 height means wrap content and 0 width means
     * match parent. It then reapplies the inherited margins and padding.
     */
    protected void buildLayoutParams(){
        int _height = 0;
        int _width = 0;
        if (height == 0) _height = LinearLayout.LayoutParams.WRAP_CONTENT;
        else _height = Visual.dptopx(mContext.getResources(), height);

        if (width == 0) _width = LinearLayout.LayoutParams.MATCH_PARENT;
        else _width = Visual.dptopx(mContext.getResources(), width);
        
        // layout params
        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mView.getLayoutParams();
         
        // Existing params are cast to the LinearLayout type, so the view must either have none yet
        // or already carry that type.
        if ( lps==null) lps = new LinearLayout.LayoutParams(_width, _height);
        else {
            lps.height = _height;
            lps.width = _width;
        }
    
		// Margins and padding are applied on each rebuild, so changes from fields 0 and 1 show up
		// the next time this runs.
		lps.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
	
        mView.setLayoutParams(lps);
        mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }
    
    public void setHint(String text){
          editText.setHint(text);
    }
    
    @Override
    public List<String> getElementValueList(){
        // The shared list is cleared on each call, so it always holds exactly the current text and
        // no earlier values.
        mElementValueList.clear();
        
        mElementValueList.add( editText.getText().toString() );
        return mElementValueList;
    }

    // ------------------------ validators
   
    public void setErrorText(String text){
        // Non-empty text makes the error line visible. Null or empty text clears the message but
        // leaves visibility as it was.
        errorText = text;
        error.setText(errorText);
        if (errorText != null && errorText.length()>0){
            error.setVisibility(View.VISIBLE);
        }
    }
    
    public void setInernalValidator(boolean data){
        inernalValidator = data;
    }
    
    public void setInternalErrorText(String data){
        internalErrorText = data;
    }
    
    public void setMinLength(int data){
        minLength = data;
    }
    
    public void setErrorMinLength(String data){
        errorMinLength = data;
    }
    
    public void setMaxLength(int data){
        maxLength = data;
    }
    
    public void setErrorMaxLength(String data){
        errorMaxLength = data;
    }

    public void setMinValue(float data){
        minValue = data;
    }
    
    public void setErrorMinValue(String data){
        errorMinValue = data;
    }
    
    public void setMaxValue(float data){
        maxValue = data;
    }
    
    public void setErrorMaxValue(String data){
        errorMaxValue = data;
    }
    
    public void setDecimalSeparator(String data){
        decimalSeparator = data;
    }
   
    public void setRegexp(String data){
        regexp = data;
        // Only a non-empty expression is compiled. Otherwise the existing pattern is left in
        // place.
        if ( regexp != null && regexp.compareTo("")!=0){
            pattern = Pattern.compile(regexp);
        }
    }
    
    public void setErrorRegexp(String data){
        errorRegexp = data;
    }
    
    public void setHeight(int data){
        this.height = data;
    }

    public void setWidth(int data){
        this.width = data;
    }

    public void setBackgroundColor(int data){ 
        background_color = data;
        // The fill is applied immediately as a plain color and also remembered for the border
        // drawables built later.
        editText.setBackgroundColor(background_color);
    }

    public void setActiveBorderColor(int data){
        activeBorderColor = data;

        // Replaces any focus listener installed by field 19. Focus paints the bottom border in the
        // active color and losing focus restores borderBottomColor.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean focus){
                if (focus){
                    setActiveBorder(activeBorderColor);
                } else {                    
                    setActiveBorder(borderBottomColor);
                }
            }
        });    
    }
    private void setActiveBorder(int activeBorderColor){
        int borderColor = activeBorderColor;
         // With no bottom width the call does nothing, so the focus coloring needs field 17 to be
         // applied first.
         if (borderBottomWidth > 0){
                    try {
                        Drawable background = buildBorderDrawable(                        
                        getBackgroundColor(),
                            borderColor, 0, 0, 0, borderBottomWidth);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            editText.setBackgroundDrawable(background);
                          } else {
                              editText.setBackground(background);
                          }
                          buildLayoutParams();
                    } catch(Exception e) {}
                }
    }

    /**
     * The radius is in pixels here; field 11 converts from dp before calling.
     */
    public void setBorderRadius(int data){
        border_radius = data;
        border_width = 1;
        buildBorder();
    }
    
    public void setInernalValidatorEqual(Binding data){
        inernalValidatorEqual = data;
    }
    
    public void setInernalValidatorEqualToText(String data){
        inernalValidatorEqualToText = data;
    }
    
    public int getBackgroundColor(){
        return background_color;
    }
    
     
    public void setIsValid(String isValid){
        this.isValid = isValid;
    }

    public String getIsValid(){
        return isValid;
    }

    /**
     * The value is applied in sp units by invalidate, despite the parameter name.
     */
    public void setTextSize(int dp) {
        textSize = dp;
        invalidate();
    }

    /**
     * Reapplies every non-null style setting to the edit box and label. Each style setter calls
     * it, so style fields can arrive in any order and earlier settings are never lost.
     */
    private void invalidate(){
        if ( textSize != null ){
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);    
        }
        if ( fontFamily != null ){
            editText.setTypeface(fontFamily);
        }
        //Label
        if (labelTextColor != null){
            lable.setTextColor(labelTextColor);
        }
        if ( labelFontFamily != null ){
            lable.setTypeface(labelFontFamily);
        }

        if (labelFontSize != null){
            lable.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
        }

    }

    public void setFontFamily(Typeface fontTypeface){
        fontFamily = fontTypeface;
        invalidate();        
    }

    public void setLabelTextColor(int color){
        labelTextColor = color;
        invalidate();
    }

    public void setLabelFontFamily(Typeface family){
        labelFontFamily = family;
        invalidate();
    }

    public void setLabelFontSize(int data){
        labelFontSize = data;        
        invalidate();
    }

    /**
     * On-demand check for getField(43). It stops at the first failing rule, in the order pattern,
     * minimum length, maximum length, equality, minimum value, maximum value. The matching message
     * is posted to the UI thread and false is returned. Unlike the live watcher, it does not
     * update isValid.
     */
    private boolean isValidate(Editable editable){
    
            if (pattern != null && !pattern.matcher(editable).matches()){
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            setErrorText(errorRegexp);
                        }
                    });
                    return false;                    
               }
            
            if (minLength != 0 && editable.length() < minLength) 
            {
               ((Activity)mContext).runOnUiThread(new Runnable() {
                   public void run() {
                       setErrorText(errorMinLength);
                   }
               });
               return false;
            }
            if (maxLength != 0 && editable.length() > maxLength)
            {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        setErrorText(errorMaxLength);
                    }
                });
                return false;
            }
            // The other binding is resolved with a null dataset. An empty result skips the check,
            // so the rule only applies once the other field has a value.
            if (inernalValidatorEqual!=null && !getData(inernalValidatorEqual, null).equals("") && !getData(
                    inernalValidatorEqual, null).equals(editable.toString()) )
            {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        setErrorText(inernalValidatorEqualToText);
                    }
                });
                return false;
            }
             if (minValue != 0){
              try
               { 
            // Commas become dots before parsing, so "3,5" is read as 3.5. Text that does not
            // parse, including empty text, fails the bound check instead of being skipped.
            if (Float.parseFloat(editable.toString().replaceAll("\\,", "\\.")) < minValue) 
            {
               ((Activity)mContext).runOnUiThread(new Runnable() {
                   public void run() {
                       setErrorText(errorMinValue);
                   }
               });
               return false;
            }
           }
            catch(NumberFormatException exception)
            {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                   public void run() {
                       setErrorText(errorMinValue);
                   }
               });
               return false;
            }
         }
   
           if (maxValue != 0)
           {
            try
            { 
            if (Float.parseFloat(editable.toString().replaceAll("\\,", "\\.")) > maxValue) 
            {  
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        setErrorText(errorMaxValue);
                    }
                });
                return false;
            }
            }
            catch(NumberFormatException exception) 
            {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                   public void run() {
                       setErrorText(errorMaxValue);
                   }
               });
               return false;
            }
           }
           // Reached only when every enabled rule passes, or when none is enabled.
           return true;
    }
    
    /**
     * Accepts one to four space-separated dp values in top, right, bottom, left order. For
     * example, "8 16" gives 8 dp top and bottom and 16 dp left and right.
     */
    public void setPaddingEditText(String padding) {           
        String basic[] = padding.split(" ");
        int res []= new int[4];
        int i = 0;
        for (String str : basic)
        {
            try
            {  
            // Values are parsed as floats and truncated, so "1.9" becomes 1 dp before conversion
            // to pixels.
            res[i]= Visual.dptopx(mContext.getResources(), (int) Float.parseFloat(str));
            i++;
            }
            catch(Exception exception)
            {
                // Any unparsable token, such as an empty one from a double space, aborts with no
                // change. A fifth token also lands here, because writing res[4] throws inside the
                // try.
                return;
            }
        }
        // Missing sides copy the opposite or top values, following the usual shorthand: three
        // values reuse the right padding for the left.
        switch (basic.length)
        {
            case 1: padding_top_e = res[0]; padding_right_e = res[0]; padding_bottom_e = res[0]; padding_left_e = res[0]; break;
            case 2: padding_top_e = res[0]; padding_right_e = res[1]; padding_bottom_e = res[0]; padding_left_e = res[1]; break;
            case 3: padding_top_e = res[0]; padding_right_e = res[1]; padding_bottom_e = res[2]; padding_left_e = res[1]; break;
            case 4: padding_top_e = res[0]; padding_right_e = res[1]; padding_bottom_e = res[2]; padding_left_e = res[3]; break;
        }        
        editText.setPadding(padding_left_e,padding_top_e,padding_right_e,padding_bottom_e);
                
    }

    /**
     * Adds this element's own reads to the base class result. Field 20 is the current text and
     * field 43 is a "1"/"0" validity flag.
     */
    @Override
    public String getField(int field){
        String value = super.getField(field);
      
       switch (field){
        case 20:
        // With separator ".", the text "3,5" is returned as "3.5". The separator is used as a
        // regex replacement string, so '$' or '\' in it would be treated as special.
        if ( decimalSeparator != null){           
            value = editText.getEditableText().toString().replaceAll("\\,", decimalSeparator);
        } else {
            value = editText.getEditableText().toString();
        }
          break;
        case 43:
            // With validation disabled the element always reports "1". Otherwise isValidate runs,
            // and a failure also shows its message.
            boolean result = true;
            if (inernalValidator){
                result = isValidate(editText.getText());
            }
            value = !result ? "0" : "1";
        break;
       }

    return value;
    }

    /**
     * Failed bindings are ignored, so the element keeps its current state.
     */
    @Override
    public void failBinding(Binding binding){
        
    }

    /**
     * Live watcher that rewrites dots as commas for one numeric input type and revalidates after
     * each change.
     */
    private class Validator implements TextWatcher{
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            // Only fires for this exact input type, so fields set to other types keep their dots.
            if(editText.getInputType() == 8194){       
                // Only the first dot-containing change per edit is rewritten. The rewrite itself
                // triggers this method again, and mEdit stops it from looping.
                if (!mEdit && s.toString().contains(".")){
                    mEdit = true;        
                    editText.setText(s.toString().replaceAll("\\.", "\\,"));
                    // Swapping dots for commas keeps the length the same, so start + count still puts
                    // the cursor just after the edited text. For example, "3.5" becomes "3,5".
                    editText.setSelection(start + count);
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        @Override
        public void afterTextChanged(Editable editable){
            // Clears the guard once the edit, including any rewrite, has finished.
            mEdit=false;
            if (inernalValidator){
                
               // Unlike isValidate, every rule is checked and each failure overwrites the message,
               // so the last failing rule's text is shown. For example, a mismatching pattern
               // together with text shorter than minLength shows errorMinLength.
               boolean hasError = false;
               
               if (pattern != null && !pattern.matcher(editable).matches()){                    
                   error.setText(errorRegexp);
                   hasError = true;                    
               } 
               
               if (minLength != 0 && editable.length() < minLength) 
               {
                   error.setText(errorMinLength);
                   hasError = true;
               }
               if (maxLength != 0 && editable.length() > maxLength)
               {
                   error.setText(errorMaxLength);
                   hasError = true;
               }
               if (inernalValidatorEqual!=null && !getData(inernalValidatorEqual, null).equals("") && !getData(inernalValidatorEqual, null).equals(editable.toString()) )
               {
                   error.setText(inernalValidatorEqualToText);
                   hasError = true;
               }
               // Bounds of 0 are skipped. Unparsable text, including an empty field, counts as a
               // failure.
               if (minValue != 0){
                    try
                   { 
                    if (Float.parseFloat(editable.toString().replaceAll("\\,", "\\.")) < minValue) 
                    {
                    error.setText(errorMinValue);
                    hasError = true;
                    }
                    }
                    catch(NumberFormatException exception)
                    {
                     error.setText(errorMinValue);
                    hasError = true;
                    }
               }
   
               if (maxValue != 0)
               {
                try
                { 
                if (Float.parseFloat(editable.toString().replaceAll("\\,", "\\.")) > maxValue) 
                {
                      error.setText(errorMaxValue);
                      hasError = true;                    
                }
                }
                catch(NumberFormatException exception)
                {
                error.setText(errorMaxValue);
                hasError = true;
                }
               }
               
               // A passing check clears and hides the error line and records "1". A failing one
               // shows the line and records "0".
               if (!hasError){
                   error.setText(null);
                   error.setVisibility(View.GONE);
                   setIsValid("1");
               } else {
                   error.setVisibility(View.VISIBLE);
                   setIsValid("0");
               }
                
            }
        
        }
    }
}
