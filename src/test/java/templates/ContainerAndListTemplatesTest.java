package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static templates.Tpl.b;
import static templates.Tpl.cookie;
import static templates.Tpl.cookieField;
import static templates.Tpl.cookieIs;
import static templates.Tpl.event;
import static templates.Tpl.label;
import static templates.Tpl.pad;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import ru.selnetec.lk.AppRunner;

/** J7: containers, lists, pagers and tabs built through ElementBuilder in a running MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ContainerAndListTemplatesTest.FrameworkTabHost.class, ContainerAndListTemplatesTest.FrameworkTabSpec.class})
public class ContainerAndListTemplatesTest {
    /** Robolectric's TabHost shadow fakes tabs outside a window; these empty shadows let the platform's TabHost run. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    private static AppRunner app;

    @Before
    public void start() throws Exception {
        if (app == null) {
            app = AppRunner.started();
        }
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    @Test
    public void containersShowTheirChildrenAndFireTheirEvents() throws Exception {
        ExtElement screen = app.build(AppRunner.element("element_id: 500 configurations { configuration_id: 500 template: 0"
                + b("FF112233") + event(7, cookie("screen", "created")) + label(501, "On the screen") + " }"));
        assertEquals(0xFF112233, ((ColorDrawable) screen.getView().getBackground()).getColor());
        assertTrue(AppRunner.texts(screen.getView()).contains("On the screen"));
        assertTrue(cookieIs("screen", "created"));

        ExtElement scroll = app.build(AppRunner.element("element_id: 510 configurations { configuration_id: 510 template: 13"
                + b("4", "0", "1", "1", "2", "FF00FF00", "FFEEEEEE") + label(511, "Scrolled") + " }"));
        assertTrue(scroll.getView() instanceof NestedScrollView);
        assertTrue(AppRunner.texts(scroll.getView()).contains("Scrolled"));
        assertTrue(scroll.getView().getBackground() instanceof GradientDrawable);

        ExtElement swipe = app.build(AppRunner.element("element_id: 515 configurations { configuration_id: 515 template: 11"
                + event(1, cookie("swipe", "refreshed")) + label(516, "Pull me") + " }"));
        assertTrue(AppRunner.texts(swipe.getView()).contains("Pull me"));
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe.getView(), "mListener").onRefresh();
        assertTrue(cookieIs("swipe", "refreshed"));

        ExtElement grid = app.build(AppRunner.element("element_id: 520 configurations { configuration_id: 520 template: 49" + b("0", "0", "8 4")
                        + " children { element_id: 521 configurations { configuration_id: 521 template: 45" + pad(3) + b("Box A")
                        + " bindings { type: 1 value: \"52\" } " + event(0, cookie("box", "A")) + " } }"
                        + " children { element_id: 522 configurations { configuration_id: 522 template: 45" + pad(3) + b("Box B")
                        + " bindings { type: 1 value: \"52\" index: 1 } " + event(0, cookie("box", "B")) + " } } }"),
                AppRunner.dataset("dataset_id: 52 rows { fields: \"100 min\" fields: \"5 GB\" }"));
        Tpl.show(app, grid.getView());
        GridView gridView = grid.getView().findViewById(ru.selnetec.lk.R.id.gvBox);
        assertEquals(2, gridView.getNumColumns());
        assertEquals("[Box A, 100 min, Box B, 5 GB]", AppRunner.texts(grid.getView()).toString());
        View boxB = gridView.getChildAt(1);
        boxB.performClick();
        assertTrue(cookieIs("box", "B"));
    }

    /** Tab over TabViews, the bottom tab bar and the list-row cards. */
    @Test
    public void tabsAndRowsShowTheirBindingsAndFireTheirEvents() throws Exception {
        ExtElement tab = app.build(AppRunner.element("element_id: 600 configurations { configuration_id: 600 template: 6"
                + b("0", "0", "48", "14", "FF777777", "Lato-Regular", "FFFFFFFF", "0", "FFE30611", "FF000000", "FFFFFFFF", "2", "FF000000")
                + event(1, cookieField("tab", 7))
                + tabView(601, "First", label(611, "Page one"))
                + tabView(602, "Second", label(612, "Page two"))
                // a page whose first child builds to nothing (no configuration) still gets its tab
                + tabView(603, "Third", "children { element_id: 613 } " + label(614, "Page three")) + " }"));
        TabHost host = (TabHost) tab.getView();
        Tpl.show(app, host);
        assertEquals(3, host.getTabWidget().getTabCount());
        assertEquals("First", title(host, 0));
        assertEquals("Third", title(host, 2));
        assertTrue(AppRunner.texts(host.getTabContentView()).contains("Page one"));
        int underline = Math.round(2 * host.getResources().getDisplayMetrics().density);
        assertEquals(underline, strokeWidth(host, 0));
        assertEquals(0, strokeWidth(host, 1));
        host.setCurrentTab(1);
        assertTrue(cookieIs("tab", "1"));
        assertTrue(AppRunner.texts(host.getTabContentView()).contains("Page two"));
        assertEquals(0, strokeWidth(host, 0));
        assertEquals(underline, strokeWidth(host, 1));

        Tpl.cachedImage(4402, 24, 24);
        ExtElement bar = app.build(AppRunner.element("element_id: 620 configurations { configuration_id: 620 template: 153"
                + b("1", "1", "FFFFFFFF", "FFE30611", "1")
                + " children { element_id: 621 configurations { configuration_id: 621 template: 154" + b("Home", "4402", "56", "FF777777", "1")
                + event(0, cookie("bar", "home")) + " } }"
                + " children { element_id: 622 configurations { configuration_id: 622 template: 154" + b("Pay", "", "56", "FF777777", "1")
                + event(0, cookie("bar", "pay")) + " } } }"));
        BottomNavigationView nav = (BottomNavigationView) bar.getView();
        Tpl.show(app, nav);
        assertEquals(2, nav.getMenu().size());
        assertEquals("Home", nav.getMenu().getItem(0).getTitle().toString());
        assertTrue(nav.getMenu().getItem(1).isChecked());
        assertTrue(nav.getMenu().getItem(0).getIcon() != null);
        ((ViewGroup) nav.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(cookieIs("bar", "home"));

        ExtElement row = app.build(AppRunner.element("element_id: 630 configurations { configuration_id: 630 template: 93"
                + pad(1) + b("4 8", "Roaming") + pad(7) + b("Abroad") + pad(21) + b("2")
                + event(0, cookie("row", "roaming")) + " }"));
        assertEquals("[Roaming, Abroad]", AppRunner.texts(row.getView()).toString());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) row.getView().getLayoutParams();
        assertEquals(Math.round(8 * host.getResources().getDisplayMetrics().density), margins.leftMargin);
        row.getView().performClick();
        assertTrue(cookieIs("row", "roaming"));

        Tpl.image(4401, 16, 16);
        ExtElement tariff = app.build(AppRunner.element("element_id: 640 configurations { configuration_id: 640 template: 52"
                + pad(2) + b("Smart") + pad(12) + b("All inclusive") + pad(4) + b("4401", "500", "RUB") + event(0, cookie("tariff", "smart")) + " }"));
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(tariff.getView()).toString().contains("500\u00A0RUB"), 10000));
        assertTrue(AppRunner.texts(tariff.getView()).containsAll(java.util.Arrays.asList("Smart", "All inclusive")));
        tariff.getView().findViewById(ru.selnetec.lk.R.id.tariff_description_body).performClick();
        assertTrue(cookieIs("tariff", "smart"));

        ExtElement option = app.build(AppRunner.element("element_id: 650 configurations { configuration_id: 650 template: 55"
                + pad(2) + b("100", "", "FF000000", "", "20", "GB", "FF777777", "", "12", "Internet") + pad(4) + b("5") + pad(1) + b("SMS") + pad(2) + b("per month") + " }"));
        assertTrue(AppRunner.texts(option.getView()).containsAll(java.util.Arrays.asList("100\u00A0GB", "Internet", "5\u00A0SMS", "per month")));
    }

    private static String tabView(int id, String title, String children) {
        return " children { element_id: " + id + " configurations { configuration_id: " + id + " template: 10" + pad(2) + b(title) + " " + children + " } }";
    }

    private static String title(TabHost host, int index) {
        return ((TextView) host.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title)).getText().toString();
    }

    /** Width of the underline stroke the indicator's background draws. */
    private static int strokeWidth(TabHost host, int index) {
        LayerDrawable layers = (LayerDrawable) host.getTabWidget().getChildTabViewAt(index).getBackground();
        Drawable border = layers.findDrawableByLayerId(ru.selnetec.lk.R.id.border);
        return ReflectionHelpers.<Integer>getField(border.getConstantState(), "mStrokeWidth");
    }
}
