/*
 * Builds a menu header as a single TextView whose padding, margins, colors, text size, alignment,
 * text and font are set one binding index at a time through setBindingValue. init creates the
 * TextView, makes it the element's view and then attaches click handlers, so it must run before
 * any binding touches textView. A click hands the event's actions to the action manager with this
 * header as their source, without closing the menu. Values are read straight from
 * binding.getValue(); the color and size cases have no try block, so a bad value there throws out
 * to the caller.
 */
package templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class MenuHeader extends ExtElement {

    private TextView textView;
    private String text;
    private Bitmap image;

    public MenuHeader(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public void init() {
        textView = new TextView(mContext);
        // The TextView is the whole view; no layout is inflated.
        mView = textView;
        initViews();
    }

    @Override
    public int getAlign() {
        return 0;
    }

    private void initViews(){
        // Only event type 0 is handled, and a later click event replaces an earlier listener.
        for (final Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0: //Click
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeader.this);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        switch (index) {
            case 0: //padding
                // Tokens are split on single spaces; an empty token from a double space, a
                // non-number, or a fifth token overflowing the four-slot array all land in the
                // catch, which returns and applies nothing.
                String[] marginSet = binding.getValue().split(" ");
                int[] margins = new int[4];
                int marginIndex = 0;
                for (String margin : marginSet){
                    try {
                        margins[marginIndex] = Integer.parseInt(margin);
                        ++marginIndex;
                    } catch (Exception e){
                        return;
                    }
                }

                // Values are pixels. One value pads all sides; "10 20" gives left and right 20,
                // top and bottom 10; four values "a b c d" map to bottom a, left b, top c, right
                // d. Three values change nothing.
                switch (marginSet.length){
                    case 1:
                        textView.setPadding(margins[0], margins[0], margins[0], margins[0]);
                        break;
                    case 2:
                        textView.setPadding(margins[1], margins[0], margins[1], margins[0]);
                        break;
                    case 4:
                        textView.setPadding(margins[1], margins[2], margins[3], margins[0]);
                        break;
                }
                break;
            case 1: //margin
                // Parsed the same way as padding, with the same early return on a bad token.
                String[] marginSet1 = binding.getValue().split(" ");
                int[] margins1 = new int[4];
                int marginIndex1 = 0;
                for (String margin1 : marginSet1){
                    try {
                        margins1[marginIndex1] = Integer.parseInt(margin1);
                        ++marginIndex1;
                    } catch (Exception e){
                        return;
                    }
                }


                // A fresh WRAP_CONTENT params object is made each time, so an earlier margin
                // binding is overwritten, and with three values the header gets zero margins.
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

                // Unlike padding, pairs and quads keep left-first order: "10 20" gives left and
                // right 10, top and bottom 20; four values go left, top, right, bottom.
                switch (marginSet1.length){
                    case 1:
                        params.setMargins(margins1[0], margins1[0], margins1[0], margins1[0]);
                        break;
                    case 2:
                        params.setMargins(margins1[0], margins1[1], margins1[0], margins1[1]);
                        break;
                    case 4:
                        params.setMargins(margins1[0], margins1[1], margins1[2], margins1[3]);
                        break;
                }

                textView.setLayoutParams(params);
                break;
            case 2:
                // The value is hex without '#' and is trimmed first; Color.parseColor throws
                // IllegalArgumentException on a bad value, and nothing here catches it.
                String bgColorStringVal = binding.getValue().trim();
                int bgColorVal = Color.parseColor("#" + bgColorStringVal);
                textView.setBackgroundColor(bgColorVal);
                break;
            case 3:
                String bgColorString = binding.getValue().trim();
                int bgColor = Color.parseColor("#" + bgColorString);
                textView.setTextColor(bgColor);
                break;
            case 4:
                float size = Float.parseFloat(binding.getValue());
                // The size unit is given explicitly as sp.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                break;
            case 5://align
                String align = binding.getValue().toLowerCase();
                // Center is the default for any code other than "1", "2" or "3".
                int alignValue = View.TEXT_ALIGNMENT_CENTER;

                switch (align){
                    case "1": //Text start
                        alignValue = View.TEXT_ALIGNMENT_TEXT_START;
                        break;
                    case "2": //Center
                        alignValue = View.TEXT_ALIGNMENT_CENTER;
                        break;
                    case "3": //Text end
                        alignValue = View.TEXT_ALIGNMENT_TEXT_END;
                        break;
                }

                // setTextAlignment exists only from API 17, so on older devices the alignment
                // binding has no effect.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(alignValue);
                }
                break;
            case 6:
                // The text is the raw binding value; the dataset is not consulted, unlike in the
                // menu row.
                textView.setText(binding.getValue());
                break;
            case 7:
                try {
                    // The font name goes to FontBuilder, and any exception while loading is
                    // swallowed.
                    Typeface face = FontBuilder.load( binding.getValue(), mContext);
                    textView.setTypeface(face);
                }catch (Exception e){
                }
                break;
        }
    }

    /**
     * Failed bindings are ignored, leaving the header as earlier bindings set it.
     */
    @Override
    public void failBinding(Binding binding) {

    }
}
