/*
 * Builds one row of a configurable screen: an HTML label, an optional left icon, and an on/off
 * control shown either as the platform Switch or as an ImageView that swaps between two loaded
 * bitmaps. init inflates the row and, for events of type 0, wires listeners that write the state
 * into field 0 and pass the event's actions to Logix's action manager. setBindingValue dispatches
 * on a binding index to set state, spacing, text style, icons, borders, enabled flag, weights and
 * left-icon size. State changes go through setState, which writes the field and calls drawImage to
 * pick the visible control. Border and background values are stored by earlier bindings and
 * applied only when binding 14 calls setBorder, so binding order matters.
 */
package templates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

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
 * mView is the inflated row; most fields below cache binding values until a later binding or an
 * image callback uses them.
 */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
public class LineWithSwitch extends ExtElement {

    // Field index that mirrors the toggle state; the listeners and setState write the state there
    // as a decimal string.
    private static final int SWITCH_STATE = 0;

    private Switch switchView;
    private TextView label;
    private ImageView switcherIcon;
    private ImageView switcherLeftIconView;
    // drawImage and the Switch treat only 1 as on; any other value shows the off look.
    private int state;
    // Starts at 1; while it is 0, setState stores 0 whatever value it is given.
    private int enabled = 1;
    private LinearLayout layout;
    // Starts true, so check changes before the first state binding record the field but dispatch
    // no actions; binding 0 sets it true around setState and false afterwards.
    private boolean IsFirstInit = true;
    // Both stay null until their images load; while both are missing, drawImage shows the plain
    // Switch.
    private Drawable icon_switch_on, icon_switch_off;
    // All default to 0; bindings 8 and 11–13 fill them and setBorder reads them.
    private int backgroundColor, borderTopColor, borderBottomColor,
            borderTopWidth, borderBottomWidth;
    private BitmapDrawable imageLeft;
    private int imageLeftId;
    // Sizes in dp; a value of 0 or less means wrap content.
    private float imageLeftHeight, imageLeftWidth;


    // Both default to 0 and are applied together by setWeight whenever either one changes.
    private float textWeight, imageWeight;




    // init reads mContext and mConfiguration, so it must run after the super call.
    public LineWithSwitch(Context context, Element element, Configuration configuration) {
        super(context, element, configuration);
        init();
    }

    @Override
    void init() {
        // The row is inflated without a parent, so its own layout params can be null; case 2
        // handles that.
        mView = LayoutInflater.from(mContext).inflate(R.layout.line_with_switch, null);
        label = mView.findViewById(R.id.text);
        switcherIcon = (ImageView) mView.findViewById(R.id.switcher);
        switcherLeftIconView = (ImageView) mView.findViewById(R.id.switcher_left_icon);
        layout = (LinearLayout) mView.findViewById(R.id.layout);
        switchView = (Switch)mView.findViewById(R.id.switchView);

        // Only type 0 events are wired; if several exist, the last one's listeners replace the
        // earlier ones.
        for (Event event : mConfiguration.getEventsList()) {
            switch (event.getType()) {
                case 0: {
                    // The action list is copied once here and shared by both listeners below.
                    final List actionList = new ArrayList<>(event.getActionsList());
                    switcherIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A tap on the icon does not change the state; it rewrites field 0
                            // with the current state before the actions are passed on.
                            setField(SWITCH_STATE, Integer.toString(getState()));
                            Logix.getInstance().getActionManager().putActions(actionList, LineWithSwitch.this);

                        }
                    });
                    // This listener also fires when drawImage calls setChecked, not just on user
                    // taps, which is why the dispatch below is gated.
                    switchView.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    setField(SWITCH_STATE, isChecked?"1":"0");
                                    if (!IsFirstInit)
                                        Logix.getInstance().getActionManager().putActions(actionList, LineWithSwitch.this);
                                }
                            });
                }
                break;
            }
        }
    }

    @Override
    public void setBindingValue(int i, Binding binding, Dataset dataset) {
        // Read once for cases 0 and 20–23; cases 3 and 16–18 read it again.
        String data = getData(binding, dataset);
        switch (i) {
            // Non-numeric or null data makes parseInt throw, so the state falls back to 0;
            // IsFirstInit stays true during setState so the resulting setChecked dispatches no
            // actions.
            case 0:
                try {
                    IsFirstInit = true;
                    setState(Integer.parseInt(data));
                    IsFirstInit = false;
                }
                catch (Exception e){
                    setState(0);
                    IsFirstInit = false;
                }
                break;
            case 1:
                setPadding(binding.getValue());
                break;
            // When the row is not attached yet, fresh params are created with full width and
            // wrap-content height before the margins are applied.
            case 2:
                setMargins(binding.getValue());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
                mView.setLayoutParams(params);
                break;
            // A null value leaves the label unchanged; otherwise HTML markup is rendered, in
            // compact mode on API 24 and up.
            case 3: {
                String val = getData(binding, dataset);
                if (val == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    label.setText(Html.fromHtml(val, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    label.setText(Html.fromHtml(val));
                }
            }
            break;
            // Two steps: "1" becomes start, "2" center and "3" end; any other value lands in the
            // default branch as center. For example, "3" gives align 1, then
            // TEXT_ALIGNMENT_TEXT_END.
            case 4:

                int align = -1;
                switch (binding.getValue().toLowerCase()) {
                    case "1":
                        align = 2;
                        break;
                    case "2":
                        align = 0;
                        break;
                    case "3":
                        align = 1;
                        break;
                }

                switch (align) {

                    case 2:
                        align = View.TEXT_ALIGNMENT_TEXT_START;
                        break;
                    case 1:
                        align = View.TEXT_ALIGNMENT_TEXT_END;
                        break;
                    case 0:
                        align = View.TEXT_ALIGNMENT_CENTER;
                        break;
                    default:
                        align = View.TEXT_ALIGNMENT_CENTER;
                        break;
                }

                // Text alignment is only set on API 17 and up, while vertical centring applies on
                // every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    label.setTextAlignment(align);
                label.setGravity(Gravity.CENTER_VERTICAL);
                break;

            // The value is hex without the leading '#', for example "FF0000"; a malformed value
            // makes Color.parseColor throw, and this case has no catch.
            case 5:
                label.setTextColor(Color.parseColor("#" + binding.getValue().trim()));
                break;
            case 6:
                // The value is a size in sp, for example "14.5".
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(binding.getValue()));
                break;
            case 7:
                // If the font fails to load, the label keeps its current typeface.
                try {
                    label.setTypeface(FontBuilder.load(binding.getValue(), mContext));
                } catch (Exception e) {
                }
                break;
            // This only stores the color; it becomes visible when binding 14 runs setBorder.
            case 8:
                try {
                    setBackgroundColor(Color.parseColor("#" + binding.getValue().trim()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The weak reference lets the row be collected while the image loads. The drawable is
            // stored from the callback, but drawImage is posted to the activity's UI thread
            // because it touches views.
            case 9:
                try {
                    final WeakReference<LineWithSwitch> weakRef = new WeakReference<LineWithSwitch>(this);
                    int id = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object bitmap) {
                            if (weakRef.get() != null) {
                                weakRef.get().icon_switch_on = new BitmapDrawable(mContext.getResources(), (Bitmap) bitmap);
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (weakRef.get() != null) {
                                            weakRef.get().drawImage();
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
            // Loads the off icon like case 9, but the callback refers to this row directly.
            case 10:
                try {
                    int id = Integer.parseInt(binding.getValue());
                    Logix.getInstance().getImage(id, new ICallback() {
                        @Override
                        public void success(Object bitmap) {
                            icon_switch_off = new BitmapDrawable(mContext.getResources(), (Bitmap) bitmap);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawImage();
                                }
                            });
                        }
                        @Override
                        public void failure() {
                        }
                    });
                } catch (Exception e) {

                }
                // This runs right away, before the load finishes, so the control reflects whatever
                // icons are already present.
                drawImage();
                break;


            // The dp value is rounded to a whole number before going through Visual.dptopx, so
            // "1.6" becomes 2; a bad value keeps the previous width.
            case 11:
                try {
                    borderTopWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(binding.getValue())));
                } catch(Exception e) {

                }

                break;
            case 12:

                try {
                    borderBottomWidth = Visual.dptopx(mContext.getResources(), Math.round(Float.parseFloat(binding.getValue())));
                } catch(Exception e) {

                }
                break;
            // Hex without '#'; a bad value keeps the previous color.
            case 13:
                try {
                    borderTopColor = Color.parseColor("#" + binding.getValue());
                } catch(Exception e) {

                }

                break;
            // setBorder runs whether or not the color parses, so this binding is the step that
            // applies the background and border; bindings 8 and 11–13 must come before it to be
            // included.
            case 14:
                try {
                    borderBottomColor = Color.parseColor("#" + binding.getValue());
                    setBorder();
                } catch(Exception e) {
                    setBorder();
                }
                break;
            // Bad data re-enables the row; only later setState calls are affected, and the current
            // state is not changed.
            case 16:
                try {
                    setEnabled(Integer.parseInt(getData(binding, dataset)));
                }
                catch(Exception e){
                    setEnabled(1);
                }
                break;
            // Cases 17 and 18 each store one weight and reapply both.
            case 17:
                try {
                    textWeight = Float.parseFloat(getData(binding, dataset));
                    setWeight();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case 18:
                try {
                    imageWeight = Float.parseFloat(getData(binding, dataset));
                    setWeight();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            // Index 19 is accepted and ignored.
            case 19:
                break;
            // A non-numeric id leaves the left icon unchanged.
            case 20:
                try {
                    setImageLeftId(Integer.parseInt(data));
                }catch (Exception e){

                }
                break;
            // The height is only stored; it is applied when binding 22 calls setImageLeftSize, so
            // 21 must come before 22. A bad value becomes 0, which means wrap content.
            case 21:
                try {
                    setImageLeftHeight(Float.parseFloat(data));
                }catch (Exception e){
                    setImageLeftHeight(0);
                }
                break;
            case 22:
                try {
                    setImageLeftWidth(Float.parseFloat(data));
                }catch (Exception e){
                    setImageLeftWidth(0);
                }
                break;
            case 23:
                // Takes "left right" in dp; see setPaddingText.
                setPaddingText(data);
                break;
            default:
                break;
        }
    }

    // Existing params are reused; missing ones get zero width so the weight decides the width. The
    // label hugs the left and the icon hugs the right, both centred vertically.
    private void setWeight() {
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)label.getLayoutParams();
        if (textParams == null) {
            textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        textParams.weight = textWeight;
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        label.setLayoutParams(textParams);
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)switcherIcon.getLayoutParams();
        if (imageParams == null) {
            imageParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        imageParams.weight = imageWeight;
        imageParams.gravity =  Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        switcherIcon.setLayoutParams(imageParams);
    }


    @Override
    public Element getElement() {
        return mElement;
    }

    @Override
    public int getAlign() {
        // Always 0 for this element.
        return 0;
    }

    @Override
    public void failBinding(Binding binding) {

    }

    // Shows the image switcher when at least one icon is loaded, the plain Switch otherwise
    private void drawImage() {
        // The plain Switch is used only when neither icon has a bitmap. If just one is loaded, the
        // icon view is shown, and the other state gets a null drawable.
        if (icon_switch_off == null || ((BitmapDrawable) icon_switch_off).getBitmap() == null) {
            if (icon_switch_on == null || ((BitmapDrawable) icon_switch_on).getBitmap() == null) {
                switcherIcon.setVisibility(View.GONE);
                switchView.setVisibility(View.VISIBLE);
                // setChecked fires the change listener when the value changes, which writes field
                // 0.
                switchView.setChecked(state == 1);
                return;
            }
        }
            switchView.setVisibility(View.GONE);
            switcherIcon.setVisibility(View.VISIBLE);

        switcherIcon.setImageDrawable(state == 1? icon_switch_on: icon_switch_off);
        switcherIcon.invalidate();
    }

    public void setState(int state) {
        // For example, with enabled 0, setState(1) stores 0 and writes "0" to the field.
        this.state = enabled == 0? 0 : state;
        setField(SWITCH_STATE, Integer.toString(this.state));
        drawImage();
    }

    public int getState() {
        return state;
    }

    public void setEnabled(int enabled) {
        // Only stores the flag; it takes effect on the next setState.
        this.enabled = enabled;
    }

    public int getImageLeftId() {
        return imageLeftId;
    }

    // The id is stored right away, and the bitmap arrives later through the callback. The view is
    // updated on the UI thread, and only if the row has not been collected.
    public void setImageLeftId(int imageLeft) {
        this.imageLeftId = imageLeft;
        final WeakReference<LineWithSwitch> weakReference = new WeakReference<LineWithSwitch>(this);
        Logix.getInstance().getImage(imageLeftId, new ICallback() {
            @Override
            public void success(Object bitmap) {
                if (weakReference.get() != null) {
                    weakReference.get().imageLeft = new BitmapDrawable(mContext.getResources(), (Bitmap) bitmap);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (weakReference.get() != null) {
                                weakReference.get().setImageLeft();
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
    private void setImageLeft() {
        switcherLeftIconView.setImageDrawable(imageLeft);
    }
    private void setImageLeftHeight(float imageLeftHeight) {
        this.imageLeftHeight = imageLeftHeight;
    }
    private void setImageLeftWidth(float imageLeftWidth) {
        this.imageLeftWidth = imageLeftWidth;
        setImageLeftSize();
    }
    // Sizes go through Visual.dptopx; the icon's layout params come from the inflated layout and
    // are changed in place, then requestLayout applies them.
    private void setImageLeftSize() {
        if(imageLeftHeight > 0) {
            switcherLeftIconView.getLayoutParams().height = Math.round(Visual.dptopx(mContext.getResources(), imageLeftHeight));
        } else {
            switcherLeftIconView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        if(imageLeftWidth > 0) {
            switcherLeftIconView.getLayoutParams().width = Math.round(Visual.dptopx(mContext.getResources(), imageLeftWidth));
        } else {
            switcherLeftIconView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        switcherLeftIconView.requestLayout();
    }

    private void setBorder() {
        // Uses a single border color: the top color when the top width is above 0, otherwise the
        // bottom color. For example, top 0 and bottom 2 uses borderBottomColor. Padding is set
        // again because setting a background drawable can replace the view's padding.
        Drawable backgroundDrawable = buildBorderDrawable(backgroundColor, borderTopWidth > 0 ? borderTopColor : borderBottomColor, 0, borderTopWidth, 0, borderBottomWidth);
        if (Build.VERSION.SDK_INT < 16) {
            mView.setBackgroundDrawable(backgroundDrawable);
            mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        } else {
            mView.setBackground(backgroundDrawable);
            mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }
    }
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPaddingText(String padding) {
        // Needs exactly two space-separated integers; for example, "8 16" sets 8 dp left and 16 dp
        // right with no top or bottom padding. Null or any other count leaves the padding
        // unchanged.
        String[] padArr = padding == null ? new String[0] : padding.split(" ");
        if (padArr.length != 2) {
            return;
        }
        try {

            int left = Visual.dptopx(mContext.getResources(),Integer.parseInt(padArr[0]));
            int right = Visual.dptopx(mContext.getResources(),Integer.parseInt(padArr[1]));


            label.setPadding(left, 0, right, 0);
        } catch (Exception e) {
            // A non-integer part clears all label padding.
            label.setPadding(0, 0, 0, 0);
            e.printStackTrace();
        }
    }
}
