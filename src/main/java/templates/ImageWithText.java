/*
 * Renders an image beside a text label in an inflated layout and lets configuration bindings fill
 * them in. The constructor inflates the layout and looks up both views, so every binding handler
 * can assume the views exist. Binding 0 loads an image by numeric id through Logix asynchronously
 * and posts the result to the UI thread. Bindings 1 to 4 set the label's text, color, size and
 * font directly.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class ImageWithText extends ExtElement {

    private Bitmap image;
    private String text;
    private ImageView imageView;
    private TextView textView;

    public ImageWithText(Context context, Element element, Configuration config) {
        super(context, element, config);

        init();
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.image_with_text, null);

        initViews();
    }

    /**
     * Looks up the two child views in the freshly inflated layout, so it must run after init has
     * set mView; it then pushes the current text and image field values into them.
     */
    private void initViews(){
        imageView = (ImageView)mView.findViewById(R.id.image_with_text_img);
        textView = (TextView)mView.findViewById(R.id.image_with_text_text);

        textView.setText(text);
        setImage(image);
    }

    /**
     * Each case swallows its own exceptions, so a malformed value leaves the view as it was; bind
     * numbers outside 0 to 4 are ignored.
     */
    @Override
    public void setBindingValue(int bind, Binding binding, Dataset dataset) {
        switch (bind) {
            case 0:
                try {
                    // The binding value must be a decimal image id; a non-numeric value throws
                    // here and no request is made.
                    int id = Integer.parseInt(binding.getValue());
                    // Held weakly so a pending image request does not keep the view alive; if the
                    // view has been collected by the time the image arrives, the result is
                    // dropped.
                    final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object data) {
                            Drawable dr = new BitmapDrawable(mContext.getResources(), (Bitmap)data);
                            final Drawable drawable = dr;
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The drawable is applied only on API 16 and above; on older
                                    // devices the image stays unset.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        ImageView imageView = imageViewReference.get();
                                        if(imageView!=null)
                                            imageView.setImageDrawable(drawable);
                                    }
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
            case 1:
                textView.setText(binding.getValue());
                break;
            case 2:
                try {
                    // The value comes without the leading hash, e.g. "FF0000" becomes "#FF0000";
                    // surrounding whitespace is trimmed first.
                    textView.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // Size is read as a whole number of scale-independent pixels, e.g. "14" gives
                    // 14sp; "14.5" fails to parse and is ignored.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(binding.getValue()));
                } catch (Exception e) {
                }
                break;
            case 4:
                try{
                    Typeface typeface = FontBuilder.load(binding.getValue(), mContext);
                    textView.setTypeface(typeface);
                } catch (Exception e){
                }
                break;
        }
    }

    private void setImage(Bitmap bitmap){
        imageView.setImageBitmap(bitmap);
    }

    private void setImage(String path){
        DownloadImageTask download = new DownloadImageTask();
        download.execute(path);
    }

    private void setText(String text){
        textView.setText(text);
    }

    @Override
    public int getAlign() {
        return 0;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
        protected Drawable doInBackground(String... urls) {
            Drawable image = null;
            try {
                InputStream is = (InputStream) new URL(urls[0]).getContent();
                image = Drawable.createFromStream(is, "src name");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return image;
        }

        protected void onPostExecute(Drawable result) {

            imageView.setImageDrawable(result);
        }
    }
}
