package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static templates.Tpl.b;
import static templates.Tpl.cookie;
import static templates.Tpl.image;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;
import ru.selnetec.ui.view.DotsView;

/**
 * J7 for the templates Assist to IternetOptionSwitcher: each is built through ElementBuilder in a
 * running MainActivity, shows what its bindings say and runs its event's actions on a tap or change.
 * Actions are SET_COOKIE (type 4), whose value lands in local storage, and UPDATE value (type 2,
 * kind 3) of the element itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesAtoITest {
    private static AppRunner app;
    private LinearLayout root;

    @Before
    public void setUp() throws Exception {
        if (app == null) {
            app = AppRunner.started();
        }
        root = new LinearLayout(app.activity());
        root.setOrientation(LinearLayout.VERTICAL);
        // A window of its own for each test: the looper reset between tests may drop the
        // activity window's pending layout pass.
        app.activity().getWindowManager().addView(root, new WindowManager.LayoutParams());
    }

    @After
    public void removeWindow() {
        app.activity().getWindowManager().removeViewImmediate(root);
    }

    @AfterClass
    public static void tearDown() {
        app.stop();
    }

    // ---------------------------------------------------------------- helpers

    /** count positional bindings of type 0, "" unless given as position, value pairs. */
    private static String bindingsAt(int count, Object... positionValues) {
        String[] values = new String[count];
        java.util.Arrays.fill(values, "");
        for (int i = 0; i < positionValues.length; i += 2) {
            values[(Integer) positionValues[i]] = (String) positionValues[i + 1];
        }
        return b(values);
    }

    /** An event of the given type whose action stores value under key (SET_COOKIE). */
    private static String setCookieOn(int eventType, String key, String value) {
        return " events { type: " + eventType + " actions { type: 4 bindings { value: \"" + key
                + "\" } bindings { value: \"" + value + "\" } } }";
    }

    /** An event whose action stores the element's own field under key (a type-3 binding). */
    private static String fieldToCookieOn(int eventType, String key, int field) {
        return " events { type: " + eventType + " actions { type: 4 bindings { value: \"" + key
                + "\" } bindings { type: 3 value: \"999999\" index: " + field + " } } }";
    }

    /** Builds an element from its configuration text through ElementBuilder and shows it. */
    private ExtElement show(String element, Dataset... datasets) throws Exception {
        ExtElement built = app.build(AppRunner.element(element), datasets);
        if (built.getView() != null) {
            root.addView(built.getView());
        }
        idle();
        return built;
    }

    private static void idle() throws Exception {
        AppRunner.waitFor(() -> false, 100);
    }

    private static boolean cookieBecomes(String key, String value) throws Exception {
        return AppRunner.waitFor(() -> value.equals(cookie(key)), 5000);
    }

    /** A finger tap: down and up in the middle of the view, honouring its clickability. */
    private static void tap(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static int dp(int value) {
        return Math.round(value * app.activity().getResources().getDisplayMetrics().density);
    }

    private static int strokeColor(LayerDrawable layers) {
        return shadowOf((GradientDrawable) layers.getDrawable(0)).getStrokeColor();
    }

    // ---------------------------------------------------------------- families

    @Test
    public void containersShowTheirChildrenAndRunTapActions() throws Exception {
        // ExpandedItem 9: the title shows; a view-less child is kept; a tap expands it and runs its
        // actions, which update its own title by element id.
        ExtElement expanded = show("element_id: 900 configurations { configuration_id: 900 template: 9"
                + b("8", "8", "Tariff details")
                + " children { element_id: 901 configurations { configuration_id: 901 template: 135" + b("0") + " } }"
                + " children { element_id: 902 configurations { configuration_id: 902 template: 64"
                + b("0", "0", "1", "FF000000", "14", "1", "Inside") + " } }"
                + " events { type: 0 actions { type: 2 bindings { value: \"3\" } bindings { value: \"900\" }"
                + " bindings { value: \"900\" index: 2 } bindings { value: \"Tariff details (open)\" } }"
                + " actions { type: 4 bindings { value: \"expanded\" } bindings { value: \"yes\" } } } }");
        assertTrue(AppRunner.texts(expanded.getView()).contains("Tariff details"));
        assertFalse(AppRunner.texts(expanded.getView()).contains("Inside"));
        tap(expanded.getView());
        assertTrue(cookieBecomes("expanded", "yes"));
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(expanded.getView()).contains("Tariff details (open)"), 5000));
        assertTrue(AppRunner.texts(expanded.getView()).contains("Inside"));
        assertEquals("1", expanded.getField(ExpandedItem.IS_EXPANDED_INDEX));
        // A bottom border alone is drawn in the bottom colour.
        ExtElement underlined = show("element_id: 903 configurations { configuration_id: 903 template: 9"
                + b("8", "8", "Tariff", null, null, null, null, null, null, null, "0", "FF00FF00", "1", "FFFF0000") + " }");
        assertEquals(0xFFFF0000, strokeColor((LayerDrawable) underlined.getView().getBackground()));

        // CardView 109: the card shows its child on the bound background.
        ExtElement card = show("element_id: 910 configurations { configuration_id: 910 template: 109"
                + b("4", "4", "0", "0", "0", "0", "FF00FF00", "6")
                + " children { element_id: 911 configurations { configuration_id: 911 template: 64"
                + b("0", "0", "1", "FF000000", "14", "1", "On the card") + " } } }");
        assertEquals(AppRunner.texts(card.getView()).toString(), "[On the card]");
        assertEquals(0xFF00FF00, ((android.support.v7.widget.CardView) card.getView()).getCardBackgroundColor().getDefaultColor());

        // Dialogs 147: bound to show, it shows its first child in a dialog; the child's button works.
        ExtElement dialogs = show("element_id: 920 configurations { configuration_id: 920 template: 147" + b("1")
                + " children { element_id: 921 configurations { configuration_id: 921 template: 21"
                + b("8", "8", "0", "0", "48", "999", "FFE30613", "FFFFFFFF", "16", "2", "Agree")
                + setCookieOn(0, "dialog", "agreed") + " } } }");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).contains("Agree"));
        tap(dialogs.getChildren().get(0).getView());
        assertTrue(cookieBecomes("dialog", "agreed"));
        dialog.dismiss();

        // Grid 95: two columns of cells of the bound height, a child without layout params included.
        ExtElement grid = show("element_id: 930 configurations { configuration_id: 930 template: 95"
                + b("0", "4", "2", "40", "2", "FFFFFFFF")
                + " children { element_id: 931 configurations { configuration_id: 931 template: 51" + b("", "Cell one") + " } }"
                + " children { element_id: 932 configurations { configuration_id: 932 template: 51" + b("", "Cell two") + " } } }");
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(grid.getView()).size() == 2, 3000));
        assertEquals("[Cell one, Cell two]", AppRunner.texts(grid.getView()).toString());
        assertEquals(dp(40), ((ViewGroup) grid.getView()).getChildAt(0).getHeight());
    }

    @Test
    public void textsShowTheirBoundValues() throws Exception {
        // HeaderText 64: its text, with the bound margins on the view.
        ExtElement header = show("element_id: 640 configurations { configuration_id: 640 template: 64"
                + b("8", "10 20", "1", "FF000000", "14", "1", "My tariff") + " }");
        assertEquals("[My tariff]", AppRunner.texts(header.getView()).toString());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) header.getView().getLayoutParams();
        assertEquals(dp(10), margins.topMargin);
        assertEquals(dp(20), margins.leftMargin);

        // ConcatenatedText 121: its Label children joined; border colours from the dataset; a tap runs
        // its actions.
        Dataset colours = AppRunner.dataset("dataset_id: 1210 rows { fields: \"FFFF0000\" }");
        ExtElement joined = show("element_id: 1211 configurations { configuration_id: 1211 template: 121"
                + b("0", "0", "0", "0", "1", "", "FFFFFFFF", "0", "0", "2")
                + " bindings { type: 1 value: \"1210\" index: 0 }"
                + " children { element_id: 1212 configurations { configuration_id: 1212 template: 22"
                + b("0", "0", "1", "1", "FF000000", "14", "1", "Balance: ") + " } }"
                + " children { element_id: 1213 configurations { configuration_id: 1213 template: 22"
                + b("0", "0", "1", "1", "FFFF0000", "18", "1", "15 BYN") + " } }"
                + setCookieOn(0, "joined", "tapped") + " }", colours);
        assertEquals("[Balance: 15 BYN]", AppRunner.texts(joined.getView()).toString());
        assertEquals(0xFFFF0000, strokeColor((LayerDrawable) joined.getView().getBackground()));
        ExtElement underlinedText = show("element_id: 1214 configurations { configuration_id: 1214 template: 121"
                + b("0", "0", "0", "0", "1", "", "FFFFFFFF", "0", "0", "0", "FF00FF00", null, "1", "FFFF0000") + " }");
        assertEquals(0xFFFF0000, strokeColor((LayerDrawable) underlinedText.getView().getBackground()));
        tap(joined.getView());
        assertTrue(cookieBecomes("joined", "tapped"));

        // FormatText 127: the template filled with its parameters, a "$" in one of them included.
        show("element_id: 1270 configurations { configuration_id: 1270 template: 127"
                + b("Pay %s of %s", "$5", "10") + fieldToCookieOn(7, "formatted", 0) + " }");
        assertTrue(cookieBecomes("formatted", "Pay $5 of 10"));

        // HorizontalLine 75: a line of the bound colour and height.
        ExtElement line = show("element_id: 750 configurations { configuration_id: 750 template: 75"
                + b("4", "0", "FF0000FF", "2") + " }");
        assertEquals(0xFF0000FF, ((ColorDrawable) line.getView().getBackground()).getColor());
        assertEquals(dp(2), line.getView().getHeight());

        // ImageWithText 51 and 104, Image 20: text and the image the server sends by id; a tap on the
        // image runs its actions.
        image(7201, 24, 24);
        ExtElement withText = show("element_id: 510 configurations { configuration_id: 510 template: 51"
                + b("7201", "Roaming", "FF000000", "14") + " }");
        ExtElement alias = show("element_id: 1040 configurations { configuration_id: 1040 template: 104"
                + b("7201", "Internet") + " }");
        ExtElement image = show("element_id: 200 configurations { configuration_id: 200 template: 20"
                + b("0", "0", "7201", "48", "48") + setCookieOn(0, "image", "tapped") + " }");
        assertEquals("[Roaming]", AppRunner.texts(withText.getView()).toString());
        assertEquals("[Internet]", AppRunner.texts(alias.getView()).toString());
        ImageView picture = (ImageView) withText.getView().findViewById(R.id.image_with_text_img);
        assertTrue(AppRunner.waitFor(() -> picture.getDrawable() != null
                && ((ImageView) image.getView()).getDrawable() != null, 5000));
        assertEquals(dp(48), image.getView().getWidth());
        tap(image.getView());
        assertTrue(cookieBecomes("image", "tapped"));

        // DeviceInfo 129: its info text names the device model.
        ExtElement info = show("element_id: 1290 configurations { configuration_id: 1290 template: 129 }");
        assertTrue(info.getField(0).contains("Model : " + android.os.Build.MODEL));
    }

    @Test
    public void inputsValidateAndReportChanges() throws Exception {
        // InputMask 24: the bound number stays (binding 20 is its internal error text); typing is
        // held to the mask, validated by the regular expression with its error text, and each change
        // runs its actions with the number.
        String regexp = "\\\\+375\\\\(\\\\d{2}\\\\)\\\\d{7}";
        ExtElement mask = show("element_id: 240 configurations { configuration_id: 240 template: 24"
                + bindingsAt(35, 0, "8", 1, "8", 7, "FF000000", 8, "16", 12, "Phone", 17, "+375(29)1234567", 19, "1",
                20, "Wrong number", 33, regexp, 34, "Enter the whole number")
                + fieldToCookieOn(1, "phone", 17) + " }");
        EditText edit = ((InputMask) mask).editText;
        assertEquals("+375(29)1234567", edit.getText().toString());
        assertFalse(AppRunner.texts(mask.getView()).contains(regexp.replace("\\\\", "\\")));
        edit.setText("");
        edit.append("+375(4");
        edit.append("4");
        edit.append("x");
        assertEquals("+375(44)", edit.getText().toString());
        assertTrue(AppRunner.texts(mask.getView()).contains("Enter the whole number"));
        assertEquals("0", mask.getField(26));
        edit.append("7654321");
        assertFalse(AppRunner.texts(mask.getView()).contains("Enter the whole number"));
        assertEquals("1", mask.getField(26));
        assertTrue(cookieBecomes("phone", "375447654321"));

        // InputMask input type 4 is an e-mail text field for the keyboard.
        ExtElement email = show("element_id: 241 configurations { configuration_id: 241 template: 24"
                + bindingsAt(24, 0, "8", 1, "8", 12, "Mail", 23, "4") + " }");
        EditorInfo editor = new EditorInfo();
        ((InputMask) email).editText.onCreateInputConnection(editor);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                editor.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));

        // InputMask input type 5 takes a decimal number, its point turned to a comma, and no phone prefix.
        ExtElement amount = show("element_id: 242 configurations { configuration_id: 242 template: 24"
                + bindingsAt(24, 0, "8", 1, "8", 12, "Sum", 23, "5") + " }");
        EditText sum = ((InputMask) amount).editText;
        sum.requestFocus();
        for (String key : new String[] {"1", "2", ".", "5"}) {
            sum.append(key);
        }
        assertEquals("12,5", sum.getText().toString());

        // DiscreteSliderBar 159: the value descriptions show; choosing a point runs its change actions
        // with the chosen key.
        ExtElement slider = show("element_id: 1590 configurations { configuration_id: 1590 template: 159"
                + b("0", "0", "|", "b", "a|b|c", "1 GB|5 GB|10 GB", "FFFFFFFF", "FFCCCCCC", "FFE30613", "20",
                "Lato-Regular", "12", "FF000000") + fieldToCookieOn(1, "slider", 3) + " }");
        assertEquals("[1 GB, 5 GB, 10 GB]", AppRunner.texts(slider.getView()).toString());
        RadioGroup points = slider.getView().findViewById(R.id.discrete_bar);
        assertEquals(3, points.getChildCount());
        tap(points.getChildAt(2));
        assertTrue(cookieBecomes("slider", "c"));
        // With no point chosen yet the overlay circle still shows, on the first point.
        ExtElement unchosen = show("element_id: 1591 configurations { configuration_id: 1591 template: 159"
                + b("0", "0", "|", "", "a|b|c", "1 GB|5 GB|10 GB", "FFFFFFFF", "FFCCCCCC", "FFE30613", "20") + " }");
        assertNotNull(((ImageView) unchosen.getView().findViewById(R.id.active_rbtn_front)).getDrawable());

        // CalendarSelector 166: months to choose from; no dates before a choice, the range after one.
        ExtElement calendar = show("element_id: 1660 configurations { configuration_id: 1660 template: 166"
                + b("0", "0", "", "", "Lato-Regular") + " }");
        assertTrue(AppRunner.texts(calendar.getView()).contains("15"));
        assertNull(calendar.getField(10));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        java.util.Date first = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, 2);
        ru.selnetec.ui.view.SelectorCalendar.CalendarPickerView picker = calendar.getView().findViewById(R.id.calendar_view);
        picker.selectDate(first);
        picker.selectDate(day.getTime());
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.ENGLISH);
        assertEquals(format.format(first), calendar.getField(10));
        assertEquals(format.format(day.getTime()), calendar.getField(11));
    }

    @Test
    public void buttonsAndLinksShowAndRunTheirActions() throws Exception {
        // Button 21: text, then an icon the server sends once the button is on screen; a tap runs its
        // actions (here: take icon 7211).
        image(7211, 24, 24);
        int padding = dp(8);
        ExtElement button = show("element_id: 210 configurations { configuration_id: 210 template: 21"
                + b("8", "8", "0", "0", "48", "999", "FFE30613", "FFFFFFFF", "16", "2", "Top up", "", "", "", "", "", "1")
                + " events { type: 0 actions { type: 2 bindings { value: \"3\" } bindings { value: \"210\" }"
                + " bindings { value: \"210\" index: 15 } bindings { value: \"7211\" } }"
                + " actions { type: 4 bindings { value: \"button\" } bindings { value: \"pressed\" } } } }");
        android.widget.Button view = (android.widget.Button) button.getView();
        assertEquals("[Top up]", AppRunner.texts(view).toString());
        assertEquals(padding, view.getPaddingLeft());
        tap(view);
        assertTrue(cookieBecomes("button", "pressed"));
        assertTrue(AppRunner.waitFor(() -> view.getPaddingLeft() == padding + 20, 5000));
        assertNotNull(view.getCompoundDrawables()[0]);

        // HotLineCall 50: title, description and button text; the button runs its actions.
        ExtElement hotline = show("element_id: 500 configurations { configuration_id: 500 template: 50"
                + b("8", "8", "", "Hot line", "Free from any phone", "Call 0880") + setCookieOn(0, "hotline", "call") + " }");
        assertEquals("[Hot line, Free from any phone, Call 0880]", AppRunner.texts(hotline.getView()).toString());
        tap(hotline.getView().findViewById(R.id.button));
        assertTrue(cookieBecomes("hotline", "call"));

        // Assist 111: the signature is POSTed to the signature URL, then the payment form with it is
        // posted into the WebView; a bad signature answer sets status and runs the change actions.
        AtomicReference<String> signRequest = new AtomicReference<>();
        AtomicReference<String> signAnswer = new AtomicReference<>("{\"customer\":\"C-77\",\"signature\":\"s+g/=\"}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sign", exchange -> {
            signRequest.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = signAnswer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String assist = "element_id: 1110 configurations { configuration_id: 1110 template: 111"
                    + b("375291234567", "12.50", base + "/sign", "account=%@&source=%@", "POST", base + "/pay",
                    "Merchant_ID=%@&OrderNumber=%@&Customer=%@&Phone=%@&Sum=%@&PaymentID=%@&Currency=%@&Signature=%@&URL_RETURN=%@",
                    "POST", "M1", "%@-%@", "BYN", "P9", base + "/return")
                    + setCookieOn(1, "assist", "changed") + " }";
            ExtElement payment = app.build(AppRunner.element(assist));
            android.webkit.WebView web = ((Webview) payment).webView;
            Object provider = ReflectionHelpers.getField(web, "mProvider");
            Class<?> providerClass = Class.forName("android.webkit.WebViewProvider");
            AtomicReference<Object[]> posted = new AtomicReference<>();
            ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerClass.getClassLoader(),
                    new Class<?>[]{providerClass}, (proxy, method, args) -> {
                        if (method.getName().equals("postUrl")) {
                            posted.set(args);
                        }
                        return method.invoke(provider, args);
                    }));
            assertTrue(AppRunner.waitFor(() -> posted.get() != null, 10000));
            assertTrue(signRequest.get().startsWith("account=375291234567&source=M1;375291234567-"));
            assertTrue(signRequest.get().endsWith(";12.50;BYN"));
            assertEquals(base + "/pay", posted.get()[0]);
            String form = new String((byte[]) posted.get()[1], StandardCharsets.UTF_8);
            assertTrue(form, form.startsWith("Merchant_ID=M1&OrderNumber=375291234567-"));
            assertTrue(form, form.contains("&Customer=C-77&Phone=375291234567&Sum=12.50&PaymentID=P9&Currency=BYN&Signature="));
            assertEquals("s+g/=", URLDecoder.decode(form.replaceAll(".*Signature=([^&]*).*", "$1"), "UTF-8"));
            assertTrue(form.endsWith("&URL_RETURN=" + URLEncoder.encode(base + "/return", "UTF-8")));

            signAnswer.set("no signature");
            app.build(AppRunner.element(assist));
            assertTrue(cookieBecomes("assist", "changed"));
            assertEquals("signature_error", cookie("status"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cardsAndOptionsShowTheirValuesAndRunActions() throws Exception {
        // CapabilitiesAtZero 87: value and description with the bound padding and margins; a tap runs
        // its actions.
        ExtElement capabilities = show("element_id: 870 configurations { configuration_id: 870 template: 87"
                + b("4", "6", "0 BYN", "FF000000", "Lato-Bold", "20", "when the balance is zero")
                + setCookieOn(0, "capabilities", "tapped") + " }");
        assertEquals("[0 BYN, when the balance is zero]", AppRunner.texts(capabilities.getView()).toString());
        assertEquals(dp(4), capabilities.getView().getPaddingTop());
        assertEquals(dp(6), ((ViewGroup.MarginLayoutParams) capabilities.getView().getLayoutParams()).topMargin);
        tap(capabilities.getView());
        assertTrue(cookieBecomes("capabilities", "tapped"));

        // BonusOptionItem 81: title and value from row 0 of its main dataset.
        Dataset bonus = AppRunner.dataset("dataset_id: 810 rows { fields: \"Bonus minutes\" fields: \"500\" }");
        ExtElement bonusItem = show("element_id: 811 configurations { configuration_id: 811 template: 81 main_dataset_id: 810"
                + b("8", "8", "", "FF000000", "", "Lato-Bold", "14", "", "FF000000", "Lato-Bold", "14", "", "FFFFFFFF", "2", "FF0000FF")
                + " }", bonus);
        assertEquals("[Bonus minutes, 500]", AppRunner.texts(bonusItem.getView()).toString());

        // IternetOptionDetail 84: value, unit and descriptions, with the bound margins.
        ExtElement detail = show("element_id: 840 configurations { configuration_id: 840 template: 84"
                + b("8", "10 20", "5", "FF000000", "Lato-Bold", "20", "GB", "FF000000", "Lato-Regular", "12",
                "a day", "Fast internet") + " }");
        assertEquals("[5, GB, a day, Fast internet]", AppRunner.texts(detail.getView()).toString());
        assertEquals(dp(20), ((ViewGroup.MarginLayoutParams) detail.getView().getLayoutParams()).leftMargin);

        // IternetOptionInfo 83: the value block and the div block with their units.
        ExtElement info = show("element_id: 830 configurations { configuration_id: 830 template: 83"
                + b("0", "0", "10", "", "FF000000", "Lato-Bold", "20", "GB", "FF666666", "Lato-Regular", "12",
                "traffic", "FF000000", "Lato-Regular", "12", "", "300", "", "min", "calls", "1", "1", "", "1", "", "",
                "", "", "", "", "") + " }");
        assertTrue(info.getView().getWidth() > 0 && info.getView().getHeight() > 0);
        List<String> infoTexts = AppRunner.texts(info.getView());
        assertTrue(infoTexts.toString(), infoTexts.contains("\u00A0\u00A010\u00A0GB"));
        assertTrue(infoTexts.toString(), infoTexts.contains("\u00A0\u00A0300\u00A0min"));

        // IternetOptionSwitcher 80: title and description; its switch waits (locked) until the
        // title's actions set it on, then a tap on the switch runs the switch's actions.
        ExtElement switcher = show("element_id: 800 configurations { configuration_id: 800 template: 80"
                + bindingsAt(28, 0, "8", 1, "8", 2, "Night internet", 3, "FF000000", 5, "Lato-Bold", 6, "16",
                7, "Unlimited at night", 27, "3")
                + " events { type: 0 actions { type: 2 bindings { value: \"3\" } bindings { value: \"800\" }"
                + " bindings { value: \"800\" index: 27 } bindings { value: \"1\" } } }"
                + setCookieOn(0, "switch", "toggled") + " }");
        List<String> switcherTexts = AppRunner.texts(switcher.getView());
        assertTrue(switcherTexts.contains("Night internet"));
        assertTrue(switcherTexts.contains("Unlimited at night"));
        View toggle = switcher.getView().findViewById(R.id.switcher);
        assertFalse(toggle.isClickable());
        tap(switcher.getView().findViewById(R.id.title_with_desc));
        assertTrue(AppRunner.waitFor(() -> ((android.widget.CompoundButton) toggle).isChecked(), 5000));
        tap(toggle);
        assertTrue(cookieBecomes("switch", "toggled"));
    }

    @Test
    public void listsShowTheirRowsAndReportChanges() throws Exception {
        // DraggableRecyclerView 138: a row per dataset row; dragging the first row past the next two
        // moves it there and runs the change actions.
        Dataset rows = AppRunner.dataset("dataset_id: 1380 rows { fields: \"First\" } rows { fields: \"Second\" } rows { fields: \"Third\" } rows { fields: \"Fourth\" }");
        ExtElement list = show("element_id: 1381 configurations { configuration_id: 1381 template: 138 main_dataset_id: 1380"
                + b("0", "0")
                + " children { element_id: 1382 configurations { configuration_id: 1382 template: 22"
                + b("8", "8", "1", "1", "FF000000", "18", "1") + " bindings { type: 1 value: \"1380\" index: 0 } } }"
                + setCookieOn(1, "list", "reordered") + " }", rows);
        RecyclerView recycler = (RecyclerView) list.getView();
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(recycler).size() == 4, 3000));
        assertEquals("[First, Second, Third, Fourth]", AppRunner.texts(recycler).toString());
        View first = recycler.getChildAt(0);
        float x = first.getWidth() / 2f;
        float y = first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int step = 1; step <= 20; step++) {
            long now = SystemClock.uptimeMillis();
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 6f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        long up = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y + first.getHeight() * 20 / 6f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(cookieBecomes("list", "reordered"));
        assertEquals("Second", list.mDataset.getRows(0).getFields(0));
        assertEquals("Third", list.mDataset.getRows(1).getFields(0));
        assertEquals("First", list.mDataset.getRows(2).getFields(0));

        // DatasetTemplate 135: the cell of the found row; with no action type it counts nothing and
        // keeps the bound row.
        Dataset table = AppRunner.dataset("dataset_id: 1350 rows { fields: \"a\" fields: \"10\" } rows { fields: \"b\" fields: \"20\" }");
        ExtElement find = show("element_id: 1351 configurations { configuration_id: 1351 template: 135 main_dataset_id: 1350"
                + b("1", "0", "0", "b") + " }", table);
        assertEquals("1", find.getField(1));
        assertEquals("b", find.getField(3));
        ExtElement noType = show("element_id: 1352 configurations { configuration_id: 1352 template: 135 main_dataset_id: 1350"
                + b("", "0", "1") + " }", table);
        assertEquals("10", noType.getField(3));
        // A column the rows lack gives the bound value.
        ExtElement noColumn = show("element_id: 1353 configurations { configuration_id: 1353 template: 135 main_dataset_id: 1350"
                + b("", "0", "2", "x") + " }", table);
        assertEquals("x", noColumn.getField(3));
    }

    @Test
    public void authPinAndFingerprintReportTheirState() throws Exception {
        shadowOf(app.activity().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprint = org.robolectric.shadow.api.Shadow.extract(app.activity().getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);

        // AuthPinTouch 142: a 6-digit PIN; each digit runs the change actions with the PIN and its
        // state; all six dots are drawn.
        String[] keypad = {"8", "8", "6", "10", "FFE30613", "8", "Lato-Regular", "FF000000", "FF4A4A4A", "Lato-Regular",
                "30", "8", "8", "", "", "", "1", "FF000000", "", "", "FF000000", "Lato-Regular", "20", "FFFFFFFF",
                "Lato-Regular", "", "", "", "FFE30613", "", "", "1", "", "24", "-", "", "", "2", "1"};
        ExtElement pin = show("element_id: 1420 configurations { configuration_id: 1420 template: 142" + b(keypad)
                + " events { type: 1 actions { type: 4 bindings { value: \"pin\" } bindings { type: 3 value: \"999999\" index: 30 }"
                + " bindings { value: \"pin_state\" } bindings { type: 3 value: \"999999\" index: 15 } } } }");
        View keys = pin.getView();
        for (int digit : new int[]{R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5}) {
            tap(keys.findViewById(digit));
        }
        assertTrue(cookieBecomes("pin", "12345"));
        assertEquals("pin_change", cookie("pin_state"));
        tap(keys.findViewById(R.id.button_6));
        assertTrue(cookieBecomes("pin", "123456"));
        assertEquals("pin_complete", cookie("pin_state"));
        DotsView dots = keys.findViewById(R.id.dots_view);
        assertEquals(6, dots.getActiveDot());
        tap(keys.findViewById(R.id.button_t));
        assertFalse(dots.isSecure());
        dots.draw(new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)));

        // The eye type does not listen for a finger.
        try {
            fingerprint.authenticationSucceeds();
        } catch (IllegalStateException noScanRunning) {
            // nothing listens
        }
        assertNotEquals("touchid_success", pin.getField(15));

        // A PIN bound from a dataset that is not there yet still takes digits.
        ExtElement unbound = show("element_id: 1421 configurations { configuration_id: 1421 template: 142"
                + b(java.util.Arrays.copyOf(keypad, 30)) + " bindings { type: 1 value: \"99999\" index: 0 } }");
        tap(unbound.getView().findViewById(R.id.button_7));
        assertEquals("7", unbound.getField(30));

        // A three-digit border colour is skipped; the keypad is still built and takes digits.
        String[] shortColour = keypad.clone();
        shortColour[17] = "FFF";
        ExtElement shortBorder = show("element_id: 1422 configurations { configuration_id: 1422 template: 142" + b(shortColour) + " }");
        tap(shortBorder.getView().findViewById(R.id.button_7));
        assertEquals("7", shortBorder.getField(30));

        // With default sizes each secure dot lies inside the height the PIN's dots measure.
        ExtElement defaults = show("element_id: 1423 configurations { configuration_id: 1423 template: 142" + bindingsAt(39) + " }");
        DotsView defaultDots = defaults.getView().findViewById(R.id.dots_view);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        defaultDots.measure(unspecified, unspecified);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        defaultDots.draw(canvas);
        org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent dot = shadowOf(canvas).getDrawnCircle(0);
        assertTrue(dot.centerY - dot.radius >= 0);
        assertTrue(dot.centerY + dot.radius <= defaultDots.getMeasuredHeight());

        // Field 34: an absent symbol of two characters is kept and measured.
        ExtElement twoCharacters = show("element_id: 1424 configurations { configuration_id: 1424 template: 142" + bindingsAt(39, 34, "--") + " }");
        DotsView absentDots = twoCharacters.getView().findViewById(R.id.dots_view);
        absentDots.measure(unspecified, unspecified);
        assertEquals("--", absentDots.getAbsentSymbol());

        // Authentication 119: bound to run, it scans a finger and publishes the result in field 1.
        ExtElement auth = show("element_id: 1190 configurations { configuration_id: 1190 template: 119" + b("1", "", "1") + " }");
        fingerprint.authenticationSucceeds();
        assertEquals("success", auth.getField(1));
    }
}
