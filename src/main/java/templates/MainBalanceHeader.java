/*
 * Builds the main balance header: an avatar (text or an image), a balance line that joins the sum
 * and its currency unit, a wallet icon and an HTML comment line under the balance. The constructor
 * inflates the layout and wires click actions, and after that the configuration feeds values one
 * at a time through setBindingValue, whose index selects what each value sets. Styling and data
 * for the balance are cached in fields, and buildBalanceText renders only once all six have
 * arrived, so those bindings can come in any order. Avatar images go through invalidate, which
 * prefers a bound avatar over the default one.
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
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.List;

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

public class MainBalanceHeader extends ExtElement
{
    /**
     * Root of the inflated layout; binding 0 paints its background color.
     */
    private View main;

    private ImageView avatar_img,
            balance_icon;

    private TextView comment,
            avatar,
            balance;

    private List<String> menu;

    /**
     * Avatar bound through index 16; invalidate shows it in preference to defaultAvatarImg.
     */
    private Drawable avatarImg;
    /**
     * Fallback picture from index 5, shown only while avatarImg is null.
     */
    private Drawable defaultAvatarImg;
    /**
     * HTML text for the comment line under the balance, set by index 9 and rendered by
     * buildBalance.
     */
    private String balance_date;
    private String avatarFIOText;
    /**
     * Border stroke width in pixels from index 11; while it is zero or less, setAvatarBackground
     * leaves the avatar background untouched.
     */
    private float avatarBorderWidth;
    private int avatarBorderColor;
    /**
     * Header height in dp for buildLayoutParams, where 0 means wrap content.
     */
    private int height;

    /**
     * The six boxed balance fields start as null, and null means not bound yet, which
     * buildBalanceText uses to postpone drawing.
     */
    private Integer balanceTextColor;
    private Typeface balanceFontFamily;
    private Typeface balanceUnitFontFamily;
    private Integer balanceFontSize;
    private String balanceSum;
    private String balanceCurrancy;
    /**
     * Bitmap most recently put into avatar_img by invalidate.
     */
    private Bitmap icon;

    /**
     * init runs inside the constructor, so the views exist before any binding can arrive.
     */
    public MainBalanceHeader(Context c, Element e, Configuration configuration){
        super(c,e, configuration);
        init();
    }

    @Override
    public void failBinding(Binding b){

    }

    @Override
    public Element getElement() {
        return mElement;
    }



    @Override
    public int getAlign() {
        return 0;
    }

    @Override
    public void init(){
        // The layout is inflated with no parent, so its layout params stay null until the host
        // attaches it.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.main_balance_header, null);

        initViews();

        // first click event goes to the avatar, second to the balance, the rest to the wallet icon
        int cc = 0;
        // Only type-0 events advance cc. From the third one on, each sets a new listener on the
        // wallet icon that replaces the previous one, so the last such event is the one that
        // fires. Every listener hands the event's actions to the action manager with this header
        // as the source.
        for(final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {

                if (cc == 0) {
                    // The text avatar and the image avatar get the same action because invalidate
                    // switches which of the two is visible.
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), MainBalanceHeader.this);
                        }
                        });
                    avatar_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), MainBalanceHeader.this);
                        }
                        });
                }
                else if (cc == 1) {
                    balance.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), MainBalanceHeader.this);
                        }
                        });
                }
                else {
                    balance_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), MainBalanceHeader.this);
                        }
                        });
                }

                cc++;
            }
        }
    }


    private void initViews(){
        main = mView.findViewById(R.id.main);
        balance = mView.findViewById(R.id.balance);
        comment = mView.findViewById(R.id.comment);
        avatar =  mView.findViewById(R.id.pic);
        avatar_img = mView.findViewById(R.id.pic_avatar);
        balance_icon = mView.findViewById(R.id.wallet);
    }


    @Override
    public void setBindingValue(int index, Binding b,final Dataset dataset) {
        // Each value is parsed on its own and parse failures are swallowed, so a bad value leaves
        // the earlier setting in place; indexes without a case, such as 17, are ignored.
        switch (index){
            case 0: {

                    try {
                        // Colors arrive without the leading '#', e.g. "1E88E5" becomes "#1E88E5";
                        // trim removes stray whitespace first.
                        main.setBackgroundColor(Color.parseColor("#" + b.getValue().trim()));

                    } catch (Exception e) {

                    }

                break;

            }
            case 1:
            {

                try {
                    // One color serves both the balance text, through the cached field, and the
                    // comment line.
                    setBalanceTextColor( Color.parseColor("#" + b.getValue().trim()));
                    comment.setTextColor( Color.parseColor("#" + b.getValue().trim()));

                } catch (Exception e) {
                }
                break;
            }
            case 2:
            {
                Typeface font;

                try {
                    font = FontBuilder.load(b.getValue(), mContext);
                } catch (Exception e) {
                    // If loading the named font throws, the fallback name is loaded instead, and
                    // the result goes to both the balance and the comment.
                    font = FontBuilder.load("Lato-Regular", mContext);
                }

                setBalanceFontFamily(font);
                comment.setTypeface(font);


                break;
            }
            case 3:
            {

                try {
                    // Balance size in sp; a non-integer such as "18.5" throws, and if no size was
                    // set before, the balance stays undrawn.
                    setBalanceFontSize( Integer.parseInt(b.getValue()));
                } catch (Exception e) {

                }
                break;

            }
            case 4:
            {

                try {
                    // The comment size is applied directly in sp rather than cached.
                    comment.setTextSize(TypedValue.COMPLEX_UNIT_SP,  Integer.parseInt(b.getValue()));
                } catch (Exception e) {

                }
                break;

            }
            case 5:
            {
                //pic
                try{
                    int imgId = Integer.parseInt(b.getValue());
                    // The image arrives through a callback and is moved to the UI thread before
                    // touching views; a failed load changes nothing.
                    Logix.getInstance().getImage(imgId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            ((Activity) mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {

                                    setDefaultAvatarImg(new BitmapDrawable(mContext.getResources(), (Bitmap) result));

                                }
                            });
                        }

                        @Override
                        public void failure() {
                            return;
                        }
                    });
                    // The text avatar is cleared right away, before the image has arrived.
                    avatar.setText("");
                } catch (Exception e){
                    // An unparsable id clears the default image; invalidate then shows the bound
                    // avatar if there is one and otherwise changes no visibility.
                    setDefaultAvatarImg(null);
                }
                break;

            }
            case 6: {
                //wallet
                try{
                    int imgId = Integer.parseInt(b.getValue());
                    Logix.getInstance().getImage(imgId, new ICallback() {
                        @Override
                        public void success(Object result) {
                            final Drawable imgDrawable = new BitmapDrawable(mContext.getResources(), (Bitmap) result);
                            ((Activity) mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // The wallet icon is only applied on API level 16 and above.
                                    if (Build.VERSION.SDK_INT >= 16) balance_icon.setImageDrawable(imgDrawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {
                            return;
                        }
                    });
                } catch (Exception e){

                }

                break;
            }
            case 7: {
                try{
                    // getData resolves the value against the dataset; if that throws, the sum
                    // becomes "0" so the balance can still render.
                    setBalanceSum(getData(b, dataset));

                } catch (Exception e){
                    setBalanceSum("0");
                }
                // Also re-renders the comment line from the current balance_date.
                buildBalance();


                break;
            }
            case 8: {
                setBalanceCurrancy(getData(b, dataset));
                break;
            }
            case 9: {
                // balance_date may be plain text or HTML, since buildBalance renders it through
                // Html.fromHtml.
                balance_date = getData(b, dataset);
                buildBalance();
                break;
            }
            case 10:
            {
                try {
                    // Only stored here; it takes effect when index 12 calls setAvatarBackground,
                    // so indexes 10 and 11 must be bound before 12 for the border to show.
                    avatarBorderColor = Color.parseColor("#" + b.getValue());
                } catch (Exception e) {
                }
                break;
            }
            case 11:
            {
                try{
                    // Rounded to a whole pixel, e.g. "2.6" becomes 3.0.
                    avatarBorderWidth = Math.round(Float.parseFloat(b.getValue()));
                } catch (Exception e){
                }
                break;
            }
            case 12:
            {
                try{
                    // The binding's value is shown whenever it is non-null or avatarFIOText is
                    // empty; avatarFIOText is shown only when the value is null and that field has
                    // text.
                    if(avatarFIOText == null || avatarFIOText.isEmpty() || b.getValue() != null) {
                        avatar.setText(b.getValue());
                    } else {
                        avatar.setText(avatarFIOText);
                    }
                    // A background that is not a layer list with a circle layer throws inside
                    // setAvatarBackground, and the exception is swallowed with the rest of this
                    // case.
                    setAvatarBackground();
                } catch (Exception e){
                }
                break;
            }
            case 13:
            {
                try {
                    avatar.setTypeface(FontBuilder.load(b.getValue(), mContext));
                } catch (Exception e) {
                }
                break;
            }
            case 14:
            {
                try {
                    // Avatar text size uses setTextSize's default unit, which is sp.
                    avatar.setTextSize(Float.parseFloat(b.getValue()));
                } catch (Exception e) {
                }
                break;
            }
            case 15: {
                try {
                    avatar.setTextColor(Color.parseColor("#" + b.getValue()));
                } catch (Exception e) {
                }
                break;
            }
            case 16: {
                // avatar: either an image id or a base64-encoded bitmap
                try{
                    // A source that parses as an integer is treated as an image id; anything else
                    // goes to base64 decoding.
                    String source = getData(b, dataset);
                    Bitmap image;
                    Integer imgId;
                    try{
                        imgId = Integer.parseInt(source);
                        image = null;
                    } catch (Exception e){
                        image = Visual.base64ToBitmap(source);
                        imgId = null;
                    }

                    if (imgId != null){
                        Logix.getInstance().getImage(imgId, new ICallback() {
                            @Override
                            public void success(Object result) {
                                final Bitmap image = (Bitmap) result;
                                ((Activity) mContext).runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        // As with the wallet icon, the loaded avatar is only
                                        // applied on API level 16 and above.
                                        if (Build.VERSION.SDK_INT >= 16) setAvatarImage(image);
                                    }
                                });
                            }

                            @Override
                            public void failure() {
                                return;
                            }
                        });
                    } else if (image != null){
                        setAvatarImage(image);
                    } else {
                        // A source that decodes to nothing clears the bound avatar, so invalidate
                        // falls back to the default image if there is one.
                        setAvatarImage(null);
                    }
                } catch (Exception e){
                    setAvatarImage(null);
                }
                break;

            }
            case 18:
            {

                try{
                    // Font for the currency unit only; the sum uses the font from index 2.
                    setBalanceUnitFontFamily(FontBuilder.load(b.getValue(), mContext));

                } catch (Exception e){

                }


                break;
            }
        }
    }

    /**
     * Recolors the stroke of the circle layer inside the avatar's layer-list background, using the
     * width from index 11 and the color from index 10.
     */
    private void setAvatarBackground() {
        if (avatarBorderWidth > 0.0f) {
            LayerDrawable drawable = (LayerDrawable) avatar.getBackground();
            GradientDrawable circle = (GradientDrawable)drawable.findDrawableByLayerId(R.id.circle);
            circle.setStroke(Math.round(avatarBorderWidth), avatarBorderColor);
            avatar.setBackgroundDrawable(drawable);
        }
    }


    /**
     * Renders balance_date as HTML into the comment line, using the flags overload on API 24 and
     * above and the single-argument form below; any exception is printed and the comment keeps its
     * previous text.
     */
    private void buildBalance(){
        try{
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N){
                comment.setText(Html.fromHtml(balance_date,63));
            } else {
                comment.setText(Html.fromHtml(balance_date));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    private void buildLayoutParams(){
        // A nonzero height is converted from dp to pixels; existing params must be RelativeLayout
        // params or the cast fails.
        int vHeight = (height == 0)? LinearLayout.LayoutParams.WRAP_CONTENT : Visual.dptopx(mContext.getResources(),height);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, vHeight);
        }

        params.alignWithParent = true;
        // Pins the header to the top of its RelativeLayout parent.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mView.setLayoutParams(params);
    }

    /**
     * Picks the avatar to show, the bound avatarImg first and defaultAvatarImg second. When one
     * exists, the text avatar is hidden and the image view shown; when neither does, visibility is
     * not changed. Both drawables must be BitmapDrawables because of the casts.
     */
    private void invalidate(){
        BitmapDrawable drawable = null;
        if (avatarImg!= null){
            drawable = (BitmapDrawable) avatarImg;
        } else {
            if (defaultAvatarImg != null){
                drawable = (BitmapDrawable) defaultAvatarImg;
            }
        }
        if (drawable!=null){
            icon = drawable.getBitmap();
            BitmapDrawable outImage = new BitmapDrawable(icon);
            avatar.setVisibility(View.GONE);
            avatar_img.setImageDrawable(outImage);
            avatar_img.setVisibility(View.VISIBLE);
        }
        avatar_img.invalidate();

    }

    private void setAvatarImage(Bitmap img){
        // null clears the bound avatar so invalidate can fall back to the default image.
        this.avatarImg = (img != null)?new BitmapDrawable(img):null;
        invalidate();
    }

    public void setDefaultAvatarImg(Drawable defaultAvatarImg) {
        this.defaultAvatarImg = (defaultAvatarImg != null) ? defaultAvatarImg:null;
        invalidate();
    }

    /**
     * Each balance setter stores its field and calls buildBalanceText, so the balance is drawn as
     * soon as the last missing piece arrives and redrawn on every later change.
     */
    public void setBalanceTextColor(int balanceTextColor) {
        this.balanceTextColor = balanceTextColor;
        buildBalanceText();

    }

    public void setBalanceFontFamily(Typeface balanceFontFamily) {
        this.balanceFontFamily = balanceFontFamily;
        buildBalanceText();

    }

    public void setBalanceFontSize(int balanceFontSize) {
        this.balanceFontSize = balanceFontSize;
        buildBalanceText();

    }

    public void setBalanceUnitFontFamily(Typeface balanceUnitFontFamily) {
        this.balanceUnitFontFamily = balanceUnitFontFamily;
        buildBalanceText();
    }

    public void setBalanceSum(String balanceSum) {
        this.balanceSum = balanceSum;
        buildBalanceText();

    }

    public void setBalanceCurrancy(String balanceCurrancy) {
        this.balanceCurrancy = balanceCurrancy;
        buildBalanceText();

    }



    /**
     * Draws the balance only when color, font, size, sum, currency and unit font are all set;
     * until then the view is left alone.
     */
    private void buildBalanceText(){
        if (balanceTextColor == null) return;
        if (balanceFontFamily == null) return;
        if (balanceFontSize == null) return;
        if (balanceSum == null) return;
        if (balanceCurrancy == null) return;
        if (balanceUnitFontFamily == null) return;

        balance.setTextSize(TypedValue.COMPLEX_UNIT_SP,balanceFontSize);

        Spannable spanText ;
        Spannable spanText1;
        // If building the spans throws, this empty text is set and the balance is cleared.
        CharSequence balanceSpan = "";
        try{
            spanText = new SpannableString(balanceSum);
            spanText.setSpan(new CustomTypefaceSpan("", balanceFontFamily), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(balanceTextColor), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The sum keeps the full text size while the unit is drawn at 55 percent of it.
            spanText.setSpan(new RelativeSizeSpan(1.0f), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanText1 = new SpannableString(balanceCurrancy);
            spanText1.setSpan(new CustomTypefaceSpan("", balanceUnitFontFamily), 0, spanText1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText1.setSpan(new ForegroundColorSpan(balanceTextColor), 0, spanText1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText1.setSpan(new RelativeSizeSpan(0.55f), 0, spanText1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            // The non-breaking space keeps sum and unit on one line, e.g. "1250.50" and "USD" give
            // "1250.50 USD" with the unit in its own font and smaller.
            balanceSpan =  TextUtils.concat(spanText,"\u00A0",spanText1);

        }catch (Exception e){
            Logger.d("GENERATE_TEXT_ERR",e.getMessage());
        }

        balance.setText(balanceSpan);
        balance.invalidate();

        
    }
}
