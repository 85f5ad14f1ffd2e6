/*
 * Wraps child elements in a SwipeRefreshLayout that serves as mView. The constructor picks the
 * actions of the type-1 event and runs them on each pull-to-refresh, then hides the progress
 * indicator at once, so the spinner does not stay visible while the actions run. Bindings set
 * padding and margins, and the configured alignment is applied as a RelativeLayout rule.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import java.util.List;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.UtilDisplay;

public class SwipeLayout extends ExtElement {
    private final SwipeRefreshLayout swipe;
    /**
     * Pull distance in dp that triggers a refresh; it is converted to pixels in the constructor.
     */
    private static final int SWIPE_DENSITY = 250;

    public SwipeLayout(final Context context, Element element, Configuration configuration) {
        super(context, element, configuration);

        swipe = new SwipeRefreshLayout(context);
        mView = swipe;

        List<Action> onChange = null;
        // If several type-1 events exist, the loop keeps the last one's actions; with none, a
        // refresh only hides the progress.
        for (Event event : configuration.getEventsList()) {
            switch (event.getType()) {
                case 1:
                    onChange = event.getActionsList();
                    break;
            }
        }

        final List<Action> finalOnChange = onChange;
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (finalOnChange != null) {
                    Logix.getInstance().getActionManager().putActions(finalOnChange, SwipeLayout.this);
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        //отключаем прогресс т.к. он показываться не передумал
                        swipe.setRefreshing(false);
                    }
                });
            }
        });
        //растягиваем зону срабатывания события pull to refresh
        swipe.setDistanceToTriggerSync(UtilDisplay.dpToPx(SWIPE_DENSITY));
    }

    @Override
    void init() {

    }


    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public void setBindingValue(int bindingField, Binding binding, Dataset dataset) {
        switch (bindingField) {
            case 0:
                String padding = binding.getValue();
                setPadding(padding);
                break;
            case 1:
                String margins = binding.getValue();
                setMargins(margins);
                buildLayoutParams();
                break;
        }
    }

    private void buildLayoutParams() {
        // Existing params must be RelativeLayout params; otherwise both dimensions start as
        // MATCH_PARENT. mAlign is passed as a RelativeLayout rule verb.
        android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) swipe.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        layoutParams.addRule(mAlign);
        swipe.setLayoutParams(layoutParams);
    }

    @Override
    public void addChild(ExtElement element) {
        super.addChild(element);
        swipe.addView(element.getView());
    }

    @Override
    public int getAlign() {
        return mAlign;
    }

    @Override
    public void setLayotParams(ViewGroup.MarginLayoutParams params) {
        super.setLayotParams(params);
        // The centre rule is added to the caller's params object before it is applied.
        if (params instanceof android.widget.RelativeLayout.LayoutParams) {
            ((android.widget.RelativeLayout.LayoutParams) params).addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        }
        swipe.setLayoutParams(params);
    }
}
