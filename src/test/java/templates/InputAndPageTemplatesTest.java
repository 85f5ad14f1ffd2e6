package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static templates.Tpl.b;
import static templates.Tpl.cookie;
import static templates.Tpl.cookieField;
import static templates.Tpl.cookieIs;
import static templates.Tpl.event;
import static templates.Tpl.label;
import static templates.Tpl.pad;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;
import ru.selnetec.utils.YandexMapInterface;

/** J7: text input validation, tutorial, web views and the map page built through ElementBuilder in a running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class InputAndPageTemplatesTest {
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
    public void textFieldValidatesItsRulesAndShowsTheirErrorTexts() throws Exception {
        Tpl.image(4403, 20, 20);
        ExtElement field = app.build(AppRunner.element("element_id: 700 configurations { configuration_id: 700 template: 23"
                + b("4", "0", "1", "1", "", "0", "FFFFFFFF", "FF000000", "16", "1", "Lato-Regular") + pad(1) + b("E-mail", "4403", "4")
                + pad(7) + b("1") + pad(1) + b("3", "Too short", "12", "Too long", "[a-z@.]*", "Latin letters only")
                + event(1, cookieField("mail", 20) + cookieField("mailValid", 43)) + " }"));
        EditText edit = field.getView().findViewById(R.id.editText);
        TextView error = field.getView().findViewById(R.id.error);
        assertEquals("E-mail", edit.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        assertTrue(AppRunner.waitFor(() -> edit.getCompoundDrawables()[3] != null, 10000));
        assertTrue(edit.getCompoundDrawables()[3].getBounds().width() > 0);

        edit.setText("ab");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Too short", error.getText().toString());
        assertTrue(cookieIs("mailValid", "0"));
        edit.setText("AB@X.RU");
        assertEquals("Latin letters only", error.getText().toString());
        edit.setText("abcdefgh@x.ru");
        assertEquals("Too long", error.getText().toString());
        edit.setText("ab@x.ru");
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(cookieIs("mailValid", "1"));
        assertTrue(cookieIs("mail", "ab@x.ru"));

        // a rule without an error text of its own still reports the field invalid
        ExtElement amount = app.build(AppRunner.element("element_id: 710 configurations { configuration_id: 710 template: 23"
                + pad(14) + b("2") + pad(7) + b("1") + pad(18) + b("100") + event(1, cookieField("amountValid", 43)) + " }"));
        ((EditText) amount.getView().findViewById(R.id.editText)).setText("500");
        assertTrue(cookieIs("amountValid", "0"));
    }

    @Test
    public void tutorialAndWebPagesShowTheirContentAndFireTheirEvents() throws Exception {
        Tpl.cachedImage(4404, 12, 12);
        Tpl.cachedImage(4405, 12, 12);
        Tpl.image(4406, 64, 64);
        ExtElement tutorial = app.build(AppRunner.element("element_id: 800 configurations { configuration_id: 800 template: 77"
                + b("0", "0", "FFFFFFFF", "Skip", "Next", "4404", "1", "FFCCCCCC", "FF000000", "14", "Lato-Regular", "Back", "4405",
                "Lato-Regular", "14", "FF000000", "0", "1", "FFE30613", "FFCCCCCC")
                + event(0, cookie("tutorial", "done")) + page(801, "Welcome") + page(802, "Pay") + page(803, "Enjoy") + " }"));
        Tutorial t = (Tutorial) tutorial;
        Tpl.show(app, tutorial.getView());
        ViewPager pager = tutorial.getView().findViewById(R.id.container_dissolve);
        TextView prev = tutorial.getView().findViewById(R.id.textPrev);
        TextView next = tutorial.getView().findViewById(R.id.textNext);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Skip", prev.getText().toString());
        assertEquals("Next", next.getText().toString());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Back", prev.getText().toString());
        assertTrue(AppRunner.waitFor(() -> prev.getCompoundDrawables()[0] != null, 10000));
        // a restyle keeps the prev slot stepping back, with the prev icon
        t.setNavTextColor(Color.BLACK);
        assertEquals("Back", prev.getText().toString());
        assertNotNull(prev.getCompoundDrawables()[0]);
        next.performClick();
        assertEquals("Skip", next.getText().toString());
        next.performClick();
        assertTrue(cookieIs("tutorial", "done"));

        // without a bound style the pages still show
        ExtElement plain = app.build(AppRunner.element("element_id: 810 configurations { configuration_id: 810 template: 77"
                + b("0", "0", "FFFFFFFF", "Skip", "Done") + page(811, "Only page") + " }"));
        Tpl.show(app, plain.getView());
        assertEquals("Only page", ((TextView) plain.getView().findViewById(R.id.textComent)).getText().toString());
        assertEquals(1, ((ViewPager) plain.getView().findViewById(R.id.container)).getChildCount());
        // pages without a title can be turned
        ExtElement untitled = app.build(AppRunner.element("element_id: 815 configurations { configuration_id: 815 template: 77"
                + b("0", "0", "FFFFFFFF", "Skip", "Done") + " children { element_id: 816 configurations { configuration_id: 816 template: 78 } }"
                + " children { element_id: 817 configurations { configuration_id: 817 template: 78 } } }"));
        Tpl.show(app, untitled.getView());
        ViewPager untitledPager = untitled.getView().findViewById(R.id.container);
        untitledPager.setCurrentItem(1);
        assertEquals(1, untitledPager.getCurrentItem());

        ExtElement web = app.build(AppRunner.element("element_id: 820 configurations { configuration_id: 820 template: 94"
                + b("0", "0", "", "<p>Tariff terms</p>", "<style>p{color:red}</style>") + event(0, cookie("web", "loaded")) + " }"));
        WebView webView = web.getView().findViewById(R.id.webview);
        ShadowWebView shadowWeb = shadowOf(webView);
        assertEquals("<style>p{color:red}</style><p>Tariff terms</p>", shadowWeb.getLastLoadDataWithBaseURL().data);
        shadowWeb.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, web.getView().findViewById(R.id.webview_image).getVisibility());
        assertTrue(cookieIs("web", "loaded"));
        ExtElement page = app.build(AppRunner.element("element_id: 825 configurations { configuration_id: 825 template: 94"
                + b("0", "0", "http://127.0.0.1:1/offer") + " }"));
        assertEquals("http://127.0.0.1:1/offer", shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());

        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ExtElement map = app.build(AppRunner.element("element_id: 830 configurations { configuration_id: 830 template: 150"
                + b("0", "0", "http://127.0.0.1/maps") + " bindings { type: 1 value: \"83\" }" + b("index.html", "12", "55.75", "37.61", "55.76")
                + " bindings { type: 1 value: \"83\" index: 1 } }"), AppRunner.dataset("dataset_id: 83 rows { fields: \"ru.selnetec.lk\" fields: \"37.62\" }"));
        WebView mapView = (WebView) map.getView();
        ShadowWebView shadowMap = shadowOf(mapView);
        assertEquals("http://127.0.0.1/maps.ru.selnetec.lk", shadowMap.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowMap.getLastLoadDataWithBaseURL().data.contains("YandexMapInterface"));
        YandexMapInterface bridge = (YandexMapInterface) shadowMap.getJavascriptInterface("YandexMapInterface");
        assertEquals("{\"0\":55.75,\"1\":37.61}", bridge.getMapCenter());
        assertEquals("{\"0\":12}", bridge.getZoom());
        // an update binds the dataset values again and reloads the same page
        map.updateElements(map.getPoolDataset());
        assertEquals("http://127.0.0.1/maps.ru.selnetec.lk", shadowMap.getLastLoadDataWithBaseURL().baseUrl);
        // the device's location moves the centre
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.93);
        here.setLongitude(30.31);
        shadowOf((LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(AppRunner.waitFor(() -> bridge.getMapCenter().equals("{\"0\":59.93,\"1\":30.31}"), 10000));

        ExtElement noApi = app.build(AppRunner.element("element_id: 840 configurations { configuration_id: 840 template: 150"
                + b("0", "0", "", "", "index.html", "12", "55.75", "37.61") + " }"));
        assertNull(shadowOf((WebView) noApi.getView()).getLastLoadDataWithBaseURL());
        assertEquals("Не указана ссылка для апи Yandex карты.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialTurnsItsPagesAfterItsStyleSwitchesBackAndForth() throws Exception {
        Tpl.image(4406, 64, 64);
        Tutorial t = (Tutorial) app.build(AppRunner.element("element_id: 850 configurations { configuration_id: 850 template: 77"
                + b("0", "0", "FFFFFFFF", "Skip", "Next") + page(851, "One") + page(852, "Two") + page(853, "Three") + " }"));
        Tpl.show(app, t.getView());
        ViewPager pager = t.getView().findViewById(R.id.container);
        ViewPager fullScreen = t.getView().findViewById(R.id.container_dissolve);
        pager.setCurrentItem(1);
        // a restyle to full screen shows the pages the default pager holds, and they can be turned
        t.setTutorialStyle(1);
        shadowOf(Looper.getMainLooper()).idle();
        t.getView().findViewById(R.id.textNext).performClick();
        assertEquals(1, fullScreen.getCurrentItem());
        assertEquals(3, fullScreen.getChildCount());
        // and back to the default layout, whose pager shows them again
        t.setTutorialStyle(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getChildCount());
        assertEquals(pager, pager.getChildAt(0).getParent());
    }

    private static String page(int id, String title) {
        return " children { element_id: " + id + " configurations { configuration_id: " + id + " template: 78" + b("0", "0", "", "", "4406", title) + " } }";
    }
}
