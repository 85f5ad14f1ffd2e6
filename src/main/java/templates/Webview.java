/*
 * Hosts a WebView, inflated from a layout, with a placeholder image that shows while a page loads.
 * Binding aliases set margins, padding, a URL, raw HTML, a style prefix and a stored load time.
 * Content comes from the URL when one is set; otherwise the style text followed by the HTML text
 * is rendered as a data page whenever either one changes. The WebViewClient stamps the start time
 * when a page starts, and the chrome client, on reaching full progress, stores the elapsed
 * seconds, fires a TOUCH event and swaps the placeholder for the web view.
 */
package templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.lk.R;

public class Webview extends ExtElement {
    /**
     * Whole seconds from page start to full progress, or a value set through alias 9.
     */
    protected long mLoadContentTime = 0;
    /**
     * Millisecond timestamp set in onPageStarted.
     */
    protected long mStartTime = 0;
    private String style;
    private String htmlText;
    private String URL;
    protected WebView webView;
    protected ImageView mWebViewImage;

    public Webview(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // Views are created here so they exist before any binding arrives, because setURL and
        // invalidate use webView.
        init();
    }

    @Override
    public void init() {
        this.mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.webview, null);

        this.mWebViewImage = (ImageView) this.mView.findViewById(R.id.webview_image);

        initViews();
    }

    @Override
    public void failBinding(Binding binding) {

    }

    private void initViews() {
        this.webView = (WebView) mView.findViewById(R.id.webview);
        WebSettings webViewSettings = this.webView.getSettings();
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setLoadsImagesAutomatically(true);
        webViewSettings.setDefaultTextEncodingName("utf-8");

        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Страница ещё загружается
                if (newProgress != 100) {
                    mWebViewImage.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    return;
                }

                // Integer division truncates, so 2500 ms since page start is stored as 2.
                setLoadContentTime((System.currentTimeMillis() - mStartTime) / 1000);

                event(EventType.TOUCH);
                mWebViewImage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mStartTime = System.currentTimeMillis();
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    @Override
    public void setBindingValue(int alias, Binding binding, Dataset dataset) {
        super.setBindingValue(alias, binding, dataset);

        // Computed for every alias but only alias 9 uses it; cases 2 to 4 call getData again.
        String data = getData(binding, dataset);

        switch (alias) {
            case 0:
                // Shorthand: "5" sets all four sides; "5 10" sets top and bottom to 5 and left and
                // right to 10; "5 10 15" sets top 5, sides 10 and bottom 15; four values run top,
                // right, bottom, left.
                String[] margins = binding.getValue().split(" ");
                int[] marginValues = new int[4];
                int j = 0;

                for (String margin : margins) {
                    try {
                        marginValues[j] = Integer.parseInt(margin);
                        j++;
                    } catch (Exception e) {
                        // A non-integer token, including the empty token produced by a double
                        // space, leaves the margins unchanged. Five or more tokens end the same
                        // way, because storing the fifth value throws inside the try.
                        return;
                    }
                }

                switch (margins.length) {
                    case 1:
                        this.mMarginTop = marginValues[0];
                        this.mMarginRight = marginValues[0];
                        this.mMarginBottom = marginValues[0];
                        this.mMarginLeft = marginValues[0];
                        break;
                    case 2:
                        this.mMarginTop = marginValues[0];
                        this.mMarginRight = marginValues[1];
                        this.mMarginBottom = marginValues[0];
                        this.mMarginLeft = marginValues[1];
                        break;
                    case 3:
                        this.mMarginTop = marginValues[0];
                        this.mMarginRight = marginValues[1];
                        this.mMarginBottom = marginValues[2];
                        this.mMarginLeft = marginValues[1];
                        break;
                    case 4:
                        this.mMarginTop = marginValues[0];
                        this.mMarginRight = marginValues[1];
                        this.mMarginBottom = marginValues[2];
                        this.mMarginLeft = marginValues[3];
                        break;
                }

                buildLayoutParams();

                break;

            case 1:
                setPadding(binding.getValue());
                break;

            case 2:
                // A failure here is swallowed and the previous URL stays.
                try {
                    setURL(getData(binding, dataset));
                } catch (Exception e) {
                }
                break;

            case 3:
                try {
                    setHtmlText(getData(binding, dataset));
                } catch (Exception e) {
                }
                break;

            case 4:
                try {
                    setStyle(getData(binding, dataset));
                } catch (Exception e) {
                }
                break;
            case 9:
                try {
                    // Alias 9 takes the resolved data as a long, for example "12" gives 12.
                    this.mLoadContentTime = Long.parseLong(data);
                } catch (Exception e) {
                }

                break;
        }
    }

    private void buildLayoutParams() {
        //TODO Проверить на скорость
        LinearLayout.LayoutParams layotParams = (LinearLayout.LayoutParams) mView.getLayoutParams();

        if(layotParams == null) {
            layotParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        layotParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);

        mView.setLayoutParams(layotParams);
    }

    @Override
    public int getAlign() {
        // This element always reports alignment 0.
        return 0;
    }

    @Override
    public Element getElement() {
        return this.mElement;
    }

    private void setStyle(String style) {
        this.style = style;
        invalidate();
    }

    private void invalidate() {
        // A non-empty URL takes precedence, so style and HTML changes do not reload the page while
        // one is set.
        if ((this.URL != null) && (!this.URL.equals(""))) {
            return;
        }

        // Null parts are skipped; style "<style>p{}</style>" and text "<p>Hi</p>" render as their
        // concatenation, and if both are null an empty page loads.
        String html = "";

        if (this.style != null) {
            html = html + this.style;
        }

        if (this.htmlText != null) {
            html = html + this.htmlText;
        }


        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
        invalidate();
    }

    public void setURL(String url) {
        this.URL = url;

        // A null or empty URL is stored without loading anything, and later style or HTML changes
        // render again.
        if (!TextUtils.isEmpty(this.URL)) {
            this.webView.loadUrl(url);
        }
    }

    protected void setLoadContentTime(long loadContentTime) {
        this.mLoadContentTime = loadContentTime;
    }
}
