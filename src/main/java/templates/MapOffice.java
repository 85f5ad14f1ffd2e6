/*
 * Renders one office entry from configuration bindings. setBindingValue takes a numbered binding,
 * parses its string as a hex colour, size, font, integer or coordinate, and passes the result to a
 * setter. Most setters store the value and call invalidate, which restyles the distance and group
 * views and rebuilds the title text from up to four styled sections. Background, border, centre id
 * and coordinates are only stored. The background and border values take effect only when binding
 * 26 runs setBorder and buildLayoutParams, so they must be bound before it.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.UtilLocation;
import ru.selnetec.utils.Visual;

/**
 * Each field keeps the last parsed value of its binding. Boxed fields stay null until bound, and a
 * title section is left out while any of its style fields is still null.
 */
class MapOffice extends ExtElement {

    /**
     * Line-break tag that may appear in bound text; each section replaces it with a newline before
     * styling.
     */
    private static final String BR = "<br>";
    private static final CharSequence NO_WRAP_SPACE =  "\u00A0"; //Неразрывный пробел
    private static final CharSequence NEW_LINE =  "\n";
    /**
     * Placed between consecutive title sections, leaving one blank line between them.
     */
    private static final CharSequence DOUBLE_NEW_LINE =  "\n\n";

    private   View shopDetail;
    private    android.widget.LinearLayout mainLayout;

    private String address;
    private Typeface addressFontFamily;
    /**
     * Also the text size of the whole title view, so the other sections' sizes are expressed as
     * ratios of this value.
     */
    private Float addressFontSize;
    private Integer addressTextColor;

    private String metroTitle;
    private Integer metroTextColor;
    private Typeface metroTextFontFamily;
    private Float metroTextFontSize;

    private TextView distanceView;
    private  Float distance;
    private Integer distanceTextColor;
    private  Typeface distanceFontFamily;
    private  Float distanceFontSize;
    /**
     * Zero or negative hides both the distance and group views; any positive value shows them. The
     * default of 0 starts them hidden.
     */
    private int distanceVisibility = 0;

    private TextView groupTitle;
    private Integer groupTextColor;
    private Integer groupBackgroundColor;
    private  Typeface groupFontFamily;
    private  Float groupFontSize;

    private String titleWorkHoursTitle;
    private Integer workHoursTextColor;
    private  Typeface workHoursFontFamily;
    private  Float workHoursFontSize;

    private Integer  noticeTextColor;
    private  Typeface noticeFontFamily;
    private  Float noticeFontSize;
    private String noticeTitle;

    private Integer backgroundColor;
    private TextView titleView, scheduleView, metroView;

    /**
     * Bottom border values are read only by setBorder.
     */
    private int borderBottomColor;
    private float borderBottomWidth;
    /**
     * Holds the converted value from Visual.dptopx, not the raw bound number.
     */
    private int marginOffset;
    private int centerId;
    /**
     * Stored for the getters only; they are not drawn.
     */
    private double latitude, longitude;

    public MapOffice(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // Inflating here means distanceView and the other child views exist before any setter
        // touches them.
        init();
    }

    @Override
    void init() {
        // With a null parent the inflated root gets no LayoutParams, which is the null case
        // buildLayoutParams handles.
        shopDetail = LayoutInflater.from(mContext).inflate(R.layout.map_office_point, null, false);
        mView = shopDetail;
        initViews();
    }

    @Override
    public void failBinding(Binding binding) {
    }

    private void initViews() {
        titleView = (TextView) shopDetail.findViewById(R.id.title);
        distanceView = (TextView) shopDetail.findViewById(R.id.distance);
        groupTitle = (TextView) shopDetail.findViewById(R.id.groupTitle);
        mainLayout = (android.widget.LinearLayout) shopDetail.findViewById(R.id.main_layout);
        // The group header stays hidden until a positive distance visibility is bound.
        groupTitle.setVisibility(View.GONE);
    }

    @Override
    public void setBindingValue(int id, Binding binding, Dataset ds) {
        super.setBindingValue(id, binding, ds);
        // Raw string for this binding; every case below parses it into the type its setter needs.
        String data = getData(binding, ds);
        switch (id) {
            // Each case parses inside its own try, so a malformed value is logged and skips only
            // that property; the field keeps its previous value.
            case 0: try {setPadding(data);}catch (Exception e){e.printStackTrace();} break;
            case 1: try {setMargins(data);}catch (Exception e){e.printStackTrace();} break;
            // Colours arrive as hex digits without '#', for example "FF0000" becomes "#FF0000",
            // opaque red.
            case 2: try {setBackgroundColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;

            case 4: try {setAddress(data);}catch (Exception e){e.printStackTrace();} break;
            case 5: try {setAddressTextColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 6: try {setAddressFontSize(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 7: try {setAddressFontFamily(FontBuilder.load(data, mContext));}catch (Exception e){e.printStackTrace();} break;

            case 8: try {setMetroTitle(data);}catch (Exception e){e.printStackTrace();} break;
            case 9: try {setMetroTextColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 10: try {setMetroTextFontSize(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 11: try {setMetroTextFontFamily(FontBuilder.load(data, mContext));}catch (Exception e){e.printStackTrace();} break;

            case 12: try {setTitleWorkHoursTitle(data);}catch (Exception e){e.printStackTrace();} break;
            case 13: try {setWorkHoursTextColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 14: try {setWorkHoursFontSize(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 15: try {setWorkHoursFontFamily(FontBuilder.load(data, mContext));}catch (Exception e){e.printStackTrace();} break;

            // A failed parse is ignored without logging, so distance stays null or at its previous
            // value, and invalidate leaves the distance text unchanged.
            case 16: try {setDistance(Float.parseFloat(data));}catch (Exception e){} break;
            case 17: try {setDistanceTextColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 18: try {setDistanceFontSize(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 19: try {setDistanceFontFamily(FontBuilder.load(data, mContext));}catch (Exception e){e.printStackTrace();} break;

            case 20: try {setMarginOffset(Integer.parseInt(data));}catch (Exception e){e.printStackTrace();} break;
            case 21: try {setCenterId(Integer.parseInt(data));}catch (Exception e){e.printStackTrace();} break;
            case 22: try {setLatitude(Double.parseDouble(data));}catch (Exception e){e.printStackTrace();} break;
            case 23: try {setLongitude(Double.parseDouble(data));}catch (Exception e){e.printStackTrace();} break;

            case 24: try {setBorderBottomWidth(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 25: try {setBorderBottomColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            // Applies the stored background and border and the base-class margins. Bindings 1, 2,
            // 24 and 25 must come before this one; later values are stored but not applied.
            case 26: try {setBorder(); buildLayoutParams();}catch (Exception e){e.printStackTrace();} break;

            case 27: try {setGroupTextColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 28: try {setGroupBackgroundColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 29: try {setGroupFontSize(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 30: try {setGroupFontFamily(FontBuilder.load(data, mContext));}catch (Exception e){e.printStackTrace();} break;
            // Unparsable input falls back to 0, which hides the distance and group views.
            case 31: try {setDistanceVisibility(Integer.parseInt(data));}catch (Exception e){setDistanceVisibility(0);} break;

            case 32: try {setNoticeTitle(data);}catch (Exception e){e.printStackTrace();} break;
            case 33: try {setNoticeTextColor(Color.parseColor("#"+data));}catch (Exception e){e.printStackTrace();} break;
            case 34: try {setNoticeFontSize(Float.parseFloat(data));}catch (Exception e){e.printStackTrace();} break;
            case 35: try {setNoticeFontFamily(FontBuilder.load(data, mContext));}catch (Exception e){e.printStackTrace();} break;
        }
    }

    /**
     * Draws the background colour with only a bottom border, rounded to whole pixels; for example
     * a width of 1.6 becomes 2.
     */
    private void setBorder(){
        Drawable drawable = buildBorderDrawable(backgroundColor, borderBottomColor, 0, 0, 0, Math.round(borderBottomWidth));
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackgroundDrawable(drawable);
        } else {
            mView.setBackground(drawable);
        }
    }


    /**
     * Applies the base-class margins. If the view has no params yet (as after inflating with a
     * null parent), it creates full-width, wrap-height LinearLayout params.
     */
    private void buildLayoutParams() {
        if (mView.getLayoutParams() == null) {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            mView.setLayoutParams(params);
            mView.invalidate();
        } else {
            // Params without margin support are left unchanged, so the margins are not applied in
            // that case.
            if(mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mView.getLayoutParams();
                params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(params);
                mView.requestLayout();
            }
        }
    }

    /**
     * Reapplies every stored style and rebuilds the title text. It runs after most setters, so
     * values may arrive in any order; whatever is still unset is skipped.
     */
    private void invalidate(){
        // Gives the title view its base size; the sections' RelativeSizeSpans scale from this
        // value.
        if(addressFontSize != null && addressFontSize > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, addressFontSize);
        }
        if(groupTextColor != null){
            groupTitle.setTextColor(groupTextColor);
        }
        if(groupFontFamily != null){
            groupTitle.setTypeface(groupFontFamily);
        }
        if(groupFontSize != null){
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, groupFontSize);
        }
        if(groupBackgroundColor != null){
            groupTitle.setBackgroundColor(groupBackgroundColor);
        }

        // Rounds to an int before formatting, for example 152.6 becomes 153.
        if(distance != null) {
            String distanceString = UtilLocation.formatDistance(Math.round(distance));
            distanceView.setText(distanceString);

            if(distanceTextColor != null){
                distanceView.setTextColor(distanceTextColor);
            }
            if(distanceFontFamily != null){
                distanceView.setTypeface(distanceFontFamily);
            }
            if(distanceFontSize != null){
                distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, distanceFontSize);
            }
        }

        // The distance view and group header are shown and hidden together.
        if(distanceVisibility > 0){
            distanceView.setVisibility(View.VISIBLE);
            groupTitle.setVisibility(View.VISIBLE);
        }
        else{
            distanceView.setVisibility(View.GONE);
            groupTitle.setVisibility(View.GONE);
        }
        // The whole text is rebuilt on every call, never appended to.
        titleView.setText(getOfficeInfoString());
    }

    /**
     * Joins the address, metro, notice and work-hours sections in that order, with a blank line
     * between each. A section is included only when its text is non-empty and its font, size
     * (greater than 0) and colour are all set.
     */
    private CharSequence getOfficeInfoString(){
        CharSequence ssb= "";
        try {
            // If the earlier checks pass but addressFontSize is still null, unboxing it throws,
            // and the catch returns empty text.
            if (address!=null && !address.equals("") && addressFontFamily != null && addressFontSize > 0 && addressTextColor != null) {
                SpannableString addressSpannableString = new SpannableString(address.replace(BR, NEW_LINE));
                ssb = addressSpannableString;
                addressSpannableString.setSpan(new CustomTypefaceSpan("", addressFontFamily), 0, addressSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                addressSpannableString.setSpan(new ForegroundColorSpan(addressTextColor), 0, addressSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A scale of 1 keeps the address at the view's own size, since invalidate already
                // set that size from addressFontSize.
                addressSpannableString.setSpan(new RelativeSizeSpan(1), 0, addressSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e){
            return "";
        }
        try {
            if (metroTitle!=null && !metroTitle.equals("") && metroTextFontFamily != null && metroTextFontSize != null && metroTextFontSize > 0 && metroTextColor != null) {
                SpannableString metroSpannableString = new SpannableString(metroTitle.replace(BR, NEW_LINE));

                metroSpannableString.setSpan(new CustomTypefaceSpan("", metroTextFontFamily), 0, metroSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                metroSpannableString.setSpan(new ForegroundColorSpan(metroTextColor), 0, metroSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The scale converts the metro size into a ratio of the address size. For example,
                // 12 with an address size of 16 gives 0.75, so the metro text renders at 12sp.
                metroSpannableString.setSpan(new RelativeSizeSpan(metroTextFontSize / addressFontSize), 0, metroSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // ssb is still "" only when no earlier section was added; otherwise the blank-line
                // separator goes before this section.
                if(!ssb.equals("")){
                    ssb = TextUtils.concat(ssb, DOUBLE_NEW_LINE, metroSpannableString);
                } else
                    ssb = metroSpannableString;
            }

            // Follows the same pattern as the metro section, scaled against the address size.
            if (noticeTitle!=null && !noticeTitle.equals("") && noticeFontFamily != null && noticeFontSize != null && noticeFontSize > 0 && noticeTextColor != null) {
                SpannableString noticeSpannableString = new SpannableString(noticeTitle.replace(BR, NEW_LINE));

                noticeSpannableString.setSpan(new CustomTypefaceSpan("", noticeFontFamily), 0, noticeSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                noticeSpannableString.setSpan(new ForegroundColorSpan(noticeTextColor), 0, noticeSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                noticeSpannableString.setSpan(new RelativeSizeSpan(noticeFontSize / addressFontSize), 0, noticeSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if(!ssb.equals("")){
                    ssb = TextUtils.concat(ssb, DOUBLE_NEW_LINE, noticeSpannableString);
                } else
                    ssb = noticeSpannableString;
            }

            // A null workHoursFontSize here throws on unboxing, and the catch below returns the
            // sections built so far.
            if(titleWorkHoursTitle!=null && !titleWorkHoursTitle.equals("") && workHoursFontFamily != null && workHoursFontSize > 0 && workHoursTextColor != null) {
                Spannable titleSpannable = new SpannableString(titleWorkHoursTitle.replace(BR, NEW_LINE));

                titleSpannable.setSpan(new CustomTypefaceSpan("", workHoursFontFamily), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleSpannable.setSpan(new ForegroundColorSpan(workHoursTextColor), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleSpannable.setSpan(new RelativeSizeSpan(workHoursFontSize / addressFontSize), 0, titleSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if(!ssb.equals("")){
                    ssb = TextUtils.concat(ssb, DOUBLE_NEW_LINE, titleSpannable);
                } else
                    ssb = titleSpannable;
            }



        } catch (Exception e){
            // Any failure after the address section returns the text built up to that point, not
            // an empty string.
            return ssb;
        }

        return ssb;
    }

    /**
     * Stored only; used the next time setBorder runs.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Each text setter triggers a full rebuild, so the title can change several times while
     * bindings are still arriving.
     */
    public void setAddress(String address) {
        this.address = address;
        invalidate();
    }

    public void setAddressTextColor(int addressTextColor) {
        this.addressTextColor = addressTextColor;
        invalidate();
    }

    public void setAddressFontSize(float addressFontSize) {
        this.addressFontSize = addressFontSize;
        invalidate();
    }

    public void setAddressFontFamily(Typeface addressFontFamily) {
        this.addressFontFamily = addressFontFamily;
        invalidate();
    }

    public void setMetroTitle(String metroTitle) {
        this.metroTitle = metroTitle;
        invalidate();
    }

    public void setMetroTextColor(int metroTextColor) {
        this.metroTextColor = metroTextColor;
        invalidate();
    }

    public void setMetroTextFontSize(float metroTextFontSize) {
        this.metroTextFontSize = metroTextFontSize;
        invalidate();
    }

    public void setMetroTextFontFamily(Typeface metroTextFontFamily) {
        this.metroTextFontFamily = metroTextFontFamily;
        invalidate();
    }

    public void setTitleWorkHoursTitle(String titleWorkHoursTitle) {
        this.titleWorkHoursTitle = titleWorkHoursTitle;
        invalidate();
    }

    public void setWorkHoursTextColor(int workHoursTextColor) {
        this.workHoursTextColor = workHoursTextColor;
        invalidate();
    }

    public void setWorkHoursFontSize(float workHoursFontSize) {
        this.workHoursFontSize = workHoursFontSize;
        invalidate();
    }

    public void setWorkHoursFontFamily(Typeface workHoursFontFamily) {
        this.workHoursFontFamily = workHoursFontFamily;
        invalidate();
    }

    /**
     * The distance style setters style the view directly; invalidate reapplies the same values
     * whenever a distance is set.
     */
    public void setDistanceTextColor(int distanceTextColor) {
        this.distanceTextColor = distanceTextColor;
        distanceView.setTextColor(distanceTextColor);
    }

    public void setDistanceFontSize(float distanceFontSize) {
        this.distanceFontSize = distanceFontSize;
        distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, distanceFontSize);
    }

    public void setDistanceFontFamily(Typeface distanceFontFamily) {
        this.distanceFontFamily = distanceFontFamily;
        distanceView.setTypeface(this.distanceFontFamily);
    }

    /**
     * Stored without any view update.
     */
    public void setCenterId(int centerId) {
        this.centerId = centerId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Stored only; drawn when binding 26 calls setBorder.
     */
    public void setBorderBottomWidth(float borderBottomWidth) {
        this.borderBottomWidth = borderBottomWidth;
    }

    public void setBorderBottomColor(int borderBottomColor) {
        this.borderBottomColor = borderBottomColor;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Setting a distance fills the distance text; without it, invalidate leaves that view's text
     * unchanged.
     */
    public void setDistance(float distance) {
        this.distance = distance;
        invalidate();
    }

    /**
     * Null until a distance has been parsed successfully.
     */
    public Float getDistance() {
        return distance;
    }

    /**
     * Returns the group header view. Nothing here sets its text; this class only styles it and
     * toggles its visibility.
     */
    public TextView getGroupTitle() {
        return groupTitle;
    }

    /**
     * Converts before storing, and then rebuilds the view like the other setters.
     */
    public void setMarginOffset(int marginOffset) {
        this.marginOffset = Visual.dptopx(mContext.getResources(), marginOffset);
        invalidate();
    }

    public void setGroupTextColor(int groupTextColor) {
        this.groupTextColor = groupTextColor;
        invalidate();
    }

    public void setGroupBackgroundColor(int groupBackgroundColor) {
        this.groupBackgroundColor = groupBackgroundColor;
        invalidate();
    }

    public void setGroupFontSize(float groupFontSize) {
        this.groupFontSize = groupFontSize;
        invalidate();
    }

    public void setGroupFontFamily(Typeface groupFontFamily) {
        this.groupFontFamily = groupFontFamily;
        invalidate();
    }

    /**
     * Unlike the other style values, this one controls visibility, and invalidate applies it to
     * both the distance view and the group header.
     */
    public void setDistanceVisibility(int distanceVisibility) {
        this.distanceVisibility = distanceVisibility;
        invalidate();
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
        invalidate();
    }

    /**
     * Takes a boxed value; storing null removes the notice section on the next rebuild.
     */
    public void setNoticeTextColor(Integer noticeTextColor) {
        this.noticeTextColor = noticeTextColor;
        invalidate();
    }

    public void setNoticeFontSize(Float noticeFontSize) {
        this.noticeFontSize = noticeFontSize;
        invalidate();
    }

    public void setNoticeFontFamily(Typeface noticeFontFamily) {
        this.noticeFontFamily = noticeFontFamily;
        invalidate();
    }
}
