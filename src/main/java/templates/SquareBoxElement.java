/*
 * Drives a tile with a title, a body text and an image, built from the square box layout. The
 * constructor inflates the layout, and init caches the three views and ties a click on the whole
 * tile to the actions of type-0 events. Bindings then arrive through setBindingValue by field
 * number: texts, a typeface shared by both texts, colours, sizes, an image fetched asynchronously
 * by id, and border width and colour. The public getters and setters read and write the same three
 * views directly.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class SquareBoxElement extends ExtElement {
    private TextView title;
    private TextView text;
    private ImageView imageView;
    private Drawable image;
    private int borderColor;
    private int borderWidth;
    private ArrayList<Action> yesActionList;

    public SquareBoxElement(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.square_box_element, null);
        // init must run after the inflate because it looks views up in mView.
        init();
    }

    @Override
    public void init() {
        title = (TextView) mView.findViewById(R.id.textViewFirst);
        text = (TextView) mView.findViewById(R.id.textViewSecond);
        imageView = (ImageView) mView.findViewById(R.id.image);

        // Each type-0 event sets a new click listener, and setOnClickListener replaces the
        // previous one, so with several such events only the last one's actions run.
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {
                List<Action> actionList = event.getActionsList();

                final ArrayList<Action> yesActionList = new ArrayList<>(actionList);
                mView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The actions are read from the event at click time and queued with this
                        // element as their source.
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), SquareBoxElement.this);
                    }
                });
            }
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int bindingField, Binding binding, Dataset dataset) {
        switch (bindingField) {
            case 2:
                try {
                    // The binding value is an image id; a non-numeric value throws
                    // NumberFormatException, which the catch below turns into a return with the
                    // image unchanged.
                    int id = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object object) {
                            // The callback may run off the main thread, so only the drawable is
                            // built here and the view update is posted to the UI thread; mContext
                            // must be an Activity for the cast.
                            image = new BitmapDrawable(mContext.getResources(), (Bitmap) object);

                            Activity mainActivity = (Activity) mContext;
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    imageView.setImageDrawable(image);
                                }
                            });
                        }

                        @Override
                        public void failure() {
                            return;
                        }
                    });
                } catch (Exception e) {
                    return;
                }
                break;
            case 3:
                // The title takes the raw binding value, whereas the body text at field 4 is
                // resolved through getData with the dataset.
                String firstText = binding.getValue();

                title.setText(firstText);
                break;
            case 4:
                String text = this.getData(binding,dataset );

                this.text.setText(text);
                break;
            case 5:
                try {
                    // A font that fails to load is ignored, and both texts keep their current
                    // typeface.
                    Typeface typeface = FontBuilder.load(binding.getValue(), mContext);
                    this.text.setTypeface(typeface);
                    this.title.setTypeface(typeface);
                }catch (Exception e){

                }
                break;
            case 6:
                // The value must be hex without the leading hash, e.g. FF0000 becomes #FF0000,
                // since a parse error leaves this method.
                this.text.setTextColor(Color.parseColor("#" + binding.getValue()));
                break;
            case 7:
                title.setTextColor(Color.parseColor("#" + binding.getValue()));
                break;
            case 8:
                // Sizes are in sp; on screens under 860 pixels tall the size is set a second time
                // at 70%, e.g. 20 becomes 14 sp.
                this.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                if (mContext.getResources().getDisplayMetrics().heightPixels < 860)
                    this.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()) * 0.7f);
                break;
            case 9:
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                if (mContext.getResources().getDisplayMetrics().heightPixels < 860)
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()) * 0.7f);
                break;
            case 10:
                try {
                    // Rounds a fractional width, e.g. 1.6 becomes 2; an unparsable value leaves
                    // the previous width.
                    borderWidth = Math.round(Float.parseFloat(binding.getValue()));
                } catch (Exception e) {
                    return;
                }
                break;
            case 11:
                try {
                    borderColor = Color.parseColor("#" + binding.getValue());
                } catch (Exception e) {
                }
                // Runs even when the colour fails to parse, and then works with the previous
                // border colour.
                setBorder();
                break;
        }
    }


    public void setFirstText(String firstText) {
        this.title.setText(firstText);
    }

    public void setSecondText(String secondText) {
        this.text.setText(secondText);
    }

    public void setImage(Drawable image) {
        this.imageView.setImageDrawable(image);
    }

    public String getFirstText() {
        return this.title.getText().toString();
    }

    public String getSecondText() {
        return this.text.getText().toString();
    }

    public Bitmap getImageBitmap() {
        // Requires the image view to hold a BitmapDrawable, as binding 2 sets; with no drawable or
        // another drawable type the call throws.
        return ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();
    }

    private void setBorder() {
    }
}
