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

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;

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
                + b("0", "0", "48", "14", "FF777777", "Lato-Regular", "FFFFFFFF", "0", "FFE30613", "FF000000", "FFFFFFFF", "2", "FF000000")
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
                + b("1", "1", "FFFFFFFF", "FFE30613", "1")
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

    /** J13: the templates no builder case creates, constructed as their constructors ask. */
    @Test
    public void classesTheBuilderNeverCreatesShowWhatTheyAreGiven() throws Exception {
        Context context = app.activity();

        ExtElement member = create(GroupMemberInfo.class, "element_id: 900 configurations { configuration_id: 900 }");
        member.setBindingValue(2, constantBinding("Anna"), null);
        member.setBindingValue(7, constantBinding("Owner"), null);
        assertEquals("[Anna, Owner]", AppRunner.texts(member.getView()).toString());

        // getElement reaches the action manager's UPDATE value path; the actions after it still run
        ExtElement link = create(Link.class, elementReporting(901, "link"));
        link.setBindingValue(0, constantBinding("70"), AppRunner.dataset("dataset_id: 70 rows { fields: \"FF0000FF\" fields: \"14\" fields: \"1\""
                + " fields: \"Terms\" fields: \"Lato-Regular\" fields: \"2\" }"));
        assertEquals("Terms", ((Button) link.getView()).getText().toString());
        assertEquals(0xFF0000FF, ((Button) link.getView()).getCurrentTextColor());
        ExtElement payment = create(PaymentCodeLayout.class, elementReporting(902, "payment"));
        assertTrue(AppRunner.texts(payment.getView()).contains(context.getString(R.string.payment_code_send)));
        ExtElement salon = create(SalonDescription.class, elementReporting(903, "salon"));
        ExtElement splash = create(SplashLayout.class, elementReporting(904, "splash"));
        assertTrue(((ImageView) splash.getView().findViewById(R.id.splash_img)).getDrawable() != null);
        ExtElement tariffs = create(TariffListViewLayout.class, elementReporting(905, "tariffs"));
        assertTrue(tariffs.getView().findViewById(R.id.tariff_list_view) instanceof ListView);
        for (ExtElement element : new ExtElement[] {link, payment, salon, splash, tariffs}) {
            element.event(EventType.CREATED);
        }
        for (String name : new String[] {"link", "payment", "salon", "splash", "tariffs"}) {
            assertTrue(name, cookieIs(name, "ok"));
        }

        ExtElement list = create(Listview.class, "element_id: 910 configurations { configuration_id: 910 main_dataset_id: 71"
                + " children { element_id: 911 configurations { configuration_id: 911 template: 22" + b("0", "0", "1", "1", "FF000000", "14", "1")
                + " bindings { type: 1 value: \"71\" } " + event(0, " actions { type: 4" + b("row") + " bindings { type: 1 value: \"71\" } }") + " } } }");
        ConcurrentHashMap<Integer, Dataset> pool = new ConcurrentHashMap<>();
        pool.put(71, AppRunner.dataset("dataset_id: 71 rows { fields: \"Moscow\" } rows { fields: \"Kazan\" } rows { fields: \"Sochi\" }"));
        list.setPoolDataset(pool);
        ListView listView = (ListView) list.getView();
        Tpl.show(app, listView);
        assertEquals("[Moscow, Kazan, Sochi]", AppRunner.texts(listView).toString());
        listView.performItemClick(listView.getChildAt(2), 2, 0);
        assertTrue(cookieIs("row", "Kazan"));
        assertTrue(create(ListViewItemTwoTextviews.class, "element_id: 912").getView().findViewById(R.id.item_price) != null);
        assertTrue(create(ListViewThreeInItem.class, "element_id: 913").getView().findViewById(R.id.item_price_three) != null);
        assertTrue(create(ListViewThreeIn.class, "element_id: 914").getView().findViewById(R.id.list_view_two_in_item) instanceof ListView);
        assertTrue(create(ListViewTwoTextviewsInItem.class, "element_id: 915").getView().findViewById(R.id.list_view_two_in_item) instanceof ListView);
        assertTrue(create(TariffListItemLayout.class, "element_id: 916").getView().findViewById(R.id.tariff_list_group) instanceof TextView);
        assertTrue(create(SalonMapLayout.class, "element_id: 917").getView().findViewById(R.id.salon_map) instanceof WebView);
        assertTrue(create(SegmentControlLayout.class, "element_id: 918").getView().findViewById(R.id.segment_control) instanceof TabHost);

        ExtElement rating = create(RatingBar.class, "element_id: 920");
        rating.setBindingValue(2, constantBinding("4"), null);
        assertEquals("4.0", rating.getField(0));

        ExtElement search = create(SearchBar.class, "element_id: 921 configurations { configuration_id: 921" + event(1, cookieField("search", 11)) + " }");
        search.setBindingValue(2, constantBinding("Find an office"), null);
        search.setBindingValue(11, constantBinding("Tverskaya"), null);
        assertEquals("Find an office", ((EditText) search.getView().findViewById(R.id.search_bar)).getHint().toString());
        assertTrue(cookieIs("search", "Tverskaya"));

        ExtElement spinner = create(SelectorSpinner.class, "element_id: 922 configurations { configuration_id: 922 }");
        spinner.setBindingValue(7, constantBinding("FF000000"), null);
        spinner.setBindingValue(46, constantBinding("a;b"), null);
        spinner.setBindingValue(47, constantBinding("Alpha;Beta"), null);
        spinner.setBindingValue(20, constantBinding("b"), null);
        spinner.setBindingValue(48, constantBinding(";"), null);
        Tpl.show(app, spinner.getView());
        TextView shown = (TextView) ((Spinner) spinner.getView()).getSelectedView();
        assertEquals("Beta", shown.getText().toString());
        assertTrue(shown.getTextSize() > 0);
        assertTrue(AppRunner.waitFor(() -> "b".equals(spinner.getField(20)), 5000));

        ExtElement squares = create(SquareList.class, "element_id: 923");
        squares.addChild(app.build(AppRunner.element("element_id: 924 configurations { configuration_id: 924 template: 22"
                + b("0", "0", "1", "1", "FF000000", "14", "1", "In the square") + " }")));
        assertEquals("[In the square]", AppRunner.texts(squares.getView()).toString());

        ExtElement switcher = create(SwitcherWithText.class, "element_id: 925 configurations { configuration_id: 925"
                + event(1, cookie("segment", "clicked")) + " }");
        switcher.setBindingValue(3, constantBinding("14"), null);
        switcher.setBindingValue(4, constantBinding("FF000000"), null);
        switcher.addChild(app.build(AppRunner.element("element_id: 926 configurations { configuration_id: 926 template: 21"
                + b("0", "0", "0", "0", "48", "0", "FFFFFFFF", "FF000000", "14", "2", "Day") + " }")));
        switcher.addChild(app.build(AppRunner.element("element_id: 927 configurations { configuration_id: 927 template: 21"
                + b("0", "0", "0", "0", "48", "0", "FFFFFFFF", "FF000000", "14", "2", "Month") + " }")));
        assertEquals("[Day, Month]", AppRunner.texts(switcher.getView()).toString());
        ViewGroup segments = switcher.getView().findViewById(R.id.segmet_control_group);
        segments.getChildAt(1).performClick();
        assertTrue(cookieIs("segment", "clicked"));

        CustomCalendar calendar = new CustomCalendar(context);
        calendar.dataPickerInit();
        DatePicker picker = calendar.findViewById(R.id.datePicker1);
        picker.updateDate(2020, Calendar.MARCH, 15);
        assertEquals("15.03.2020", ((TextView) calendar.findViewById(R.id.dateFromTv)).getText().toString());
        // the To tab opens on the To date, which keeps its value
        calendar.findViewById(R.id.dateTo).performClick();
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime()),
                ((TextView) calendar.findViewById(R.id.dateToTv)).getText().toString());
        picker.updateDate(2020, Calendar.APRIL, 20);
        assertEquals("20.04.2020", ((TextView) calendar.findViewById(R.id.dateToTv)).getText().toString());

        NestedListView nested = new NestedListView(context);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            rows.add("Row " + i);
        }
        nested.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        View row = nested.getAdapter().getView(0, null, nested);
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        nested.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(nested.getMaxListItemsView() * (row.getMeasuredHeight() + nested.getDividerHeight()), nested.getMeasuredHeight());

        SquareLinearLayout square = new SquareLinearLayout(context);
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, square.getMeasuredHeight());
    }

    /** An element whose CREATED event runs an UPDATE value for another element, then sets the cookie name = ok. */
    private static String elementReporting(int id, String name) {
        return "element_id: " + id + " configurations { configuration_id: " + id
                + event(7, " actions { type: 2" + b("3", "1", "999999", "x") + " }" + cookie(name, "ok")) + " }";
    }

    private static Binding constantBinding(String value) {
        return Binding.newBuilder().setValue(value).build();
    }

    private static ExtElement create(Class<? extends ExtElement> type, String element) throws Exception {
        Element parsed = AppRunner.element(element);
        Configuration configuration = parsed.getConfigurationsCount() > 0 ? parsed.getConfigurations(0) : Configuration.getDefaultInstance();
        Constructor<? extends ExtElement> constructor = type.getDeclaredConstructor(Context.class, Element.class, Configuration.class);
        return constructor.newInstance(app.activity(), parsed, configuration);
    }
}
