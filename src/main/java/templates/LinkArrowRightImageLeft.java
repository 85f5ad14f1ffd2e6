/*
 * Shows a clickable text label with an optional image on its left and an arrow image on its right,
 * styled by indexed bindings. init creates the label, makes it the element's view and wires clicks
 * to pass a type-0 event's actions to the action manager. setBindingValue maps indexes 0 to 11
 * onto padding, margins, text, alignment, the two images, color, size, font, background and
 * drawable gap. left_icon and arrow_right_icon are shared by both image bindings, so each redraw
 * sets both slots. Loaded images are applied through runOnUiThread, so mContext must be an
 * Activity.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class LinkArrowRightImageLeft extends ExtElement {

    private Drawable arrow_right_icon;
    private TextView label;
    private Drawable left_icon;
    private int[] padding_icon;

    public LinkArrowRightImageLeft(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        label = new TextView(mContext);
        mView = label;
        // Each type-0 event replaces the listener set by the one before, so when several exist
        // only the last one's actions run on click; events of other types are skipped.
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() != 0) continue;

            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), LinkArrowRightImageLeft.this);
                }
            });
        }
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public int getAlign() {
        return Gravity.NO_GRAVITY;
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        switch (index) {
            case 0:
                setPadding(binding.getValue());
                break;

            case 1:
                setMargins(binding.getValue());
                // Width fills the parent and height wraps the text; the margins come from the
                // mMargin fields, read right after setMargins.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                label.setLayoutParams(layoutParams);
                break;

            case 2:
                //not used
                break;

            case 3:
                label.setText(binding.getValue());
                break;

            case 4:
                // Center is the fallback: "1" gives start, "3" gives end, and "2" or any other
                // value stays centered, so "7" centers the text.
                int textAlignment = View.TEXT_ALIGNMENT_CENTER;
                switch (binding.getValue().toLowerCase()) {
                    case "1":
                        textAlignment = View.TEXT_ALIGNMENT_TEXT_START;
                        break;
                    case "2":
                        textAlignment = View.TEXT_ALIGNMENT_CENTER;
                        break;
                    case "3":
                        textAlignment = View.TEXT_ALIGNMENT_TEXT_END;
                        break;
                    default:
                        break;
                }
                // setTextAlignment exists only from API 17, so older devices get only the vertical
                // centering set below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    label.setTextAlignment(textAlignment);

                label.setGravity(Gravity.CENTER_VERTICAL);
                break;

            case 5:
                // The bundled arrow is shown at once in the right slot. If the image loads, it is
                // replaced by the loaded bitmap in the right slot.
                arrow_right_icon = mContext.getResources().getDrawable(R.drawable.tariff_arrow_right_icon);
                label.setCompoundDrawablesWithIntrinsicBounds(left_icon, null, arrow_right_icon, null);

                // A non-numeric value makes parseInt throw, and the catch leaves the bundled arrow
                // in place; the left slot reuses whatever left_icon holds so far, which may be
                // null.
                try {
                    final int imageId = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object object) {
                            // The field is set on the callback's thread and read by the posted
                            // Runnable when it runs, so the UI update shows this bitmap.
                            arrow_right_icon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    label.setCompoundDrawablesWithIntrinsicBounds(left_icon, null, arrow_right_icon, null);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;

            case 6:
                try {
                    // Same flow as index 5 but for the left slot: the right slot keeps the current
                    // arrow_right_icon, which is null until index 5 has run. A failed load or a
                    // non-numeric id leaves the label unchanged.
                    final int imageId = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object object) {
                            left_icon = new BitmapDrawable(mContext.getResources(), (Bitmap) object);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    label.setCompoundDrawablesWithIntrinsicBounds(left_icon, null, arrow_right_icon, null);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;

            case 7:
                // The value is a hex color without the leading hash and is trimmed, so " FF0000 "
                // becomes "#FF0000"; Color.parseColor throws on a malformed string, and nothing
                // here catches it.
                label.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                break;

            case 8:
                try {
                    // Size is read in scale-independent pixels, so "14" gives 14sp; an unparsable
                    // value keeps the current size.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                } catch (Exception e) {

                }
                break;

            case 9:
                label.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                break;

            case 10:
                label.setBackgroundColor(Color.parseColor("#" + binding.getValue().trim()));
                break;

            case 11:
                try {
                    // Only the first value from getPaddingsOrMargins is used, as the gap between
                    // the text and both drawables; any exception keeps the old gap.
                    padding_icon = getPaddingsOrMargins(binding.getValue());
                    label.setCompoundDrawablePadding(padding_icon[0]);
                } catch (Exception e) {

                }
                break;

            default:
                // Reached for any index outside 0 to 11, including negatives; the binding is then
                // not applied.
                Toast.makeText(mContext, "Not enougth bindings for tariff-countries", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
