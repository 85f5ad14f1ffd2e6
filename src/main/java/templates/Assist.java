/*
 * Drives a payment flow in a web view once its bindings are set. Bindings 0 to 12 fill the phone,
 * sum, URLs, request templates and order fields, and binding 12 starts `callSign`. `callSign`
 * builds a unique order number and posts a form request for a signature on a background task.
 * `postCreate` reads "customer" and "signature" from the JSON reply, fills the payment form
 * template and posts it into the web view on the main looper. If the request or the parsing fails,
 * the local storage key "status" is set to "signature_error" and a CHANGE event is fired on the
 * main thread.
 */
package templates;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.logix.Logix;
import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;

class Assist extends Webview {
    /**
     * One client is shared by every signature request this element makes.
     */
    final OkHttpClient client = new OkHttpClient();

    private String merchantID;
    private String assistURL;
    private String returnURL;
    private String assistHttpMethod;
    private String assistPost;
    private String signatureUrl;
    private String signaturePost;
    private String signatureHttpMethod;
    private String orderNumber;
    private String uniqueOrderNumber;
    private String orderCurrency;
    private String sum;
    private String paymentID;
    private String phone;

    public Assist(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
    }

    @Override
    public void setBindingValue(int field, Binding val, Dataset dataset) {
        String value = getData(val, dataset);
        // Binding 12 starts the request, and `callSign` reads the phone, sum, signature URL and
        // template, merchant, order template and currency. Those bindings should therefore arrive
        // before binding 12.
        switch (field) {
            case 0:
                phone = value;
                break;
            case 1:
                sum = value;
                break;
            case 2:
                signatureUrl = value;
                break;
            case 3:
                signaturePost = prepareSignaturePost(value);
                break;
            case 4:
                signatureHttpMethod = value;
                break;
            case 5:
                assistURL = value;
                break;
            case 6:
                assistPost = preparePost(value);
                break;
            case 7:
                assistHttpMethod = value;
                break;
            case 8:
                merchantID = value;
                break;
            case 9:
                orderNumber = prepareOrderNum(value);
                break;
            case 10:
                orderCurrency = value;
                break;
            case 11:
                paymentID = value;
                break;
            case 12:
                returnURL = value;
                callSign();
                break;


        }
    }

    /**
     * Turns each "%@" placeholder into the Java "%s" so that `String.format` can fill it. For
     * example, "phone=%@&source=%@" becomes "phone=%s&source=%s".
     */
    private String prepareSignaturePost(String postData) {
        return postData.replace("%@", "%s");
    }

    /**
     * The resulting template is filled in `generateOrderNUmber` with the phone and then the
     * current time in milliseconds.
     */
    private String prepareOrderNum(String orderNum) {
        return orderNum.replace("%@", "%s");
    }

    private String preparePost(String postData) {
        return postData.replace("%@", "%s");
    }


    /**
     * Runs on the background task. The error path is posted to the main looper so that storage and
     * event handling happen on the UI thread. A reply that is not an object, or that lacks either
     * key, throws inside the try and ends in that error path.
     */
    private void postCreate(String json) throws UnsupportedEncodingException {
        JsonParser parser = new JsonParser();
        String customer;
        String signature;
        try {
            JsonObject o = parser.parse(json).getAsJsonObject();
            JsonElement je1 = o.get("customer");
            JsonElement je2 = o.get("signature");
            customer = je1.getAsString();
            signature = je2.getAsString();
        } catch (Exception e) {
            android.os.Handler mainHandler = new android.os.Handler(mContext.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    Logix.getInstance().getLocalStorage().setStringValue("status", "signature_error");
                    event(EventType.CHANGE);
                }

            };
            mainHandler.post(myRunnable);
            return;
        }

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        // The assistPost template must take its nine placeholders in exactly this order. The
        // phone, signature and return URL are URL-encoded, since the body is form-encoded.
        final String params = String.format(assistPost, merchantID, getOrderNumber(), customer,
                URLEncoder.encode(phone, "UTF-8"), sum, paymentID, orderCurrency,
                URLEncoder.encode(signature, "UTF-8"), URLEncoder.encode(returnURL, "UTF-8"));
        RequestBody body = RequestBody.create(mediaType, params);

        Request.Builder builder = new Request.Builder();
        builder.url(assistURL);
        builder.post(body);
        builder.build();

        // Web view calls have to run on the main thread. The plain `WebViewClient` keeps page
        // navigation inside this web view.
        android.os.Handler mainHandler = new android.os.Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                webView.setWebViewClient(new WebViewClient());
                // Sends the filled form as the POST body, which opens the payment page.
                webView.postUrl(assistURL, params.getBytes());

            }
        };
        mainHandler.post(myRunnable);
    }

    public void callSign() {
        // This has to run first, because `getSource` here and `postCreate` later both read
        // `uniqueOrderNumber`.
        generateOrderNUmber();
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        String phone;
        try {
            // If encoding throws, the raw phone value is used instead.
            phone = URLEncoder.encode(getAccount(), "UTF-8");
        } catch (Exception e) {
            phone = getAccount();
        }
        String source = getSource();
        // The signature template takes two placeholders: the encoded account, then the source
        // string.
        RequestBody body = RequestBody.create(mediaType, String.format(signaturePost, phone, source));
        Request.Builder builder = new Request.Builder();
        builder.url(signatureUrl);
        builder.post(body);
        builder.addHeader("X-Requested-With", "XMLHttpRequest");
        final Request request = builder.build();
        TaskManager.execTask(new BackgroundTask() {
            Response response;

            /** Requests the signature, then opens the payment form. */
            protected Boolean exec() {
                try {
                    response = client.newCall(request).execute();
                    // `UnsupportedEncodingException` from `postCreate` is an `IOException`, so the
                    // catch below also handles it.
                    String rezStr = response.body().string();
                    postCreate(rezStr);
                } catch (IOException e) {
                    android.os.Handler mainHandler = new android.os.Handler(mContext.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logix.getInstance().getLocalStorage().setStringValue("status", "signature_error");
                            event(EventType.CHANGE);
                        }

                    };
                    mainHandler.post(myRunnable);
                }
                return null;
            }

            protected void postExec(Boolean success) { }
        });
    }

    /**
     * Joins the fields with ';'. For example, merchant "M1", order "ORD1", sum "100" and currency
     * "RUB" give "M1;ORD1;100;RUB".
     */
    private String getSource() {
        return merchantID + ';' + getOrderNumber() + ';' + sum + ';' + orderCurrency;
    }

    /**
     * For example, the template "%s-%s" with phone "79001234567" at 1000 ms gives
     * "79001234567-1000". If formatting fails, the error is logged and the previous order number
     * is kept, which is null the first time.
     */
    private void generateOrderNUmber() {
        try {
            uniqueOrderNumber = String.format(orderNumber, phone, System.currentTimeMillis());
        } catch (Exception e) {
            Logger.d("ORDER_NUM_SET_ERR",e.getMessage());
        }
    }

    private String getOrderNumber() {
        return uniqueOrderNumber;
    }

    private String getAccount() {
        return phone;
    }

}
