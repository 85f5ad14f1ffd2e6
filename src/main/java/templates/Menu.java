/*
 * Menu is a LinearLayout element that fills its parent and uses binding 2 to lock or unlock the
 * screen manager's menu.
 */
package templates;

import android.content.Context;
import android.view.ViewGroup;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.managers.IScreenManager;

public class Menu extends LinearLayout {

    private String mode;

    public Menu(Context context, Element elementDescription, Configuration configuration) {

        super(context, elementDescription, configuration);

        // Fills the parent in both directions.
        mView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setBindingValue(int ndx, Binding bind, Dataset dataset) {
        super.setBindingValue(ndx, bind, dataset);

        String data = getData(bind, dataset);

        // Only index 2 is handled here; the base class gets every index first.
        switch (ndx) {
            case 2:
                setMode(data);
        }

    }

    public void setMode(final String mode) {
        this.mode = mode;

        // "1" locks the menu; any other value, null included, unlocks it.
        Logix.getInstance().getScreenManager().setMode(mode != null && mode.equals("1") ? IScreenManager.MenuMode.LOCK : IScreenManager.MenuMode.UNLOCK);
    }
}
