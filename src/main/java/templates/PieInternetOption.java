/*
 * Builds a configurable list-row view with a circular progress pie, a title, a type label and a
 * text line that combines limit and price figures. The constructor inflates the layout, and init
 * binds the child views and wires click actions from the configuration's events. Each bound
 * property then reaches setBindingValue, which parses it and either styles a view at once or
 * stores it in a field. Pie fields feed setPieProgress. The limit, price and block font fields
 * feed invalidate, which rebuilds the spanned value text only once all six style fields are set.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.orhanobut.logger.Logger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.FontBuilder;

public class PieInternetOption extends ExtElement {

    private TextView optionTypeView;
    private TextView optionTitleView;
    private TextView optionValuesUnitsView;
    private android.widget.LinearLayout optionsParentLayout;
    private int backgroundColor;
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;
    private String padding;

    private android.widget.LinearLayout mViewRightBlock;

    private ImageView arrowRight;
    private ImageView circleProcessImg;
    private TextView circleProcessValue;
    private TextView circleProcessUnits;
    private TextView circleProcessTitle;

    /**
     * Block styles are boxed so that null means "not yet bound"; invalidate renders nothing until
     * all six are non-null.
     */
    private Typeface blockUnitsFontFamily;
    private Integer blockUnitsFontColor;
    private Float blockUnitsFontSize;
    private Typeface blockValuesFontFamily;
    private Integer blockValuesFontColor;
    private Float blockValuesFontSize;

    private Drawable blockLimitIcon;
    private String limitValue;
    private String limitUnit;
    private Drawable blockPriceIcon;
    private String priceValue;
    private String priceUnit;

    private CircularProgressBar circleProcess;
    /**
     * The pie value and total are parsed from bindings 3 and 2; setPieProgress turns them into a
     * percentage.
     */
    private float pieValue;
    private float pieTotal;
    private int pieCenterIcon;
    private int pieFrontColor;
    private int pieOuterColor;



    /**
     * The layout is inflated before init, because init looks up every child view in mView.
     */
    public PieInternetOption(Context context, Element config, Configuration conf) {
        super(context, config, conf);
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pie_internet_option, null);
        init();
    }

    @Override
    void init(){
        optionTypeView = (TextView) mView.findViewById(R.id.option_type);
        optionTitleView = (TextView) mView.findViewById(R.id.option_title);
        optionValuesUnitsView = (TextView) mView.findViewById(R.id.options_values_units);
        circleProcess = (CircularProgressBar) mView.findViewById(R.id.circleProcess);
        circleProcessImg = (ImageView) mView.findViewById(R.id.circleProcess_img);
        circleProcessValue = (TextView) mView.findViewById(R.id.circleProcess_value);
        circleProcessUnits = (TextView) mView.findViewById(R.id.circleProcess_units);
        circleProcessTitle = (TextView) mView.findViewById(R.id.circleProcess_title);
        optionsParentLayout =  (android.widget.LinearLayout) mView.findViewById(R.id.options);
        mViewRightBlock =  (android.widget.LinearLayout) mView.findViewById(R.id.right_block);
        arrowRight = (ImageView) mView.findViewById(R.id.arrow_right);
        int eventCounter=0;
        for (final Event event 	: mConfiguration.getEventsList()) {
            if (event.getType()!=0)
                continue;
            new ArrayList<>(event.getActionsList());
            if (eventCounter==0) {
                mViewRightBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), PieInternetOption.this);
                    }
                });
            }
            if (eventCounter==1) {
                arrowRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), PieInternetOption.this);
                    }
                });
            }
            eventCounter++;
        }
    }

    @Override
    public void setBindingValue(int prop, Binding binding, Dataset data) {
        // A parse error in almost every case is caught and ignored, so the previous value stays in
        // place; an unknown prop matches no case and does nothing.
        String val = getData(binding, data);
        switch (prop){
            case 0:
                padding = val;
                setPadding(padding);
                break;
            // setMargins stores the margins, and buildLayoutParams then applies them to mView.
            case 1:
                setMargins(val);
                buildLayoutParams();
                break;

            case 2:
                // A value with a comma is parsed with the French locale, where the comma is the
                // decimal mark: "12,5" gives 12.5. Other values go through Float.parseFloat. The
                // total does not redraw the pie; progress is only recomputed when the value (prop
                // 3) arrives, so the total must be bound first.
                try {
                    if (val.contains(",")){
                        NumberFormat format = NumberFormat.getInstance(Locale.FRANCE);
                        Number number = format.parse(val);
                        pieTotal = number.floatValue();
                    } else {
                        pieTotal = Float.parseFloat(val);
                    }
                    // Both the total and the value write their raw text into the same view, so the
                    // last one bound is the one shown.
                    circleProcessValue.setText(val);
                } catch (Exception ignored) {}
                break;
            case 3:
                // The value is parsed the same way as the total, then the progress is recomputed
                // from the current total.
                try {
                    if (val.contains(",")){
                        NumberFormat format = NumberFormat.getInstance(Locale.FRANCE);
                        Number number = format.parse(val);
                        pieValue = number.floatValue();
                    } else {
                        pieValue = Float.parseFloat(val);
                    }
                    circleProcessValue.setText(val);
                    setPieProgress();
                } catch (Exception ignored) {}
                break;
            case 4:
                try {
                    // Colors arrive as hex without the leading hash, such as "FF0000" or
                    // "80FF0000", so the hash is added before parsing.
                    int color = Color.parseColor("#"+val);
                    circleProcessValue.setTextColor(color);
                } catch (Exception ignored){}
                break;
            case 5:
                try {
                    float size = Float.parseFloat(val);
                    circleProcessValue.setTextSize(size);
                } catch (Exception ignored){}
                break;
            case 6:
                try {
                    circleProcessUnits.setText(val);
                } catch (Exception ignored){}
                break;
            case 7:
                try {
                    int color = Color.parseColor("#"+val);
                    circleProcessUnits.setTextColor(color);
                } catch (Exception ignored){}
                break;
            case 8:
                try {
                    float size = Float.parseFloat(val);
                    circleProcessUnits.setTextSize(size);
                } catch (Exception ignored){}
                break;
            case 9:
                // The image id is resolved asynchronously. The bitmap is wrapped and posted to the
                // UI thread so the view is only touched there. mContext must be an Activity for
                // the cast.
                try {
                    int imageId = Integer.parseInt(val);
                        Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object result) {
                            final Drawable draw = new BitmapDrawable(mContext.getResources(),((Bitmap) result));
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    circleProcessImg.setImageDrawable(draw);
                                }});
                        }
                        @Override
                        public void failure() {}
                    });
                } catch (Exception ignored){}
                break;
            case 10:
                try {
                    circleProcessTitle.setText(val);
                } catch (Exception ignored){}
                break;
            case 11:
                try {
                    int color = Color.parseColor("#"+val);
                    circleProcessTitle.setTextColor(color);
                } catch (Exception ignored){}
                break;
            case 12:
                try {
                    float size = Float.parseFloat(val);
                    circleProcessTitle.setTextSize(size);
                } catch (Exception ignored){}
                break;
            case 13:
                try {
                    Typeface font = FontBuilder.load(val, mContext);
                    circleProcessTitle.setTypeface(font);
                } catch (Exception ignored){}
                break;
            case 14:
                try {
                    // A single font is shared by the pie's value and units text.
                    Typeface font = FontBuilder.load(val, mContext);
                    circleProcessUnits.setTypeface(font);
                    circleProcessValue.setTypeface(font);
                } catch (Exception ignored){}
                break;
            case 15:
                try {
                    int color = Color.parseColor("#"+val);
                    circleProcess.setColor(color);
                } catch (Exception ignored){}
                break;
            case 16:
                try {
                    int color = Color.parseColor("#"+val);
                    circleProcess.setBackgroundColor(color);
                } catch (Exception ignored){}
                break;

            // Cases 17, 18, 20 and 21 only store the block style, with no redraw. The text picks
            // them up at the next redraw, which the size cases 19 and 22 or any limit or price
            // setter trigger.
            case 17:
                try {Typeface font = FontBuilder.load(val, mContext);
                    blockUnitsFontFamily = font;
                } catch (Exception ignored){}
                break;

            case 18:
                try {int color = Color.parseColor("#"+val);
                    blockUnitsFontColor = color;
                } catch (Exception ignored){}
                break;

            case 19:
                try {float size = Float.parseFloat(val);
                    setUnitsFont(size);
                } catch (Exception ignored){}
                break;

            case 20:
                try {Typeface font = FontBuilder.load(val, mContext);
                    blockValuesFontFamily = font;
                } catch (Exception ignored){}
                break;

            case 21:
                try {int color = Color.parseColor("#"+val);
                    blockValuesFontColor = color;
                } catch (Exception ignored){}
                break;

            case 22:
                try {float size = Float.parseFloat(val);
                    setValuesFont(size);
                } catch (Exception ignored){}
                break;
            case 23:
                try {
                    // Blank or all-whitespace text hides the type label instead of showing it
                    // empty. An exception also leaves it hidden.
                    if (val.trim().length() == 0) {
                        optionTypeView.setVisibility(View.GONE);
                    } else {
                        optionTypeView.setVisibility(View.VISIBLE);
                        optionTypeView.setText(val);
                    }
                } catch (Exception e){optionTypeView.setVisibility(View.GONE);}
                break;

            case 24:
                try {int color = Color.parseColor("#"+val);
                    optionTypeView.setTextColor(color);
                } catch (Exception ignored){}
                break;
            case 25:
                try {Typeface font = FontBuilder.load(val, mContext);
                    optionTypeView.setTypeface(font);
                } catch (Exception ignored){}
                break;
            case 26:
                try {float size = Float.parseFloat(val);
                    optionTypeView.setTextSize(size);
                } catch (Exception ignored){}
                break;
            case 27:
                // Unlike most cases, this one is not inside a try, so any exception reaches the
                // caller. The array is applied as left, top, right, bottom.
                int padding[] = getPaddingsOrMargins(val);
                mViewRightBlock.setPadding(padding[0], padding[1], padding[2], padding[3]);
                break;


            case 28:
                try {
                    // As with the type label, blank text or an exception hides the title.
                    if (val.trim().length() == 0) {
                        optionTitleView.setVisibility(View.GONE);
                    } else {
                        optionTitleView.setVisibility(View.VISIBLE);
                        optionTitleView.setText(val);
                    }
                } catch (Exception e){optionTitleView.setVisibility(View.GONE);}
                break;
            case 29:
                try {int color = Color.parseColor("#"+val);
                    optionTitleView.setTextColor(color);
                } catch (Exception ignored){}
                break;
            case 30:
                try {Typeface font = FontBuilder.load(val, mContext);
                    optionTitleView.setTypeface(font);
                } catch (Exception ignored){}
                break;
            case 31:
                try {float size = Float.parseFloat(val);
                    optionTitleView.setTextSize(size);
                } catch (Exception ignored){}
                break;

            case 32:
                try {
                    int[] paddings = getPaddingsOrMargins(val);
                } catch (Exception ignored){}
                break;
            case 33:
                try {
                    int imageId = Integer.parseInt(val);
                    // The limit icon is loaded like the pie image. Once on the UI thread it is
                    // stored through setBlockLimitIcon, which redraws the block text.
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object result) {
                           final Drawable draw = new BitmapDrawable(mContext.getResources(),((Bitmap) result));
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    setBlockLimitIcon(draw);
                                }});
                        }
                        @Override
                        public void failure() {}
                    });
                } catch (Exception ignored){}
                break;
            case 34:
                try {
                    setLimitValue(val);
                } catch (Exception ignored){}
                break;
            case 35:
                try {
                    setLimitUnit(val);
                } catch (Exception ignored){}
                break;


            case 36:
                try {
                    int imageId = Integer.parseInt(val);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object result) {
                            final Drawable draw = new BitmapDrawable(mContext.getResources(),((Bitmap) result));
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    setBlockPriceIcon(draw);
                                }});
                        }
                        @Override
                        public void failure() {}
                    });
                } catch (Exception ignored){}
                break;
            case 37:
                try {
                    setPriceValue(val);
                } catch (Exception ignored){}
                break;
            case 38:
                try {
                    setPriceUnit(val);
                } catch (Exception ignored){}
                break;

            case 39:
                int optPadding[] = getPaddingsOrMargins(val);
                optionsParentLayout.setPadding(optPadding[0], optPadding[1], optPadding[2], optPadding[3]);
                break;

            case 40:
                try {
                    // Case 40 builds the background color from binding.getValue(). The border
                    // cases 42 to 46 also read binding.getValue() rather than val. Each of them
                    // rebuilds the whole border drawable.
                    backgroundColor = Color.parseColor("#"+binding.getValue());
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 41:
                try {
                    int imageId = Integer.parseInt(val);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object result) {
                            final Drawable draw = new BitmapDrawable(mContext.getResources(),((Bitmap) result));
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    arrowRight.setImageDrawable(draw);
                                }});
                        }
                        @Override
                        public void failure() {}
                    });
                } catch (Exception ignored){}
                break;
            case 42:
                try {
                    // The width is rounded to whole pixels: "1.5" becomes 2.
                    borderTopWidth = Math.round(Float.parseFloat(binding.getValue()));
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 43:
                try {
                    borderTopColor =  Color.parseColor("#"+binding.getValue());
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 45:
                try {
                    borderBottomWidth = Math.round(Float.parseFloat(binding.getValue()));
                    setBorder();
                } catch (Exception ignored) {}
                break;
            case 46:
                try {
                    borderBottomColor =  Color.parseColor("#"+binding.getValue());
                    setBorder();
                } catch (Exception ignored) {}
                break;
        }
    }

        /**
         * A total of zero or less leaves the progress unchanged. A value of zero or less shows
         * 100. Otherwise the percentage is rounded and not clamped: value 3 of total 12.5 gives
         * 24, and value 20 of total 10 gives 200.
         */
        private void setPieProgress(){
            if (pieTotal>0){
                if (pieValue<=0){
                    circleProcess.setProgress(100);
                }
                else{
                    int val = Math.round(pieValue / pieTotal * 100);
                    circleProcess.setProgress(val);
                }
            }
        }

        /**
         * New params are built only when mView has none or has LinearLayout params, so params set
         * for another parent type are left as they are. Margins come from the mMargin fields, and
         * the stored padding string is applied again.
         */
        protected void buildLayoutParams(){
            if(mView.getLayoutParams()==null || mView.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams ){
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(lp);
                setPadding(padding);
                mView.invalidate();
            }
        }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams lp){
        mView.setLayoutParams(lp);
        mView.invalidate();
    }

    protected void setBorder(){
        // The base row draws no side borders. The border color is the top color when a top border
        // exists, and otherwise the bottom color, so only one color is used for both edges.
        Drawable drawable = buildBorderDrawable(backgroundColor, borderTopWidth > 0 ? borderTopColor : borderBottomColor, 0, borderTopWidth, 0, borderBottomWidth);
        // setBackground exists only from API 16; older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            mView.setBackgroundDrawable(drawable);
            buildLayoutParams();
        }else{
            mView.setBackground(drawable);
            buildLayoutParams();
        }
    }

    /**
     * When an icon is present, two non-breaking spaces are put before the value. The value styles
     * cover only the value text, and the ImageSpan covers index 0 to 1, so the icon replaces the
     * first space and the second acts as a gap. Units are sized relative to the value size set on
     * the view: 12 over 16 gives 0.75. On any exception the error is logged and an empty string is
     * returned.
     */
    private CharSequence getValueWithUnit(String value, String unit, Drawable icon){
        try {
            Spannable icon_spaces = new SpannableString((icon != null) ? "\u00a0\u00a0" + value : value);
            icon_spaces.setSpan(new CustomTypefaceSpan("", blockValuesFontFamily), (icon != null) ? "\u00a0\u00a0".length() : 0, icon_spaces.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            icon_spaces.setSpan(new ForegroundColorSpan(blockValuesFontColor), (icon != null) ? "\u00a0\u00a0".length() : 0, icon_spaces.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A relative size of 1 keeps the value at the view's own text size.
            icon_spaces.setSpan(new RelativeSizeSpan(1), (icon != null) ? "\u00a0\u00a0".length() : 0, icon_spaces.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (icon != null) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                icon_spaces.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, "\u00a0\u00a0".length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            Spannable units = new SpannableString(unit);
            units.setSpan(new CustomTypefaceSpan("", blockUnitsFontFamily), 0, units.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            units.setSpan(new ForegroundColorSpan(blockUnitsFontColor), 0, units.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            units.setSpan(new RelativeSizeSpan(blockUnitsFontSize / blockValuesFontSize), 0, units.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A non-breaking space joins the value and its unit so they stay on one line.
            return TextUtils.concat(icon_spaces, "\u00a0", units);
        } catch (Exception e){Logger.d("GENERATE_TEXT_ERR", e.getMessage());}
        return "";
    }

    /**
     * Each setter stores its value and rebuilds the text at once. The two font sizes are the only
     * block styles whose binding causes a redraw.
     */
    public void setUnitsFont(float val){
        blockUnitsFontSize = val;
        invalidate();
    }

    public void setValuesFont(float val){
        blockValuesFontSize = val;
        invalidate();
    }

    public void setBlockLimitIcon(Drawable blockLimitIcon) {
        this.blockLimitIcon = blockLimitIcon;
        invalidate();
    }

    public void setLimitValue(String limitValue) {
        this.limitValue = limitValue;
        invalidate();
    }

    public void setLimitUnit(String limitUnit) {
        this.limitUnit = limitUnit;
        invalidate();
    }

    public void setBlockPriceIcon(Drawable blockPriceIcon) {
        this.blockPriceIcon = blockPriceIcon;
        invalidate();
    }

    public void setPriceValue(String priceValue) {
        this.priceValue = priceValue;
        invalidate();
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
        invalidate();
    }

    /**
     * A part is included only when both its value and its unit are non-empty. With limit "10 GB"
     * and price "300 rub", the text reads limit, two spaces, then price. With only one of them
     * present, no separator is added. If any style field is still null, the text is cleared to
     * empty.
     */
    private void invalidate(){
        CharSequence lblLimitTxt = "";
        CharSequence lblPriceTxt = "";
        if (blockValuesFontSize!=null && blockValuesFontColor!=null && blockValuesFontFamily!=null &&
                blockUnitsFontColor!=null && blockUnitsFontFamily!=null && blockUnitsFontSize!=null) {
            // The view's own size is the values size, which the units' RelativeSizeSpan is
            // measured against.
            optionValuesUnitsView.setTextSize(blockValuesFontSize);
            if (limitValue != null && !limitValue.isEmpty() && limitUnit != null && !limitUnit.isEmpty())
                lblLimitTxt = TextUtils.concat("", getValueWithUnit(limitValue, limitUnit, blockLimitIcon));
            if (priceValue!=null && !priceValue.isEmpty() && priceUnit!=null && !priceUnit.isEmpty())
                lblPriceTxt = TextUtils.concat(lblLimitTxt, (lblLimitTxt.length()>0?"  ":""), getValueWithUnit(priceValue, priceUnit, blockPriceIcon));
            else
                lblPriceTxt = lblLimitTxt;
        }
        optionValuesUnitsView.setText(lblPriceTxt);
        optionValuesUnitsView.invalidate();
    }

    @Override
    public void failBinding(Binding binding) {
    }

}
