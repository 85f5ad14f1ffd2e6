/*
 * Wraps a TextView as a configurable screen element that renders HTML text, styles, borders, an
 * image and a link mode from bound values. init builds the view and connects click events to the
 * action manager; setBindingValue then receives one numeric property code at a time, resolves its
 * text through getData and applies it. Many codes only store values in fields, and later codes or
 * the layout builders read them. So call order matters: border widths and background must arrive
 * before the bottom border color, height before width, and text before a pattern.
 */
package templates;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

/**
 * A TextView element whose look and layout are driven entirely by binding codes; most bad values
 * are swallowed so a partial configuration still renders.
 */
@SuppressWarnings("WeakerAccess")
public class Label extends ExtElement {
    private final static String TAG = "Label";
    private TextView label;
    /**
     * Holds RelativeLayout rule constants chosen by the align codes; they are read only when the
     * parent supplies RelativeLayout params.
     */
    private int vAlign;
    private int hAlign;
    /**
     * The border widths and colors are only stored until code 16 arrives, which then draws at most
     * one border.
     */
    private int borderTopWidth;
    private int borderTopColor;
    private int borderBottomWidth;
    private int borderBottomColor;
    /**
     * Bitmap from the asynchronous image load; setImages places it according to position.
     */
    private Drawable image;
    /**
     * Captured in init so link handling can be switched off again by restoring it.
     */
    private MovementMethod mDefaultMovementMethod;
    /**
     * Kept so the border drawable is filled with the same color; it stays 0 (transparent) until a
     * background binding arrives.
     */
    private int backgroundColor;
    private boolean IsHrefExist;
    private String position;
    private static final int HREF_EXIST = 1;
    /**
     * Width and height are in dp; 0 means match parent for width and wrap content for height, and
     * the overriding builder also maps width -1 to wrap content.
     */
    private int width;
    private int height = 0;


    public Label(Context context, Element element, Configuration config) {
        super(context, element, config);
        init();
    }

    @Override
    void init() {
        // mView is set to the label so base-class helpers such as padding and visibility act on
        // this TextView.
        label = new TextView(mContext);
        mDefaultMovementMethod = label.getMovementMethod();
        mView = label;
        // Only event type 0 (click) is wired; setOnClickListener keeps a single listener, so when
        // several click events are listed the last one wins.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0: // click
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The actions run with this label as their source element.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), Label.this);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    @SuppressLint("LogConditional")
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
        // The value may be null; some cases test for it, and the others rely on their catch block
        // or on the switch ignoring it.
        String text = getData(binding, dataset);
        switch (type) {
            case 7: // text
                if (text == null) return;
                try {
                    // On API 24 and up the compact flag is passed, and older devices use the
                    // single-argument form; a null value has already returned, so earlier text
                    // stays.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        label.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        label.setText(Html.fromHtml(text));
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "setBindingValue: text error " + text);
                }
                break;
            case 5: // font size
                try {
                    // Scaled pixels follow the user's font-size setting, so "14" becomes 14sp.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(text));
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 4: // font color
                try {
                    // Colors arrive without the leading '#', for example "FF0000" becomes red;
                    // surrounding spaces are trimmed, and a bad or null value leaves the color as
                    // it was.
                    label.setTextColor(Color.parseColor("#" + text.trim()));
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 8: // font family
                try {
                    Typeface typeface = FontBuilder.load(text, mContext);
                    label.setTypeface(typeface);
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 1: // margin
                // The new params always replace earlier ones with match-parent width and
                // wrap-content height, so any width or height applied earlier is lost until a
                // layout builder runs again.
                setMargins(text);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                label.setLayoutParams(layoutParams);
                break;
            case 0: // padding
                setPadding(text);
                break;
            case 3: // horizontal align
                // The old alignment is reset first; values other than "1", "2" and "3" leave
                // hAlign unchanged.
                mAlign = 0;
                if (text == null) break;
                switch (text) {
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_LEFT);
                        hAlign = RelativeLayout.ALIGN_PARENT_LEFT;
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        hAlign = RelativeLayout.CENTER_IN_PARENT;
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_RIGHT);
                        hAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
                        break;
                }
                break;
            case 2: // vertical align
                if (text == null) break;
                switch (text) {
                    case "1":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_TOP);
                        vAlign = RelativeLayout.ALIGN_PARENT_TOP;
                        break;
                    case "2":
                        setParentAlign(RelativeLayout.CENTER_IN_PARENT);
                        vAlign = RelativeLayout.CENTER_IN_PARENT;
                        // Centering also sets vertical gravity so the text sits in the middle when
                        // the view is taller than its text.
                        label.setGravity(Gravity.CENTER_VERTICAL);
                        break;
                    case "3":
                        setParentAlign(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        vAlign = RelativeLayout.ALIGN_PARENT_BOTTOM;
                        break;
                }
                break;
            case 6: // text layout
                if (text == null) break;
                switch (text) {
                    case "1":
                        // "1", "2" and "3" map to start, center and end; any other value falls
                        // back to center.
                        label.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        break;
                    case "2":
                        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        break;
                    case "3":
                        label.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        break;
                    default:
                        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                break;
            case 35: // is text href exist
                try {
                    // Only 1 turns links on; a null or non-numeric value turns them off.
                    setIsHrefExist(Integer.parseInt(text));
                } catch (Exception e) {
                    setIsHrefExist(0);
                }

                break;
            case 11: // background
                try {
                    // Stored as well as applied so a later border keeps this fill color.
                    setBackgroundColor(Color.parseColor("#" + text.trim()));
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 31: // visibility
                setVisibility(text);
                break;
            case 21: // pattern
                try {
                    // The pattern reshapes whatever text the label already shows, so the text
                    // binding must come first; a null value throws and is caught.
                    if (text.length() > 0) {
                        setPatern(text, label);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 27: // max line count
            try {
                // A null or non-numeric value throws NumberFormatException, which is caught,
                // leaving the line limit unchanged.
                setMaxLines(Integer.parseInt(text));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            break;
            case 10: // text decoration
                // Any value except "none" adds an underline; a later "none" does not remove it.
                if (text != null && !text.equals("none")) {
                    label.setPaintFlags(label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                break;
            case 12: // height
                try {
                    // Height is only stored and takes effect the next time a layout builder runs,
                    // after a border or a width binding.
                    height = Integer.parseInt(getData(binding, dataset));
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 13: // border top width
                try {
                    // Fractional widths are rounded, so "1.6" becomes 2.
                    borderTopWidth = Math.round(Float.parseFloat(text));
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 14: // border top color
                try {
                    borderTopColor = Color.parseColor("#" + text);
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 15: // border bottom width
                try {
                    borderBottomWidth = Math.round(Float.parseFloat(text));
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 16: // border bottom color
                try {
                    borderBottomColor = Color.parseColor("#" + text);

                    // The border is drawn only when this bottom color arrives; when both widths
                    // are positive, only the top border is drawn.
                    if(borderTopWidth > 0){
                        buildCustomBorder("top");
                    }else if(borderBottomWidth > 0){
                        buildCustomBorder("bottom");
                    }
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;

            case 17: // image
                try {
                    // The weak reference keeps a pending load from holding the label alive; the
                    // callback may run off the main thread, so the view update is posted to the UI
                    // thread through the Activity context.
                    final WeakReference<Label> weakReference = new WeakReference<>(this);
                    int imgId = Integer.parseInt(text);
                    Logix.getInstance().getImage(imgId, new ICallback() {
                        @Override
                        public void success(final Object data) {
                            if (weakReference.get() != null) {
                                // The drawable is created before the UI post, so setImages there
                                // sees the new image.
                                image = new BitmapDrawable(mContext.getResources(), (Bitmap) data);
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Label ref = weakReference.get();
                                        if (ref != null) {
                                            ref.setImages();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                    // invalid value is ignored
                }
                break;
            case 18: // image position
                // Position "1"–"4" puts the image on the left, right, top or bottom; with no image
                // loaded yet, setImages clears that side.
                position = text;
                setImages();
                break;

            case 24: // width
                try {
                    // The view's current params are passed on so their type, and any
                    // RelativeLayout alignment, are kept.
                    width = Integer.parseInt(text);
                    buildLayoutParams(label.getLayoutParams());
                }catch (Exception e){
                    // invalid value is ignored
                }
                break;
            default:
                break;
        }
    }

    /**
     * The border drawable replaces the background, and the layout is rebuilt so height, width,
     * margins and padding are applied again; a failure is only logged.
     */
    private void buildCustomBorder(String position) {
        switch (position){
            case "top":
                if(borderTopWidth > 0 ){
                    try {
                        Drawable border = buildBorderDrawable(getBackgroundColor(), borderTopColor, 0, borderTopWidth,
                                0, 0);
                       label.setBackground(border);
                        buildLayoutParams();
                    } catch (Exception e){
                        Logger.d(TAG, "buildCustomBorder: error "+ Arrays.toString(e.getStackTrace()));
                    }
                }
                break;
            case "bottom":
                if(borderBottomWidth > 0 ){
                    try {
                        Drawable border = buildBorderDrawable(getBackgroundColor(), borderBottomColor, 0, 0,
                                0, borderBottomWidth);
                        label.setBackground(border);
                        buildLayoutParams();
                    } catch (Exception e){
                        Logger.d(TAG, "buildCustomBorder: error "+ Arrays.toString(e.getStackTrace()));
                    }
                }
                break;
        }
    }

    /**
     * Height 0 gives wrap content and width 0 gives match parent, while other values are converted
     * from dp to pixels. Existing params are cast to LinearLayout params and edited in place;
     * margins and padding come from the base-class fields.
     */
    private void buildLayoutParams() {
        int lHeight;
        int lWidth;

        if(height == 0){
            lHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lHeight = Visual.dptopx(mContext.getResources(), this.height);
        }

        if(width == 0){
            lWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lWidth = Visual.dptopx(mContext.getResources(), this.width);
        }


        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
        if (params != null) {
            params.width = lWidth;
            params.height = lHeight;
        } else {
            params = new LinearLayout.LayoutParams(lWidth, lHeight);
        }
        params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        mView.setLayoutParams(params);
    }

    /**
     * Here width -1 also gives wrap content. Params passed as null fall back to the view's own
     * params or new LinearLayout params. Margins are set only on params that support them.
     */
    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams params) {
        int lHeight;
        int lWidth;

        if(height == 0){
            lHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lHeight = Visual.dptopx(mContext.getResources(), this.height);
        }

        if(width == -1){
            lWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if(width == 0) {
            lWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lWidth = Visual.dptopx(mContext.getResources(), this.width);
        }

        if(params == null){
            params = mView.getLayoutParams();
            if (params == null) {
                params = new LinearLayout.LayoutParams(lWidth, lHeight);
            }
        }
        params.width = lWidth;
        params.height = lHeight;

        if(params instanceof ViewGroup.MarginLayoutParams){
            ((ViewGroup.MarginLayoutParams) params).setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        }

        if(params instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
            // Alignment rules are added only when a horizontal alignment was bound, and the
            // vertical rule is then added alongside it.
            if(hAlign > 0){
                layoutParams.addRule(hAlign);
                layoutParams.addRule(vAlign);
            }
        }
        mView.setLayoutParams(params);
    }
    @Override
    public void failBinding(Binding e) {
    }

    @Override
    public int getAlign() {
        return 0;
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    /**
     * The image goes on the side selected by position, and unknown positions leave the drawables
     * as they are; any exception is printed rather than thrown.
     */
    private void setImages() {
        try {

            if (position != null) {
                switch (position) {
                    case "1":
                        label.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                        break;
                    case "2":
                        label.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
                        break;
                    case "3":
                        label.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
                        break;
                    case "4":
                        label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
                        break;
                }
            }

            // The 50-pixel gap is set on every call, even when no image is shown.
            label.setCompoundDrawablePadding(50);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the view's current text into a pattern: each '_' takes the next text character, and
     * every other pattern character is copied as-is.
     */
    @SuppressLint("DefaultLocale")
    public static void setPatern(String patern, TextView textView) {

        String str = null;
        try {
            str = textView.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (str != null) {
            char[] str0 = str.toCharArray();
            char[] str1 = patern.toCharArray();
            // The buffer is as long as the longer of the two strings. Only the first
            // pattern.length() slots are filled; the rest stay '\0'. If the text runs out, the
            // out-of-range read is caught and that slot also stays '\0'. Slots left '\0' are
            // dropped from the result.
            char[] array = new char[(str.length() > patern.length() ? str.length() : patern.length())];
            int k = 0;
            // For example, pattern "(___) __" with text "12345" gives "(123) 45"; with text "12"
            // it gives "(12)" plus the space, because the missing slots stay empty and are
            // dropped; with text "1234567" the extra "67" is cut off.
            for (int i = 0; i < patern.length(); i++) {
                if (str1[i] == '_') {
                    try {
                        array[i] = str0[k];
                    } catch (Exception e) {
                        Logger.d("PATTERN_ERR", e.getMessage());
                    }
                    k++;
                } else {
                    try {
                        array[i] = str1[i];
                    } catch (Exception e) {
                        Logger.d("PATTERN_ERR", e.getMessage());
                    }
                }
            }
            textView.setText(new String(array).replace("\0", ""));
        }
    }

    /**
     * Size comes back in pixels, not sp, and color as a packed int.
     */
    public HashMap getTextWithStyle() {

        HashMap<String, Object> styledText = new HashMap<>();

        styledText.put("text", label.getText());
        styledText.put("face", label.getTypeface());
        styledText.put("size", label.getTextSize());
        styledText.put("color", label.getCurrentTextColor());

        return styledText;
    }

    private void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        label.setBackgroundColor(backgroundColor);
    }

    private int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * "0" hides the view and frees its space, "1" shows it and "2" hides it but keeps its space;
     * other values change nothing.
     */
    private void setVisibility(String text) {
        if (text == null) return;
        switch (text) {
            case "0":
                mView.setVisibility(View.GONE);
                break;
            case "1":
                mView.setVisibility(View.VISIBLE);
                break;
            case "2":
                mView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void setIsHrefExist(int isTextHrefExist) {

        // Only the value 1 enables links, and the movement method is switched at once.
        IsHrefExist = (isTextHrefExist == HREF_EXIST);
        invalidate();
    }



    /**
     * LinkMovementMethod makes links in the HTML text clickable; otherwise the default captured in
     * init is restored.
     */
    private void invalidate() {
        if (IsHrefExist) {
            label.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            label.setMovementMethod(mDefaultMovementMethod);
        }
    }

    private void setMaxLines(int lines) {

        //  0 = default value
        if (lines != 0) {
            label.setMaxLines(lines);
            // Text longer than the line limit ends with an ellipsis.
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
