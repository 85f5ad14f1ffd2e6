/*
 * A dropdown element driven by bound data. setBindingValue receives a field ID and a string value
 * and routes them to setters for layout, color, font and list content. The list is built by
 * createAdapter, which splits the keys and values strings on a literal delimiter into paired
 * entries. createAdapter runs only when the delimiter or the selected key is set, so keys and
 * values must arrive before either of those for any list to appear. Choosing an entry writes its
 * key back to field 20 through setField, and font settings are copied into the adapter, which
 * restyles each row as it is drawn.
 */
package templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.utils.FontBuilder;

class SelectorSpinner extends ExtElement {

    private final Spinner selectorSpinner;
    private Typeface fontFamily;
    private int textColor;
    /**
     * Distinguishes an explicit color from the int default of 0, which is itself a valid color
     * value; only when this is true does createAdapter pass a color to the adapter.
     */
    private boolean textColorSet;
    private float fontSize;
    private String placeHolder;
    private String delimetr;
    private String keys;
    private String values;
    /**
     * Applied as the spinner's own gravity inside its LinearLayout parent by buildLayoutParams,
     * not to the item text.
     */
    private int gravity = Gravity.NO_GRAVITY;
    /**
     * The key to preselect, compared against the split keys on every rebuild.
     */
    private String selectedItem;

    public SelectorSpinner(Context ctx, Element elem, Configuration cfg) {
        super(ctx, elem, cfg);

        selectorSpinner = new Spinner(ctx);
        mView = selectorSpinner;
        init();
    }

    @Override
    void init() {
        selectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because createAdapter only installs a MinuteAdapter of Minute
                // items; the key, not the shown text, goes to field 20, the same ID
                // setBindingValue treats as the selected item.
                Minute selected = (Minute) parent.getSelectedItem();
                setField(20, selected.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

    }

    @Override
    public void failBinding(Binding bnd) {}

    @Override
    public void setBindingValue(int fieldID, Binding bnd, Dataset ds) {
        // Any parse failure below, such as a bad hex color or a non-numeric size, is swallowed by
        // the catch and leaves the previous state unchanged.
        String value = getData(bnd, ds);
        try {
            switch (fieldID) {
                case 1: // margin
                    setMargins(value);
                    buildLayoutParams();
                    break;
                case 0: // padding
                    setPadding(value);
                    break;
                case 6: // background color
                    // Values arrive as hex without the leading '#', for example "FF0000" becomes
                    // "#FF0000".
                    selectorSpinner.setBackgroundColor(Color.parseColor("#" + value));
                    break;
                case 10: // font family
                    setFontFamily(FontBuilder.load(value,mContext));
                    break;
                case 20: // selected item
                    setSelectedItem(value);
                    break;
                case 7: // text color
                    int fcl = Color.parseColor("#" + value);
                    setTextColor(fcl);
                    break;
                case 8: // font size
                    float fs = Float.parseFloat(value);
                    setFontSize(fs);
                    break;
                case 3: // alignment: 1 left, 2 center, 3 right
                    // For example, "2" gives CENTER_HORIZONTAL and any other number clears
                    // gravity; a non-numeric value throws before buildLayoutParams runs.
                    switch (Integer.parseInt(value)) {
                        case 1:
                            setGravity(Gravity.START);
                            break;
                        case 2:
                            setGravity(Gravity.CENTER_HORIZONTAL);
                            break;
                        case 3:
                            setGravity(Gravity.END);
                            break;
                        default:
                            setGravity(Gravity.NO_GRAVITY);
                    }
                    // Gravity only takes effect through the layout params, so they are rebuilt
                    // here.
                    buildLayoutParams();
                    break;
                case 12: // placeholder
                    setPlaceHolder(value);
                    break;
                case 48: // delimiter
                    setDelimetr(value);
                    break;
                case 46: // keys
                    setKeys(value);
                    break;
                case 47: // values
                    setValues(value);
                    break;
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    private void buildLayoutParams() {
        // Existing params are reused so their other settings stay; wrap_content params are created
        // when the spinner has none yet.
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) selectorSpinner.getLayoutParams();
        try {
            if (lparams == null) {
                lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lparams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            lparams.gravity = gravity;
            selectorSpinner.setLayoutParams(lparams);
            selectorSpinner.requestLayout();
        } catch (Exception e) {
            Logger.d("MARGIN_LINIAR_ERR", e.getMessage());
        }
    }

    public void setTextColor(int fontColor) {
        textColor = fontColor;
        textColorSet = true;
        styleSpinnerItem();
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        styleSpinnerItem();
    }

    public void setFontFamily(Typeface fontFamily) {
        this.fontFamily = fontFamily;
        styleSpinnerItem();
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }


    public void setKeys(String keys) {
        this.keys = keys;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public void setDelimetr(String delimetr) {
        this.delimetr = delimetr;
        createAdapter();
    }

    private void createAdapter() {
        // Keys and values must both be non-empty and the delimiter non-null; otherwise the call
        // does nothing and any earlier adapter stays.
        if (delimetr != null && (keys != null && !keys.isEmpty()) && (values != null && !values.isEmpty())) {
            try {
                // The delimiter is quoted, so characters like "|" or "." match as their literal
                // text. Trailing empty entries are dropped.
                String[] valMas = values.split(Pattern.quote(delimetr));
                String[] keysMas = keys.split(Pattern.quote(delimetr));

                // Unequal counts leave the earlier adapter in place; for example, keys "a,b,c" and
                // values "x,y" with "," give 3 against 2 and return.
                if (keysMas.length != valMas.length) {
                    return;
                }
                List<Minute> minutesList = new ArrayList<>();

                // the first item is preselected unless a later key matches selectedItem
                Minute selected = null;
                for (int i = 0; i < keysMas.length; i++) {
                    Minute m = new Minute(keysMas[i], valMas[i]);
                    // With keys "5,10,15" and selectedItem "10": i=0 picks 5, i=1 matches and
                    // picks 10, and i=2 matches nothing, so 10 stays selected.
                    if ((selectedItem != null && !selectedItem.isEmpty() && selectedItem.equals(keysMas[i])) || i == 0) {
                        selected = m;
                    }
                    minutesList.add(m);
                }

                MinuteAdapter adapter = new MinuteAdapter(mContext, android.R.layout.simple_spinner_item, minutesList);
                if (textColorSet) {
                    adapter.setFontColor(textColor);
                }
                // Font values are copied when the adapter is built, so the rows use the values set
                // before this call.
                adapter.setFontFamily(fontFamily);
                adapter.setFontSize(fontSize);
                selectorSpinner.setAdapter(adapter);

                if (selected != null) {
                    // Minute does not override equals, so getPosition finds this same object by
                    // identity.
                    selectorSpinner.setSelection(adapter.getPosition(selected));
                }

            } catch (Exception e) {
            }
        }
    }

    public void setGravity(int align) {
        this.gravity = align;
    }

    public void setSelectedItem(String name) {
        this.selectedItem = name;
        createAdapter();
    }

    private void styleSpinnerItem() {
    }


    /**
     * Pairs a key with display text; toString returns the text, which ArrayAdapter shows in each
     * row.
     */
    public class Minute {

        private String value;
        private String description;

        public Minute(String key, String name) {
            this.value = key;
            this.description = name;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public class MinuteAdapter extends ArrayAdapter<Minute> {

        private Typeface fontFamily;
        /**
         * Boxed so that null means no color was given, leaving the layout's own color.
         */
        private Integer fontColor;
        private float fontSize;

        public MinuteAdapter(Context context, int resource, List<Minute> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Builds the row with getView, so dropdown rows use the same simple_spinner_item
            // layout and the same styling as the closed spinner.
            return getCustomView(super.getView(position, convertView, parent));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(super.getView(position, convertView, parent));
        }

        private View getCustomView(View convertView) {
            // The cast relies on the simple_spinner_item layout having a TextView as its root.
            TextView tv = (TextView) convertView;
            try {
                if (fontFamily != null) {
                    tv.setTypeface(fontFamily);
                }

                if (fontColor != null) {
                    tv.setTextColor(fontColor);
                }
                // A size of 0, the default, keeps the layout's size; otherwise units are sp, so 14
                // gives 14sp.
                if (fontSize > 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                }
            } catch (Exception e) {
                // ignore
            }
            return tv;
        }

        public void setFontFamily(Typeface fontFamily) {
            this.fontFamily = fontFamily;
        }

        public void setFontColor(int color) {
            this.fontColor = color;
        }


        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }
    }
}
