/*
 * Shows an option's detail card: a value with its unit, a short description and a full
 * description, each in its own TextView of an inflated layout. The constructor inflates the layout
 * and gives the short description a default font. setBindingValue then applies configuration
 * values by bind number, setting text, color, font or size on one of the views. Bindings 15 and 16
 * together give the card a stroked border.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.utils.FontBuilder;

public class IternetOptionDetail extends ExtElement {

    private TextView valueView;
    private TextView valueUnitView;
    private TextView valueDescView;
    private TextView fullDescView;

    /**
     * Stroke width from binding 15; kept as a float but truncated to whole pixels when drawn.
     */
    private float borderWidth;
    private int borderColor;

    public IternetOptionDetail(Context context, Element element, Configuration config) {
        super(context, element, config);

        init();
    }

    @Override
    void init() {
        // Inflated without a parent; layout params are supplied later by binding 1.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.internet_option_detail, null);

        valueView = (TextView)mView.findViewById(R.id.value);
        valueUnitView = (TextView)mView.findViewById(R.id.value_unit);
        valueDescView = (TextView)mView.findViewById(R.id.desc_value);
        fullDescView = (TextView)mView.findViewById(R.id.full_description);

        // Default font for the short description; no binding restyles that view, so it keeps this
        // font.
        Typeface valueDescViewtf = FontBuilder.load("Lato-Regular", mContext);
        valueDescView.setTypeface(valueDescViewtf);
    }

    @Override
    public void setBindingValue(int bind, Binding binding, Dataset dataset) {
        // Every styling case swallows its exceptions, so a malformed value leaves the view
        // unchanged; other bind numbers are ignored.
        switch (bind) {
            case 0:
                setPadding(binding.getValue());
                break;
            case 1:
                setMargins(binding.getValue());
                // Full parent width (-1, match parent) and wrapped height (-2, wrap content),
                // carrying the margins just parsed; these params suit a LinearLayout parent.
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(lp);
                break;
            case 2:
                try {
                    valueView.setText(binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    String str = binding.getValue();
                    // Colors come without the hash, e.g. "3A7BD5" becomes "#3A7BD5"; parseColor
                    // also accepts eight hex digits with alpha.
                    str = "#" + str;
                    int color = Color.parseColor(str);
                    valueView.setTextColor(color);
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    String str = binding.getValue();
                    Typeface typeface = FontBuilder.load(str, mContext);
                    valueView.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    String str = binding.getValue();
                    float fontSize = Float.parseFloat(str);
                    // TextView.setTextSize(float) reads the number as scale-independent pixels, so
                    // "16" gives 16sp; decimals such as "15.5" are accepted.
                    valueView.setTextSize(fontSize);
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    valueUnitView.setText(binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 7:
                try {
                    String str = binding.getValue();
                    str = "#" + str;
                    int color = Color.parseColor(str);
                    valueUnitView.setTextColor(color);
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    String str = binding.getValue();
                    Typeface typeface = FontBuilder.load(str, mContext);
                    valueUnitView.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
            case 9:
                try {
                    String str = binding.getValue();
                    float fontSize = Float.parseFloat(str);
                    valueUnitView.setTextSize(fontSize);
                } catch (Exception e) {
                }
                break;
            case 10:
                try {
                    valueDescView.setText(binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 11:
                try {
                    fullDescView.setText(binding.getValue());
                } catch (Exception e) {
                }
                break;
            case 12:
                try {
                    String str = binding.getValue();
                    str = "#" + str;
                    int color = Color.parseColor(str);
                    fullDescView.setTextColor(color);
                } catch (Exception e) {
                }
                break;
            case 13:
                try {
                    String str = binding.getValue();
                    Typeface typeface = FontBuilder.load(str, mContext);
                    fullDescView.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
            case 14:
                try {
                    String str = binding.getValue();
                    float fontSize = Float.parseFloat(str);
                    fullDescView.setTextSize(fontSize);
                } catch (Exception e) {
                }
                break;
            case 15:
                try {
                    String str = binding.getValue();
                    // Only stored; nothing is drawn until binding 16 arrives, so the width must be
                    // bound before the color.
                    borderWidth = Float.parseFloat(str);
                } catch (Exception e) {
                }
                break;
            case 16:
                try {
                    String str = binding.getValue();
                    str = "#" + str;
                    borderColor = Color.parseColor(str);
                    // The border is rebuilt only here, so a color bound before any width draws
                    // nothing.
                    buildBorder();
                } catch (Exception e) {
                }
                break;
        }
    }

    private void buildBorder() {
        // A width of zero or less, the default, leaves the background untouched; a width of 1.8
        // gives a 1-pixel stroke.
        if (borderWidth > 0.0f) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setStroke((int) borderWidth, borderColor);
            // Below API 16 the view gets no stroked drawable; it is filled with the border color
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mView.setBackground(gd);
            } else {
                mView.setBackgroundColor(borderColor);
            }
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }
}
