/*
 * Extends ScrollLayout without adding state, passing construction straight through; its
 * setBindingValue override is empty, so bound dataset values have no effect here.
 */
package templates;

import android.content.Context;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class MenuList extends ScrollLayout {
    public MenuList(Context mContext, Element mBase, Configuration mConfiguration) {
        super(mContext, mBase, mConfiguration);
    }

    @Override
    public void setBindingValue(int subIndex, Binding binding, Dataset dataset) {
    }
}
