/*
 * Renders a clickable TextView row with optional left and right images, HTML text and a top and
 * bottom border, configured by numbered bindings. init creates the label and wires click events to
 * the action manager. Images load asynchronously through Logix.getImage; the callbacks store the
 * drawable and post invalidate to the UI thread, which sets whichever compound drawables are
 * present. Border widths, colors and the background are only stored until the bottom-color binding
 * (12) calls setBorder, which also reapplies layout params.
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
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class LinkArrowRight extends ExtElement {
   private TextView label;
    private String padding;
    private String margin;
    private int backgroundColor;
    private int borderTopColor;
    private int borderTopWidth;
    private int borderBottomColor;
    private int borderBottomWidth;
    /**
     * The right image, set by the image callback; it stays null until a load succeeds.
     */
    private Drawable tariff_arrow_right_icon;
    private BitmapDrawable imageLeft;
    private Integer imageLeftId;


    public LinkArrowRight(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();


    }

    @Override
    public void setBindingValue(final int id, final Binding binding, final Dataset dataset) {
        super.setBindingValue(id, binding, dataset);
        final String value = getData(binding, dataset);
        switch (id) {
            case 18: // left image
                try {
                    setImageLeftId(Integer.parseInt(value));
                } catch (Exception ignored) {
                }
                break;

            case 2: // text
                // The compact HTML mode exists only from Android N; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    label.setText(Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    label.setText(Html.fromHtml(value));
                }
                break;
            case 3: { // text alignment
                int go_gravity = -1;
                // Reads the raw binding value, not the getData result. The trace is: "1" gives 2
                // then gravity 2, "2" gives 0 then gravity 4, "3" gives 1 then gravity 3, and
                // anything else keeps 4.
                switch (binding.getValue().toLowerCase()) {
                    case "1":
                        go_gravity = 2;
                        break;
                    case "2":
                        go_gravity = 0;
                        break;
                    case "3":
                        go_gravity = 1;
                        break;
                }

                int gravity = 4;
                if (go_gravity != -1) {
                    switch (go_gravity) {
                        case 0:
                            gravity = 4;
                            break;
                        case 1:
                            gravity = 3;
                            break;
                        case 2:
                            gravity = 2;
                            break;
                    }
                }
                // Text alignment applies only from API 17, while vertical centering through
                // gravity applies on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    label.setTextAlignment(gravity);
                }
                label.setGravity(Gravity.CENTER_VERTICAL);
                break;
            }
            case 4: { // right image

                // The label is held weakly so a pending load does not keep it alive. The drawable
                // field is set on the callback's thread and only the redraw is posted, which needs
                // mContext to be an Activity.
                final WeakReference<TextView> labelWeakReference = new WeakReference<>(label);
                try {
                    int imageId = Integer.parseInt(value);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object object) {
                            tariff_arrow_right_icon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView label = labelWeakReference.get();
                                    if (label != null) {
                                        invalidate();
                                    }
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
            }
            case 5: { // text color
                try {
                    int textColor = Color.parseColor("#".concat(value));
                    label.setTextColor(textColor);
                } catch (Exception ignored) {
                }
                break;
            }

            case 6: { // text size
                try {
                    float textSize = Float.parseFloat(value);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                } catch (Exception ignored) {
                }
                break;
            }

            case 7: { // text font
                try {
                    Typeface typeface = FontBuilder.load(value, mContext);
                    label.setTypeface(typeface);
                } catch (Exception ignored) {
                }
                break;
            }

            case 8: // background color
                try {
                    // Stored only; it shows when binding 12 next calls setBorder.
                    backgroundColor = Color.parseColor("#".concat(value));
                } catch (Exception ignored) {
                }
                break;
            case 21: // padding between image and text
                try {
                    setPaddingText(value);
                } catch (Exception ignored) {
                }
                break;
            case 0: // padding
                setPadding(value);
                break;
            case 1: // margin
                setMargins(value);
                // Reapplies params, creating defaults if no parent has set any yet.
                buildLayoutParams();
                break;
            case 9: // border top width
                try {
                    // The float is rounded before the dp conversion, so "1.6" becomes 2 dp.
                    borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(value)));
                } catch (Exception ignored) {
                }
                break;
            case 10: // border bottom width
                try {
                    borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(value)));
                } catch (Exception ignored) {
                }
                break;
            case 11: // border top color
                try {
                    borderTopColor = Color.parseColor("#".concat(value));
                } catch (Exception ignored) {
                }
                break;
            case 12: // border bottom color
                // Only this binding draws the border, so the background, widths and top color must
                // arrive before it to show. A bad color still redraws, using the previous bottom
                // color.
                try {
                    borderBottomColor = Color.parseColor("#".concat(value));
                    setBorder();
                } catch (Exception e) {
                    setBorder();
                }
                break;
        }
    }


    /**
     * Sets the left and right compound drawables from whichever images have loaded and clears the
     * missing side. Intrinsic bounds keep each image at its own size.
     */
    private void invalidate() {
        if (tariff_arrow_right_icon != null && imageLeft != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(imageLeft, null, tariff_arrow_right_icon, null);
        } else if (imageLeft != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(imageLeft, null, null, null);
        } else if (tariff_arrow_right_icon != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(null, null, tariff_arrow_right_icon, null);
        } else {
            label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Stores the id and starts the load. The weak reference lets this element be collected while
     * the load is pending, and the callback does nothing if the element is gone.
     */
    private void setImageLeftId(int id) {
        imageLeftId = id;
        final WeakReference<LinkArrowRight> linkArrowRightWeakReference = new WeakReference<>(this);
        Logix.getInstance().getImage(imageLeftId, new ICallback() {
            @Override
            public void success(final Object object) {
                if (linkArrowRightWeakReference.get() != null) {
                    linkArrowRightWeakReference.get().imageLeft = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (linkArrowRightWeakReference.get() != null) {
                                invalidate();
                            }
                        }
                    });
                }

            }

            @Override
            public void failure() {
            }
        });
    }

    private void setImageLeft() {
        label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public int getAlign() {
        return 0;
    }

    /*init label and on click*/
    @Override
    void init() {
        label = new TextView(mContext);
        mView = label;
        final List<Event> eventList = mConfiguration.getEventsList();
        for (final Event event : eventList) {
            // Captured per event so each listener passes its own event's action list.
            final List actionList = event.getActionsList();
            switch (event.getType()) {
                case 0: // click
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(actionList, LinkArrowRight.this);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public Element getElement() {
        return mElement;
    }


    /**
     * Passes the top color as the single border color, with left and right widths 0. Below API 16
     * setBackground does not exist, so setBackgroundDrawable is used.
     */
    private void setBorder() {
        Drawable border = buildBorderDrawable(backgroundColor, borderTopColor,
                0, borderTopWidth, 0, borderBottomWidth);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            label.setBackgroundDrawable(border);
            buildLayoutParams();
        } else {
            label.setBackground(border);
            buildLayoutParams();
        }
    }

    /**
     * Reapplies the padding and margin strings, then keeps the existing params. When there are
     * none, it creates MATCH_PARENT by WRAP_CONTENT LinearLayout params with the current margins.
     * Errors are printed and ignored.
     */
    private void buildLayoutParams(){
        ViewGroup.LayoutParams layoutParams =  getView().getLayoutParams();
        try {
            setPadding(padding);
            setMargins(margin);
            if(layoutParams == null) {
                layoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((android.widget.LinearLayout.LayoutParams)layoutParams).setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            }
            mView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        mView.setLayoutParams(layoutParams);
    }

    /**
     * Expects two space-separated integers in dp, and input with any other number of parts is
     * ignored. For example, "8 4" sets an 8 dp gap between the compound images and the text.
     */
    private void setPaddingText(final String padding) {
        String paddings[] = padding.split(" ");
        if (paddings.length != 2) return;
        try {
            int imagePadding = Visual.dptopx(mContext.getResources(), Integer.parseInt(paddings[0]));
            // the second value is parsed but not applied
            Visual.dptopx(mContext.getResources(), Integer.parseInt(paddings[1]));
            label.setCompoundDrawablePadding(imagePadding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
