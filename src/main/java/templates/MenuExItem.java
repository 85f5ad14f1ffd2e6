/*
 * Builds one tappable menu row from a configuration element: it inflates the menu_item layout,
 * keeps its image and text views, and fills them as bindings arrive through setBindingValue. The
 * constructor inflates before calling init, because init needs mView to attach the click handler
 * and the layout parameters. A tap closes the menu and then hands the event's actions to the
 * action manager with this row as their source. Each binding index is handled in its own try
 * block, so a value that fails to parse or load leaves the row as it was.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MenuExItem extends ExtElement {

    private final TextView text;
    private final ImageView image;
    /**
     * Row height in pixels. It starts as WRAP_CONTENT and is replaced by binding index 2, so
     * buildLayoutParams must be rerun after it changes.
     */
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public MenuExItem(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        mView = LayoutInflater.from(context).inflate(R.layout.menu_item, null);
        image = (ImageView) mView.findViewById(R.id.image);
        text = (TextView) mView.findViewById(R.id.text);
        init();
    }

    @Override
    public void init() {
        // Only event type 0 (click) is wired and other types are skipped; with several click
        // events the last listener set replaces the earlier ones.
        for (final Event event : mConfiguration.getEventsList()){
            switch (event.getType()){
                case 0: //Click
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu is closed first, then the event's actions are queued with
                            // this row as their source.
                            Logix.getInstance().getScreenManager().closeMenu();
                            Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuExItem.this);
                        }
                    });
                    break;
            }
        }
        buildLayoutParams();
    }

    private void buildLayoutParams() {
        // Full width, the current mHeight, and fixed 20-pixel side margins; a new params object is
        // set each time, so the margins are reapplied whenever the height changes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
        params.setMargins(20, 0, 20, 0);
        mView.setLayoutParams(params);
    }

    @Override
    public int getAlign() {
        return 0;
    }

    @Override
    public void setBindingValue(int index, final Binding binding, Dataset dataset) {
        switch (index){
            case 0: //Текст
                try {
                    // Text is taken through getData(binding, dataset), and the Lato-Light face is
                    // applied together with it.
                    text.setText(getData(binding, dataset));
                    Typeface face = FontBuilder.load("Lato-Light", mContext );
                    text.setTypeface(face);
                } catch (Exception e){
                }
                break;
            case 1:
                try {
                    // Unlike the other indexes, the image id is parsed from the raw binding value
                    // rather than through getData; a non-numeric value throws and is swallowed.
                    int imageId = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BitmapDrawable bitmap = new BitmapDrawable(mContext.getResources(), (Bitmap)object);
                                    image.setImageDrawable(bitmap);
                                }
                            });
                        }

                        @Override
                        public void failure() {
                        }
                    });
                } catch (Exception e){
                }
                break;
            case 2: //Высота
                try {
                    // The value is in dp and is turned into pixels by Visual.dptopx, so "48"
                    // becomes the pixel height of 48 dp on this screen.
                    mHeight = Visual.dptopx(mContext.getResources(), Integer.parseInt(getData(binding, dataset)));
                    buildLayoutParams();
                } catch (Exception e){
                }
                break;
            case 3:
                try {
                    // The value is a hex color without '#', e.g. "FF0000" becomes "#FF0000", red;
                    // a malformed string throws and the old color stays.
                    text.setTextColor(Color.parseColor("#"+getData(binding, dataset)));
                } catch (Exception e){
                }
                break;
            case 4: //Размер текста
                try {
                    // The one-argument setTextSize takes scaled pixels (sp).
                    text.setTextSize(Float.parseFloat(getData(binding, dataset)));
                } catch (Exception e){
                }
                break;
            case 5: //Шрифт
                try {
                    Typeface face = FontBuilder.load( getData(binding, dataset), mContext );
                    // A null face from FontBuilder leaves the current typeface in place.
                    if ( face != null ) {
                        text.setTypeface(face);
                    }

                } catch (Exception e){
                }
                break;
        }
    }

    /**
     * Binding failures are ignored, so the row keeps whatever earlier bindings set.
     */
    @Override
    public void failBinding(Binding binding) {

    }
}
