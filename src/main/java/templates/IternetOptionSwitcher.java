/*
 * Renders one configurable option row: a title, an HTML description, an extra detail line, a line
 * of icon, value and unit items, and a switch, all driven by numbered bindings. setBindingValue
 * sends each binding id either straight to a view property or into a field. The field setters call
 * invalidate, which rebuilds the title, the descriptions and the value line from every stored
 * field, so bindings may arrive in any order. Icons load asynchronously and are applied on the UI
 * thread. Clicks on the title block and on the switch pass the actions of the first and second
 * type-0 configuration events to the action manager, and the switch's look follows the state bound
 * under id 27.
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
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

/**
 * Each instance owns one view, mView, inflated in the constructor. Later bindings change either
 * that view or the fields below, and invalidate derives the text parts from the fields.
 */
public class IternetOptionSwitcher extends ExtElement {
    private static final String TAG = "IternetOptionSwitcher";
    private TextView optionTitleView;
    private TextView optionDecView;
    private TextView optionPriceValueView;
    private TextView optionAddDesc;
    private android.widget.LinearLayout titleWithDesc;
    private android.widget.LinearLayout mainLayout;
    private SwitchCompat switcher;
    private android.widget.LinearLayout optionsLayout;
    private String padding;
    /**
     * Pieces of the price and internet items. A value or unit is null while unbound or when it
     * arrives empty, and an item is drawn only when its icon, value and unit are all non-null.
     */
    private Drawable priceIcon;
    private String priceValue;
    private String priceUnit;
    private Drawable internetIcon;
    private String internetValue;
    private String internetUnit;
    /**
     * Both start at 0, which equals View.VISIBLE, so both items can show until ids 30 or 31 hide
     * them.
     */
    private int priceVisibility;
    private int inetVisibility;
    /**
     * Null until id 40 is bound; while it is null, the value line keeps the text view's own color.
     */
    private Integer unitTextColor;

    /**
     * The border inputs start at 0, which gives a fully transparent color and a zero top width
     * until they are bound; setBorder always rebuilds the background from all three.
     */
    private int backgroundColor;
    private int borderTopWidth;
    private int borderTopColor;
    /**
     * Captured in init before any lock thumb is set, so the settled states can restore the
     * switch's original thumb.
     */
    private Drawable defaultThumbDrawable;

    // Font options
    private Typeface valuesFontFamily;
    /**
     * Families start null and sizes start at 0; the value line is rendered only once all four are
     * set and both sizes are positive.
     */
    private Typeface unitsFontFamily;
    private float valuesFontSize;
    private float unitsFontSize;
    private String title;

    // Text options
    private Integer descriptionDetailsTextColor;
    /**
     * Boxed so that null means not yet bound; invalidate applies each style only when it is
     * non-null and otherwise keeps whatever style the view already has.
     */
    private Typeface descriptionDetailsFontFamily;
    private Float descriptionDetailsFontSize;
    private String descriptionDetails;
    private String description;

    /**
     * Last value bound under id 27. A value outside 0 to 3 is stored but leaves the switch
     * untouched.
     */
    private Integer buttonState;
    private static final int SWITCH_OFF = 0;
    private static final int SWITCH_ON = 1;
    /**
     * A binding id rather than a switch state: the id under which the switch state arrives.
     */
    private static final int SWITCH_STATE = 27;

    /**
     * Pending states: the switch shows a lock thumb, displays the target position and ignores
     * clicks until a settled 0 or 1 arrives.
     */
    private static final int STATE_ON_WAITING = 2;
    private static final int STATE_OFF_WAITING = 3;

    public IternetOptionSwitcher(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.internet_option_switcher, null);
        optionTitleView = mView.findViewById(R.id.option_title);
        optionDecView =  mView.findViewById(R.id.option_desc);
        optionAddDesc = mView.findViewById(R.id.option_additional_desc);
        optionPriceValueView = mView.findViewById(R.id.option_price_value);

        titleWithDesc = mView.findViewById(R.id.title_with_desc);
        mainLayout = mView.findViewById(R.id.main_layout);
        switcher = mView.findViewById(R.id.switcher);

        optionsLayout = mView.findViewById(R.id.options);
        // Must be read here, before setButtonState can replace the thumb with the lock drawable.
        defaultThumbDrawable = switcher.getThumbDrawable();
        int i = 0;
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() != 0) continue;
            new ArrayList<>(event.getActionsList());

            if (i == 0) {
                titleWithDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the captured event's actions together with this element to the
                        // action manager.
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), IternetOptionSwitcher.this);
                    }
                });
            } else if (i == 1) {
                switcher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // keep the visual state until the actions report the new state
                        SwitchCompat sw = (SwitchCompat) view;
                        // The switch has already toggled itself by the time onClick runs, so this
                        // call flips it back; its position then changes only through
                        // setButtonState.
                        sw.setChecked(!sw.isChecked());
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), IternetOptionSwitcher.this);
                    }
                });
            }
            i++;
        }
    }

    @Override
    public void setBindingValue(int bindId, Binding binding, Dataset dataset) {
        super.setBindingValue(bindId, binding, dataset);
        String data = getData(binding, dataset);
        try {
            switch (bindId) {

                //paddings
                case 28:
                    // The four values pad only the description text, not the whole row; this local
                    // array hides the field of the same name.
                    int[] padding = getPaddingsOrMargins(data);
                    optionDecView.setPadding(padding[0], padding[1], padding[2], padding[3]);
                    break;
                case 29:
                    padding = getPaddingsOrMargins(data);
                    break;

                case 0://padding
                    setPadding(data);
                    break;
                case 1://margins
                    setMargins(data);
                    // Margins take effect only once layout params carrying them are set on the
                    // view.
                    buildLayoutParams();
                    break;
                //------------------------------------
                //BEGIN TITLE
                //------------------------------------
                case 2://title
                    setTitle(data);
                    break;
                case 3://font-color
                    // Colors arrive as hex without the leading hash: "FF0000" becomes #FF0000. A
                    // malformed string throws, and the exception is swallowed.
                    int color = Color.parseColor("#" + data);
                    optionTitleView.setTextColor(color);
                    break;
                case 5://font-family
                    Typeface typeface = FontBuilder.load(data, mContext);
                    optionTitleView.setTypeface(typeface);
                    break;
                case 6://font-size
                    // setTextSize(float) reads the number as sp.
                    float fontSize = Float.parseFloat(data);
                    optionTitleView.setTextSize(fontSize);
                    break;
                //--------------------------------------
                //BEGIN DESCRIPTION
                //--------------------------------------
                case 7://description
                    setDescription(data);
                    break;
                case 8://font-color
                    color = Color.parseColor("#" + data);
                    optionDecView.setTextColor(color);
                    break;
                case 10://font-family
                    typeface = FontBuilder.load(data, mContext);
                    optionDecView.setTypeface(typeface);
                    break;
                case 11://font-size
                    fontSize = Float.parseFloat(data);
                    optionDecView.setTextSize(fontSize);
                    break;

                //---------------------------------------
                //END DESCRIPTION
                //--------------------------------------
                case 12://price icon
                    // The data is an image id, and the bitmap is fetched asynchronously. If the
                    // fetch fails, the icon stays null and the price item is left out of the value
                    // line.
                    int id = Integer.parseInt(data);
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object response) {
                            // Views may only be changed on the UI thread, so the drawable is
                            // posted there; this cast requires mContext to be an Activity.
                            final Drawable drawMoney = new BitmapDrawable(mContext.getResources(), (Bitmap) response);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setPriceIcon(drawMoney);
                                }
                            });
                        }
                        @Override
                        public void failure() {
                        }
                    });
                    break;
                case 13://price value
                    // setPriceValue turns empty text into null, which drops the price item, and a
                    // failure clears it the same way.
                    try {
                        setPriceValue(data);
                    } catch (Exception e) {
                        setPriceValue(null);
                    }
                    break;
                case 14://price unit
                    try {
                        setPriceUnit(data);
                    } catch (Exception e) {
                        setPriceUnit(null);
                    }
                    break;
                case 15://internet icon
                    id = Integer.parseInt(data);
                    // Same asynchronous path as the price icon, feeding the internet item.
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object response) {
                            final Drawable drawInternet = new BitmapDrawable(mContext.getResources(), (Bitmap) response);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setInternetIcon(drawInternet);
                                }
                            });
                        }
                        @Override
                        public void failure() {
                        }
                    });
                    break;
                case 16://internet value
                    try {
                        setInternetValue(data);
                    } catch (Exception e) {
                        setInternetValue(null);
                    }
                    break;
                case 17://internet unit
                    try {
                        setInternetUnit(data);
                    } catch (Exception e) {
                        setInternetUnit(null);
                    }
                    break;
                case 18://valueFontFamily
                    // Font families and sizes are only stored here. They take effect at the next
                    // invalidate, which runs whenever another setter is called.
                    valuesFontFamily = FontBuilder.load(data, mContext);
                    break;
                case 19://valueFontSize
                    valuesFontSize = Float.parseFloat(data);
                    break;
                case 20://unitFontFamily
                    unitsFontFamily = FontBuilder.load(data, mContext);
                    break;
                case 21://unitFontSize
                    unitsFontSize = Float.parseFloat(data);
                    setUnitsFontOptions();
                    break;

                //------------------------------------------------------
                //BEGIN BORDERS
                //------------------------------------------------------
                case 22://background color
                    backgroundColor = Color.parseColor("#" + data);
                    // Each border binding rebuilds the whole background from all three fields, so
                    // they can arrive in any order.
                    setBorder();
                    break;
                case 23://borderTopWidth
                    // The value is passed through Visual.dptopx and rounded to whole pixels.
                    borderTopWidth = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(data)));
                    setBorder();
                    break;
                case 24://top color
                    borderTopColor = Color.parseColor("#" + data);
                    setBorder();
                    break;

                //------------------------------------------------------
                //END BORDERS
                //------------------------------------------------------
                case SWITCH_STATE://switch state
                    // Non-numeric data throws here and leaves the switch as it was.
                    setButtonState(Integer.parseInt(data));
                    break;
                case 30://money item state
                    try {
                        // 0 hides the price item, any other integer shows it, and unparsable data
                        // hides it; for example "2" gives VISIBLE and "x" gives GONE.
                        setMoneyVisibility(Integer.parseInt(data) == 0 ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        setMoneyVisibility(View.GONE);
                    }
                    break;
                case 31://inet service state
                    try {
                        setInetVisibility(Integer.parseInt(data) == 0 ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        setInetVisibility(View.GONE);
                    }
                    break;

                //BEGIN ADDITIONAL DESCRIPTION FIELD CONFIGURATION
                case 35://description details
                    // The detail line, unlike the title and description, is shown as plain text.
                    setDescriptionDetails(data);
                    break;
                case 36://description details text color
                    setDescriptionDetailsTextColor(Color.parseColor("#" + data));
                    break;
                case 38://description details font-family
                    setDescriptionDetailsFontFamily(FontBuilder.load(data, mContext));
                    break;
                case 39://description details font size
                    setDescriptionDetailsFontSize(Float.parseFloat(data));
                    break;
                //END ADDITIONAL DESCRIPTION FIELD CONFIGURATION
                case 40:
                    // One color is applied to both the values and the units of the value line.
                    setUnitTextColor(Color.parseColor("#" + data));
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    private void setBorder() {
        // Only the background color, the top color and the top width vary here; the other three
        // arguments are fixed at 0.
        Drawable bk = buildBorderDrawable(backgroundColor, borderTopColor, 0, borderTopWidth, 0, 0);
        mView.setBackground(bk);
    }

    private void buildLayoutParams() {
        // Params are replaced only when there are none yet or they are already LinearLayout
        // params; with any other params type, the bound margins are not applied.
        if (mView.getLayoutParams() == null || (mView.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams)) {
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(lp);
            setPadding(padding);
            mView.requestLayout();
        }
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        mView.setLayoutParams(layoutParams);
        mView.requestLayout();
    }

    private void setUnitsFontOptions() {
    }

    private void setPriceIcon(Drawable icon) {
        this.priceIcon = icon;
        invalidate();
    }

    private void invalidate() {
        // Rebuilds every text part from the stored fields on each call, so each setter can call it
        // no matter which bindings have arrived yet.
        ArrayList<InternetOptionItem> items = new ArrayList<>();

        // The price item needs its value, unit and icon and must not be hidden. With the value and
        // unit bound but the icon still loading, it is left out and appears once setPriceIcon
        // calls invalidate.
        if(priceValue != null && priceVisibility != View.GONE && priceIcon != null && priceUnit != null) {
            items.add(new InternetOptionItem(priceIcon, priceValue, priceUnit));
        }

        if(inetVisibility != View.GONE && internetIcon != null && internetValue != null
            && internetUnit != null) {
            InternetOptionItem item = new InternetOptionItem(internetIcon, internetValue, internetUnit);
            if(!items.contains(item)) {
                items.add(item);
            }
        }
        // With no items the value line is hidden. With items it is filled only if the fonts are
        // ready; otherwise it keeps its earlier text and visibility.
        if (items.size() > 0) {
            setTextImageSpan(items);
        } else {
            optionPriceValueView.setVisibility(View.GONE);
        }

        // The title is parsed as HTML. FROM_HTML_MODE_COMPACT is passed on API 24 and up, where
        // the one-argument fromHtml is deprecated.
        if(title != null && !title.equals("")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                optionTitleView.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                optionTitleView.setText(Html.fromHtml(title));
            }
            optionTitleView.setVisibility(View.VISIBLE);
        } else {
            // A null or empty title hides the view.
            optionTitleView.setText(title);
            optionTitleView.setVisibility(View.GONE);
        }

        if(description != null && !description.equals("")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                optionDecView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
            } else {
                optionDecView.setText(Html.fromHtml(description));
            }
            optionDecView.setVisibility(View.VISIBLE);
        } else {
            optionDecView.setText(description);
            optionDecView.setVisibility(View.GONE);
        }

        // A null or empty detail text hides the line but keeps its old text.
        if(descriptionDetails != null && !descriptionDetails.equals("")) {
            optionAddDesc.setText(descriptionDetails);
            optionAddDesc.setVisibility(View.VISIBLE);
        } else {
            optionAddDesc.setVisibility(View.GONE);
        }

        if(descriptionDetailsFontFamily != null) {
            optionAddDesc.setTypeface(descriptionDetailsFontFamily);
        }

        if(descriptionDetailsFontSize != null) {
            // Sized in sp, the same unit that setTextSize(float) uses for the title and
            // description.
            optionAddDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, descriptionDetailsFontSize);
        }

        if(descriptionDetailsTextColor!= null) {
            optionAddDesc.setTextColor(descriptionDetailsTextColor);
        }
    }

    private void setTextImageSpan(ArrayList<InternetOptionItem> items) {
        // Nothing is drawn until both families and both positive sizes are known; the view's base
        // size is the value size.
        if(valuesFontFamily != null && unitsFontFamily != null && unitsFontSize > 0 && valuesFontSize > 0) {
            // Clearing the transformation method shows the spanned text as built instead of
            // passing it through a transformation set on the view.
            optionPriceValueView.setTransformationMethod(null);
            optionPriceValueView.setTextSize(valuesFontSize);
            CharSequence result = "";

            int i = 0;
            for (InternetOptionItem item : items) {
                try {
                    Drawable myDrawable = item.itemIcon;
                    // Two no-break spaces lead the value: the icon replaces the first, and the
                    // second keeps a gap before the number. The font and size spans therefore
                    // start at index 2.
                    Spannable value = new SpannableString("\u00A0\u00A0" + item.itemPrice);
                    value.setSpan(new CustomTypefaceSpan("", valuesFontFamily), 2, value.length(), Spannable.SPAN_POINT_MARK);
                    value.setSpan(new RelativeSizeSpan((float) 1), 2, value.length(), Spannable.SPAN_POINT_MARK);
                    // ImageSpan draws the drawable within its bounds, so they are set to the
                    // drawable's intrinsic size.
                    myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(myDrawable, ImageSpan.ALIGN_BASELINE);
                    value.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The value text, including the icon slot, is colored with the unit color
                    // bound under id 40, once that color has arrived.
                    if (unitTextColor != null) {
                        value.setSpan(new ForegroundColorSpan(unitTextColor), 0, value.length(), Spannable.SPAN_POINT_MARK);
                    }

                    Spannable unit = new SpannableString(item.itemUnit);
                    unit.setSpan(new CustomTypefaceSpan("", unitsFontFamily), 0, unit.length(), Spannable.SPAN_POINT_MARK);
                    // Units are scaled against the view's value size: units 12 and values 16 give
                    // 0.75, so the units render at 12 sp.
                    unit.setSpan(new RelativeSizeSpan(unitsFontSize / valuesFontSize), 0, unit.length(), Spannable.SPAN_POINT_MARK);
                    if (unitTextColor != null) {
                        unit.setSpan(new ForegroundColorSpan(unitTextColor), 0, unit.length(), Spannable.SPAN_POINT_MARK);
                    }
                    // A no-break space joins the value and the unit so they stay on one line, and
                    // each item but the last is followed by three spaces. For two items the result
                    // is value, unit, spaces, value, unit. An item that throws is skipped and does
                    // not advance i.
                    result = TextUtils.concat(result,
                        TextUtils.concat(i < items.size() - 1 ?
                            new CharSequence[]{value, "\u00A0", unit, "   "} : new CharSequence[]{value, "\u00A0", unit}));
                    i++;
                } catch (Exception ignored) {
                }
            }

            optionPriceValueView.setText(result);
            optionPriceValueView.setVisibility(View.VISIBLE);
            mainLayout.invalidate();
        }
    }

    private void setInternetIcon(Drawable icon) {
        this.internetIcon = icon;
        invalidate();
    }

    private void setInternetValue(String inetVal) {
        // Empty text counts as unbound, the same as null.
        this.internetValue = inetVal == null || inetVal.isEmpty() ? null : inetVal;
        invalidate();
    }

    private void setInternetUnit(String inetUnit) {
        this.internetUnit = inetUnit == null || inetUnit.isEmpty() ? null : inetUnit;
        invalidate();
    }

    private void setPriceValue(String priceVal) {
        this.priceValue = priceVal == null || priceVal.isEmpty() ? null : priceVal;
        invalidate();
    }

    private void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit == null || priceUnit.isEmpty() ? null : priceUnit;
        invalidate();
    }

    /**
     * Takes View.GONE or View.VISIBLE; only GONE excludes the price item.
     */
    private void setMoneyVisibility(int state) {
        this.priceVisibility = state;
        invalidate();
    }

    private void setInetVisibility(int state) {
        this.inetVisibility = state;
        invalidate();
    }

    private void setButtonState(int value) {
        // The settled states restore the captured default thumb and accept clicks again; checked
        // follows the value, so 1 is on and 0 is off.
        this.buttonState = value;
        switch (buttonState) {
            case STATE_OFF_WAITING:

                // The waiting states lock the switch in its target position: 3 shows it off and 2
                // shows it on.
                switcher.setThumbDrawable(mContext.getResources().getDrawable(R.drawable.switch_lock_thumb));
                switcher.setChecked(false);
                switcher.setClickable(false);
                break;
            case STATE_ON_WAITING:

                switcher.setThumbDrawable(mContext.getResources().getDrawable(R.drawable.switch_lock_thumb));
                switcher.setChecked(true);
                switcher.setClickable(false);
                break;
            case SWITCH_ON:
                switcher.setThumbDrawable(defaultThumbDrawable);
                switcher.setChecked(buttonState == 1);
                switcher.setClickable(true);
                break;
            case SWITCH_OFF:
                switcher.setThumbDrawable(defaultThumbDrawable);
                switcher.setChecked(buttonState == 1);
                switcher.setClickable(true);
                break;
        }
    }

    /**
     * Stores the raw text; invalidate parses it as HTML and hides the view when the text is empty.
     */
    private void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    private void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    private void setDescriptionDetails(String descriptionDetails) {
        this.descriptionDetails = descriptionDetails;
        invalidate();
    }

    private void setDescriptionDetailsTextColor(int descriptionDetailsTextColor) {
        this.descriptionDetailsTextColor = descriptionDetailsTextColor;
        invalidate();
    }

    private void setUnitTextColor(int color) {
        this.unitTextColor = color;
        invalidate();
    }

    private void setDescriptionDetailsFontFamily(Typeface descriptionDetailsFontFamily) {
        this.descriptionDetailsFontFamily = descriptionDetailsFontFamily;
        invalidate();
    }

    private void setDescriptionDetailsFontSize(float descriptionDetailsFontSize) {
        this.descriptionDetailsFontSize = descriptionDetailsFontSize;
        invalidate();
    }

    @Override
    public void failBinding(Binding binding) {
    }

    /**
     * One segment of the value line: an icon, a value text and a unit text, fixed at construction.
     */
    public class InternetOptionItem {
        private final Drawable itemIcon;
        private final String itemPrice;
        private final String itemUnit;

        public InternetOptionItem(Drawable itemIcon, String itemPrice, String itemUnit) {
            this.itemIcon = itemIcon;
            this.itemPrice = itemPrice;
            this.itemUnit = itemUnit;
        }
    }
}
