/*
 * Inflates a card that holds a value text, a description text and an image, and makes the whole
 * card clickable when an event is configured. Unlike the other elements, setBindingValue reads
 * each binding's raw value directly, without calling the base class or looking up a dataset.
 * Indices 2 to 5 style the value text, 6 to 9 the description, 10 sets the card color, and 11
 * loads the image in the background. Margin changes are followed by buildLayoutParams so they
 * reach the view's params.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class CapabilitiesAtZero extends ExtElement {
    private android.widget.LinearLayout linear1;
    private android.widget.LinearLayout linear2;
    private TextView valueText;
    private TextView description;
    private ImageView image;

    public CapabilitiesAtZero(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.capabilities_at_zero, null);
        linear1 = (android.widget.LinearLayout) mView.findViewById(R.id.linear1);
        linear2 = (android.widget.LinearLayout) mView.findViewById(R.id.linear2);
        valueText = (TextView) mView.findViewById(R.id.valueText);
        description = (TextView) mView.findViewById(R.id.descriptionText);
        image = (ImageView) mView.findViewById(R.id.image);

        // Each type-0 event replaces the click listener on the root view, so the last one wins.
        // Its actions are copied once, here.
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {
                final java.util.List actionList = new ArrayList(event.getActionsList());
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logix.getInstance().getActionManager().putActions(actionList, CapabilitiesAtZero.this);
                    }
                });
            }
        }
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset ds) {
        // Values are taken directly with binding.getValue(). Colors come without the '#', and any
        // index outside 0 to 11 is ignored.
        switch (index){
            case 0: {
                setPadding(binding.getValue());
                break;
            }
            case 1: {
                // Margins only take effect through the layout params, so buildLayoutParams follows
                // setMargins.
                setMargins(binding.getValue());
                buildLayoutParams();
                break;
            }
            case 2: {
                try {
                    valueText.setText(binding.getValue());
                } catch (Exception e) {
                }
                break;
            }
            case 3: {
                try {
                    valueText.setTextColor(Color.parseColor("#" + binding.getValue()));
                } catch (Exception e) {
                }
                break;
            }
            case 4: {
                try {
                    valueText.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception e) {
                }
                break;
            }
            case 5: {
                try {
                    // setTextSize(float) takes scaled pixels (sp). A non-numeric value is ignored.
                    valueText.setTextSize(Float.parseFloat(binding.getValue()));
                } catch (Exception e) {
                }
                break;
            }
            case 6: {
                try {
                    description.setText(binding.getValue());
                } catch (Exception e) {
                }
                break;
            }

            case 7: {
                try {
                    description.setTextColor(Color.parseColor("#" + binding.getValue()));
                } catch (Exception e) {
                }
                break;
            }
            case 8: {
                try {
                    description.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception e) {
                }
                break;
            }
            case 9: {
                try {
                    description.setTextSize(Float.parseFloat(binding.getValue()));
                } catch (Exception e) {
                }
                break;
            }
            case 10: {
                try {
                    // One color is applied to both containers and both text views, so the text
                    // backgrounds match the card.
                    int color = Color.parseColor("#" + binding.getValue());
                    linear1.setBackgroundColor(color);
                    linear2.setBackgroundColor(color);
                    valueText.setBackgroundColor(color);
                    description.setBackgroundColor(color);
                } catch (Exception e) {
                }
                break;
            }
            case 11: {
                try {
                    int imageId = Integer.parseInt(binding.getValue());
                    // The image is loaded by index. Success turns the bitmap into a drawable and
                    // posts the ImageView update to the UI thread; failure leaves the current
                    // image in place.
                    Logix.getInstance().getImage(imageId, new ICallback() {

                        @Override
                        public void success(Object object) {
                            final Bitmap bitmap = (Bitmap) object;
                            final Drawable drawSwitcher = new BitmapDrawable(mContext.getResources(), bitmap);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    image.setImageDrawable(drawSwitcher);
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
            }
        }

    }
    private void buildLayoutParams() {
        // The cast expects any existing params to be MarginLayoutParams. With none, LinearLayout
        // params with MATCH_PARENT width and WRAP_CONTENT height are created before the margins
        // are applied.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        if (params == null) {
            params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(params);
        mView.invalidate();
    }

    @Override
    public void failBinding(Binding binding) {

    }

}
