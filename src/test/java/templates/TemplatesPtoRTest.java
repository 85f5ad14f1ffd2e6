package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;

/** J7: templates P to R built through ElementBuilder in a running MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TemplatesPtoRTest {
    private static AppRunner app;

    @Before
    public void start() throws Exception {
        if (app == null) {
            app = AppRunner.started();
        }
    }

    @AfterClass
    public static void stop() {
        if (app != null) {
            app.stop();
        }
    }

    /** Bindings by position; a value starting with "type:" is a whole binding body, null an empty one. */
    static String bindings(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                out.append("bindings { } ");
            } else if (value.startsWith("type:")) {
                out.append("bindings { ").append(value).append(" } ");
            } else {
                out.append("bindings { value: \"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" } ");
            }
        }
        return out.toString();
    }

    /** Values at the given positions ("40=FF00", ...), empty bindings in between. */
    static String[] valuesAt(String... pairs) {
        int size = 0;
        for (String pair : pairs) {
            size = Math.max(size, Integer.parseInt(pair.substring(0, pair.indexOf('='))) + 1);
        }
        String[] values = new String[size];
        for (String pair : pairs) {
            values[Integer.parseInt(pair.substring(0, pair.indexOf('=')))] = pair.substring(pair.indexOf('=') + 1);
        }
        return values;
    }

    /** An element whose one configuration has the same id, the template, bindings and extra text. */
    static String el(int id, int template, String extra, String... values) {
        return "element_id: " + id + " configurations { configuration_id: " + id + " template: " + template + " "
                + bindings(values) + extra + " }";
    }

    static String children(String... elements) {
        StringBuilder out = new StringBuilder();
        for (String element : elements) {
            out.append("children { ").append(element).append(" } ");
        }
        return out.toString();
    }

    static String label(int id, String text) {
        return el(id, 22, "", null, null, null, null, null, null, null, text);
    }

    /** An event whose action adds 1 to the cookie key (CALCULATE); the counter starts at 0. */
    static String counted(int eventType, String key) {
        Logix.getInstance().getLocalStorage().setStringValue(key, "0");
        return "events { type: " + eventType + " actions { type: 15 bindings { value: \"" + key + "\" }"
                + " bindings { value: \"%1+1\" } bindings { type: 2 value: \"" + key + "\" } } }";
    }

    static int runs(String key) {
        String value = Logix.getInstance().getLocalStorage().getStringValue(key);
        return value == null || value.isEmpty() ? 0 : (int) Float.parseFloat(value);
    }

    /** Waits until the key counted at least once, then a little longer, and returns the count. */
    static int settledRuns(String key) throws Exception {
        AppRunner.waitFor(() -> runs(key) > 0, 5000);
        AppRunner.waitFor(() -> false, 300);
        return runs(key);
    }

    ExtElement build(String element, String... datasets) throws Exception {
        ru.selnetec.configuration.proto.Dataset[] pool = new ru.selnetec.configuration.proto.Dataset[datasets.length];
        for (int i = 0; i < datasets.length; i++) {
            pool[i] = AppRunner.dataset(datasets[i]);
        }
        return app.build(AppRunner.element(element), pool);
    }

    private static FrameLayout host;

    /** Puts the element's view alone in a host over the activity's own views and lays it out. */
    View show(ExtElement element) throws Exception {
        MainActivity activity = app.activity();
        if (host == null || host.getParent() == null) {
            host = new FrameLayout(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(host, new FrameLayout.LayoutParams(-1, -1));
        }
        host.removeAllViews();
        host.addView(element.getView());
        layout(host);
        return element.getView();
    }

    static void layout(View view) throws Exception {
        View root = view.getRootView();
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(940, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 640, 940);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(ExtElement element) {
        return AppRunner.texts(element.getView());
    }

    static int dp(float dp) {
        return Math.round(dp * app.activity().getResources().getDisplayMetrics().density);
    }

    static MarginLayoutParams margins(View view) {
        return (MarginLayoutParams) view.getLayoutParams();
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void containersShowChildrenAndFireEvents() throws Exception {
        // Page: a child that builds to nothing is left out.
        ExtElement page = build(el(100, 162, children(label(101, "In page"), "element_id: 102")));
        assertEquals(List.of("In page"), texts(page));

        // RelativeLayout: margins, then a width, and a child without a view (ProgressControl).
        ExtElement relative = build(el(110, 2, children(label(111, "In relative"), el(112, 170, "")),
                "top", "1 2 3 4", null, null, null, "-1"));
        assertEquals(List.of("In relative"), texts(relative));
        assertEquals(dp(4), margins(relative.getView()).leftMargin);
        assertEquals(dp(1), margins(relative.getView()).topMargin);

        // RadioGroup stacks its radios; a tap on a radio runs its actions once.
        ExtElement group = build(el(120, 98, children(el(121, 99, counted(0, "radio"), null, null, "First"),
                el(122, 99, "", null, null, "Second"))));
        ViewGroup radios = (ViewGroup) show(group);
        assertEquals(List.of("First", "Second"), texts(group));
        assertTrue(radios.getChildAt(1).getWidth() > 0);
        assertTrue(radios.getChildAt(1).getTop() >= radios.getChildAt(0).getBottom());
        tap(radios.getChildAt(0));
        assertEquals(1, settledRuns("radio"));

        // ProfileEditor: its CREATED action updates its own column count by its element id.
        ExtElement editor = build(el(130, 7, "events { type: 7 actions { type: 2 bindings { value: \"3\" }"
                + " bindings { value: \"130\" } bindings { value: \"130\" index: 4 } bindings { value: \"3\" } } }"
                + children(el(131, 74, "", null, "Name"), el(132, 74, "", null, "Phone"))));
        assertEquals(List.of("Name", "Phone"), texts(editor));
        GridLayout grid = (GridLayout) editor.getView();
        assertTrue(AppRunner.waitFor(() -> grid.getColumnCount() == 3, 5000));

        // PieProgressList gives each child a third of the screen width less its insets.
        ExtElement pies = build(el(140, 43, children(el(141, 44, ""), el(142, 44, ""), el(143, 44, "")),
                null, null, null, null, "5"));
        Point size = new Point();
        app.activity().getWindowManager().getDefaultDisplay().getSize(size);
        for (ExtElement pie : pies.getChildren()) {
            assertEquals(size.x / 3 - 2 * dp(5), pie.getView().getLayoutParams().width);
        }
    }

    @Test
    public void inputsValidateAndFireEvents() throws Exception {
        // PasswordEye: length rule and its error text, change events, password keyboard, eye toggle.
        ExtElement eye = build(el(200, 25, counted(1, "eye"),
                valuesAt("14=Password", "18=abc", "20=1", "22=6", "23=Too short", "26=3")));
        EditText password = eye.getView().findViewById(R.id.text_edit);
        TextView error = eye.getView().findViewById(R.id.error);
        EditorInfo info = new EditorInfo();
        password.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        password.setText("abcd");
        assertEquals("Too short", error.getText().toString());
        assertEquals("0", eye.getField(27));
        password.setText("abcdefg");
        assertEquals("", error.getText().toString());
        assertEquals("1", eye.getField(27));
        assertTrue(AppRunner.waitFor(() -> runs("eye") == 3, 5000));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.getView().findViewById(R.id.image).performClick();
        assertEquals(null, password.getTransformationMethod());

        // PasswordEyeWithBorder: starts open, the eye masks it, a tap in the field runs its actions.
        ExtElement bordered = build(el(210, 76, counted(0, "eyeb"), valuesAt("14=PIN")));
        EditText pin = bordered.getView().findViewById(R.id.text_edit);
        assertEquals("PIN", pin.getHint().toString());
        pin.setText("1234");
        assertEquals("1234", bordered.getField(0));
        assertEquals(null, pin.getTransformationMethod());
        bordered.getView().findViewById(R.id.image).performClick();
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        pin.performClick();
        assertEquals(1, settledRuns("eyeb"));

        // PokhanzumAmount: min, max and multiple rules; an empty amount shows binding 18's text.
        Logix.getInstance().getLocalStorage().setStringValue("amount_valid", "");
        ExtElement amount = build(el(220, 71, "events { type: 7 actions { type: 4 bindings { value: \"amount_valid\" }"
                + " bindings { type: 3 value: \"220\" index: 24 } } }",
                valuesAt("4=Enter amount", "7=FF000000", "18=Amount required", "19=1", "20=10", "21=Min 10",
                        "22=1000", "23=Max 1000", "25=5", "26=Multiple of 5")));
        TextView help = amount.getView().findViewById(R.id.text_view);
        EditText sum = amount.getView().findViewById(R.id.edit_text);
        assertTrue(AppRunner.waitFor(() -> "0".equals(Logix.getInstance().getLocalStorage().getStringValue("amount_valid")), 5000));
        assertTrue(AppRunner.waitFor(() -> "Amount required".equals(help.getText().toString()), 5000));
        sum.setText("5");
        assertEquals("Min 10", help.getText().toString());
        sum.setText("2000");
        assertEquals("Max 1000", help.getText().toString());
        sum.setText("17");
        assertEquals("Multiple of 5", help.getText().toString());
        sum.setText("20");
        assertEquals("Enter amount", help.getText().toString());
        assertEquals("1", amount.getField(24));
        sum.setText("20.5");
        assertEquals("0", amount.getField(24));

        // PokhanzumPhone: the mask, the raw number and the regexp rule with its error text.
        ExtElement phone = build(el(230, 70, "", valuesAt("9=+7(###)###-##-##", "11=9161234567",
                "13=\\+7\\(\\d{3}\\)\\d{3}-\\d{2}-\\d{2}", "15=1", "16=Wrong number")));
        EditText number = phone.getView().findViewById(R.id.edit_text);
        assertEquals("+7(916)123-45-67", number.getText().toString());
        assertEquals("9161234567", phone.getField(11));
        assertEquals("1", phone.getField(14));
        number.setText("91612");
        assertEquals("0", phone.getField(14));
        assertEquals(List.of("+7(916)12", "Wrong number"), texts(phone));

        // Period: "1 m" back from today; picking the end moves the start only when it passes it.
        ExtElement period = build(el(240, 67, "", valuesAt("10=1 m", "11=1")));
        EditText from = period.getView().findViewById(R.id.dateFrom);
        EditText to = period.getView().findViewById(R.id.dateTo);
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.set(monthAgo.get(Calendar.YEAR), monthAgo.get(Calendar.MONTH) - 1, monthAgo.get(Calendar.DAY_OF_MONTH));
        assertEquals(day(monthAgo), from.getText().toString());
        assertEquals(day(Calendar.getInstance()), to.getText().toString());
        pick(to, daysAgo(10));
        assertEquals(List.of(day(monthAgo), day(daysAgo(10))), List.of(from.getText().toString(), to.getText().toString()));
        pick(to, daysAgo(40));
        assertEquals(List.of(day(daysAgo(40)), day(daysAgo(40))), List.of(from.getText().toString(), to.getText().toString()));
        pick(to, daysAgo(35));
        assertEquals(List.of(day(daysAgo(40)), day(daysAgo(35))), List.of(from.getText().toString(), to.getText().toString()));
    }

    @Test
    public void cardsAndOptionsShowTheirBindingsAndFireEvents() throws Exception {
        // PieInternetOption: pie, labels, the values line; two tap events; the background colour
        // (40) asks for no image, the arrow (41) does.
        String[] pie = valuesAt("2=100", "3=25", "6=GB", "10=left", "17=Lato-Regular", "18=FF000000", "19=12",
                "20=Lato-Bold", "21=FF000000", "22=16", "23=Internet", "28=Option X", "34=10", "35=GB",
                "37=100", "38=rub", "40=10101010", "41=9041");
        ExtElement option = build(el(500, 79, counted(0, "block") + counted(0, "arrow"), pie));
        assertEquals(List.of("25", "GB", "left", "Internet", "Option X", "10\u00a0GB  100\u00a0rub"), texts(option));
        assertEquals(25f, ((CircularProgressBar) option.getView().findViewById(R.id.circleProcess)).getProgress(), 0f);
        option.getView().findViewById(R.id.right_block).performClick();
        assertEquals(1, settledRuns("block"));
        option.getView().findViewById(R.id.arrow_right).performClick();
        assertEquals(1, settledRuns("arrow"));
        assertTrue(AppRunner.waitFor(() -> imageRequested(9041), 5000));
        AppRunner.waitFor(() -> false, 500);
        assertFalse(imageRequested(10101010));

        // PieInternetOptionArrowRight: the background colour alone draws no top border.
        ExtElement arrow = build(el(510, 139, counted(0, "arrowed"), valuesAt("28=Option Y", "40=10101010")));
        assertEquals(List.of("Option Y"), texts(arrow));
        LayerDrawable background = (LayerDrawable) arrow.getView().getBackground();
        assertEquals(0x10101010, ((GradientDrawable) background.getDrawable(0)).getColor().getDefaultColor());
        assertEquals(-100, background.getLayerInsetTop(0));
        arrow.getView().findViewById(R.id.right_block).performClick();
        assertEquals(1, settledRuns("arrowed"));

        // ReportRow (69 and 107), RoamingHeader and RoamingArmeniaCall: texts and bound margins.
        for (int template : new int[] {69, 107}) {
            ExtElement row = build(el(520, template, "", valuesAt("1=4", "2=Payment", "7=12:30", "12=150", "16=rub")));
            assertEquals(List.of("Payment", "12:30", "150", "rub"), texts(row));
            assertEquals(dp(4), margins(row.getView()).leftMargin);
        }
        // a bottom border alone is drawn in the bottom colour
        ExtElement bordered = build(el(521, 69, "", valuesAt("24=FFFFFFFF", "26=FF00FF00", "28=1", "29=FFFF0000")));
        LayerDrawable border = (LayerDrawable) bordered.getView().getBackground();
        assertEquals(0xFFFF0000, shadowOf((GradientDrawable) border.getDrawable(0)).getStrokeColor());
        // a row whose background colour comes empty still builds
        assertEquals(List.of("Payment"), texts(build(el(525, 69, "", valuesAt("2=Payment", "24=")))));
        ExtElement header = build(el(530, 65, "", valuesAt("1=4", "3=Roaming")));
        assertEquals(List.of("Roaming"), texts(header));
        assertEquals(dp(4), margins(header.getView()).topMargin);
        ExtElement country = build(el(540, 85, "", valuesAt("1=4", "2=type: 1 value: \"54\" index: 1",
                "7=type: 1 value: \"54\" index: 2")), "dataset_id: 54 rows { fields: \"Armenia\" fields: \"35\" }");
        assertTrue(texts(country).containsAll(List.of("Armenia", "35")));
        assertEquals(dp(4), margins(country.getView()).bottomMargin);

        // ProfileEditIcon: a Base64 picture as the avatar; a tap runs its actions.
        Bitmap avatar = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        ExtElement icon = build(el(550, 66, counted(0, "avatar"), valuesAt("2=" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))));
        ImageView main = icon.getView().findViewById(R.id.profile_main_icon);
        assertEquals(6, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
        icon.getView().performClick();
        assertEquals(1, settledRuns("avatar"));
    }

    static boolean imageRequested(long id) {
        for (Packet packet : app.server.getRequests()) {
            if (packet.getCommand_ID() == Packet.COMMAND_IMAGE && packet.getOptional_a() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsAndPagersShowDatasetRows() throws Exception {
        String rows = "dataset_id: 30 rows { fields: \"Row 1\" } rows { fields: \"Row 2\" } rows { fields: \"Row 3\" }";
        String row = el(301, 22, counted(0, "row"), null, null, null, null, null, null, null, "type: 1 value: \"30\" index: 0");
        for (int template : new int[] {5, 63, 113}) {
            ExtElement list = build("element_id: 300 configurations { configuration_id: 300 template: " + template
                    + " main_dataset_id: 30 " + children(row) + " }", rows);
            show(list);
            assertEquals(List.of("Row 1", "Row 2", "Row 3"), texts(list));
        }
        ((ViewGroup) host.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, settledRuns("row"));

        // Pager of fixed children.
        ExtElement fixed = build(el(310, 8, children(label(311, "P1"), label(312, "P2"))));
        ViewPager fixedPager = show(fixed).findViewById(R.id.viewpager);
        assertEquals(2, fixedPager.getAdapter().getCount());
        assertTrue(texts(fixed).contains("P1"));

        // Pager of dataset rows: slides by its timer, a selected page gets CHANGE, and a page
        // built before shows again when the pager comes back to it.
        String slides = "dataset_id: 32 rows { fields: \"Slide 1\" } rows { fields: \"Slide 2\" } rows { fields: \"Slide 3\" }";
        String page = el(321, 162, counted(1, "selected") + children(el(322, 22, "", null, null, null, null, null, null, null,
                "type: 1 value: \"32\" index: 0")));
        ExtElement pager = build("element_id: 320 configurations { configuration_id: 320 template: 8 main_dataset_id: 32 "
                + bindings(valuesAt("7=1")) + children(page) + " }", slides);
        ViewPager slider = show(pager).findViewById(R.id.viewpager);
        assertEquals(3, slider.getAdapter().getCount());
        assertTrue(AppRunner.waitFor(() -> slider.getCurrentItem() == 1, 5000));
        pager.onDestroy();
        assertTrue(AppRunner.waitFor(() -> runs("selected") > 0, 5000));
        slider.setCurrentItem(2, false);
        layout(slider);
        slider.setCurrentItem(0, false);
        layout(slider);
        View shown = null;
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (slider.getChildAt(i).getLeft() == slider.getScrollX()) {
                shown = slider.getChildAt(i);
            }
        }
        assertEquals(List.of("Slide 1"), AppRunner.texts(shown));
    }

    @Test
    public void pageInAPagerTakesItsMarginsAgainOnRebinding() throws Exception {
        Logix.getInstance().getLocalStorage().setStringValue("page_margin", "4");
        ExtElement pager = build(el(330, 8, children(el(331, 162, children(label(332, "In page")), null, "type: 2 value: \"page_margin\""))));
        show(pager);
        pager.rebindingElements();
        assertEquals(List.of("In page"), texts(pager));
    }

    @Test
    public void progressShowsValueOfTotal() throws Exception {
        // ProgressBar: value of total as a percentage, height in dp.
        ExtElement bar = build(el(600, 156, "", valuesAt("4=8", "6=FFEEEEEE", "7=FFE30613", "9=30", "10=120")));
        assertEquals(25, ((android.widget.ProgressBar) bar.getView()).getProgress());
        assertEquals(dp(8), bar.getView().getLayoutParams().height);

        // ProgressControl drives the activity's splash progress, text and error button.
        ExtElement control = build(el(610, 170, "", "42", "1", "Loading", "1"));
        MainActivity activity = app.activity();
        android.widget.ProgressBar splash = activity.findViewById(R.id.splash_progress);
        TextView text = activity.findViewById(R.id.splash_text);
        assertEquals(42, splash.getProgress());
        assertEquals("42", control.getField(0));
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), List.of(splash.getVisibility(), text.getVisibility(),
                activity.findViewById(R.id.error_button).getVisibility()));
        assertEquals("Loading", text.getText().toString());
        build(el(611, 170, "", "0", "0", "", "0"));
        assertEquals(List.of(View.GONE, View.GONE), List.of(splash.getVisibility(), activity.findViewById(R.id.error_button).getVisibility()));
    }

    static String day(Calendar calendar) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar;
    }

    /** Taps a date field and sets the date in the picker it opens. */
    static void pick(View field, Calendar date) throws Exception {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
