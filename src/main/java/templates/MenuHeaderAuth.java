/*
 * Builds a menu header from an inflated layout holding a profile icon, a name and phone text, and
 * add, expand and collapse buttons, and wires their clicks to actions from the configuration's
 * events. Configuration values arrive through setBindingValue, where each subIndex either styles a
 * view at once or stores a value through a setter. Each field setter other than setState ends by
 * calling invalidate, which redraws icons and phone text from every stored field, so values may
 * arrive in any order. Images are requested from Logix by numeric id and applied through
 * runOnUiThread, which requires the Context to be an Activity.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.FontBuilder;
import ru.selnetec.utils.Visual;

/**
 * Keeps loaded drawables and phone formatting settings in fields so that invalidate can rebuild
 * the views whenever any one of them changes.
 */
public class MenuHeaderAuth extends ExtElement {

    /**
     * Loaded profile picture; while null, invalidate shows defaultProfileImage instead, and with
     * both null the icon is cleared.
     */
    private Drawable profileImage;
    /**
     * Raw phone string plus an optional display pattern and marker; formatting is applied only
     * when both pattern and marker are non-empty.
     */
    private String profilePhone, phoneTextDisplayPattern, phoneTextDisplayPatternMarker;
    private Drawable defaultProfileImage;
    private Drawable iconExpand, iconCollapce;
    private Drawable addIcon;

    /**
     * Last value given to setState: 0 shows add, 1 shows expand, 2 shows collapse. It starts at 0,
     * but button visibility is only touched once setState runs.
     */
    private int state = 0;

    private Drawable phoneRightIcon;
    private TextView profile_name, profile_phone;
    private ImageView profile_icon;
    private ImageView add_button, expand_button, collapse_button;

    /**
     * Gap in dp between the phone text and phoneRightIcon; it is applied only while that icon is
     * non-null.
     */
    private int phoneRightIconPadding = 0;

    /**
     * Calls init right after the superclass constructor, so the views and click handlers exist
     * once construction returns.
     */
    public MenuHeaderAuth(Context mContext, Element mBase, Configuration mConfiguration) {
        super(mContext, mBase, mConfiguration);
         init();
    }

    @Override
    void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mView must be set before initViews, which looks up every child view through it.
        mView = inflater.inflate(R.layout.menu_header_authorized, null);
        initViews();
    }

    /**
     * Finds the child views, then attaches click handlers from the configuration's events; views
     * whose slot gets no event are left without a handler.
     */
    private void initViews() {
        profile_name = mView.findViewById(R.id.profile_name);
        profile_phone = mView.findViewById(R.id.profile_phone);
        profile_icon = mView.findViewById(R.id.profile_icon);
        add_button = mView.findViewById(R.id.add_button);
        expand_button = mView.findViewById(R.id.expand_button);
        collapse_button = mView.findViewById(R.id.collapse_button);

        // position counts only events of type 0 and assigns them in order: first to the icon,
        // second to name and phone together, third to add, fourth to expand, fifth to collapse.
        // Events of other types neither bind nor advance position, and type-0 events past the
        // fifth are counted but bound to nothing. Example: event types 0, 5, 0 bind the icon and
        // then the name and phone pair.
        int position = 0;
        for (final Event event: mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0:
                    switch (position) {
                        case 0:
                            profile_icon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Closes the menu before queuing the event's actions, passing
                                    // this header along with them.
                                    Logix.getInstance().getScreenManager().closeMenu();
                                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeaderAuth.this);
                                }
                            });
                            break;
                        case 1:
                            profile_name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Logix.getInstance().getScreenManager().closeMenu();
                                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeaderAuth.this);
                                }
                            });
                            profile_phone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Logix.getInstance().getScreenManager().closeMenu();
                                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeaderAuth.this);
                                }
                            });
                            break;
                        case 2:
                            add_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Logix.getInstance().getScreenManager().closeMenu();
                                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeaderAuth.this);
                                }
                            });
                            break;
                        case 3:
                            // Expand and collapse queue their actions without closing the menu,
                            // unlike the other three slots.
                            expand_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeaderAuth.this);
                                }
                            });
                            break;
                        case 4:
                            collapse_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Logix.getInstance().getActionManager().putActions(event.getActionsList(), MenuHeaderAuth.this);
                                }
                            });
                            break;
                    }
                    position++;
                    break;
            }
        }
    }

    /**
     * Binding failures are ignored; the header keeps whatever it last showed.
     */
    @Override
    public void failBinding(Binding binding) {

    }

    /**
     * Routes the string from getData by subIndex: 0 to 13 set name, phone, images and styling, 14
     * to 16 load button icons, 17 picks the visible button, 18 to 23 control phone formatting and
     * the profile images. Unknown subIndex values do nothing.
     */
    @Override
    public void setBindingValue(int subIndex, Binding binding, Dataset dataset) {
        String data = getData(binding, dataset);
        WeakReference<MenuHeaderAuth> addAuthWeakReference;
        WeakReference<MenuHeaderAuth> expandAuthWeakReference;
        WeakReference<MenuHeaderAuth> collapceAuthWeakReference;
        WeakReference<MenuHeaderAuth> iconMainWeakReference;
        WeakReference<MenuHeaderAuth> iconDefaultWeakReference;
        WeakReference<MenuHeaderAuth> phoneRightIconWeakReference;

        switch (subIndex) {
            case 0:
                // An empty or null name hides the TextView rather than showing blank text; a later
                // non-empty value makes it visible again.
                if (TextUtils.isEmpty(data)) {
                    profile_name.setVisibility(View.GONE);
                } else {
                    profile_name.setVisibility(View.VISIBLE);
                    profile_name.setText(data);
                }
                break;
            case 1:
                setProfilePhone(data);
                break;
            case 2:
                try {
                    // A non-numeric id throws NumberFormatException, which the catch swallows,
                    // keeping the current image. A loaded bitmap goes into the default icon slot,
                    // the same one subIndex 21 fills.
                    final int id = Integer.parseInt(data);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            // The callback's object is cast to Bitmap and wrapped for the view;
                            // the view change is then posted with runOnUiThread, so mContext must
                            // be an Activity.
                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDefaultProfileIcon(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {
                        }
                    });

                } catch (Exception e) {

                }
                break;
            case 3:
                setPadding(data);
                break;
            case 4:
                setMargins(data);
                break;
            case 5:
                // The value is hex digits without the leading hash, for example 1E88E5 becomes
                // #1E88E5 before parsing.
                mView.setBackgroundColor(Color.parseColor("#" + data));
                break;
            case 6:
                profile_name.setTextColor(Color.parseColor("#" + data));
                break;
            case 7:
                // The number is read as scaled pixels, so 16 means 16sp and follows the user's
                // font scale setting.
                profile_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(data));
                break;
            case 8:
                try {
                    // Codes 1, 2 and 3 map to start, centre and end; any other number leaves
                    // gravity unchanged, and non-numeric text is swallowed by the catch.
                    switch (Integer.parseInt(data)) {
                        case 1:
                            profile_name.setGravity(Gravity.START);
                            break;
                        case 2:
                            profile_name.setGravity(Gravity.CENTER_HORIZONTAL);
                            break;
                        case 3:
                            profile_name.setGravity(Gravity.END);
                            break;
                    }
                } catch (Exception e) {

                }
                break;
            case 9:
                profile_name.setTypeface(FontBuilder.load(data, mContext));
                break;
            case 10:
                profile_phone.setTextColor(Color.parseColor("#" + data));
                break;
            case 11:
                // Same sp rule as the name size under subIndex 7.
                profile_phone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(data));
                break;
            case 12:
                try {
                    // Same gravity codes as subIndex 8, applied to the phone text.
                    switch (Integer.parseInt(data)) {
                        case 1:
                            profile_phone.setGravity(Gravity.START);
                            break;
                        case 2:
                            profile_phone.setGravity(Gravity.CENTER_HORIZONTAL);
                            break;
                        case 3:
                            profile_phone.setGravity(Gravity.END);
                            break;
                    }
                } catch (Exception e) {

                }
                break;
            case 13:
                profile_phone.setTypeface(FontBuilder.load(data, mContext));
                break;
            case 14:
                try {
                    final int id = Integer.parseInt(data);
                    // The callback applies the icon only while this weak reference still resolves
                    // to the header.
                    addAuthWeakReference = new WeakReference<>(this);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (addAuthWeakReference.get() != null) setAddIcon(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;
            case 15:
                try {
                    final int id = Integer.parseInt(data);
                    // Loads the expand icon; it shows only when setState selects state 1.
                    expandAuthWeakReference = new WeakReference<>(this);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (expandAuthWeakReference.get() != null) setIconExpand(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;
            case 16:
                try {
                    final int id = Integer.parseInt(data);
                    // Loads the collapse icon; it shows only when setState selects state 2.
                    collapceAuthWeakReference = new WeakReference<>(this);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (collapceAuthWeakReference.get() != null)
                                        setIconCollapce(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;
            case 17:
                try {
                    // A non-numeric value falls to the catch, which reapplies the stored state, so
                    // the buttons still follow the last valid state, or 0 if none came before.
                    setState(Integer.parseInt(getData(binding, dataset)));
                } catch (Exception e) {
                    setState(state);
                }
                break;
            case 18:    //set telephonnumber textDisplayPattern
                try {
                    // The pattern is only stored here; invalidate reformats the phone text once
                    // pattern, marker and phone are all present.
                    setPhoneTextDisplayPattern(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 19:    //set telephonnumber textDisplayPatternMarker
                try {
                    // Stores the marker, the text in the pattern that each phone character
                    // replaces; an empty marker shows the raw phone.
                    setPhoneTextDisplayPatternMarker(data);
                } catch (Exception e) {

                }
                break;
            case 20:   //set main Image
                try {
                    final int id = Integer.parseInt(data);
                    // Main profile image; once loaded it takes priority over the default image
                    // from subIndex 21 or 2.
                    iconMainWeakReference = new WeakReference<>(this);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (iconMainWeakReference.get() != null) setProfileImage(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {
                    // An unparsable id clears the stored profile image, so invalidate falls back
                    // to the default image if one is loaded.
                    setProfileImage(null);
                }
                break;
            case 21:   //set default Image
                try {
                    final int id = Integer.parseInt(data);
                    iconDefaultWeakReference = new WeakReference<>(this);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (iconDefaultWeakReference.get() != null)
                                        setDefaultProfileIcon(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;
            case 22:   //set rightIcon for textview phone
                try {
                    final int id = Integer.parseInt(data);
                    // Icon drawn to the right of the phone text, spaced by the padding from
                    // subIndex 23.
                    phoneRightIconWeakReference = new WeakReference<>(this);

                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object o) {

                            final Drawable drawable = new BitmapDrawable(mContext.getResources(), (Bitmap) o);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (phoneRightIconWeakReference.get() != null)
                                        setPhoneRightIcon(drawable);
                                }
                            });
                        }

                        @Override
                        public void failure() {

                        }
                    });
                } catch (Exception e) {

                }
                break;

            case 23:   //set rightIcon padding for textview phone
                try {
                    // Padding is in dp; an unparsable value resets it to 0.
                    setPhoneRightIconPadding(Integer.parseInt(data));
                } catch (Exception e) {
                    setPhoneRightIconPadding(0);
                }
                break;
        }
    }

    /**
     * Stores the state and shows exactly one of the three buttons; values outside 0 to 2 are
     * stored but leave visibility as it was.
     */
    private void setState(int state) {
        this.state = state;

        switch (state) {
            case 0:
                add_button.setVisibility(View.VISIBLE);
                expand_button.setVisibility(View.GONE);
                collapse_button.setVisibility(View.GONE);
                break;
            case 1:
                add_button.setVisibility(View.GONE);
                expand_button.setVisibility(View.VISIBLE);
                collapse_button.setVisibility(View.GONE);
                break;
            case 2:
                add_button.setVisibility(View.GONE);
                expand_button.setVisibility(View.GONE);
                collapse_button.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Passing null here lets invalidate show the default image.
     */
    private void setProfileImage(Drawable image) {
        profileImage = image;
        invalidate();
    }

    /**
     * Rebuilds every view that depends on stored fields, so each setter can call it after changing
     * one value. The profile icon is always reassigned, while button and phone icons change only
     * when their drawable is non-null.
     */
    private void invalidate() {
        if (profileImage != null) profile_icon.setImageDrawable(profileImage);
        else if (defaultProfileImage != null)
            profile_icon.setImageDrawable(defaultProfileImage);
        else profile_icon.setImageDrawable(null);

        // A null drawable keeps whatever image the button already has from the layout or an
        // earlier call.
        if (iconExpand != null) expand_button.setImageDrawable(iconExpand);
        if (iconCollapce != null) collapse_button.setImageDrawable(iconCollapce);
        if (addIcon != null) add_button.setImageDrawable(addIcon);
        if (phoneRightIcon != null) {
            // Places the icon at the right of the phone text at its intrinsic size; the dp padding
            // is converted to pixels with Visual.dptopx.
            profile_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, phoneRightIcon, null);
            profile_phone.setCompoundDrawablePadding(
                    Visual.dptopx(mContext.getResources(), phoneRightIconPadding));
        }

        // With an empty or null phone the TextView keeps its previous text; without both pattern
        // and marker the raw phone is shown unchanged.
        if (!TextUtils.isEmpty(profilePhone)) {
            if (TextUtils.isEmpty(phoneTextDisplayPattern) || TextUtils.isEmpty(phoneTextDisplayPatternMarker)){
                profile_phone.setText(profilePhone);
            } else {
                String phoneText = phoneTextDisplayPattern;

                // Each phone character replaces the next marker occurrence. With pattern "+7 (XXX)
                // XXX-XX-XX", marker "X" and phone "4951234567", the result is "+7 (495)
                // 123-45-67". Surplus characters are dropped, and unused markers stay in the text.
                // The marker is matched as literal text.
                for (int i = 0; i < profilePhone.length(); i++) {
                    char nextChar = profilePhone.subSequence(i, i + 1).toString().charAt(0);
                    phoneText = phoneText.replaceFirst(Pattern.quote(phoneTextDisplayPatternMarker), String.valueOf(nextChar));
                }
                profile_phone.setText(phoneText);
            }
        }
    }

    /**
     * Default image shown only while no main profile image is stored.
     */
    private void setDefaultProfileIcon(Drawable image) {
        defaultProfileImage = image;
        invalidate();
    }

    private void setIconExpand(Drawable iconExpand) {
        this.iconExpand = iconExpand;
        invalidate();
    }

    private void setIconCollapce(Drawable iconCollapce) {
        this.iconCollapce = iconCollapce;
        invalidate();
    }

    private void setAddIcon(Drawable addIcon) {
        this.addIcon = addIcon;
        invalidate();
    }

    private void setPhoneRightIcon(Drawable icon) {
        this.phoneRightIcon = icon;
        invalidate();
    }

    /**
     * Because formatting happens in invalidate, the pattern and marker may arrive before or after
     * the phone and the text is still formatted.
     */
    private void setProfilePhone(String phone) {
        this.profilePhone = phone;
        invalidate();
    }

    private void setPhoneTextDisplayPattern(String pattern) {
        this.phoneTextDisplayPattern = pattern;
        invalidate();
    }

    private void setPhoneTextDisplayPatternMarker(String marker) {
        this.phoneTextDisplayPatternMarker = marker;
        invalidate();
    }

    /**
     * Stored padding takes effect only after a phone right icon has been set, since invalidate
     * applies it together with the icon.
     */
    private void setPhoneRightIconPadding(int padding) {
        this.phoneRightIconPadding = padding;
        invalidate();
    }
}
