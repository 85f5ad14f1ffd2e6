/*
 * Shows an inflated card with an image, a title, a description and a button. The button runs the
 * actions of the configuration's click events. Binding values fill and style the card; most cases
 * read their string through getData, so the value can come from the dataset, while the title uses
 * the raw binding value. Images are fetched by number through the shared Logix instance and
 * applied on the UI thread via setImages. The default fonts set in initViews stay until binding 6
 * replaces all three at once.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;

public class HotLineCall extends ExtElement {
    private ImageView imageView;
    private TextView textTitle;
    private TextView textDesc;
    private Button buttonView;
    private Drawable image;
    private String title;
    private String desc;

    public HotLineCall(Context context, Element el, Configuration configuration) {
        super(context, el, configuration);
        init();
    }

    @Override
    public void init() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.hot_line_call, null);

        initViews();

        // Each type-0 event replaces the button's listener, so if several exist only the last
        // one's actions run.
        for (final Event event : mConfiguration.getEventsList()) {
            // only click events (type 0) are handled
            if (event.getType() != 0) {
                continue;
            }
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), HotLineCall.this);
                }
            });
        }
    }

    private void initViews() {
        imageView = (ImageView) mView.findViewById(R.id.image);
        textTitle = (TextView) mView.findViewById(R.id.title);
        textDesc = (TextView) mView.findViewById(R.id.desc);
        buttonView = (Button) mView.findViewById(R.id.button);
        // Stores bottom alignment, though getAlign below returns 0 regardless.
        mAlign = RelativeLayout.ALIGN_PARENT_BOTTOM;

        textTitle.setTypeface( FontBuilder.load("Lato-Bold", mContext));
        textDesc.setTypeface( FontBuilder.load("Lato-Regular", mContext));
        buttonView.setTypeface( FontBuilder.load("Lato-Regular", mContext));
    }

    @Override
    public void setBindingValue(int number, Binding binding, Dataset dataset) {
        // Resolved once before the switch, so every case sees the same string; case 3 alone reads
        // binding.getValue() directly.
        String data = getData(binding, dataset);
        switch (number) {
            case 0:
                setPadding(data);
                break;
            case 1:
                setMargins(data);
                buildLayoutParams();
                break;
            case 2:
                try {
                    int imgNumber = Integer.parseInt(data);

                    Logix.getInstance().getImage(imgNumber, new ICallback() {
                        @Override
                        public void success(Object data) {
                            // Kept in a field so the UI-thread runnable and setImages share it.
                            // Posting through runOnUiThread requires mContext to be an Activity.
                            image = new BitmapDrawable(mContext.getResources(), (Bitmap) data);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setImages();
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
            case 3:
                // The raw title is kept in a field as well as shown in the view.
                title = binding.getValue();
                textTitle.setText(title);
                break;
            case 4:
                try {
                    textDesc.setText(data);
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    buttonView.setText(data);
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    // One loaded typeface is shared by all three text-bearing views, overriding
                    // the Lato defaults.
                    Typeface typeface = FontBuilder.load(data, mContext);
                    buttonView.setTypeface(typeface);
                    textTitle.setTypeface(typeface);
                    textDesc.setTypeface(typeface);
                } catch (Exception e) {
                }
                break;
        }
    }

    private void buildLayoutParams() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
        if (params == null) {
            // Existing params are reused so only their margins change; otherwise the card fills
            // the parent's width and wraps its content.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(params);
    }


    private void setImages() {
        try {
            imageView.setImageDrawable(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public int getAlign() {
        return 0;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {

        @Override
        protected Drawable doInBackground(String... uri) {
            Drawable d = null;
            URL url;
            try {
                url = new URL(uri[0]);

                InputStream is = (InputStream) url.getContent();
                d = Drawable.createFromStream(is, "src name");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return d;
        }


        @Override
        protected void onPostExecute(Drawable drawable) {
            // Receives null when the download failed, which clears the image.
            imageView.setImageDrawable(drawable);
        }

    }


}
