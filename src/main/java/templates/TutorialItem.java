/*
 * Shows one image as a configurable element whose properties arrive through numbered binding
 * aliases handled by setBindingValue. Margins rebuild RelativeLayout params, padding goes to the
 * base class, a numeric id starts an asynchronous image fetch through Logix, and a string is kept
 * as the title that getTitle returns. The fetch callback builds a drawable and posts it to the UI
 * thread by casting the context to Activity, so the element needs an Activity context.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;

public class TutorialItem extends ExtElement implements ITitle{

    /**
     * Also stored in mView, so the base-class code and buildLayoutParams act on this same view.
     */
    private ImageView imageView;

    String title;

    Drawable image;

    public TutorialItem(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        imageView = new ImageView(context);

        mView = imageView;
    }

    @Override
    void init() {

    }

    @Override
    public void setBindingValue(int alias, Binding binding, Dataset dataset) {
        switch (alias){
            case 0:
                // setMargins fills the margin fields, and buildLayoutParams then applies them to
                // the view straight away.
                setMargins(binding.getValue());
                buildLayoutParams();
                break;

            case 1:
                setPadding(binding.getValue());
                break;

            // Aliases 2 and 3 are accepted and ignored.
            case 2:

                break;

            case 3:


                break;

            case 4:

                try {
                    // The value must be a decimal integer; a value such as "abc" throws
                    // NumberFormatException, which is logged below, and no image is requested.
                    int imageId = Integer.parseInt(binding.getValue());

                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(Object result) {

                            // Set the bitmap into ImageView
                            image = new BitmapDrawable(mContext.getResources(),(Bitmap) result);

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                // View changes must run on the UI thread, so the drawable is built
                                // in the callback and set here.
                                public void run() {
                                    imageView.setImageDrawable(image);
                                }
                            });

                        }

                        // On failure the view keeps whatever drawable it already had.
                        @Override
                        public void failure() {

                        }
                    });

                } catch (Exception e){
                    Log.e("TutorialItem", "Unable to load image for binding value: " + binding.getValue(), e);
                }



                break;

            case 5:
                title = binding.getValue();
                break;
        }
    }

    private void buildLayoutParams(){
        //TODO Проверить на скорость
        RelativeLayout.LayoutParams layotParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();

        // An existing params object is cast to the RelativeLayout type; a fresh one is full width
        // and 200 pixels high.
        if(layotParams == null) {
            layotParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 200);
        }

        layotParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        // addRule adds the current alignment without removing rules from earlier calls on the same
        // params object.
        layotParams.addRule(mAlign);

        mView.setLayoutParams(layotParams);
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams layotParams) {
        super.setLayotParams(layotParams);

        // Only RelativeLayout params get the centering rule; other kinds are applied unchanged.
        if (layotParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layotParams).addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        mView.setLayoutParams(layotParams);
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public String getTitle() {
        return title;
    }
}
