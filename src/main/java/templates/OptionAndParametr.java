/*
 * Builds and updates a list-row view inflated from the option_and_parametr layout, with an icon, a
 * title, a parameter value with its unit and an optional description. The constructor runs init,
 * which finds the child views and wires a tap handler for type-0 configuration events. Afterwards
 * the binding layer calls setBindingValue with a numeric position. Each position turns the bound
 * string into text, a colour, a typeface, a size, an image id or a box setting. Background and
 * border values are only held in fields until position 20 arrives, when setBorder draws them and
 * re-applies padding, margins and layout params.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class OptionAndParametr extends ExtElement {
    private ImageView imageView;
    private TextView titleText, parameterValue, parameterUnit, description;
    /**
     * Last bitmap delivered by the image callback.
     */
    private Bitmap image;
    /**
     * Raw margin and padding strings from positions 1 and 0, kept so buildLayoutParams can apply
     * them again after the background drawable is replaced.
     */
    private String margin, padding;
    /**
     * Box values cached between binding calls and read only by setBorder. Until their positions
     * are bound they stay 0, which as a colour is fully transparent and as a width gives a
     * zero-width strip.
     */
    private int backgroundColor, borderTopWidth, borderBottomColor, borderBottomWidth, borderTopColor;

    public OptionAndParametr(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // init must run here so the child views exist before any setBindingValue call reaches
        // them.
        init();
    }

    @Override
    void init() {
        LayoutInflater инфлайтер = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's layout_ attributes are not turned into
        // LayoutParams; buildLayoutParams supplies them later.
        mView = инфлайтер.inflate(R.layout.option_and_parametr, null, false);

        imageView = mView.findViewById(R.id.parametr_icon);
        titleText = mView.findViewById(R.id.title_text);
        description = mView.findViewById(R.id.description_text);
        parameterValue = mView.findViewById(R.id.parameter_value);
        parameterUnit = mView.findViewById(R.id.parameter_unit);

        // Only events of type 0 are acted on, as a tap on the whole row. A View holds one click
        // listener, so if several type-0 events exist, the last one in the list is the one that
        // fires.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0:
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The event's action list is handed to the shared action manager, with
                            // this element passed along with it.
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), OptionAndParametr.this);
                        }
                    });
                    break;
                default:
            }
        }
    }

    @Override
    public void setBindingValue(int position, Binding binding, Dataset dataset) {

        // Position map: 0 padding, 1 margin; 2 to 5 title text, colour, typeface, size; 6 icon; 7
        // to 10 and 11 to 14 the same four properties for the value and the unit; 15 background;
        // 16 and 17 top width and colour; 19 and 20 bottom width and colour; 24 to 27 description
        // text, colour, typeface, size. Positions 18 and 21 to 23 match no case and are ignored.
        switch (position) {
            case 17: {
                // borderTopColor
                try {
                    // The bound hex digits get a leading hash, so "FF0000" becomes "#FF0000" and
                    // parses to opaque red. A value parseColor rejects leaves the previous colour,
                    // and the colour shows only once position 20 calls setBorder.
                    borderTopColor = Color.parseColor(("#") + getData(binding, dataset));
                } catch (Exception ignore) {
                }
                break;
            }
            case 16: {
                // borderTop
                try {
                    // The bound value is a float in dp, rounded before conversion: "1.6" becomes 2
                    // dp and "0.4" becomes 0, so no top strip. Visual.dptopx then turns the dp
                    // count into pixels for the drawable.
                    borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(getData(binding, dataset))));
                } catch (Exception ignore){

                }
            }
            break;
            case 15: {
                //backgroundColor
                backgroundColor = Color.parseColor(("#") + getData(binding, dataset));
                break;
            }
            case 2: {
                //titleText
                String text = getData(binding, dataset);
                // A null value returns from the method and keeps the current title, while an empty
                // string still goes through fromHtml and clears it.
                if (text == null) return;
                // The flag-taking fromHtml exists from API 24. FROM_HTML_MODE_COMPACT separates
                // block elements with single line breaks, and older versions fall back to the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    titleText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    titleText.setText(Html.fromHtml(text));
                }

                break;
            }

            case 3: {
                //titleColor
                try {
                    // trim allows surrounding spaces such as " 333333 ". A null value throws on
                    // trim and, like any parse failure, is swallowed, so the colour stays as it
                    // was.
                    titleText.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }
                break;
            }
            case 4: {
                try {
                    // FontBuilder.load resolves the bound font value into a Typeface; any
                    // exception leaves the current typeface in place.
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    titleText.setTypeface(tf);
                } catch (Exception ignore) {}
                break;
            }
            case 5: {
                //titleSize
                try {
                    // The size is read as scaled pixels, so "14.5" gives 14.5sp and follows the
                    // user's font-scale setting.
                    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {}

                break;
            }
            case 6: {
                try {
                    // The bound value is an image id. Non-numeric text throws
                    // NumberFormatException here, is caught, and no load is started.
                    int id = Integer.parseInt(getData(binding, dataset));
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posting through runOnUiThread keeps the ImageView update on
                                    // the main thread; the cast requires mContext to be an
                                    // Activity.
                                    setImage((Bitmap) object);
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

            case 7: {
                //parameterValue
                String text = getData(binding, dataset);
                if (text == null) return;
                if (Build.VERSION.SDK_INT >= 24) {
                    parameterValue.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    parameterValue.setText(Html.fromHtml(getData(binding, dataset)));
                }
                break;
            }
            case 8: {
                //parameterValueColor
                try {
                    parameterValue.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) {}
                break;
            }
            case 9: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    parameterValue.setTypeface(tf);
                } catch (Exception ignore) {
                }

                break;
            }
            case 10: {
                //parameterValueSize
                try {
                    parameterValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore){}

                break;
            }
            case 11: {
                //parameterUnit
                String text = getData(binding, dataset);
                if (text == null) return;
                if (Build.VERSION.SDK_INT >= 24) {
                    parameterUnit.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    parameterUnit.setText(Html.fromHtml(getData(binding, dataset)));
                }
                break;
            }
            case 12: {
                //parameterUnitColor
                try {
                    parameterUnit.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) { }

                break;
            }

            case 13: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    parameterUnit.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 14: {
                //parameterUnitSize
                try {
                    parameterUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) {}

                break;
            }
            case 19: {
                // borderBottom
                try {
                    // Same dp rounding as the top border, for example "2.5" becomes 3 dp; it is
                    // stored until position 20.
                    borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(getData(binding, dataset))));
                } catch (Exception ignore){

                }
                break;
            }
            case 20: {
                // borderBottomColor
                try {
                    // Receiving position 20 is what draws the background and borders. setBorder
                    // runs whether or not the colour parses, using whatever positions 15, 16, 17
                    // and 19 have stored so far, so those must be bound before 20 to take effect.
                    borderBottomColor = Color.parseColor(("#") + getData(binding, dataset));
                    setBorder();
                } catch (Exception ignore) {
                    setBorder();
                }
                break;
            }

            case 24: {
                // description
                String text = getData(binding, dataset);
                // Null or empty text hides the description with GONE, so it takes no space in the
                // row; any other text makes it visible again.
                if (text == null || text.equals("")) {
                    this.description.setVisibility(View.GONE);
                } else {
                    if (Build.VERSION.SDK_INT >= 24) {
                        description.setVisibility(View.VISIBLE);
                        description.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        description.setVisibility(View.VISIBLE);
                        description.setText(Html.fromHtml(text));
                    }
                }
                break;
            }
            case 25: {
                //descriptionColor
                try {
                    description.setTextColor(Color.parseColor(("#") + getData(binding, dataset).trim()));
                } catch (Exception ignore) {}

                break;
            }

            case 26: {
                try {
                    Typeface tf = FontBuilder.load(getData(binding, dataset), mContext);
                    description.setTypeface(tf);
                } catch (Exception ignore) {
                }
                break;
            }
            case 27: {
                //descriptionSize
                try {
                    description.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(getData(binding, dataset)));
                } catch (Exception ignore) { }

                break;
            }
            case 1: {
                // margin
                margin = getData(binding, dataset);
                setMargins(margin);
                break;
            }
            case 0: {
                // padding
                padding = getData(binding, dataset);
                setPadding(padding);
                break;
            }

        }

    }

    /**
     * Does nothing: a failed binding leaves the view's current content and styling in place.
     */
    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Called on the UI thread from the image callback; it keeps the bitmap in the field and shows
     * it.
     */
    private void setImage(Bitmap image) {
        this.image = image;
        imageView.setImageBitmap(this.image);
    }

    /**
     * Combines the cached background colour, top colour and top and bottom widths into one
     * drawable via buildBorderDrawable and makes it the row background. setBackground exists from
     * JELLY_BEAN, and older versions use setBackgroundDrawable. Both branches finish by rebuilding
     * the layout params.
     */
    private void setBorder() {
        Drawable shapeDrawable = buildBorderDrawable(backgroundColor,
                borderTopColor, 0, borderTopWidth, 0, borderBottomWidth);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            mView.setBackgroundDrawable(shapeDrawable);
            buildLayoutParams();
        } else {
            mView.setBackground(shapeDrawable);
            buildLayoutParams();
        }

    }

    // создаем параметры и применяем их к элементу
    private void buildLayoutParams() {
        // Padding and margins are applied again from the stored strings. New LinearLayout params
        // then make the row fill its parent's width and wrap its height, using the inherited
        // mMargin fields as margins. Any exception is printed, and the view's earlier params stay.
        try {
            setPadding(padding);
            setMargins(margin);
            android.widget.LinearLayout.LayoutParams extParam = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            extParam.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

            mView.setLayoutParams(extParam);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
