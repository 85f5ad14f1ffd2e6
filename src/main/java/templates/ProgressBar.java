/*
 * Renders a horizontal progress bar whose colours, corner radius, size and fill are driven by
 * template bindings. setBindingValue maps each field index to a parser and a private setter. Each
 * setter stores its value in a field and then calls invalidate, which rebuilds the drawables,
 * recomputes the percentage from value and total, and reapplies layout params through
 * buildLayoutParams. Values therefore accumulate across calls, and each new binding redraws using
 * everything stored so far. Parse failures are caught and printed, so the previous state stays in
 * place.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.util.Locale;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.Visual;

public class ProgressBar extends ExtElement {

    private static final String TAG = "ProgressBar";

    private final android.widget.ProgressBar progressBarView;

    /**
     * Template field indexes for setBindingValue; a binding whose index is outside 0..10 falls
     * into the default branch and is ignored.
     */
    private static final int PADDING = 0;
    private static final int MARGIN = 1;
    private static final int VERTICAL_ALIGN = 2;
    private static final int HORIZONTAL_ALIGN = 3;
    private static final int HEIGHT = 4;
    private static final int WIDTH = 5;
    private static final int BACKGROUND_COLOR = 6;
    private static final int FOREGROUND_COLOR = 7;
    private static final int BORDER_RADIUS = 8;
    private static final int VALUE = 9;
    private static final int TOTAL = 10;



    /**
     * Boxed so that null means not yet bound; invalidate picks its drawing path according to which
     * of the two colours are set.
     */
    private Integer backgroundColor;
    private Integer foregroundColor;

    /**
     * value divided by total gives the fill percentage, e.g. value 3 and total 8 give 38.
     */
    private float value = 0f;
    private float total = 0f;
    private int borderRadius = 0;

    /**
     * Stored as bound, not converted. Negative values reach the layout params unchanged as the
     * platform constants (-1 MATCH_PARENT, -2 WRAP_CONTENT); non-negative ones are converted in
     * buildLayoutParams.
     */
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height =  LinearLayout.LayoutParams.WRAP_CONTENT;

    public ProgressBar(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // progressBarStyleHorizontal gives a determinate bar whose progress runs from 0 to 100 by
        // default, which matches the percentage computed in invalidate.
        progressBarView = new android.widget.ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal );
        init();
    }

    @Override
    void init() {
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarView.setLayoutParams(layoutParams);
        mView = progressBarView;

    }

    /**
     * в зависимости от индекса данного происходит привзяка
     * значения к тому или иному параметру шаблона
     *
     * @param binding binding
     * @param dataset dataset
     * @param templateFieldIndex - индекс параметра к которому осуществляется привязка
     */
    @Override
    public void setBindingValue(int templateFieldIndex, Binding binding, Dataset dataset) {
        super.setBindingValue(templateFieldIndex, binding, dataset);
        String data = getData(binding, dataset);
        switch (templateFieldIndex) {
            case PADDING:
                try {
                    setPadding(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MARGIN:
                try {
                    // buildLayoutParams copies the base class's mMargin values into the view's
                    // params; the other cases reach it through invalidate instead.
                    setMargins(data);
                    buildLayoutParams();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VERTICAL_ALIGN:
                try {
                    int alignment = Integer.parseInt(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case HORIZONTAL_ALIGN:
                try {
                    int alignment = Integer.parseInt(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case HEIGHT:
                try {
                    // Fractional sizes are rounded, so "24.6" becomes 25 before setHeight stores
                    // it.
                    float fheight = Float.parseFloat(data);
                    int intHeigth = Math.round(fheight);
                    setHeight(intHeigth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case WIDTH:
                try {
                    final float fw = Float.parseFloat(data);
                    int intwith = Math.round(fw);
                    setWidth(intwith);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BACKGROUND_COLOR:
                try {
                    // The bound value carries no leading '#', so "FF8800" is parsed as "#FF8800";
                    // a malformed colour throws and the old colour is kept.
                    setBackgroundColor(Color.parseColor('#' + data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case FOREGROUND_COLOR:
                try {
                    setForegroundColor(Color.parseColor('#' + data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BORDER_RADIUS:
                try {
                    // Rounded here and then passed through Visual.dptopx in setBorderRadius, so
                    // borderRadius holds the result of that call rather than the bound number.
                    float floatRadius = Float.parseFloat(data);
                    int intRadius = Math.round(floatRadius);
                    setBorderRadius(intRadius);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VALUE:
                try {
                    // Value and total accept either a dot or a comma as decimal separator; see
                    // setValue.
                    setValue(data );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case TOTAL:
                try {
                    setTotal(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }


    /**
     * Reuses the view's current params when it has any. If they are not LinearLayout.LayoutParams,
     * the cast throws, the exception is printed and the layout stays unchanged.
     */
    private void buildLayoutParams() {
        try {
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams) layoutParams;
            marginLayoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            // Only non-negative sizes go through Visual.dptopx; -1 and -2 stay as MATCH_PARENT and
            // WRAP_CONTENT.
            marginLayoutParams.height = (height >= 0 ? Visual.dptopx(mContext.getResources(), height ) : height);
            marginLayoutParams.width = (width >= 0 ? Visual.dptopx(mContext.getResources(), width): width);
            mView.setLayoutParams(marginLayoutParams);
            mView.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setForegroundColor(int color) {
        foregroundColor = color;
        invalidate();
    }

    private void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    private void setValue(String val) {
        String data = val;
        // A comma switches to French-locale parsing, where the comma is the decimal separator, so
        // "12,5" gives 12.5; without a comma, Float.parseFloat reads "12.5". On any failure,
        // including a null string, value becomes 0 without a redraw.
        try {
            if ((data).contains(",")) {
                value = NumberFormat.getInstance(Locale.FRANCE)
                        .parse(val)
                        .floatValue();
            } else {
                value = Float.parseFloat(data);
            }
            invalidate();
        } catch (Exception e) {
            value = 0;
        }
    }

    private void setTotal(String val) {
        String data = val;
        try {
            // Parsed the same way as in setValue. A failure sets total to 0, which makes
            // invalidate skip the progress update on later redraws.
            if ((data).contains(",")) {
                total = NumberFormat.getInstance(Locale.FRANCE)
                        .parse(val)
                        .floatValue();
            } else {
                total = Float.parseFloat(data);
            }
            invalidate();
        } catch (Exception e) {
            total = 0f;
        }
    }

    private void invalidate(){
        // With both colours set, the bar gets fresh rounded shapes. The foreground is wrapped in a
        // horizontal ClipDrawable anchored at the start, so the level that ProgressBar sets clips
        // it to the filled fraction. The background shape is drawn behind it.
        if(backgroundColor != null && foregroundColor != null) {
            // The eight radii are the x and y radius of each of the four corners, all equal to
            // borderRadius.
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius}, null, null));
            shape.getPaint().setColor(foregroundColor);
            ClipDrawable drawable = new ClipDrawable(shape, Gravity.START, ClipDrawable.HORIZONTAL);
            progressBarView.setProgressDrawable(drawable);

            ShapeDrawable backgroundShape = new ShapeDrawable(new RoundRectShape(new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius}, null, null));
            backgroundShape.getPaint().setColor(backgroundColor);
            progressBarView.setBackground(backgroundShape);
        } else {
            // если заданы не оба цвета, то рисуем по старинке
            if (foregroundColor != null) {
                // With only the foreground colour set, the existing progress drawable is tinted
                // with SRC_IN, keeping its shape but replacing its colour.
                progressBarView.getProgressDrawable()
                        .setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
            }
            if(backgroundColor != null) {
                progressBarView.setBackgroundColor(backgroundColor);
            }
        }
        // A zero total skips the update, which avoids dividing by zero and leaves the bar at its
        // previous progress.
        if(total != 0) {
            // Resetting to 0 first makes the next call a real change, since ProgressBar ignores a
            // setProgress with its current value. A newly installed drawable therefore gets its
            // level even when the percentage is unchanged. Example: value 3 and total 8 give
            // round(37.5) = 38.
            progressBarView.setProgress(0);
            progressBarView.setProgress(Math.round(value / total * 100));
            progressBarView.invalidate();
        }
        // Every setter passes through invalidate, so the layout params are rebuilt on each redraw.
        buildLayoutParams();
    }

    private void setBorderRadius(int radius) {
        borderRadius = Visual.dptopx(mContext.getResources(), radius);
        invalidate();
    }

    private void setWidth(int width) {
        this.width = width;
        invalidate();
    }

    private void setHeight(int height) {
        this.height = height;
        invalidate();
    }
}
