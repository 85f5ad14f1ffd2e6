/*
 * Shows a navigation-bar item that is either a styled text label or a loaded image, both on one
 * TextView inflated from the image layout. The constructor runs init, which inflates the view and
 * wires a click listener to the shared action manager for each type-0 event. Bindings arrive
 * through setBindingValue, which switches on the binding type to set placement, padding, margins,
 * visibility, the image or the text style. Text fields are stored and pushed to the view by
 * invaildate. An image is fetched asynchronously and placed to the right of the text on the UI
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
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class NavBarImage extends ExtElement {
    /**
     * Set when an image load succeeds; while it is non-null, invaildate stops applying text and
     * style.
     */
    private Bitmap image;
    private TextView textView;
    private String itemText;
    private Integer itemTextColor;
    private Integer itemTextSize;
    private Typeface itemFontFamily;
    private int itemWidth;
    private int itemHeight;

    private RelativeLayout.LayoutParams layoutParams;
    /**
     * When true, a loaded bitmap is scaled to the view width with its aspect ratio kept.
     */
    private boolean scale;

    public NavBarImage(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        // The inflated root is reused as the label, so the image layout's root must be a TextView
        // or the cast in initViews fails; textView and mView are then the same object.
        mView = LayoutInflater.from(mContext).inflate(R.layout.image, null);
        scale = false;

        initViews();
        // Each type-0 event replaces the click listener, so with several such events only the last
        // one's actions run on a tap.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0:
                    ArrayList actions = new ArrayList(event.getActionsList());
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The event's actions are read at tap time and handed to the action
                            // manager together with this element.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), NavBarImage.this);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private void initViews() {
        textView = (TextView) mView;
        image = null;
    }

    @Override
    public void setBindingValue(int type, Binding binding, Dataset dataset) {
        super.setBindingValue(type, binding, dataset);
        int value;
        // data is the binding's resolved value; each case below parses it as text, a number or a
        // hex color.
        String data = getData(binding, dataset);

        switch (type) {
            case 2:
                // Case 2 builds fresh params that wrap the width and fill the parent height,
                // centered vertically; they are kept in layoutParams for later use by case 4.
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // "1" aligns to the start of the parent, anything else to the end
                if (data.equals("1")) {
                    // Start and end rules need API 17, so older devices get the left and right
                    // rules instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    else
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    else
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                mView.setLayoutParams(layoutParams);
                break;
            case 6:
                try {
                    setPadding(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    setMargins(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    // Case 3 treats data as an image id; a non-numeric value throws and is
                    // ignored, so no image is requested.
                    value = Integer.parseInt(data);
                    // Checked in success before the image is posted to the UI thread.
                    final WeakReference iv = new WeakReference<>(this);

                    Logix.getInstance().getImage(value, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                Bitmap bmp = (Bitmap) object;
                                if (scale && bmp.getWidth() > 0 && mView.getWidth() > 0) {
                                    // Scales to the view width and keeps the aspect ratio, e.g. a
                                    // 200x100 bitmap in a 100-pixel-wide view becomes 100x50; the
                                    // width checks prevent a division by zero and scaling to an
                                    // unmeasured view.
                                    image = Bitmap.createScaledBitmap(bmp, mView.getWidth(), bmp.getHeight() * mView.getWidth() / bmp.getWidth(), false);
                                } else {
                                    image = bmp;
                                }

                                final BitmapDrawable buffer = new BitmapDrawable(mContext.getResources(), image);

                                // The image is applied only while the weak reference still
                                // resolves, on the UI thread, which needs mContext to be an
                                // Activity.
                                NavBarImage imageViewWeakReference = ((NavBarImage) iv.get());
                                if (imageViewWeakReference != null) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setImage(buffer);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    if (!TextUtils.isEmpty(data)) {
                        // Case 4 uses the same dp value as both the right margin and the right
                        // padding, on the params from case 2; before case 2 has run, layoutParams
                        // is null and the exception is only printed.
                        layoutParams.setMargins(0, 0, Visual.dptopx(mContext.getResources(), Float.parseFloat(data)), 0);
                        mView.setLayoutParams(layoutParams);
                        mView.setPadding(0, 0, Visual.dptopx(mContext.getResources(), Float.parseFloat(data)), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    // Case 5 shows the view only for 1; any other number, or a value that is not a
                    // number, hides it with GONE, so it takes no space.
                    if (Integer.parseInt(data) == 1)
                        mView.setVisibility(View.VISIBLE);
                    else
                        mView.setVisibility(View.GONE);
                } catch (Exception e) {
                    mView.setVisibility(View.GONE);
                }
                break;
            case 8:
                try {
                    setItemText(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                try {
                    // Colors arrive without the hash, e.g. FF0000 becomes #FF0000.
                    setItemTextColor(Color.parseColor("#" + data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                try {
                    setItemFontFamily(FontBuilder.load(data, mContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                try {
                    // The size is applied as whole sp units in invaildate.
                    setItemTextSize(Integer.parseInt(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    private void setImage(Drawable drawable) {
        // The drawable goes to the right of the text at its own size; image was already set by the
        // load callback, so invaildate leaves the text alone here.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        invaildate();
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
        invaildate();
    }

    private void invaildate() {
        // Text and style are applied only while no image has loaded and the text is non-empty; a
        // color, size or font set before the text is stored and takes effect once text arrives.
        if (image == null) {
            if (itemText != null && !itemText.equals("")) {
                textView.setText(itemText);

                if (itemTextSize != null)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
                if (itemFontFamily != null)
                    textView.setTypeface(itemFontFamily);
                if (itemTextColor != null)
                    textView.setTextColor(itemTextColor);

                // mView already refers to textView since initViews, so this leaves it unchanged.
                mView = textView;

            }
        }
    }

    public void setItemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
        invaildate();
    }

    public void setItemTextSize(int itemTextSize) {
        this.itemTextSize = itemTextSize;
        invaildate();
    }

    public void setItemFontFamily(Typeface itemFontFamily) {
        this.itemFontFamily = itemFontFamily;
        invaildate();
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    @Override
    public int getAlign() {
        return 0;
    }

}
