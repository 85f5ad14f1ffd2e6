/*
 * Supplies a splash-screen element: the constructor passes its arguments to ExtElement and then
 * runs init, which inflates the splash layout into mView and then looks up the image view in that
 * fresh tree, so initViews must always follow the inflate.
 */
package templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.lk.R;

/**
 * Inflates the splash layout and keeps only its image view. It takes no bindings and reports
 * alignment 0.
 */
public class SplashLayout extends ExtElement {

    private ImageView splashImg;
    private Bitmap image;

    public SplashLayout(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        this.init();
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent means no layout params are attached here; whichever container adds mView
        // has to supply them.
        mView = inflater.inflate(R.layout.splash, null);

        initViews();
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int bindingField, Binding binding, Dataset dataset) {
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    private void initViews() {
        splashImg = (ImageView) mView.findViewById(R.id.splash_img);
    }

    @Override
    public int getAlign() {
        return 0;
    }
}
