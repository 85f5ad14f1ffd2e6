package templates;

import android.content.Context;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

/**
 * An element with no view and no bindings, used only to carry datasets (e.g. push data).
 */
public class EmptyElement extends ExtElement {

    public EmptyElement(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
    }

    @Override
    public void setBindingValue(int bindingNumber, Binding binding, Dataset dataset) {
    }

    @Override
    public void failBinding(Binding binding) {
    }

    @Override
    public void init() {
    }
}
