/*
 * Shows the view of the first child element in an AlertDialog while binding 0 holds "1", and
 * dismisses it otherwise. setShow builds the dialog on the first show and reuses it while it
 * exists. It drops the dialog on hide, so the next show rebuilds it. At the end of each call the
 * show flag is set to whether the dialog is actually on screen.
 */
package templates;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;

public class Dialogs extends ExtElement {

    private AlertDialog dialog;
    private boolean show = false;

    public Dialogs(Context context, Element element, Configuration config) {
        super(context, element, config);
        init();
    }

    @Override
    public void init() {

    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int bindingIndex, Binding binding, Dataset data) {
        super.setBindingValue(bindingIndex, binding, data);

        String value = getData(binding, data);

        switch (bindingIndex) {
            case 0:
                try {
                    // A null value throws here and is treated as hide.
                    setShow(value.equals("1"));
                } catch (NullPointerException e) {
                    setShow(false);
                }
                break;
            default:
                break;
        }
    }

    public void setShow(boolean show) {
        this.show = show;
        if (show) {
            // Exceptions while building or showing are swallowed; the final line then records the
            // real state.
            try {
                if (dialog == null) {
                    build();
                } else {
                    // A dialog closed some other way stays non-null and is shown again rather than
                    // rebuilt.
                    dialog.show();
                }
            } catch (Exception e) {

            }
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                // Dropping the dialog makes the next show rebuild it from the child's current
                // view.
                dialog = null;
            }
        }

        this.show = dialog != null && dialog.isShowing();
    }

    private void build() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        // With no children no dialog is created, so show ends up false.
        if (getChildren().size() > 0) {
            ExtElement child = getChildren().get(0);
            View v = child.getView();
            // A view can have only one parent, so it is detached from its current layout before
            // being placed in the dialog.
            if (v != null && v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            alertDialog.setView(v);
            dialog = alertDialog.create();
            dialog.show();
        }
    }

}
