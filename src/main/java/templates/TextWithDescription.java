/*
 * Builds a configurable list row from a protobuf Element: an inflated layout with a title, a left
 * icon, a right arrow icon and two description text views, of which one is shown. Integer-keyed
 * bindings arrive through setBindingValue, and each key sets content or styling on one of the
 * cached views. Images are requested by id from Logix, and the bitmap is applied on the UI thread
 * through runOnUiThread, so mContext must be an Activity or the cast throws ClassCastException.
 * Padding, margins, border widths and colours and the background colour are kept in fields, then
 * combined by setBorder and buildLayoutParams, so the order in which keys are bound changes the
 * result.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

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
 * Extends ExtElement, whose mView, mContext, mConfiguration, margin and padding fields are read
 * and written here; the constructor must inflate mView before init runs, because every
 * findViewById in init goes through it.
 */
public class TextWithDescription extends ExtElement {
    private android.widget.LinearLayout textLayout;
    /**
     * Receives the row padding and the border background drawable.
     */
    private android.widget.LinearLayout contaiter;
    private ImageView arrow_icon;
    private TextView title;
    /**
     * Both description views get the same text, colour, font and size; setDescriptionView shows at
     * most one of them, depending on texBlockOrientaionType.
     */
    private TextView descriptionVertical;
    private TextView descriptionHorizontal;
    private ImageView leftIconView;
    private android.widget.LinearLayout arrowRightLayout;

    private Bitmap image;
    private int imageLeftId;
    private BitmapDrawable imageLeft;
    private float imageLeftHeight;
    private float imageLeftWidth;
    private Drawable arrowIcon;
    private String descriptionText;
    private Drawable arrow_right_icon;


    /**
     * 1 selects the vertical description and 2 the horizontal one; the default 0 matches neither
     * case, so visibility stays as inflated until key 32 is bound.
     */
    private int texBlockOrientaionType;
    /**
     * Kept as the raw shorthand string so buildLayoutParams can apply it again after the layout
     * params are replaced.
     */
    private String padding;
    private String margin;
    /**
     * Border widths are stored in pixels after dp conversion and colours as ARGB ints;
     * backgroundColor stays 0 (transparent) until key 9 parses.
     */
    private int borderTopColor;
    private int borderTopWidth;
    private int borderBottomColor;
    private int borderBottomWidth;
    private int backgroundColor;

    private TextView description;


    /**
     * The asynchronous image callbacks check get() for null before touching any view.
     */
    private final WeakReference<TextWithDescription> mWeakReference = new WeakReference<>(this);

    /**
     * Инициализация объекта
     * @param context android context
     * @param element объект element из прото
     * @param configuration объект configuration из прото
     */
    public TextWithDescription(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root leaves mView without layout params, which is why
        // buildLayoutParams accepts a null getLayoutParams().
        mView = inflater.inflate(R.layout.text_with_description, null, false);
        init();
    }

    /**
     * Поиск view и установка listener на клик по событию сценария
     */
    @Override
    void init() {
        title = (TextView) mView.findViewById(R.id.title);
        descriptionVertical = (TextView) mView.findViewById(R.id.description_vertical);
        descriptionHorizontal = (TextView) mView.findViewById(R.id.description_horizontal);
        arrow_icon = (ImageView) mView.findViewById(R.id.icon);
        contaiter = (android.widget.LinearLayout) mView.findViewById(R.id.container);
        textLayout = (android.widget.LinearLayout) mView.findViewById(R.id.textsLayout);
        arrowRightLayout = (android.widget.LinearLayout) mView.findViewById(R.id.arrowLayout);
        leftIconView = (ImageView) mView.findViewById(R.id.left_icon);
        // Only type 0 events attach a listener, and setOnClickListener replaces the previous one,
        // so when several type 0 events exist only the last one's actions run on click.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                //нажатие
                case 0:
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            // Hands the event's action list to Logix's action manager together
                            // with this element.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), TextWithDescription.this);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Установка значения по ключу
     * @param key ключ параметра
     * @param binding объект binding из прото
     * @param dataset объект dataset для получения данных из сценария
     */
    @Override
    public void setBindingValue(int key, Binding binding, Dataset dataset) {
        super.setBindingValue(key, binding, dataset);
        // Resolved once per call; keys 2, 4, 10, 15 and 26 to 32 read this resolved value, while
        // the other keys read binding.getValue() directly.
        String data = getData(binding, dataset);
        switch (key) {
            case 0:
                padding = binding.getValue();
                setPadding(padding);
                break;
            case 1:
                margin = binding.getValue();
                setMargins(margin);
                buildLayoutParams();
                break;
            case 2: //title
                title.setText(data);
                break;
            case 3: //action
                break;
            case 4: //arrow_right_icon
                try {
                    // A non-numeric id or any other exception is swallowed here, and the arrow
                    // icon keeps its current drawable.
                    final int id = Integer.parseInt(getData(binding, dataset));
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            // A null bitmap is ignored and failure() does nothing, so an arrow
                            // icon that fails to load leaves the previous one in place.
                            if (object != null) {
                                (((Activity) mContext)).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mWeakReference.get() != null) {
                                            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                                            mWeakReference.get().setArrowIcon(drawable);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() {
                        }
                    });
                } catch (Exception e) {}
                break;
            case 5: //titleColor
                // The hex digits are prefixed with '#', so "FF0000" becomes "#FF0000"; parseColor
                // is not wrapped in try here, so a bad value throws out of setBindingValue, as the
                // Float.parseFloat calls for keys 6 and 14 do.
                title.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                break;
            case 6: //titleSize
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                break;
            case 7: //titleFont
                try {
                    title.setTypeface(ru.selnetec.utils.FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    title.setMaxLines(Integer.parseInt(binding.getValue()));

                } catch (Exception e) {

                }
                break;
            case 9: //backgroundColor
                try {
                    // Only stored; the background changes when setBorder next runs from one of
                    // keys 15 to 18, so key 9 has to be bound before those keys.
                    backgroundColor = Color.parseColor("#" + binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 10: //description
                try {
                    // Only sets the text; visibility is recomputed only on key 32, so a
                    // description bound after key 32 keeps the visibility computed at that time.
                    setDescriptionText(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11: //descriptionColor
                try {
                    descriptionHorizontal.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                    descriptionVertical.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 12: //descriptionAction
                break;
            case 13: //descriptionFont
                try {
                    descriptionHorizontal.setTypeface(ru.selnetec.utils.FontBuilder.load(binding.getValue(), mContext));
                    descriptionVertical.setTypeface(ru.selnetec.utils.FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 14: //descriptionSize
                descriptionHorizontal.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                descriptionVertical.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                break;
            case 15://border-top-size
                try {
                    // The value is rounded to whole dp before conversion, so "1.6" gives 2 dp; on
                    // failure the width becomes 0, but the previous background stays until
                    // setBorder runs again.
                    borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(data)));
                    setBorder();
                } catch (Exception e) {
                    borderTopWidth = 0;
                }
                break;
            case 16://border-bottom-size
                try {
                    // Unlike key 15, a parse failure leaves the previous bottom width unchanged.
                    borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(binding.getValue())));
                    setBorder();

                } catch (Exception e) {

                }
                break;
            case 17: //border-top-color
                try {
                    borderTopColor = Color.parseColor("#" + binding.getValue());
                    setBorder();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 18: //border-bottom-color
                try {
                    borderBottomColor = Color.parseColor("#" + binding.getValue());
                    setBorder();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 26: //imageLeft
                try {
                    // Starts an asynchronous load; the left icon changes only once the bitmap
                    // arrives.
                    setImageLeftId(Integer.parseInt(data));
                } catch (Exception e) {
                }
                break;
            case 27: //heightImageLeft
                try {
                    // Only stored; it takes effect when key 28 calls setImageLeftSize, so key 27
                    // must be bound before key 28.
                    setImageLeftHeight(Float.parseFloat(data));
                } catch (Exception e) {
                    // Zero makes setImageLeftSize fall back to WRAP_CONTENT.
                    setImageLeftHeight(0);
                }
                break;
            case 28: //widthImageLeft
                try {
                    setImageLeftWidth(Float.parseFloat(data));
                } catch (Exception e) {
                    setImageLeftWidth(0);
                }
                break;
            case 29: //paddingText
                // Expects two values, left and right, in dp.
                setPaddingText(data);
                break;
            case 32: //texBlockOrientaionType
                try {
                    setTexBlockOrientaionType(Integer.parseInt(data));
                } catch (Exception e) {
                    // Unparseable input falls back to the vertical layout.
                    setTexBlockOrientaionType(1);
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void setPadding(String padding) {
        // Tokens are split on single spaces and each is truncated to whole dp before conversion,
        // so "7.9" becomes 7 dp; a bad token returns early and leaves the container padding
        // untouched, and a fifth token overruns the array inside the try and also returns early.
        String split[] = padding.split(" ");
        int[] paddings = new int[4];
        int count = 0;
        for (String str : split) {
            try {
                paddings[count] = Visual.dptopx(mContext.getResources(), (int) Float.parseFloat(str));
            } catch (Exception e) {
                return;
            }
            count++;
        }
        // Follows CSS shorthand order: for "8 16", top and bottom get 8 dp and right and left get
        // 16 dp, each converted to pixels.
        switch (split.length) {
            case 1: //top-right-bottom-left
                mPaddingTop = paddings[0];
                mPaddingRight = paddings[0];
                mPaddingBottom = paddings[0];
                mPaddingLeft = paddings[0];
                break;
            case 2: //top-bottom & right-left
                mPaddingTop = paddings[0];
                mPaddingRight = paddings[1];
                mPaddingBottom = paddings[0];
                mPaddingLeft = paddings[1];
                break;
            case 3: //top & right-left & bottom
                mPaddingTop = paddings[0];
                mPaddingRight = paddings[1];
                mPaddingBottom = paddings[2];
                mPaddingLeft = paddings[1];
                break;

            case 4: //top & right & bottom & left

                mPaddingTop = paddings[0];
                mPaddingRight = paddings[1];
                mPaddingBottom = paddings[2];
                mPaddingLeft = paddings[3];
                break;
        }
        // Android's argument order is left, top, right, bottom.
        contaiter.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    /**
     * Фон контейнера с верхней и нижней границей
     */
    private void setBorder() {
        // One colour is used for both borders, the top colour whenever the top width is positive;
        // a 1 px red top with a 2 px blue bottom draws both borders red.
        Drawable border = buildBorderDrawable(backgroundColor, borderTopWidth > 0 ? borderTopColor : borderBottomColor, 0, borderTopWidth, 0, borderBottomWidth);
        contaiter.setBackground(border);
        // Runs again so margins and padding are applied together with the new background.
        buildLayoutParams();
    }

    private void buildLayoutParams() {
        // Layout params from any other parent type are left alone, so margins from key 1 are
        // applied only under a LinearLayout parent or before the view is attached.
        if (mView.getLayoutParams() == null || mView.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            // Reapplies the stored padding string, if key 0 was bound.
            if (padding != null) setPadding(padding);
            mView.setLayoutParams(params);
        }
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Sets the given params as they are, without adding the stored margins.
        mView.setLayoutParams(layoutParams);
    }

    @Override
    public void failBinding(Binding binding) {
    }

    public int getImageLeftId() {
        return imageLeftId;
    }

    private void setImageLeftId(int imageLeftId) {
        this.imageLeftId = imageLeftId;
        Logix.getInstance().getImage(this.imageLeftId, new ICallback() {
            @Override
            public void success(final Object object) {
                if (object != null) {
                    (((Activity) mContext)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mWeakReference.get() != null) {
                                // Cached on the instance so setImageLeft can apply the same
                                // drawable again later.
                                mWeakReference.get().imageLeft = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                                mWeakReference.get().leftIconView.setImageDrawable(mWeakReference.get().imageLeft);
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

    /**
     * Applies the cached imageLeft drawable, or clears the icon when it is null.
     */
    private void setImageLeft() {
        leftIconView.setImageDrawable(imageLeft);

    }

    private void setImageLeftHeight(float heightImageLeft) {
        this.imageLeftHeight = heightImageLeft;
    }

    private void setImageLeftWidth(float widthImageLeft) {
        this.imageLeftWidth = widthImageLeft;
        setImageLeftSize();
    }

    /**
     * Sizes are rounded to whole dp and then converted, so 24.6 gives 25 dp; a value of zero or
     * less means WRAP_CONTENT.
     */
    private void setImageLeftSize() {
        if (imageLeftHeight > 0) {
            // Relies on the inflated left icon already having layout params from its parent in the
            // layout file.
            leftIconView.getLayoutParams().height = Visual.dptopx(mContext.getResources(), Math.round(imageLeftHeight));
        } else {
            leftIconView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (imageLeftWidth > 0) {
            leftIconView.getLayoutParams().width = Visual.dptopx(mContext.getResources(), Math.round(imageLeftWidth));
        } else {
            leftIconView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        leftIconView.requestLayout();
    }

    private void setPaddingText(String value) {
        // Exactly two tokens are required, otherwise nothing changes; a non-integer token such as
        // "8.5" makes parseInt throw, and the text padding is reset to zero.
        String[] sides = value.split(" ");
        if (sides.length != 2) return;
        try {
            int left = Visual.dptopx(mContext.getResources(), Integer.parseInt(sides[0]));
            int right = Visual.dptopx(mContext.getResources(), Integer.parseInt(sides[1]));
            // Only horizontal padding is set; top and bottom are always zero.
            textLayout.setPadding(left, 0, right, 0);
        } catch (Exception e) {
            textLayout.setPadding(0, 0, 0, 0);
            e.printStackTrace();
        }
    }

    private void setArrowIcon(Drawable arrowIcon) {
        this.arrowIcon = arrowIcon;
        invalidate();
    }

    /**
     * Pushes the cached arrow icon and description text into the views, skipping either one while
     * it is still null.
     */
    private void invalidate() {
        if (arrowIcon != null) {
            arrow_icon.setImageDrawable(arrowIcon);
        }
        if (descriptionText != null) {
            descriptionVertical.setText(descriptionText);
            descriptionHorizontal.setText(descriptionText);
        }
    }

    private void setTexBlockOrientaionType(int texBlockOrientaionType) {
        this.texBlockOrientaionType = texBlockOrientaionType;
        setDescriptionView();
    }

    private void setDescriptionView() {
        int visability;
        // Null or empty text hides the selected description view instead of showing an empty line.
        if (descriptionText == null || descriptionText.equals("")) {
            visability = View.GONE;
        } else {
            visability = View.VISIBLE;
        }

        // Values other than 1 and 2 leave both description views as they are.
        switch (texBlockOrientaionType) {
            case 1:
                descriptionVertical.setVisibility(visability);
                descriptionHorizontal.setVisibility(View.GONE);
                break;
            case 2:
                descriptionHorizontal.setVisibility(visability);
                descriptionVertical.setVisibility(View.GONE);
                break;
        }
    }

    private void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
        invalidate();
    }
}
