/*
 * Builds a configurable PIN-entry element: a row of dots, ten digit buttons, an extra image button
 * that either serves fingerprint mode or toggles masking, and a backspace button. Configuration
 * arrives through setBindingValue, which maps numeric field indices to setters that restyle the
 * dots and buttons; image fields are fetched asynchronously and applied on the UI thread behind a
 * weak reference. Digit and backspace taps go through setPin, which caps the entry at pinLength,
 * publishes it under field 30, updates the dots, publishes "pin_change" or "pin_complete" under
 * field 15 and fires a CHANGE event. authType and secure feed invalidate, which picks the extra
 * button's icon and the dots' masking. Fingerprint listening starts in init on API 23 and above
 * and is cancelled on destroy or when the auth type changes to anything but 1. Every setter
 * touches views that init looks up, so init must have run before any of them is called.
 */
package templates;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.ui.view.DotsView;
import ru.selnetec.utils.FingerHelper;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.ITouchCallback;
import ru.selnetec.utils.Visual;

/**
 * Acts as the click listener for all twelve keypad buttons and is the callback passed to
 * FingerHelper when fingerprint listening starts.
 */
public class AuthPinTouch extends ExtElement implements View.OnClickListener, ITouchCallback {
    private DotsView dotsView;
    private android.widget.Button button_1, button_2, button_3, button_4, button_5, button_6, button_7, button_8, button_9, button_0;
    private ImageButton button_t, button_b;
    /**
     * Digits entered so far; init sets it to "" before any tap, and setPin keeps it no longer than
     * pinLength, though binding field 30 assigns it directly without that cap.
     */
    private String pin;
    /**
     * Masking flag passed to the dots in auth type 2; the extra button flips it there, and field
     * 38 sets it.
     */
    private boolean secure;
    /**
     * Starts at 0, which matches neither constant below, so invalidate and requestTouchAuth do
     * nothing until field 37 sets 1 or 2.
     */
    private int authType;

    private static final int AUTHTYPE_TOUCHID = 1;
    private static final int AUTHTYPE_EYE = 2;

    /**
     * These indices are used both ways: as incoming binding fields in setBindingValue and as the
     * field keys that setState and setPin publish through setField.
     */
    private static final int STATE_INDEX = 15;
    private static final int PIN_INDEX = 30;
    /**
     * Raw image ids from fields 35 and 36, kept for the getters; the loaded bitmaps go into
     * eyeOpenIcon and eyeCloseIcon.
     */
    private Integer iconEyeOpenId, iconEyeCloseId;

    /**
     * Created lazily, and only on API 23 or above, so it stays null on older devices.
     */
    private FingerHelper fingerHelper;

    private String absentSymbol;

    // application data
    private String state;
    /**
     * Loaded asynchronously from fields 13 and 14; setIconFinger shows the finger icon on the
     * extra button right away, whatever the auth type.
     */
    private Bitmap iconBackspace, iconFinger;
    private Typeface pinFont, bFont;
    /**
     * Number of dots and the upper bound on pin length that setPin enforces.
     */
    private int pinLength = 4;
    /**
     * Replaced in init by 10 dp converted to pixels, so this value is never shown.
     */
    private int pinRadius = 30;
    /**
     * ARGB value used for both the active and inactive dot colours until fields 4 or 28 change it.
     */
    private int pinColor = 0xFFED1C24;
    private int pinPadding = 20;
    private int pinFontSize;

    // pin button colors and sizes
    private int buttonBorderWidth, buttonBorderColor, buttonTextColor, buttonPressedColorText;
    /**
     * Stored only; the visible text colours come from buttonTextColor and buttonPressedColorText
     * once setTextColorButtons runs.
     */
    private int bColor = 0xFFED1C24;
    /**
     * Fill applied to child 1 of each button's state-list background in createStateList.
     */
    private int bColorPressed = 0xFF4A4A4A;
    private int butlletActiveBackgroundColor;
    /**
     * Acts as a ceiling, because setButtonRadius only applies values smaller than the current one;
     * the first accepted radius must be below 400 px.
     */
    private int bRadius = 400;
    /**
     * Only stored and returned; no view reads the two padding values.
     */
    private int bVertPadding = 20;
    private int bHorzPadding = 20;

    // authorisation flag (for activity)
    private Boolean passed = false;

    /**
     * Null until the images load; invalidate passes whatever is here to setImageBitmap, so an
     * unloaded icon leaves the extra button blank.
     */
    private Bitmap eyeCloseIcon = null, eyeOpenIcon = null;

    /**
     * True only when binding field 31 is exactly "1".
     */
    private boolean visibilityTouch;

    public AuthPinTouch(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        // Builds the views right after the base class stores the context, element and
        // configuration that init reads.
        init();
    }

    @Override
    void init() {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view has no layout params until binding field 1 assigns
        // LinearLayout params.
        mView = vi.inflate(R.layout.auth_pin_touch, null);

        dotsView = (DotsView) mView.findViewById(R.id.dots_view);
        button_1 = (android.widget.Button) mView.findViewById(R.id.button_1);
        button_2 = (android.widget.Button) mView.findViewById(R.id.button_2);
        button_3 = (android.widget.Button) mView.findViewById(R.id.button_3);
        button_4 = (android.widget.Button) mView.findViewById(R.id.button_4);
        button_5 = (android.widget.Button) mView.findViewById(R.id.button_5);
        button_6 = (android.widget.Button) mView.findViewById(R.id.button_6);
        button_7 = (android.widget.Button) mView.findViewById(R.id.button_7);
        button_8 = (android.widget.Button) mView.findViewById(R.id.button_8);
        button_9 = (android.widget.Button) mView.findViewById(R.id.button_9);
        button_0 = (android.widget.Button) mView.findViewById(R.id.button_0);
        button_t = (ImageButton) mView.findViewById(R.id.button_t);
        button_b = (ImageButton) mView.findViewById(R.id.button_b);

        // One listener serves all buttons; onClick tells them apart by view id.
        button_0.setOnClickListener(this);
        button_1.setOnClickListener(this);
        button_2.setOnClickListener(this);
        button_3.setOnClickListener(this);
        button_4.setOnClickListener(this);
        button_5.setOnClickListener(this);
        button_6.setOnClickListener(this);
        button_7.setOnClickListener(this);
        button_8.setOnClickListener(this);
        button_9.setOnClickListener(this);
        button_0.setOnClickListener(this);
        button_t.setOnClickListener(this);
        button_b.setOnClickListener(this);

        // Must not be null, because setPin calls this.pin.equals before it changes anything.
        pin = "";
        dotsView.setColorInactive(pinColor);
        dotsView.setColorActive(pinColor);
        dotsView.setTotalNoOfDots(pinLength);
        dotsView.setDotSpacing(pinPadding);
        // Runs after the dots are set up so the default radius is 10 dp in pixels, such as 20 px
        // at density 2.
        setPinRadius(Visual.dptopx(mContext.getResources(), 10));

        state = "";

        // For each event of type 0, the root view's click listener is replaced, so with several
        // such events only the last one's actions run on a tap.
        for (final Event event : mConfiguration.getEventsList()) {
            // The actions are copied into a new list when init runs, and that copy is what a later
            // tap passes on.
            final List actionList = new ArrayList<>(event.getActionsList());

            if (event.getType() != 0)
                continue;

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the configured actions to the shared action manager, with this element
                    // as their source.
                    Logix.getInstance().getActionManager().putActions(actionList, AuthPinTouch.this);
                }
            });

        }

        initFingerPrint();

        // Default dot text size is 40 sp turned into pixels and truncated by the cast; with a
        // scaled density of 2.0 that is 80 px.
        dotsView.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                40,
                mContext.getResources().getDisplayMetrics()
        ));
    }

    private void initFingerPrint() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Reused across calls, so switching back to auth type 1 registers the same helper
            // again instead of creating another.
            if (fingerHelper == null) fingerHelper = new FingerHelper();
            fingerHelper.initFingerPrint(mContext, this);
        }
    }

    @Override
    public void setBindingValue(int elementField, Binding binding, Dataset dataset) {
        super.setBindingValue(elementField, binding, dataset);

        String content = getData(binding, dataset);

        // Image callbacks hold only this weak reference, so a pending load does not keep a
        // discarded element alive.
        final WeakReference<AuthPinTouch> imageReference = new WeakReference<AuthPinTouch>(this);

        // Indices with no case here, such as 18, 19, 25 to 27, 29 and 32, are ignored.
        switch (elementField) {
            case 0:
                try {
                    setPadding(content);
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    setMargins(content);
                    // Full width and wrap-content height, using the margin fields that setMargins
                    // has just filled in.
                    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                    mView.setLayoutParams(lp);
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    setPinLength(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // Converts dp to pixels and back through a string; for example "12" at density
                    // 2 becomes "24", and 24 goes to setPinRadius.
                    content = Visual.dptopx(mContext.getResources(), Integer.parseInt(content)) + "";
                    setPinRadius(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    // Content is hex without the leading "#", as RRGGBB or AARRGGBB; "ED1C24"
                    // gives 0xFFED1C24.
                    setPinColor(Color.parseColor("#" + content));
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    content = Visual.dptopx(mContext.getResources(), Integer.parseInt(content)) + "";
                    setPinPadding(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 6:
                try {
                    setPinFont(FontBuilder.load(content, mContext));
                } catch (Exception e) {
                }
                break;
            case 7:
                try {
                    setButtonColor(Color.parseColor("#" + content));
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    setButtonColorPressed(Color.parseColor("#" + content));
                } catch (Exception e) {
                }
                break;
            case 9:
                try {
                    setButtonFont(FontBuilder.load(content, mContext));
                } catch (Exception e) {
                }
                break;
            case 10:
                try {
                    content = Visual.dptopx(mContext.getResources(), Integer.parseInt(content)) + "";
                    setButtonRadius(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 11:
                try {
                    content = Visual.dptopx(mContext.getResources(), Integer.parseInt(content)) + "";
                    setButtonVertPadding(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 12:
                try {
                    content = Visual.dptopx(mContext.getResources(), Integer.parseInt(content)) + "";
                    setButtonHorzPadding(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 13:
                try {
                    int imageId = Integer.parseInt(content);
                    // The callback may arrive off the main thread, so the bitmap is applied
                    // through runOnUiThread; that needs mContext to be an Activity.
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (imageReference.get() != null) {
                                            AuthPinTouch at = imageReference.get();
                                            if (at.getView() != null) {
                                                setIconFinger((Bitmap) object);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                }
                break;
            case 14:
                try {
                    int imageId = Integer.parseInt(content);
                    Logix.getInstance().getImage(imageId, new ICallback() {
                        @Override
                        public void success(final Object object) {
                            if (object != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (imageReference.get() != null) {
                                            AuthPinTouch at = imageReference.get();
                                            if (at.getView() != null) {
                                                setIconBackspace((Bitmap) object);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                }
                break;

            case STATE_INDEX:
                try {
                    setState(content);
                } catch (Exception e) {
                }
                break;
            case 16:
                try {
                    // Accepts fractional dp; the width is only stored and shows up the next time
                    // createStateList runs, through field 7 or 8, so this field must come before
                    // those for the border to appear.
                    float dp = Float.parseFloat(content);
                    setButtonBorderWidth(Visual.dptopx(mContext.getResources(), dp));
                } catch (NumberFormatException e) {
                }
                break;
            case 17:
                try {
                    // Like the width, the border colour is only stored until field 7 or 8 rebuilds
                    // the backgrounds.
                    setButtonBorderColor(Color.parseColor("#" + content));
                } catch (IllegalArgumentException e) {
                }
                break;

            case 20:
                try {
                    // Stored only; it takes effect when field 7, 8 or 23 next rebuilds the text
                    // colour state list.
                    setButtonTextColor(Color.parseColor("#" + content));
                } catch (IllegalArgumentException e) {
                }
                break;
            case 21:
                try {
                    // Fields 9, 21 and 24 all set the same button typeface, so whichever arrives
                    // last wins.
                    setButtonFont(FontBuilder.load(content, mContext));
                } catch (Exception e) {
                }
                break;
            case 22:
                // setButtonTextSize handles its own parse errors, so there is no try block here.
                setButtonTextSize(content);
                break;
            case 23:
                try {
                    // Applied immediately because its setter rebuilds the text state list.
                    setButtonPressedColorText(Color.parseColor("#" + content));
                } catch (IllegalArgumentException e) {
                }
                break;
            case 24:
                try {
                    setButtonFont(FontBuilder.load(content, mContext));
                } catch (Exception e) {
                }
                break;
            case 28:
                try {
                    // Overrides only the active dot colour; a later field 4 resets both dot
                    // colours to the pin colour, so the order of these two fields matters.
                    setButlletActiveBackgroundColor(Color.parseColor("#" + content));
                } catch (IllegalArgumentException e) {
                }
                break;
            case PIN_INDEX:
                // The PIN can be set from data; a missing value counts as an empty PIN. The dots
                // show as many filled as it has characters.
                pin = content != null ? content : "";
                if(pin != null)
                    dotsView.setActiveDot(pin.length());
                break;
            case 31:
                // "1" shows the extra button; any other value makes it invisible while it keeps
                // its space in the layout.
                setVisibilityTouch(content);
                break;
            case 33:
                try {
                    // Interpreted in sp; see setPinFontSize.
                    setPinFontSize(Integer.parseInt(content));
                } catch (Exception e) {
                }
                break;
            case 34:
                setAbsentSymbol(content);
                break;
            case 35:
                try {
                    // The id is kept and the icon loads asynchronously; parse errors are printed
                    // instead of silently dropped.
                    setEyeOpenIcon(Integer.parseInt(content));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 36:
                try {
                    setEyeCloseIcon(Integer.parseInt(content));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 37:
                try {
                    // A value that does not parse falls back to 0, which cancels fingerprint
                    // listening on API 23 and above.
                    setAuthType(Integer.parseInt(content));
                } catch (Exception e) {
                    setAuthType(0);
                }
                break;
            case 38:
                // Only the exact string "1" turns masking on.
                setSecure(content.equals("1"));
                break;
        }
    }

    /**
     * Records the id, then loads the closed-eye bitmap asynchronously and applies it on the UI
     * thread if the element and its view still exist.
     */
    private void setEyeCloseIcon(int iconId) {
        this.iconEyeCloseId = iconId;

        final WeakReference<AuthPinTouch> imageReference = new WeakReference<AuthPinTouch>(this);

        Logix.getInstance().getImage(iconId, new ICallback() {
            @Override
            public void success(final Object object) {
                if (object != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            if (imageReference.get() != null) {
                                AuthPinTouch at = imageReference.get();
                                if (at.getView() != null) {
                                    drawEyeCloseIcon((Bitmap) object);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void failure() {

            }
        });
    }

    /**
     * Redraw goes through invalidate, so the new icon shows at once only when authType is 2 and
     * secure is false.
     */
    private void drawEyeCloseIcon(Bitmap bitmap) {
        this.eyeCloseIcon = bitmap;

        invalidate();
    }

    /**
     * Same flow as setEyeCloseIcon, for the icon shown while secure is true.
     */
    private void setEyeOpenIcon(int iconId) {
        this.iconEyeOpenId = iconId;

        final WeakReference<AuthPinTouch> imageReference = new WeakReference<AuthPinTouch>(this);

        Logix.getInstance().getImage(iconId, new ICallback() {
            @Override
            public void success(final Object object) {
                if (object != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            if (imageReference.get() != null) {
                                AuthPinTouch at = imageReference.get();
                                if (at.getView() != null) {
                                    drawEyeOpenIcon((Bitmap) object);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void failure() {

            }
        });
    }

    /**
     * Shown immediately only in auth type 2 with secure set.
     */
    private void drawEyeOpenIcon(Bitmap bitmap) {
        this.eyeOpenIcon = bitmap;

        invalidate();
    }

    /* Getters and setters */

    public int getPinLength() {
        return pinLength;
    }

    /**
     * Resets the filled-dot count to 0 but leaves pin as it is, so a longer existing pin is kept
     * until the next setPin.
     */
    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        dotsView.setTotalNoOfDots(pinLength);
        dotsView.setActiveDot(0);
    }

    public int getPinRadius() {
        return pinRadius;
    }

    /**
     * Stores pixels; callers in setBindingValue have already converted dp.
     */
    public void setPinRadius(int pinRadius) {
        this.pinRadius = pinRadius;
        dotsView.setRadius(pinRadius);
    }

    public int getPinColor() {
        return pinColor;
    }

    /**
     * Sets active and inactive dots to the same colour; field 28 can then give the active dots
     * their own colour.
     */
    public void setPinColor(int pinColor) {
        this.pinColor = pinColor;
        dotsView.setColorInactive(pinColor);
        dotsView.setColorActive(pinColor);
    }

    public int getPinPadding() {
        return pinPadding;
    }

    /**
     * Spacing between dots in pixels.
     */
    public void setPinPadding(int pinPadding) {
        this.pinPadding = pinPadding;
        dotsView.setDotSpacing(pinPadding);
    }

    public Typeface getPinFont() {
        return pinFont;
    }

    /**
     * Typeface for the dot text, used together with absentSymbol and the text size.
     */
    public void setPinFont(Typeface pinFont) {
        this.pinFont = pinFont;
        dotsView.setTypeface(pinFont);
    }

    public int getButtonColor() {
        return bColor;
    }

    /**
     * The plain bColor text colour is replaced at once by the state list from setTextColorButtons,
     * and the backgrounds are rebuilt so any stored border settings apply.
     */
    public void setButtonColor(int bColor) {
        this.bColor = bColor;
        button_0.setTextColor(bColor);
        button_1.setTextColor(bColor);
        button_2.setTextColor(bColor);
        button_3.setTextColor(bColor);
        button_4.setTextColor(bColor);
        button_5.setTextColor(bColor);
        button_6.setTextColor(bColor);
        button_7.setTextColor(bColor);
        button_8.setTextColor(bColor);
        button_9.setTextColor(bColor);
        setBackgroundButtons();
        setTextColorButtons();
    }

    public int getButtonColorPressed() {
        return bColorPressed;
    }

    /**
     * Rebuilds backgrounds and text colours so the new fill reaches every digit button.
     */
    public void setButtonColorPressed(int bColorPressed) {
        this.bColorPressed = bColorPressed;
        setBackgroundButtons();
        setTextColorButtons();
    }

    public Typeface getButtonuttonFont() {
        return bFont;
    }

    /**
     * Only the ten digit buttons take a typeface; the two image buttons carry no text.
     */
    public void setButtonFont(Typeface bFont) {
        this.bFont = bFont;
        button_0.setTypeface(bFont);
        button_1.setTypeface(bFont);
        button_2.setTypeface(bFont);
        button_3.setTypeface(bFont);
        button_4.setTypeface(bFont);
        button_5.setTypeface(bFont);
        button_6.setTypeface(bFont);
        button_7.setTypeface(bFont);
        button_8.setTypeface(bFont);
        button_9.setTypeface(bFont);
    }

    public int getButtonRadius() {
        return bRadius;
    }

    /**
     * Accepts only a smaller radius than the current one, for example from 400 down to 150, which
     * sizes each digit button to 300 by 300 px; a later 200 is ignored. The image buttons get only
     * a maximum size.
     */
    public void setButtonRadius(int bRadius) {
        if (this.bRadius > bRadius) {
            this.bRadius = bRadius;
            button_0.setWidth(bRadius * 2);
            button_1.setWidth(bRadius * 2);
            button_2.setWidth(bRadius * 2);
            button_3.setWidth(bRadius * 2);
            button_4.setWidth(bRadius * 2);
            button_5.setWidth(bRadius * 2);
            button_6.setWidth(bRadius * 2);
            button_7.setWidth(bRadius * 2);
            button_8.setWidth(bRadius * 2);
            button_9.setWidth(bRadius * 2);
            button_b.setMaxWidth(bRadius * 2);
            button_t.setMaxWidth(bRadius * 2);
            button_0.setHeight(bRadius * 2);
            button_1.setHeight(bRadius * 2);
            button_2.setHeight(bRadius * 2);
            button_3.setHeight(bRadius * 2);
            button_4.setHeight(bRadius * 2);
            button_5.setHeight(bRadius * 2);
            button_6.setHeight(bRadius * 2);
            button_7.setHeight(bRadius * 2);
            button_8.setHeight(bRadius * 2);
            button_9.setHeight(bRadius * 2);
            button_b.setMaxHeight(bRadius * 2);
            button_t.setMaxHeight(bRadius * 2);
        }
    }

    public int getButtonVertPadding() {
        return bVertPadding;
    }

    /**
     * Stored for the getter; no layout uses it.
     */
    public void setButtonVertPadding(int bVertPadding) {
        this.bVertPadding = bVertPadding;
    }

    public int getButtonHorzPadding() {
        return bHorzPadding;
    }

    public void setButtonHorzPadding(int bHorzPadding) {
        this.bHorzPadding = bHorzPadding;
    }

    public Bitmap getIconFinger() {
        return iconFinger;
    }

    /**
     * Sets the extra button's image directly, whatever the current auth type.
     */
    public void setIconFinger(Bitmap iconFinger) {
        this.iconFinger = iconFinger;
        button_t.setImageBitmap(iconFinger);
    }

    public Bitmap getIconBackspace() {
        return iconBackspace;
    }

    public void setIconBackspace(Bitmap iconBackspace) {
        this.iconBackspace = iconBackspace;
        button_b.setImageBitmap(iconBackspace);
    }

    public Boolean getPassed() {
        return passed;
    }

    /**
     * Boxed overload; the primitive setPassed below writes the same field.
     */
    public void setPassed(Boolean passed) {
        this.passed = passed;
    }

    /**
     * A separate StateListDrawable is built for each button; below API 16 the older
     * setBackgroundDrawable call is used because setBackground does not exist there.
     */
    private void setBackgroundButtons() {
        if (Build.VERSION.SDK_INT < 16) {
            button_0.setBackgroundDrawable(createStateList());
            button_1.setBackgroundDrawable(createStateList());
            button_2.setBackgroundDrawable(createStateList());
            button_3.setBackgroundDrawable(createStateList());
            button_4.setBackgroundDrawable(createStateList());
            button_5.setBackgroundDrawable(createStateList());
            button_6.setBackgroundDrawable(createStateList());
            button_7.setBackgroundDrawable(createStateList());
            button_8.setBackgroundDrawable(createStateList());
            button_9.setBackgroundDrawable(createStateList());
        } else {
            button_0.setBackground(createStateList());
            button_1.setBackground(createStateList());
            button_2.setBackground(createStateList());
            button_3.setBackground(createStateList());
            button_4.setBackground(createStateList());
            button_5.setBackground(createStateList());
            button_6.setBackground(createStateList());
            button_7.setBackground(createStateList());
            button_8.setBackground(createStateList());
            button_9.setBackground(createStateList());
        }
    }

    /**
     * The cast needs rounded_button to be a selector whose children 0 and 1 are GradientDrawables;
     * selectDrawable is used only to reach each child through getCurrent.
     */
    private StateListDrawable createStateList() {

        StateListDrawable states = (StateListDrawable) mContext.getResources().getDrawable(R.drawable.rounded_button);

        states.selectDrawable(0);
        GradientDrawable shapeDrawablePressed = (GradientDrawable) states.getCurrent();
        // Child 0 gets the border stroke from fields 16 and 17; zero width and colour until those
        // arrive.
        shapeDrawablePressed.setStroke(buttonBorderWidth, buttonBorderColor);

        states.selectDrawable(1);
        GradientDrawable shapeDrawableUnpressed = (GradientDrawable) states.getCurrent();
        // Child 1 is filled with bColorPressed.
        shapeDrawableUnpressed.setColor(bColorPressed);

        return states;
    }

    /**
     * ColorStateList takes the first matching entry: row 0 matches when not pressed and row 1 when
     * pressed.
     */
    private final int[][] colorTextStates = new int[][]{
            new int[]{-android.R.attr.state_pressed},
            new int[]{android.R.attr.state_pressed}
    };
    /**
     * Placeholder values; setTextColorButtons overwrites both entries in place before each use.
     */
    private final int[] textColors = new int[]{
            Color.RED,
            Color.BLACK
    };

    /**
     * Builds one state list from the normal and pressed text colours and gives it to all ten digit
     * buttons; both colours are 0, transparent, until fields 20 and 23 set them.
     */
    private void setTextColorButtons() {
        textColors[0] = buttonTextColor;
        textColors[1] = buttonPressedColorText;

        ColorStateList csl = new ColorStateList(colorTextStates, textColors);

        button_0.setTextColor(csl);
        button_1.setTextColor(csl);
        button_2.setTextColor(csl);
        button_3.setTextColor(csl);
        button_4.setTextColor(csl);
        button_5.setTextColor(csl);
        button_6.setTextColor(csl);
        button_7.setTextColor(csl);
        button_8.setTextColor(csl);
        button_9.setTextColor(csl);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_1:
                // Each digit tap proposes the pin plus one character; setPin rejects it once
                // pinLength is reached, so extra taps do nothing.
                setPin(pin + "1");
                break;
            case R.id.button_2:
                setPin(pin + "2");
                break;
            case R.id.button_3:
                setPin(pin + "3");
                break;
            case R.id.button_4:
                setPin(pin + "4");
                break;
            case R.id.button_5:
                setPin(pin + "5");
                break;
            case R.id.button_6:
                setPin(pin + "6");
                break;
            case R.id.button_7:
                setPin(pin + "7");
                break;
            case R.id.button_8:
                setPin(pin + "8");
                break;
            case R.id.button_9:
                setPin(pin + "9");
                break;
            case R.id.button_0:
                setPin(pin + "0");
                break;
            case R.id.button_t:
                // The extra button's meaning depends on authType; see requestTouchAuth.
                requestTouchAuth();
                break;
            case R.id.button_b:
                if(pin == null) return;
                // Backspace on an empty pin does nothing; otherwise the last character is dropped,
                // for example "123" becomes "12".
                if (pin.length() > 0) {
                    setPin(pin.substring(0, pin.length() - 1));
                }
                break;
        }
    }

    /**
     * In type 1 a tap does nothing here; in type 2 it flips masking and redraws the icon; other
     * types ignore it.
     */
    private void requestTouchAuth() {
        int authType = getAuthType();
        switch (authType) {
            case AUTHTYPE_TOUCHID:
                break;
            case AUTHTYPE_EYE:
                setSecure(!secure);
                break;
        }
    }

    /**
     * Needs a non-null newPin; equal or over-long values are ignored, so no duplicate events fire.
     * With pinLength 4, "123" to "1234" publishes "pin_complete", "12345" is rejected, and
     * backspace back to "123" publishes "pin_change".
     */
    public void setPin(String newPin) {
        if (!this.pin.equals(newPin) && newPin.length() <= pinLength) {
            this.pin = newPin;
            // The pin is published under field 30 before the state changes, so listeners reacting
            // to the CHANGE event see the new pin.
            setField(PIN_INDEX, pin);
            dotsView.setPin(pin);
            if (pin.length() != pinLength) {
                // Both branches fire the same CHANGE event; only the state string published under
                // field 15 differs.
                setState("pin_change");
                event(EventType.CHANGE);
            } else {
                setState("pin_complete");
                event(EventType.CHANGE);
            }
        }
    }

    @Override
    public void setPassed(boolean newValue) {
        // Records the outcome of an authorisation check; nothing in this element reads it except
        // getPassed.
        this.passed = newValue;
    }

    @Override
    public void setState(String content) {
        // Keeps the value locally and publishes it under field 15; binding field 15 reaches here
        // as well.
        this.state = content;
        setField(STATE_INDEX, content);
    }

    public void setAuthType(int authType) {
        // Repeating the current type returns at once, so fingerprint listening is not restarted
        // and setAuthType(0) on a new element does nothing.
        if(this.authType == authType) return;
        this.authType = authType;
        // Runs before the fingerprint switch so the extra button's icon matches the new type at
        // once.
        invalidate();
        switch (authType) {
            case AUTHTYPE_TOUCHID:
                initFingerPrint();
                break;
            default:
                // Stop fingerprint listening for other auth types
                if (Build.VERSION.SDK_INT >= 23 && fingerHelper != null) {
                    fingerHelper.cancel();
                }
                break;
        }
    }

    public void setVisibilityTouch(String text) {
        // Only "1" counts as visible; INVISIBLE keeps the button's space so the keypad grid does
        // not shift.
        this.visibilityTouch = text.equals("1");
        try{
            button_t.setVisibility(visibilityTouch?View.VISIBLE:View.INVISIBLE);
        } catch (Exception e) {}
    }

    /**
     * Derives a radius from the screen size: on 1080 by 1920, H/4 is 480 and W/3 is 360, so the
     * radius is 180, giving 360 px buttons if that is below the current radius.
     */
    private void measureView() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int H = displayMetrics.heightPixels;
        int W = displayMetrics.widthPixels;

        int buttonRadius = Math.min(H / 4, W / 3) / 2;

        setButtonRadius(buttonRadius);

    }

    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Stored only; createStateList reads it the next time the backgrounds are rebuilt.
     */
    public void setButtonBorderWidth(int buttonBorderWidth) {
        this.buttonBorderWidth = buttonBorderWidth;
    }

    public void setButtonBorderColor(int buttonBorderColor) {
        this.buttonBorderColor = buttonBorderColor;
    }

    /**
     * Overrides the active dot colour immediately and keeps the value for the getter.
     */
    public void setButlletActiveBackgroundColor(int butlletActiveBackgroundColor) {
        this.butlletActiveBackgroundColor = butlletActiveBackgroundColor;
        dotsView.setColorActive(butlletActiveBackgroundColor);
    }

    public void setButtonPressedColorText(int buttonPressedColorText) {
        // Applied immediately by rebuilding the shared text colour state list.
        this.buttonPressedColorText = buttonPressedColorText;
        setTextColorButtons();
    }

    public int getbColor() {
        return bColor;
    }

    public int getbColorPressed() {
        return bColorPressed;
    }

    public Typeface getbFont() {
        return bFont;
    }

    public int getbRadius() {
        return bRadius;
    }

    public int getbVertPadding() {
        return bVertPadding;
    }

    public int getbHorzPadding() {
        return bHorzPadding;
    }

    public String getPin() {
        return pin;
    }

    public String getState() {
        return state;
    }

    public Integer getIconEyeOpenId() {
        return iconEyeOpenId;
    }

    public Integer getIconEyeCloseId() {
        return iconEyeCloseId;
    }

    public int getAuthType() {
        return authType;
    }

    public boolean isVisibilityTouch() {
        return visibilityTouch;
    }

    public int getButtonBorderWidth() {
        return buttonBorderWidth;
    }

    public int getButtonBorderColor() {
        return buttonBorderColor;
    }

    public int getButlletActiveBackgroundColor() {
        return butlletActiveBackgroundColor;
    }

    public int getButtonPressedColorText() {
        return buttonPressedColorText;
    }

    public void setButtonTextColor(int buttonTextColor) {
        // Stored only; it shows up when setTextColorButtons next runs through fields 7, 8 or 23.
        this.buttonTextColor = buttonTextColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public void setSecure(boolean secure) {
        // Redraws only when the value changes, so repeating the same value costs nothing.
        if(this.secure != secure) {
            this.secure = secure;
            invalidate();
        }
    }

    private void invalidate() {
        // Type 1 shows the finger icon; type 2 passes the masking flag to the dots and shows the
        // open-eye icon when secure and the closed-eye icon when not; any other type leaves the
        // button and dots as they are.
        switch (getAuthType()) {
            case AUTHTYPE_TOUCHID:
                button_t.setImageBitmap(iconFinger);
                break;
            case AUTHTYPE_EYE:
                dotsView.setSecure(secure);
                if (secure)
                    button_t.setImageBitmap(eyeOpenIcon);
                else
                    button_t.setImageBitmap(eyeCloseIcon);
                break;
        }
    }

    public void setAbsentSymbol(String absentSymbol) {
        // Passed straight to the dots, which use it together with the pin font and text size.
        this.absentSymbol = absentSymbol;
        dotsView.setAbsentSymbol(absentSymbol);
    }

    public void setPinFontSize(int pinFontSize) {
        // Converts sp to pixels as init does, so 20 becomes 40 px at a scaled density of 2.0.
        this.pinFontSize = pinFontSize;
        dotsView.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                pinFontSize,
                mContext.getResources().getDisplayMetrics()
        ));
    }

    public void setButtonTextSize(String size) {
        // Parsed again for each button; if the first parse fails, no button changes, and the error
        // is swallowed.
        try {
            button_0.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            button_9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        // Lets the base class clean up first, then stops any fingerprint listening.
        super.onDestroy();
        cancel();
    }

    @TargetApi(23)
    public void cancel() {
        // On APIs below 23 fingerHelper is never created, so this check keeps the API 23 call from
        // running there.
        if (fingerHelper != null)
        fingerHelper.cancel();
    }
}
