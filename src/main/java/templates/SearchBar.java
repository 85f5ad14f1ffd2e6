/*
 * Provides a search field whose text, hint, colors, font, icons and corner radius come from
 * configuration bindings. Each edit stores the text and its length in the element's fields and
 * raises a CHANGE event, at once or after the configured timeout with a debounce. Icons are
 * fetched by image id through Logix and shown only while the field holds text; a tap on the right
 * icon clears the field. The text field is shared between the watcher, setText and invalidate,
 * which decides what the icons and gravity look like.
 */
package templates;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

public class SearchBar extends ExtElement {

    private final String TAG = SearchBar.class.getName();

    private EditText searchView;

    private Drawable iconLeft;
    private Drawable iconRight;

    private int borderRadius;
    private int backgroundColor;
    private int barBackgroundColor;
    private String fontFamaly;
    private int fontSize;
    private int timeout;
    /**
     * Last known text; starts empty so length checks work before the first edit.
     */
    private String text = "";
    private String title;
    private int iconClose;
    private int iconSearch;

    private GradientDrawable border;

    public SearchBar(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    public int getAlign(){
        return 0;
    }

    @Override
    public void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.search_bar, null);
        initViews();
    }

    private void initViews() {
        searchView = mView.findViewById(R.id.search_bar);
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // a tap on the right compound drawable clears the text
                    Drawable drawableRight = searchView.getCompoundDrawables()[2];
                    // The right icon's hit area spans its width plus the right padding from the
                    // right edge: with a width of 600, a 48-pixel icon and 16 of padding, taps at
                    // x 536 or more clear the text.
                    if (drawableRight != null && motionEvent.getX() >= (searchView.getWidth() - drawableRight.getBounds().width() - searchView.getPaddingRight())) {
                        setText("");
                        // Consuming the up event keeps the tap from also moving the cursor.
                        return true;
                    }
                }
                return false;
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            // Pending debounce timer; each Timer runs its tasks on its own background thread.
            private Timer timer;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (timer != null) {
                    timer.cancel();
                }
                int previousLength = text.length();
                text = editable.toString();
                setField(TEXT_FIELD, text);
                setField(TEXT_LENGTH_FIELD, String.valueOf(text.length()));
                // The timeout is in seconds: a value of 2 fires CHANGE after 2000 ms. Each edit
                // cancels the pending timer, so only the last edit in a burst fires. This check
                // uses the length of text before the update above, so it sees the previous value. With a
                // timeout of 0 or less, or empty previous text, CHANGE is sent at once.
                if (timeout > 0 && previousLength != 0) {
                    timer = new Timer();
                    final Timer current = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the timer from inside its task ends its thread once this
                            // task returns, and the delayed CHANGE event is sent from that
                            // background thread, not the UI thread.
                            current.cancel();
                            event(EventType.CHANGE);
                        }
                    }, timeout * 1000);
                } else {
                    SearchBar.this.event(EventType.CHANGE);
                }
                invalidate();
            }
        });
    }

    @SuppressLint("LogConditional")
    @Override
    public void setBindingValue(int index, Binding binding, Dataset dataset) {
        super.setBindingValue(index, binding, dataset);
        String text = getData(binding, dataset);
        // Binding index selects the property; 9 and 13 are image ids for the right and left icons,
        // and a non-numeric id skips the load.
        switch (index) {
            case 0: {
                setPadding(text);
                break;
            }
            case 1: {
                setMargins(text);
                break;
            }
            case 9: {
                try {
                    iconClose = Integer.parseInt(text);
                } catch (NumberFormatException exception) {
                    break;
                }
                // The load finishes later, so the callback reaches this bar through a weak
                // reference and skips the update if the bar is gone.
                final WeakReference<SearchBar> searchBarWeakReference = new WeakReference<>(this);
                ru.selnetec.logix.Logix.getInstance().getImage(iconClose, new ICallback() {
                    @Override
                    public void success(Object data) {
                        final BitmapDrawable btnDrawable = new BitmapDrawable(mContext.getResources(), (Bitmap) data);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SearchBar searchBar = searchBarWeakReference.get();
                                if (searchBar != null)
                                    searchBar.setIconRight(btnDrawable);
                            }
                        });
                    }

                    @Override
                    public void failure() {
                    }
                });
                break;
            }
            case 13: {
                try {
                    iconSearch = Integer.parseInt(text);
                } catch (NumberFormatException exception) {
                    break;
                }
                final WeakReference<SearchBar> searchBarWeakReference = new WeakReference<>(this);
                ru.selnetec.logix.Logix.getInstance().getImage(iconSearch, new ICallback() {
                    @Override
                    public void success(Object data) {
                        final BitmapDrawable btnDrawable = new BitmapDrawable(mContext.getResources(), (Bitmap) data);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SearchBar searchBar = searchBarWeakReference.get();
                                if (searchBar != null)
                                    searchBar.setIconLeft(btnDrawable);
                            }
                        });
                    }

                    @Override
                    public void failure() {
                    }
                });
                break;
            }
            case 2: {
                if (text != null)
                    searchView.setHint(Html.fromHtml(text));
                break;
            }
            case 3: {
                try {
                    // Colors come without a leading hash; a value that does not parse keeps the
                    // previous color.
                    setBackgroundColor(Color.parseColor("#" + text));
                } catch (IllegalArgumentException exception) {
                }
                break;
            }
            case 4: {
                try {
                    setBarBackgroundColor(Color.parseColor("#" + text));
                } catch (IllegalArgumentException exception) {
                }
                break;
            }
            case 5: {
                try {
                    searchView.setTextColor(Color.parseColor("#" + text));
                } catch (IllegalArgumentException exception) {
                }
                break;
            }
            case 6: {
                try {
                    // The radius is given in dp and converted to pixels before building the
                    // border.
                    setBorderRadius(Visual.dptopx(mContext.getResources(), Integer.parseInt(text)));
                } catch (NumberFormatException exception) {
                }
                break;
            }
            case 7: {
                try {
                    setFontSize(Integer.parseInt(text));
                } catch (NumberFormatException exception) {
                }
                break;
            }
            case 8: {
                setFontFamaly(text);
                break;
            }
            case 10: {
                try {
                    setTimeout(Integer.parseInt(text));
                } catch (NumberFormatException exception) {
                }
                break;
            }
            case 11: {
                setText(text);
                break;
            }
        }
    }

    @Override
    public void failBinding(Binding binding) {

    }

    @Override
    public Element getElement() {
        return mElement;
    }

    /**
     * Draws a one-pixel outline in the outer background color around a rounded rectangle filled
     * with the bar color.
     */
    private void buildBorder() {
        border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setStroke(1, backgroundColor);
        border.setCornerRadius(borderRadius);
        border.setColor(barBackgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            searchView.setBackground(border);
        } else {
            searchView.setBackgroundColor(barBackgroundColor);
        }
    }


    private void setBorderRadius(int radius) {
        borderRadius = radius;
        // A radius of 0 or less leaves the current background. Binding the bar color after the
        // radius replaces the rounded border with a plain color, so the radius must be bound after
        // the bar color for the corners to show.
        if (radius > 0) {
            buildBorder();
        }
    }

    private void setBarBackgroundColor(int color) {
        barBackgroundColor = color;
        searchView.setBackgroundColor(color);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        mView.setBackgroundColor(color);
    }


    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        searchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void setFontFamaly(String fontFamaly) {
        this.fontFamaly = fontFamaly;
        searchView.setTypeface(FontBuilder.load(fontFamaly, mContext));
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setMargins(String margins) {
        super.setMargins(margins);
        buildLayoutParams(mView.getLayoutParams());
    }

    @Override
    public void buildLayoutParams(ViewGroup.LayoutParams lp) {
        super.buildLayoutParams(lp);
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lp;
        layoutParams.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
        mView.setLayoutParams(layoutParams);
    }

    public void setIconRight(Drawable drawable) {
        iconRight = drawable;
        invalidate();
    }

    public void setIconLeft(Drawable drawable) {
        iconLeft = drawable;
        invalidate();
    }

    /**
     * An empty field shows no icons and centers the hint, while a field with text shows both icons
     * and starts from the leading edge.
     */
    private void invalidate() {
        if (text.length() > 0) {
            searchView.setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconRight, null);
            searchView.setGravity(Gravity.START);
        } else {
            searchView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            searchView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The field is assigned before the EditText changes, and setText fires the watcher, which then
     * reads this new text as the previous one. Clearing the field therefore sends CHANGE at once,
     * since the previous length seen is 0.
     */
    public void setText(String text) {
        this.text = text;
        searchView.setText(text);
        setField(TEXT_FIELD, text);
        setField(TEXT_LENGTH_FIELD, String.valueOf(text.length()));
    }

    private static final Integer TEXT_FIELD = 11;
    private static final Integer TEXT_LENGTH_FIELD = 12;
}
