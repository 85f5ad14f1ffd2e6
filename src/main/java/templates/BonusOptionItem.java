/*
 * Shows one bonus row: a title, a value text and an image over a background with a top border.
 * Bindings arrive by field number. Fields 2 and 7 read texts from the stored dataset, other fields
 * set colors, fonts, sizes and the image, and fields 12 to 14 collect background and border
 * values. Field 14 then applies the border, padding and margins all at once, so the other layout
 * bindings must come before it.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class BonusOptionItem extends ExtElement {
    public BonusOptionItem(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // The view is inflated with no parent, so its layout params are set later when binding 14
        // arrives.
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bonus_option_item, null, false);
        init();
    }

    private TextView title;
    private TextView valueText;

    @Override
    public void init() {
        title = (TextView) mView.findViewById(R.id.bonusTitle);
        valueText = (TextView) mView.findViewById(R.id.bonusValue);
        imageView = (ImageView) mView.findViewById(R.id.bonusImg);
    }

    /**
     * Set through `setDataset` and read by bindings 2 and 7 in place of the dataset passed with
     * the binding. It must be set before those bindings.
     */
    public Dataset dataset;

    @Override
    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    private String padding; // binding 0
    private String margin; // binding 1
    private int backgroundColor; // binding 12
    private int borderTopWidth; // binding 13
    private int borderTopColor; // binding 14
    /**
     * This width stays 0, so the background layer has no bottom inset.
     */
    private int borderBottomWidth = 0;

    private int borderBottomColor;

    private ImageView imageView;
    private Drawable image;

    @Override
    public void setBindingValue(int field, Binding val, Dataset dataset) {
        // Values are taken directly from `val.getValue()`, not through `getData`.
        switch (field) {
            case 0:
                padding = val.getValue();
                break;
            case 1:
                margin = val.getValue();
                break;
            case 2:
                try {
                    // Uses row 0, field 0. A missing dataset or row is caught, and the title is
                    // left unchanged.
                    String value = this.dataset.getRows(0).getFields(0);
                    title.setText(value);
                } catch (Exception e) {

                }
                break;
            case 3:
                // Colors come as hex without "#". For example, "FF0000" becomes "#FF0000". An
                // invalid string throws from `parseColor`, and this case does not catch it.
                int color = Color.parseColor("#" + val.getValue());
                title.setTextColor(color);
                break;
            case 5:
                try {
                    String fontName = val.getValue();
                    Typeface typeFace = FontBuilder.load(fontName, mContext);
                    title.setTypeface(typeFace);
                } catch (Exception e) {

                }
                break;
            case 6:
                float fontSize = Float.parseFloat(val.getValue());
                // The value is read as scaled pixels (sp), so "14" means 14 sp.
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                break;
            case 7:
                try {
                    String value = this.dataset.getRows(0).getFields(1);
                    valueText.setText(value);
                } catch (Exception e) {

                }
                break;
            case 8:
                int color2 = Color.parseColor("#" + val.getValue());
                valueText.setTextColor(color2);
                break;
            case 9:
                try {
                    String fontName = val.getValue();
                    Typeface typeFace = FontBuilder.load(fontName, mContext);
                    valueText.setTypeface(typeFace);
                } catch (Exception e) {

                }
                break;
            case 10:
                float fontSize2 = Float.parseFloat(val.getValue());
                valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
                break;
            case 11:
                try {
                    int idImg = Integer.parseInt(val.getValue());
                    // The bitmap can arrive either as the return value, which is applied at once,
                    // or through `success`. `success` applies it with `runOnUiThread`, which needs
                    // `mContext` to be an `Activity`.
                    Bitmap img = Logix.getInstance().getImage(idImg, new ICallback() {
                        @Override
                        public void success(final Object image) {
                            BonusOptionItem.this.image = new BitmapDrawable(mContext.getResources(), (Bitmap) image);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (imageView != null)
                                        imageView.setImageDrawable(BonusOptionItem.this.image);
                                }
                            });
                        }
                        @Override
                        public void failure() {

                        }
                    });
                    if (img != null) {
                        image = new BitmapDrawable(mContext.getResources(), img);
                        imageView.setImageDrawable(image);
                    }
                } catch (Exception e) {

                }
                break;
            case 12:
                // The color is only stored here. `setBorder` applies it when binding 14 arrives.
                backgroundColor = Color.parseColor("#" + val.getValue());
                break;
            case 13:
                try {
                    // Rounds to whole pixels. For example, "1.6" becomes 2.
                    borderTopWidth = Math.round(Float.parseFloat(val.getValue()));
                } catch (Exception e) {

                }
                break;
            case 14:
                try {
                    borderTopColor = Color.parseColor("#" + val.getValue());
                } catch (Exception e) {

                }
                // Field 14 is the last binding. The padding, margin, background and top width must
                // already be set, because `setMargins` fills the `mMargin` values used just below.
                setBorder();
                setPadding(padding);
                setMargins(margin);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(lp);
                break;
        }
    }

    /**
     * Layer 0 is tinted with the border color and layer 1 with the background. Layer 1 is inset
     * from the top by `borderTopWidth` pixels, so a width of 2 leaves a 2-pixel strip of layer 0
     * visible as the top border. SRC mode replaces each layer's own colors.
     */
    private void setBorder() {
        LayerDrawable bottomDrawable = (LayerDrawable) mContext.getResources()
                .getDrawable(R.drawable.bottom_top_border);
        bottomDrawable.getDrawable(0).setColorFilter(borderTopColor,
                PorterDuff.Mode.SRC);
        bottomDrawable.getDrawable(1).setColorFilter(backgroundColor, PorterDuff.Mode.SRC);
        bottomDrawable.setLayerInset(1, 0, borderTopWidth, 0, borderBottomWidth);
        // `setBackground` exists only from API 16, so older devices use the legacy setter.
        if (Build.VERSION.SDK_INT < 16) {
            mView.setBackgroundDrawable(bottomDrawable);
        } else {
            mView.setBackground(bottomDrawable);
        }
    }

    @Override
    public void failBinding(Binding val) {

    }
}
