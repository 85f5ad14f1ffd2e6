/*
 * Wraps a RadioButton whose text, typeface, colours, border and checked state are set from
 * template bindings, and whose touches can start configured actions. init builds the button,
 * installs a touch handler for events of type 0 and draws the initial border. setBindingValue then
 * stores or applies each field by index. Border colours and widths are only stored by their own
 * cases and reach the screen when field 13 or init calls setBorder. Padding and margin are kept as
 * strings so that buildLayoutParams can reapply them on each rebuild.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class Radio extends ExtElement {
    private RadioButton radioButton;
    private Drawable chekedIcon;
    private Drawable unChekedIcon;
    /**
     * Raw bound strings, kept so that buildLayoutParams can parse and apply them again on every
     * rebuild.
     */
    private String padding;
    private String margin;
    /**
     * The colour and width fields stay at 0 until bound, so the first setBorder from init uses
     * zero colours and zero widths.
     */
    private int backgroundColor;
    private int borderBottomWidth;
    private int borderTopWidth;
    private int borderTopColor;

    public Radio(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        init();
    }

    @Override
    void init() {
        radioButton = new RadioButton(mContext);
        mView = radioButton;

        radioButton.setButtonDrawable(R.drawable.radio);

        // Only events of type 0 get a touch handler. Each setOnTouchListener replaces the previous
        // one, so with several type-0 events only the last one's actions are sent.
        List<Event> eventList = mConfiguration.getEventsList();

        for (Event event : eventList) {
            if (event.getType() != 0)
                continue;

            // The actions are copied into a new list when the handler is created, so the handler
            // keeps the list as it was during init.
            final List actionList = new ArrayList<>(event.getActionsList());

            radioButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Actions are queued once per touch, when the finger is released. Returning
                    // true consumes every touch event, so the button's own touch handling does not
                    // run while this handler is installed; that includes toggling and any listener
                    // set through addClickListener.
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        Logix.getInstance().getActionManager().putActions(actionList, Radio.this);
                    return true;
                }
            });
        }

        setBorder();
    }

    @Override
    public void setBindingValue(int templateFieldIndex, Binding binding, Dataset dataset) {

        switch (templateFieldIndex) {
            case 0:
                padding = getData(binding, dataset);
                // Kept in padding so that buildLayoutParams can apply it again later.
                setPadding(padding);
                break;
            case 1:
                margin = getData(binding, dataset);
                // buildLayoutParams reapplies padding and margin together and replaces the layout
                // params with new ones.
                buildLayoutParams();
                break;
            case 2:
                try {
                    // FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older devices use the
                    // one-argument fromHtml.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        radioButton.setText(Html.fromHtml(getData(binding, dataset), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        radioButton.setText(Html.fromHtml(getData(binding, dataset)));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    // The value is bound without '#', so "3366CC" is parsed as "#3366CC"; a
                    // malformed value keeps the old text colour.
                    radioButton.setTextColor(Color.parseColor('#' + getData(binding, dataset)));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    // setTextSize(float) takes scaled pixels, so "16" means 16sp; non-numeric text
                    // leaves the size unchanged.
                    radioButton.setTextSize(Float.parseFloat(getData(binding, dataset)));
                }catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    radioButton.setTypeface(FontBuilder.load(getData(binding, dataset), mContext));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                // This colour is only stored and is applied on the next setBorder. A malformed
                // value keeps the previous colour.
                try {
                    backgroundColor = Color.parseColor('#' + getData(binding, dataset));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    // Fields 8 and 9 read the image id straight from binding.getValue() rather
                    // than through getData. The image arrives through a callback that builds the
                    // drawable and posts drawImage to the UI thread with runOnUiThread, which
                    // requires mContext to be an Activity. A non-numeric id or a failed load
                    // changes nothing.
                    final int chekedImageId = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(chekedImageId, new ICallback() {
                        @Override
                        public void success(Object message) {
                            chekedIcon = new BitmapDrawable(mContext.getResources(), ((Bitmap) message));
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawImage();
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
            case 9:
                try {
                    final int uncheckedImageId = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(uncheckedImageId, new ICallback() {
                        @Override
                        public void success(Object message) {
                            unChekedIcon = new BitmapDrawable(mContext.getResources(), ((Bitmap) message));
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawImage();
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
            case 10:
                try {
                   // The width is read from binding.getValue(), passed through Visual.dptopx and
                   // rounded. It is only stored, and it is drawn on the next setBorder.
                   borderTopWidth =  Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(binding.getValue())));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 11:
                try {
                    borderTopColor = Color.parseColor('#'+ getData(binding, dataset));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 12:
                try {
                    borderBottomWidth = Math.round(Visual.dptopx(mContext.getResources(), Float.parseFloat(binding.getValue())));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 13:
                try {
                    borderTopColor = Color.parseColor('#'+ getData(binding, dataset));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Field 13 is the case that redraws the border, so widths and colours bound
                // earlier through fields 10 to 12 appear only once it arrives.
                setBorder();
                break;
            case 16:
                // Only "1" and "0" change the checked state; any other text is ignored.
                switch (getData(binding, dataset)) {
                    case "1":
                        setChecked();
                        break;
                    case "0":
                        setUnChecked();
                        break;
                }
                break;
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    public void addClickListener(View.OnClickListener listener) {
        radioButton.setOnClickListener(listener);
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    public void setChecked() {
        radioButton.setChecked(true);
    }

    public void setUnChecked() {
        radioButton.setChecked(false);
    }

    private void drawImage() {
    }

    private void setBorder() {
        Drawable d = buildBorderDrawable(backgroundColor, borderTopColor, 0, borderTopWidth, 0, borderBottomWidth);
        // setBackground is available only from API 16, so older versions use
        // setBackgroundDrawable; both paths then rebuild the layout params.
        if (Build.VERSION.SDK_INT < 16) {
            this.radioButton.setBackgroundDrawable(d);
            buildLayoutParams();
        } else {
            this.radioButton.setBackground(d);
            buildLayoutParams();
        }
    }

    private void buildLayoutParams() {
        try {
            // Before fields 0 and 1 are bound, padding and margin are null, as on the call from
            // init. Any exception from the base methods is caught and printed, and the new layout
            // params are then not set.
            setPadding(padding);
            setMargins(margin);
            // Fresh params are built on every call: full width, content height, and the base
            // class's current mMargin values.
            LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            marginLayoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
            radioButton.setLayoutParams(marginLayoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
