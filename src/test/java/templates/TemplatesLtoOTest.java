package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static templates.Tpl.b;
import static templates.Tpl.cookie;
import static templates.Tpl.image;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;

/** J7: templates L to O (and the map and menu families) built through ElementBuilder in a running MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TemplatesLtoOTest {
    private static AppRunner app;
    private static android.widget.LinearLayout host;
    /** Offices and shops, served by the server too, so that updates fetch them. */
    private static final String OFFICES = "dataset_id: 30 rows { fields: \"Near\" fields: \"55.753559\" fields: \"37.609218\" }"
            + " rows { fields: \"Far A\" fields: \"55.8\" fields: \"37.609218\" } rows { fields: \"Far B\" fields: \"55.8\" fields: \"37.609218\" }";
    private static final String SHOPS = "dataset_id: 31 rows { fields: \"Lenina 5\" fields: \"55.75\" fields: \"37.61\" fields: \"1\" }"
            + " rows { fields: \"Mira 7\" fields: \"55.76\" fields: \"37.62\" fields: \"2\" }";
    /** An image the server serves (written beside its data file). */
    private static final int IMAGE_ID = 7207201;

    @Before
    public void launchOnce() throws Exception {
        if (app != null) return;
        app = new AppRunner(""
                + "actions { type: 1 bindings { value: \"1\" } bindings { value: \"1\" index: 1 } }\n"
                + "menu_element_id: 50\n"
                + "elements { element_id: 1 configurations { template: 0 bindings { value: \"FFFFFFFF\" } } }\n"
                + "elements { " + el(50, 4, b(null, null, "0"), ""
                + child(el(51, 41, b(null, null, "FFFFFFFF", "FF000000", "14", "1", "Menu title"), ""))
                + child(el(52, 73, b("Ivan", "4951234567", null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, "1", "+7 (XXX) XXX-XX-XX", "X"),
                        click(toast("icon")) + click(toast("profile"))))
                + child(el(53, 1, b("Main"), click(toast("menu item"))))
                + child(el(54, 42, b(), child(el(55, 1, b("Settings"), ""))))) + " }\n"
                + "datasets { " + OFFICES + " }\ndatasets { " + SHOPS + " }\n");
        for (int i = 0; i < 3; i++) image(IMAGE_ID + i, 8, 8);
        final MainActivity activity = app.launch();
        assertTrue(until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) != null, 30000));
        host = new android.widget.LinearLayout(activity);
        host.setOrientation(android.widget.LinearLayout.VERTICAL);
        activity.addContentView(host, new ViewGroup.LayoutParams(-1, -1));
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    @Test
    public void menuIsBuiltIntoTheDrawerAndItsItemsRunActions() throws Exception {
        ((android.support.v4.widget.DrawerLayout) app.activity().findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        View drawer = app.activity().findViewById(R.id.nvView);
        assertTrue(until(() -> AppRunner.texts(drawer).contains("Main"), 10000));
        assertEquals(Arrays.asList("Menu title", "Ivan", "+7 (495) 123-45-67", "Main", "Settings"), AppRunner.texts(drawer));
        ExtElement menu = Logix.getInstance().getScreenManager().getMenu();
        menu.getView().findViewById(R.id.profile_name).performClick();
        assertTrue(toastShown("profile"));
        clickText(drawer, "Main");
        assertTrue(toastShown("menu item"));

        // NavHeaderLayout with a bottom border and no background; its navigation tap updates its own title
        ExtElement header = show(el(310, 12, b(null, null, "Tariffs", null, null, null, null, null, null, null, null, null, null, "2", "FFCCCCCC"),
                click(updateSelf(310, 2, "Roaming"))));
        android.support.v7.widget.Toolbar toolbar = header.getView().findViewById(R.id.toolbar);
        assertEquals(0, ((android.graphics.drawable.LayerDrawable) toolbar.getBackground()).getLayerInsetBottom(1));
        assertEquals("Tariffs", text(header.getView(), R.id.toolbar_title));
        clickNavigation(toolbar);
        assertTrue(until(() -> text(header.getView(), R.id.toolbar_title).equals("Roaming"), 5000));

        // NavBarImage shows its text; a tap runs its actions, here binding an image that arrives on the network thread
        // while the item is on screen: the connection is kept and serves the next image
        ExtElement image = show(el(320, 112, b(null, null, null, null, null, null, null, null, "Help"),
                click(toast("help") + updateSelf(320, 3, "" + (IMAGE_ID + 1)))));
        assertTrue(AppRunner.texts(host).contains("Help"));
        long starts = starts();
        image.getView().performClick();
        assertTrue(toastShown("help"));
        assertTrue(until(() -> ((TextView) image.getView()).getCompoundDrawables()[2] != null, 5000));
        ExtElement next = show(el(321, 112, b(null, null, null, "" + (IMAGE_ID + 2)), ""));
        assertTrue(until(() -> ((TextView) next.getView()).getCompoundDrawables()[2] != null, 5000));
        assertEquals(starts, starts());
    }

    @Test
    public void textsShowTheirBindingsAndRunTheirActions() throws Exception {
        // A label in a column keeps a wrapped height
        ExtElement column = show(el(100, 3, b(), child(el(101, 22, b(null, null, null, null, null, null, null, "Hello <b>world</b>"), click(toast("label"))))));
        View label = column.getChildren().get(0).getView();
        assertTrue(AppRunner.texts(host).contains("Hello world"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, label.getLayoutParams().height);
        label.performClick();
        assertTrue(toastShown("label"));
        // A label whose alignment comes from a dataset not loaded yet still shows its text
        ExtElement pending = show(el(102, 22, b(null, null, "@40:0", null, null, null, null, "Pending"), ""));
        assertEquals(Arrays.asList("Pending"), AppRunner.texts(pending.getView()));

        // MainBalanceHeader: sum from the dataset with its currency, date; the avatar tap updates its own date
        ExtElement balance = show(el(110, 48, b("FFFFFFFF", "FF000000", "Lato-Regular", "24", null, null, null, "@20:0", "RUB", "on 1 May",
                null, null, null, null, null, null, null, null, "Lato-Bold"), click(updateSelf(110, 9, "Paid"))),
                "dataset_id: 20 rows { fields: \"120\" }");
        assertEquals("120\u00A0RUB", text(balance.getView(), R.id.balance));
        assertEquals("on 1 May", text(balance.getView(), R.id.comment));
        balance.getView().findViewById(R.id.pic).performClick();
        assertTrue(until(() -> text(balance.getView(), R.id.comment).equals("Paid"), 5000));

        // MainPaiProgress: value of total, unit and title; a tap updates its own title
        ExtElement pie = show(el(120, 44, b(null, null, "200", "50", null, null, "GB", null, null, null, "Internet"), click(updateSelf(120, 10, "Roaming"))));
        assertEquals(Arrays.asList("50", "GB", "Internet"), AppRunner.texts(pie.getView()));
        assertEquals(25f, ((com.mikhaellopez.circularprogressbar.CircularProgressBar) pie.getView().findViewById(R.id.circleProcess)).getProgress(), 0.01f);
        pie.getView().performClick();
        assertTrue(until(() -> text(pie.getView(), R.id.circleProcess_title).equals("Roaming"), 5000));
    }

    @Test
    public void containersLayOutTheirChildrenAndRunTheirActions() throws Exception {
        // A column (vertical without an orientation binding) shares its height among weighted children by weight,
        // a row (orientation 2) its width
        String weight = b(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "1");
        String wrappedLabel = b(null, null, null, null, null, null, null, "Top", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "-1");
        String children = child(el(201, 3, weight, child(el(202, 22, wrappedLabel, ""))))
                + child(el(203, 3, weight.replace("\"1\"", "\"2\""), child(el(204, 22, wrappedLabel.replace("Top", "Bottom"), ""))));
        ExtElement column = build(el(200, 3, b(), click(toast("column")) + children));
        ExtElement row = build(el(205, 3, b(null, null, null, null, null, null, null, null, null, "2"), children));
        host.removeAllViews();
        host.addView(column.getView(), new android.widget.LinearLayout.LayoutParams(-1, 300));
        host.addView(row.getView());
        until(() -> false, 100);
        View top = column.getChildren().get(0).getView();
        View bottom = column.getChildren().get(1).getView();
        assertTrue(top.getWidth() > 0 && bottom.getWidth() > 0);
        assertEquals(Arrays.asList(100, 200), Arrays.asList(top.getHeight(), bottom.getHeight()));
        View left = row.getChildren().get(0).getView();
        View right = row.getChildren().get(1).getView();
        assertTrue(left.getHeight() > 0 && right.getHeight() > 0);
        assertEquals(Arrays.asList(213, 427), Arrays.asList(left.getWidth(), right.getWidth()));
        column.getView().performClick();
        assertTrue(toastShown("column"));

        // Layers shows only the layer its binding selects
        show(el(210, 96, b(null, null, "1"),
                child(el(211, 97, b(), child(el(212, 22, b(null, null, null, null, null, null, null, "First"), ""))))
                + child(el(213, 97, b(), child(el(214, 22, b(null, null, null, null, null, null, null, "Second"), ""))))));
        assertEquals(Arrays.asList("Second"), AppRunner.texts(host));

        // The language list: rows from the dataset, the stored language checked, margins applied; a tap hands on the row's language
        Logix.getInstance().getLocalStorage().setStringValue("lang", "de");
        ExtElement list = show(el(220, 60, b(), "main_dataset_id: 40 " + child(el(221, 61,
                b(null, "4", "@40:1", null, null, null, null, "-2", "-1", null, null, null, null, null, null, null, null, "@40:0", "@40:0"),
                click(cookieFromField("picked_lang", 17))))),
                "dataset_id: 40 rows { fields: \"en\" fields: \"English\" } rows { fields: \"de\" fields: \"Deutsch\" }");
        ViewGroup rows = (ViewGroup) list.getView();
        assertEquals(Arrays.asList("English", "Deutsch"), AppRunner.texts(rows));
        android.widget.CheckedTextView english = (android.widget.CheckedTextView) rows.getChildAt(0);
        assertEquals(Arrays.asList(false, true), Arrays.asList(english.isChecked(), ((android.widget.CheckedTextView) rows.getChildAt(1)).isChecked()));
        assertEquals(8, ((ViewGroup.MarginLayoutParams) english.getLayoutParams()).topMargin);
        english.performClick();
        assertTrue(until(() -> "en".equals(cookie("picked_lang")), 5000));
    }

    @Test
    public void buttonsAndLinksShowTheirTextsAndRunTheirActions() throws Exception {
        ExtElement link = show(el(300, 53, b(null, null, "Tariffs"), click(toast("tariffs"))));
        assertEquals(Arrays.asList("Tariffs"), AppRunner.texts(host));
        link.getView().performClick();
        assertTrue(toastShown("tariffs"));

        ExtElement countries = show(el(301, 62, b(null, null, null, "Countries"), click(toast("countries"))));
        assertEquals(Arrays.asList("Countries"), AppRunner.texts(host));
        countries.getView().performClick();
        assertTrue(toastShown("countries"));

        // A switch row in a dataset list keeps its bound state beside a black bottom border; toggling runs its actions
        ExtElement list = show(el(330, 5, b(), "main_dataset_id: 50 " + child(el(331, 72,
                b("@50:0", null, null, "Roaming", null, null, null, null, null, null, null, null, null, null, "000000"), click(toast("switched"))))),
                "dataset_id: 50 rows { fields: \"1\" }");
        assertEquals(Arrays.asList("Roaming"), AppRunner.texts(host));
        android.widget.Switch toggle = list.getView().findViewById(R.id.switchView);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertTrue(toastShown("switched"));
        // Lists over a served main dataset the pool lacks (as on a screen) show its rows when first built
        for (int template : new int[] {5, 63, 113}) {
            show(el(333, template, b(), "main_dataset_id: 31 " + child(el(334, 22, b(null, null, null, null, null, null, null, "@31:0"), ""))));
            assertTrue(until(() -> AppRunner.texts(host).equals(Arrays.asList("Lenina 5", "Mira 7")), 5000));
        }

        // A grey background is not taken for the on-icon's image id
        ExtElement grey = show(el(332, 72, b("1", null, null, "Wi-Fi", null, null, null, null, "808080", null, "" + IMAGE_ID), ""));
        assertTrue(until(() -> grey.getView().findViewById(R.id.switcher).getVisibility() == View.VISIBLE, 5000));
        for (ru.selnetec.net.sis.Packet request : app.server.getRequests()) {
            assertTrue(request.getCommand_ID() != ru.selnetec.net.sis.Packet.COMMAND_IMAGE || request.getOptional_a() != 808080);
        }

        // A bottom border alone is drawn in the bottom colour
        ExtElement underlined = show(el(335, 72, b("1", null, null, "Wi-Fi", null, null, null, null, null, null, null, "0", "1", "FF00FF00", "FFFF0000"), ""));
        android.graphics.drawable.LayerDrawable border = (android.graphics.drawable.LayerDrawable) underlined.getView().getBackground();
        assertEquals(0xFFFF0000, org.robolectric.Shadows.shadowOf((android.graphics.drawable.GradientDrawable) border.getDrawable(0)).getStrokeColor());

        // The sign-in form hands the typed login to its action
        ExtElement form = show(el(340, 146, b(null, null, "Login", "Password", "Sign in"), click(cookieFromField("login", 5))));
        ViewGroup fields = (ViewGroup) form.getView();
        assertEquals(Arrays.asList("Login", "Password"), Arrays.asList(((TextView) fields.getChildAt(0)).getHint().toString(), ((TextView) fields.getChildAt(1)).getHint().toString()));
        ((TextView) fields.getChildAt(0)).setText("ivan");
        clickText(fields, "Sign in");
        assertTrue(until(() -> "ivan".equals(cookie("login")), 5000));
    }

    @Test
    public void cardsAndOptionsShowTheirValues() throws Exception {
        ExtElement option = show(el(400, 108, b(null, null, "Internet", null, null, null, null, "10", null, null, null, "GB",
                null, null, null, null, null, null, null, null, null, null, null, null, "per month"), click(toast("option"))));
        assertEquals(Arrays.asList("Internet", "per month", "10", "GB"), AppRunner.texts(host));
        option.getView().performClick();
        assertTrue(toastShown("option"));

        // A numeric second description keeps the description colour
        ExtElement cell = show(el(401, 103, b("100", null, null, null, "min", null, null, null, null, null, null, null, "50", null, null, null, "SMS",
                null, null, null, "300000"), ""));
        assertEquals(Arrays.asList("100", "min", "50", "SMS", "300000"), AppRunner.texts(host));
        TextView description = cell.getView().findViewById(R.id.second_value_desc);
        assertEquals(app.activity().getResources().getColor(R.color.text_secondary), description.getCurrentTextColor());

        show(el(402, 106, b(null, null, "Speed", null, null, null, "100", "FF000000", "Lato-Regular", "16", "Mbit/s", "FF000000", "Lato-Regular", "12"), ""));
        assertEquals(Arrays.asList("Speed", "100\u00A0Mbit/s"), AppRunner.texts(host));
    }

    @Test
    public void mapsListOfficesByDistanceAndFollowTheLocation() throws Exception {
        // MapOffice: address, metro, notice and hours in one title
        String style = "FF000000";
        ExtElement office = show(el(500, 151, b(null, null, null, null, "Tverskaya 1", style, "16", "Lato-Regular", "Pushkinskaya", style, "14", "Lato-Regular",
                "9-21", style, "14", "Lato-Regular", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "Closed on Sunday", style, "14", "Lato-Regular"), ""));
        assertEquals("Tverskaya 1\n\nPushkinskaya\n\nClosed on Sunday\n\n9-21", text(office.getView(), R.id.title));
        // sections without a font size are left out, the ones after them stay
        ExtElement unsized = show(el(501, 151, b(null, null, null, null, "Tverskaya 1", style, "16", "Lato-Regular", "Pushkinskaya", style, null, "Lato-Regular",
                "9-21", style, "14", "Lato-Regular", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "Closed on Sunday", style, null, "Lato-Regular"), ""));
        assertEquals("Tverskaya 1\n\n9-21", text(unsized.getView(), R.id.title));

        // MapOfficeLayout: offices sorted by distance from the default place with group titles, beside a label on the same dataset
        android.app.Application application = app.activity().getApplication();
        org.robolectric.Shadows.shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ExtElement column = show(el(510, 3, b(), child(el(511, 155, b(), "main_dataset_id: 30 " + child(el(512, 151,
                b(null, null, null, null, "@30:0", style, "16", "Lato-Regular", null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                        "@30:1", "@30:2", null, null, null, null, null, null, null, "1"), ""))))
                + child(el(513, 22, b(null, null, null, null, null, null, null, "@30:0"), ""))), OFFICES);
        ViewGroup list = (ViewGroup) column.getChildren().get(0).getView();
        assertTrue(until(() -> list.getChildCount() == 3, 5000));
        assertEquals(Arrays.asList("Ближайший к вам", "Near", "0 м.", "Далее 3 км ", "Far A", "5.2 км.", "Far B", "5.2 км.", "Near"), AppRunner.texts(column.getView()));
        // a location fix near the far offices re-sorts them: each row shows its own office under its heading
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.8);
        fix.setLongitude(37.609218);
        fix.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.activity().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(until(() -> AppRunner.texts(column.getView()).equals(Arrays.asList("Ближайший к вам", "Far A", "0 м.",
                "Не далее 3 км ", "Far B", "0 м.", "Далее 3 км ", "Near", "5.2 км.", "Near")), 5000));
        // updating the list keeps three offices and leaves the screen's dataset to the label
        column.getChildren().get(0).update();
        until(() -> false, 1000);
        column.rebindingElements();
        until(() -> false, 100);
        assertEquals(3, ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount());
        assertEquals("Near", ((TextView) column.getChildren().get(1).getView()).getText().toString());
        // closing the screen stops the list's location updates
        column.onDestroy();
        assertTrue(!org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.activity().getSystemService(android.content.Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().contains(column.getChildren().get(0)));

        // MapV2 beside a label on the same dataset: shops without a metro binding are listed and can be picked
        ExtElement mapColumn = show(el(520, 3, b(), child(el(521, 14, b(null, null, null, null, "Shops", null, null, null, "m", "km"), "main_dataset_id: 31 "
                + child(el(522, 57, b(null, "@31:1", "@31:2", "@31:3", "@31:0"), ""))))
                + child(el(523, 22, b(null, null, null, null, null, null, null, "@31:0"), ""))), SHOPS);
        ExtElement map = mapColumn.getChildren().get(0);
        map.getView().findViewById(R.id.btn_list).performClick();
        ViewGroup shops = map.getView().findViewById(R.id.shopsList);
        assertTrue(until(() -> AppRunner.texts(shops).containsAll(Arrays.asList("Lenina 5", "Mira 7")), 5000));
        clickText(shops, "Mira 7");
        assertEquals("Mira 7", text(map.getView(), R.id.shopTitleAddress));
        // after an update a search lists the shop once, and the label still reads the first shop
        map.update();
        until(() -> false, 1000);
        map.getView().findViewById(R.id.btn_search).performClick();
        ((TextView) map.getView().findViewById(R.id.search)).setText("Len");
        assertTrue(until(() -> AppRunner.texts(shops).contains("Lenina 5") && !AppRunner.texts(shops).contains("Mira 7"), 5000));
        assertEquals(1, java.util.Collections.frequency(AppRunner.texts(shops), "Lenina 5"));
        mapColumn.rebindingElements();
        assertEquals("Lenina 5", ((TextView) mapColumn.getChildren().get(1).getView()).getText().toString());
    }

    // ---- configuration helpers ----

    static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View clickable = root;
            while (!clickable.hasOnClickListeners()) clickable = (View) clickable.getParent();
            clickable.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }

    static void clickNavigation(android.support.v7.widget.Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
    }


    /** An element with one configuration whose id is the element id. */
    static String el(long id, int template, String bindings, String extra) {
        return "element_id: " + id + " configurations { configuration_id: " + id + " template: " + template + " " + bindings + " " + extra + " }";
    }

    static String child(String element) {
        return "children { " + element + " } ";
    }

    static String click(String actions) {
        return "events { type: 0 " + actions + " } ";
    }

    static String toast(String message) {
        return "actions { type: 13 bindings { value: \"" + message + "\" } } ";
    }

    /** UPDATE value: sets binding slot of the calling element (found by its element id) to value. */
    static String updateSelf(long elementId, int slot, String value) {
        return "actions { type: 2 bindings { value: \"3\" } bindings { value: \"" + elementId + "\" } bindings { value: \"99999\" index: " + slot
                + " } bindings { value: \"" + value + "\" } } ";
    }

    /** SET_COOKIE key = the calling element's field. */
    static String cookieFromField(String key, int field) {
        return "actions { type: 4 bindings { value: \"" + key + "\" } bindings { type: 3 value: \"99999\" index: " + field + " } } ";
    }

    static ExtElement build(String element, String... datasets) throws Exception {
        ru.selnetec.configuration.proto.Dataset[] sets = new ru.selnetec.configuration.proto.Dataset[datasets.length];
        for (int i = 0; i < datasets.length; i++) sets[i] = AppRunner.dataset(datasets[i]);
        return app.build(AppRunner.element(element), sets);
    }

    static ExtElement show(String element, String... datasets) throws Exception {
        ExtElement built = build(element, datasets);
        host.removeAllViews();
        host.addView(built.getView());
        until(() -> false, 100);
        return built;
    }

    /** Runs the main looper and lays the window out until the condition holds. */
    static boolean until(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            layOut();
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** A layout pass of the activity's window (frames of a window made in an earlier test method are not scheduled). */
    static void layOut() {
        if (app == null || app.controller == null) return;
        View decor = app.activity().getWindow().getDecorView();
        if (!decor.isLayoutRequested() || decor.getWidth() == 0) return;
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
    }

    static boolean toastShown(String text) throws Exception {
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Start requests the server got: two per connection. */
    static long starts() {
        return app.server.getRequests().stream().filter(r -> r.getCommand_ID() == ru.selnetec.net.sis.Packet.COMMAND_START).count();
    }
}
