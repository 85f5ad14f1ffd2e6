package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.Visual;

/**
 * Template 20: an image loaded by id. Bindings: 0 padding, 1 margins, 2 image id, 3 width and
 * 4 height in dp (0 or unset wraps the image). Event 0 runs on a tap.
 */
public class Image extends ExtElement {
    private static final int PADDING_INDEX = 0,
                             MARGIN_INDEX = 1,
                             IMAGE_INDEX = 2,
                             WIDTH_INDEX = 3,
                             HEIGHT_INDEX = 4;

    private ImageView imageView;
    private int width;
    private int height;

    public Image(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        imageView = new ImageView(mContext);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mView = imageView;
        for (final Event event : mConfiguration.getEventsList()) {
            if (event.getType() == 0) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logix.getInstance().getActionManager().putActions(event.getActionsList(), Image.this);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        super.setBindingValue(index, binding, dataset);
        String data = getData(binding, dataset);
        if (data == null) return;
        switch (index) {
            case PADDING_INDEX:
                setPadding(data);
                break;
            case MARGIN_INDEX:
                setMargins(data);
                buildLayoutParams(null);
                break;
            case IMAGE_INDEX:
                try {
                    loadImage(Integer.parseInt(data.trim()));
                } catch (NumberFormatException ignored) {
                }
                break;
            case WIDTH_INDEX:
                try {
                    width = Math.round(Float.parseFloat(data));
                    buildLayoutParams(null);
                } catch (NumberFormatException ignored) {
                }
                break;
            case HEIGHT_INDEX:
                try {
                    height = Math.round(Float.parseFloat(data));
                    buildLayoutParams(null);
                } catch (NumberFormatException ignored) {
                }
                break;
        }
    }

    private void loadImage(int imageId) {
        final WeakReference<ImageView> reference = new WeakReference<>(imageView);
        Logix.getInstance().getImage(imageId, new ICallback() {
            @Override
            public void success(final Object object) {
                if (!(object instanceof Bitmap)) return;
                // The image may arrive off the UI thread.
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = reference.get();
                        if (view != null) view.setImageBitmap((Bitmap) object);
                    }
                });
            }

            @Override
            public void failure() {
            }
        });
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) params = mView.getLayoutParams();
        if (params == null) params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = width > 0 ? Visual.dptopx(mContext.getResources(), width) : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = height > 0 ? Visual.dptopx(mContext.getResources(), height) : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        }
        mView.setLayoutParams(params);
    }

    @Override
    public void failBinding(Binding binding) {
    }
}
